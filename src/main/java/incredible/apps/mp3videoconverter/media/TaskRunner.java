/*
 * Runs keyed background tasks on a shared scheduled pool. execute records a task and schedules it
 * after its delay, the task removes itself from the record when it ends, and cancelAll cancels
 * every recorded task with a given id. The record is a static list shared by all callers, so all
 * three touch it under one lock.
 */
package incredible.apps.mp3videoconverter.media;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs tasks off the main thread after their delay and lets callers cancel them by id.
 */
public final class TaskRunner {

  private TaskRunner() {
  }

  /**
   * Twice as many threads as processors, for example 8 on a 4-core device.
   */
  private static final ScheduledExecutorService executor =
      Executors.newScheduledThreadPool(2 * Runtime.getRuntime().availableProcessors());

  /**
   * Tasks not yet finished. Every access is guarded by synchronizing on the list itself.
   */
  private static final List<AlbumLoadTask> tasks = new ArrayList<>();

  /**
   * One unit of background work. Subclasses override either execute() or doInBackground(); by
   * default execute() calls doInBackground().
   */
  public abstract static class AlbumLoadTask implements Runnable {
    final String id;
    final long delay;
    final String serial;
    Future<?> future;

    public AlbumLoadTask(String id, long delay, String serial) {
      this.id = id;
      this.delay = delay;
      this.serial = serial;
    }

    public void execute() {
      doInBackground();
    }

    public void doInBackground() {
    }

    @Override
    public final void run() {
      try {
        execute();
      } finally {
        // Removal in finally drops the task from the list even when execute throws.
        synchronized (tasks) {
          tasks.remove(this);
        }
      }
    }
  }

  public static void execute(AlbumLoadTask task) {
    synchronized (tasks) {
      tasks.add(task);
      // Scheduling under the lock means cancelAll never sees a listed task whose future is still
      // null.
      task.future = executor.schedule(task, task.delay, TimeUnit.MILLISECONDS);
    }
  }

  /**
   * Cancels every task of the id that has not finished yet: waiting ones never run, and running
   * ones are interrupted when mayInterrupt is true.
   */
  public static void cancelAll(String id, boolean mayInterrupt) {
    synchronized (tasks) {
      // Walks backwards so removing entry i leaves the lower, unvisited indices in place.
      for (int i = tasks.size() - 1; i >= 0; i--) {
        if (tasks.get(i).id.equals(id)) {
          tasks.remove(i).future.cancel(mayInterrupt);
        }
      }
    }
  }
}
