package com.quavatix.usagemonitor.android.asynctask;

import com.quavatix.usagemonitor.android.UMApplication;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 *
 * A special instance of {@link ParallelAsyncTask} which allows
 * queueing of not-yet-executed tasks, so that the background thread can be reused instead of
 * creating a new thread for every task.
 *
 * <p>The background thread will execute tasks, <i>in the same order</i> they were enqueued.<br/>
 *
 * @param <E> the data type which describes the task to be executed
 *
 */
public abstract class QueuedAsyncTask <E, Progress> extends ParallelAsyncTask<Object, Progress, Object> {

  private final BlockingQueue<E> elementQueue;

  /**
   * Create a new {@link QueuedAsyncTask} instance
   *
   */
  public QueuedAsyncTask() {
    // Fair queue holding 10 elements; while 10 are pending, offer in enqueue returns false and the
    // element is dropped without notice.
    elementQueue = new ArrayBlockingQueue<E>(10, true);
  }

  /**
   * Start the background thread.
   * <p>
   * After the task has been executed,
   * {@link #enqueue(Object)} can be called to enqueue items (ie tasks to be executed by the
   * background thread).
   * <p>
   * Implementation is simple facade to {@link #execute(Object...)}.
   *
   */
  public void execute() {
    // Params is Object here, so an empty array is passed and doInBackground ignores it.
    execute(new Object[0]);
  }

  /**
   * Cancel the background thread, interrupting it if it is running.
   * <p>
   * Implementation is simple facade to {@link #cancel(boolean)}.
   *
   */
  public void cancel() {
    cancel(true);
  }

  /**
   * Add an item (ie the data describing a task) to the tasks to be executed by the background thread
   * (items are processed FIFO, ie in the order they were added).
   *
   * @param element The data describing a task to be executed by the background thread
   */
  public void enqueue(E element) {
    elementQueue.offer(element);
  }

  @Override
  protected Object doInBackground(Object... args) {
    try {
      while (!isCancelled()) {
        try {
          // Blocks until an element is available; cancel() interrupts this wait.
          E element = elementQueue.take();
          processElement(element);
        } catch (InterruptedException e) {
          // Rethrown so an interrupt ends the loop; any other exception is logged and the loop
          // goes on to the next element.
          throw e;
        } catch (Exception e) {
          UMApplication.getEnvironment().logError("AsyncTaskdoInBackground() exception " + e);
        }
      }
    } catch (InterruptedException e) {
      UMApplication.getEnvironment().logError("AsyncTask cancelled via interrupt " + e);
    }
    // Always null; subclasses get their results through processElement, not onPostExecute.
    return null;
  }

  /**
   * Process a task, ie the data element enqueued via {@link #enqueue(Object)}.
   *
   * <p>
   * This method is called from the background {@link Thread} that was started using
   * {@link #execute()}.
   * <p>
   *
   * @param element The data describing the task to be executed by the background thread
   */
  protected abstract void processElement(E element) throws Exception;
}
