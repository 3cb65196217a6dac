package incredible.apps.mp3videoconverter.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs callbacks on the main thread and lets callers cancel them by a string key.
 */
public final class TaskScheduler {

  private TaskScheduler() {
  }

  /**
   * A posted runnable never reaches handleMessage, so its token is released here, after it runs.
   * Runnables posted without a token pass through unchanged.
   */
  private static final Handler handler = new Handler(Looper.getMainLooper()) {
    @Override public void dispatchMessage(Message msg) {
      Runnable callback = msg.getCallback();
      if (callback != null && msg.obj instanceof PendingTask) {
        callback.run();
        release((PendingTask) msg.obj);
      } else {
        super.dispatchMessage(msg);
      }
    }
  };

  /**
   * Every access to this map is guarded by synchronizing on the map itself.
   */
  private static final Map<String, PendingTask> tokens = new HashMap<>();

  private static final class PendingTask {
    final String key;
    int refCount = 0;

    private PendingTask(String key) {
      this.key = key;
    }
  }

  /**
   * Removes every callback still pending for the key, because all posts under one key share the
   * same token object. An unknown key is a no-op.
   */
  public static void cancel(String key) {
    PendingTask pendingTask;
    synchronized (tokens) {
      pendingTask = tokens.remove(key);
    }
    if (pendingTask == null) return;
    handler.removeCallbacksAndMessages(pendingTask);
  }

  /**
   * Drops one reference. At zero the key is removed, unless a different task is now stored under
   * it, in which case that task is put back.
   */
  private static void release(PendingTask pendingTask) {
    synchronized (tokens) {
      if (--pendingTask.refCount == 0) {
        String key = pendingTask.key;
        PendingTask stored = tokens.remove(key);
        if (stored != pendingTask) {
          tokens.put(key, stored);
        }
      }
    }
  }

  /**
   * Returns the one token for the key, creating it if needed, and counts one more pending post.
   */
  private static PendingTask acquire(String key) {
    PendingTask result;
    synchronized (tokens) {
      PendingTask pendingTask = tokens.get(key);
      if (pendingTask == null) {
        pendingTask = new PendingTask(key);
        tokens.put(key, pendingTask);
      }
      result = pendingTask;
      ++pendingTask.refCount;
    }

    return result;
  }

  /**
   * Posts a message to an application's main looper. The runnable will
   * be called after {@code delayMillis} milliseconds later.
   *
   * @param tag        A key to cancel the runnable with; empty for none.
   * @param runnable   A runnable to execute.
   * @param delayMillis The running delay time in milliseconds.
   */
  public static void postDelayed(String tag, Runnable runnable, long delayMillis) {
    // With an empty tag the runnable is posted without a token and cannot be cancelled.
    if ("".equals(tag)) {
      handler.postDelayed(runnable, delayMillis);
      return;
    }

    // postAtTime uses the uptime clock, so a delay of 500 means uptime now plus 500 ms. The wait
    // does not advance during deep sleep.
    long uptimeMillis = SystemClock.uptimeMillis() + delayMillis;
    handler.postAtTime(runnable, acquire(tag), uptimeMillis);
  }
}
