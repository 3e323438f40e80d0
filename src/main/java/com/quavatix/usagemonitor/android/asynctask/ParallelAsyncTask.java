package com.quavatix.usagemonitor.android.asynctask;

import android.os.Handler;

import com.quavatix.usagemonitor.android.UMApplication;

/**
 *
 *
 * The `ParallelAsyncTask` enables proper and easy use of the UI thread.
 * This class allows to perform background operations and publish results on the UI thread without having to manipulate threads and handlers.
 *
 * *
 * @param <Params> the type of the parameters sent to the task upon execution.
 * @param <Progress> the type of the progress units published during the background computation.
 * @param <Result> the type of the result of the background computation.
 * @see android.os.AsyncTask
 */
public abstract class ParallelAsyncTask<Params, Progress, Result> implements Runnable {

  private Thread workerThread;
  private volatile Params[] params;
  private volatile Result result;
  /**
   * new Handler() binds to the Looper of the constructing thread, so the task must be created on a
   * thread with a Looper; callbacks run on that thread.
   */
  private final Handler handler = new Handler();
  private volatile boolean cancelled = false;
  private volatile Status status = Status.PENDING;

  /**
   * Executes the task on the current handler.
   */
  @SuppressWarnings("unchecked")
  final public ParallelAsyncTask<Params, Progress, Result> execute(Params... args) {
    // Only a PENDING task may run. FINISHED is set only on the onPostExecute path, so a cancelled
    // task stays RUNNING and execute throws "already running".
    switch (status) {
      case RUNNING:
        throw new IllegalStateException("Cannot execute task:"
            + " the task is already running.");
      case FINISHED:
        throw new IllegalStateException("Cannot execute task:"
            + " the task has already been executed "
            + "(a task can be executed only once)");
    }

    status = Status.RUNNING;

    // Runs on the caller's thread before params are set and before the worker starts.
    onPreExecute();

    // Written before startThread so the worker thread sees the arguments.
    this.params = args;
    startThread();

    return this;
  }

  protected void startThread(){
    workerThread = new Thread(this, "ParallelAsyncTask: " + getClass().getSimpleName());
    workerThread.start();
  }

  /**
   * <p>
   *   Runs on the worker thread,
   *   calls the abstract {@link #doInBackground(Object...)}
   *   then calls {@link #postResult()}
   * </p>
   * <p>
   *   Avoid calling this directly
   * </p>
   */
  @Override
  public void run(){
    // If cancelled before the worker starts, neither doInBackground nor any callback runs.
    if (!cancelled) {
      try {
        result = doInBackground(params);
      } catch (InterruptedException e) {
        UMApplication.getEnvironment().logDebug("ParallelAsyncTask doInBackground() interrupted " + e);
      } catch (Throwable t) {
        // Any other failure is rethrown on the worker thread and postResult is skipped, so no
        // callback is posted.
        throw new RuntimeException("An error occured while executing doInBackground()", t);
      }
      postResult();
    }
  }

  /**
   * <p>
   *   Triggers either onPostExecute or onCancelled
   *   on the handler thread
   * </p>
   *
   */
  protected void postResult(){

    // cancelled is read at posting time; onPostExecute is not posted on this path.
    if (cancelled){
      handler.post(
          new Runnable() {
            @Override
            public void run(){
              onCancelled();
            }
          });
    } else {
      handler.post(
          new Runnable() {
            @Override
            public void run(){
              // cancel may run between posting and running, so result is replaced by null in that
              // case.
              onPostExecute(isCancelled() ? null : result);
              status = Status.FINISHED;
            }
          });
    }


  }

  /**
   * <p>
   *   Stop the thread.
   * </p>
   *
   * @param mayInterruptIfRunning whether we should send an interrupt if running
   * @return true if the running task was marked as cancelled by this call
   */
  public final boolean cancel(boolean mayInterruptIfRunning){
    // Returns false if the task is not running or was already cancelled. The interrupt needs
    // workerThread, which stays null when startThread is overridden.
    if (status.equals(Status.RUNNING) && !cancelled){
      cancelled = true;

      if (mayInterruptIfRunning && workerThread != null){
        workerThread.interrupt();
      }
      return true;
    }
    return false;
  }

  /**
   * <p>
   *   Post an onProgressUpdate on the handler thread
   * </p>
   *
   * @param values the progress values
   */
  final protected void publishProgress(final Progress... values){
    // values is captured as is and delivered later on the handler thread.
    handler.post(
        new Runnable() {
          @Override
          public void run(){
            onProgressUpdate(values);
          }
        }
    );

  }

  /**
   * Runs on the calling thread before the background task is executed.
   */
  protected void onPreExecute(){}

  /**
   * Runs on the handler thread after the background task completes.
   * @param result The result of the background computation.
   */
  protected void onPostExecute(Result result){}

  /**
   * Runs on the handler thread after publishProgress() is called
   * @param values The values indicating progress.
   */
  protected void onProgressUpdate(Progress... values){}

  /**
   * <p>
   *   Runs on the handler thread after cancel is invoked and
   *   doInBackground was running at the time
   * </p>
   * <p>
   *   If the doInBackground hasn't started, this will not be called
   * </p>
   * <p>
   *   onPostExecute will not be called if this is called
   * </p>
   *
   */
  protected void onCancelled(){}

  /**
   * Returns true if this task was cancelled before it completed normally.
   * If you are calling cancel(boolean) on the task, the value returned by this method should be checked periodically
   * from doInBackground(Object[]) to end the task as soon as possible.
   * @return true if task was cancelled before it completed
   */
  public final boolean isCancelled(){
    return cancelled;
  }

  /**
   * Override this method to perform a computation on a background thread.
   * the method must abort if the task is cancelled.
   * @param params the parameters of the task
   * @return A result which will be sent to the postResult method on the handler thread
   * @throws InterruptedException the task was cancelled via a call to cancel
   */
  abstract protected Result doInBackground(Params... params) throws Exception;

  /**
   * The status of the ParallelAsyncTask
   *
   */
  public static enum Status {
    /**
     * Indicates that the task has not been executed yet.
     */
    PENDING,

    /**
     * Indicates that the task is running.
     */
    RUNNING,

    /**
     * Indicates that {@link ParallelAsyncTask#onPostExecute} has finished.
     */
    FINISHED
  }
}
