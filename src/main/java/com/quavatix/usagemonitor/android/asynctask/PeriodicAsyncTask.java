package com.quavatix.usagemonitor.android.asynctask;

import android.content.Context;

import com.quavatix.usagemonitor.android.UMApplication;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 *
 *
 * The `PeriodicAsyncTask` enables running some work on a background thread with periodic execution.
 * This class allows to perform background operations in the same manner as {@link ParallelAsyncTask}, but without direct use of threads or handlers.
 * It extends {@link ParallelAsyncTask}, taking over the {@link #doInBackground(Object...)} method, and disabling the posting of results.
 *
 * <p>The PeriodicAsyncTask means that the {@link #doInBackground(Object...)} method is called repeatedly according the time interval supplied when executing the task.
 * <p>The first execution is after the {@code intervalMs} time span from the time of execute(), repeated in subsequent intervals;
 * it is possible to reset the period between executions (the {@code intervalMs}) using {@link #setIntervalMs(long)}
 * To stop the task, call {@link #stop()}, which cancels the timer and the task.

 *
 * @param <Params> the type of the parameters sent to the task upon execution.
 * @param <Progress> the type of the progress units published during the background computation.
 * @param <Result> the type of the result of the background computation.
 * @see {@link ParallelAsyncTask}
 * @see android.os.AsyncTask
 */
abstract public class PeriodicAsyncTask<Params, Progress, Result> extends ParallelAsyncTask<Params, Progress, Result> {

  private Timer timer;
  private TimerTask timerTask;
  final private Context context;
  private long intervalMs;

  /**
   * Create a new {@link PeriodicAsyncTask} instance
   *
   * @param context the context
   * @param intervalMs The time between calls to {@link #doInBackground(Object...)}
   */
  public PeriodicAsyncTask(Context context, long intervalMs) {
    Context applicationContext = context.getApplicationContext();
    // The application context is kept when available, so the task does not hold a shorter-lived
    // context.
    this.context = applicationContext == null ? context : applicationContext;
    this.intervalMs = intervalMs;
  }

  public Context getContext() {
    return context;
  }

  /**
   * Overrides the {@link ParallelAsyncTask#startThread()} method. The work is done in a periodic timer instead of a single-execution thread.
   *
   */
  @Override
  protected void startThread() {
    // No worker thread is created, so cancel(true) has nothing to interrupt; doInBackground runs
    // on this Timer's thread.
    timer = new Timer("PeriodicAsyncTask: " + getClass().getSimpleName());
    schedule(intervalMs);
  }

  /**
   * (Re)starts the periodic execution of doInBackground.
   * The current timer task is cancelled first. Before execute and after stop there is no timer, and
   * nothing is scheduled.
   *
   * @param timeMs Milliseconds from now
   */
  public void schedule(long timeMs) {
    if (timer == null) {
      return;
    }
    // Timer rejects a negative delay, so it is clamped to 0 and the first run happens immediately.
    if (timeMs < 0) {
      timeMs = 0;
    }
    if (timerTask != null) {
      try {
        // Stops future runs of the old task; a run already in progress finishes.
        timerTask.cancel();
      } catch (Exception e){
        UMApplication.getEnvironment().logError("PeriodicAsyncTask cancelling current timer task" + e);
      }
    }
    timerTask = new TimerTask() {
      @Override
      public void run() {
        // Goes through ParallelAsyncTask.run, so once cancelled each tick does nothing, and
        // postResult is empty here, so no callbacks are posted per tick.
        PeriodicAsyncTask.this.run();
        long nextExecTime = System.currentTimeMillis()+intervalMs;
        UMApplication.getEnvironment().logDebug("PeriodicAsyncTask waiting " + intervalMs + "ms until " + new Date(nextExecTime));
      }
    };
    long nextExecTime = System.currentTimeMillis()+timeMs;
    UMApplication.getEnvironment().logDebug("PeriodicAsyncTask waiting " + timeMs + "ms until " + new Date(nextExecTime));
    // Fixed rate: runs are anchored to the schedule, and missed runs fire back to back to catch
    // up. intervalMs must be greater than 0, or Timer throws IllegalArgumentException.
    timer.scheduleAtFixedRate(timerTask, timeMs, intervalMs);
  }

  /**
   * Stops the timer and cancels the task.
   */
  public void stop() {
    UMApplication.getEnvironment().logDebug("PeriodicAsyncTask stop()");
    stopAndCancel(true);
  }

  /** Underlying stop and cancel call.
   *
   * @param mayInterrupt whether an interrupt may be sent to a running worker thread
   */
  protected void stopAndCancel(boolean mayInterrupt) {
    if (timer != null) {
      try {
        timer.cancel();
      } catch (Exception e){
        UMApplication.getEnvironment().logError("PeriodicAsyncTask cancelling timer " + e);
      }
      timer = null;
    }
    cancel(mayInterrupt);
    // This class's postResult is empty, so the base version is called directly. It posts
    // onCancelled if this or an earlier call cancelled the task, otherwise onPostExecute with the
    // last result.
    super.postResult();
  }

  /**
   * Update the interval, which is the time between calls to {@link #doInBackground(Object...)}.
   * <p>
   * Adjusts any executionTime so if the interval was increased, the next execution happens later. Conversely if the interval was decreased,
   * then the previously next execution time is reduced.
   *
   * @param intervalMs The time between calls to {@link #doInBackground(Object...)}
   */
  public void setIntervalMs(long intervalMs) {
    if (this.intervalMs != intervalMs) {
      final long nowMs = System.currentTimeMillis();
      // With no timer task yet, the next run is one new interval from now.
      long executionTimeMs = nowMs + intervalMs;
      if (timerTask != null) {
        // scheduledExecutionTime is the last run (or, before the first run, the first run less
        // one old interval), so the next run is one new interval after it. Example: last run
        // 100,000, new interval 30,000 and now 140,000 give 130,000, a delay of -10,000 that
        // schedule clamps to 0.
        executionTimeMs = timerTask.scheduledExecutionTime() + intervalMs;
      }
      this.intervalMs = intervalMs;
      // schedule cancels the current timer task and sets up a new one at the new rate.
      schedule(executionTimeMs - nowMs);
    }
  }

  /**
   * Override this method to perform a computation on a background thread.
   * @param args the parameters of the task
   * @return A result which will be sent to the postResult method on the handler thread
   * @throws InterruptedException the task was cancelled via a call to cancel
   */
  @Override
  @SuppressWarnings("unchecked")
  protected Result doInBackground(Object... args) throws Exception{
    // Declared with Object... instead of Params...,
    // unlike ParallelAsyncTask#doInBackground(Params... params)
    return doPeriodicWork(args);
  }

  /**
   * Called on each timer tick with the arguments given to execute.
   */
  abstract protected Result doPeriodicWork(Object... args) throws Exception;

  /** Override and leave as empty action
   */
  @Override
  protected void postResult() {
    // No posting of results!
  }

}
