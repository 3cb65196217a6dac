// Stands in for Groundy's com.telly.groundy.GroundyService: runs the tasks that Groundy.queueUsing starts,
// one after another on a worker thread, and stops itself when none is left.
package com.telly.groundy;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GroundyService extends Service {
    private final ExecutorService queue = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "GroundyService");
        thread.setDaemon(true);
        return thread;
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Tasks queued or running, whose result is not delivered yet. */
    private final List<GroundyTask> tasks = new ArrayList<>();
    private int lastStartId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        TaskHandler handler = Groundy.handlers.get(intent.getLongExtra(Groundy.KEY_HANDLER, 0));
        final GroundyTask task;
        try {
            // Created here, on the main thread, so the task's Handler fields use the main looper.
            task = (GroundyTask) Class.forName(intent.getStringExtra(Groundy.KEY_TASK)).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        task.init(this, startId, intent.getBundleExtra(Groundy.KEY_ARGS), handler);
        tasks.add(task);
        handler.attach(task);
        queue.execute(() -> {
            TaskResult result;
            try {
                result = task.doInBackground();
            } catch (RuntimeException e) {
                result = task.failed().add(Groundy.KEY_ERROR, String.valueOf(e.getMessage()));
            }
            final TaskResult done = result;
            mainHandler.post(() -> finished(task, handler, done));
        });
        return START_NOT_STICKY;
    }

    private void finished(GroundyTask task, TaskHandler handler, TaskResult result) {
        tasks.remove(task);
        Groundy.handlers.remove(handler.id);
        handler.dispatch(result.callbackType, result.data);
        if (tasks.isEmpty()) stopSelf(lastStartId);
    }

    @Override
    public void onDestroy() {
        for (GroundyTask task : tasks) task.onServiceDestroy();
        tasks.clear();
        queue.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
