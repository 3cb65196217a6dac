// Stands in for Groundy's com.telly.groundy.GroundyTask: a task GroundyService creates on the main thread
// and whose doInBackground it runs on its worker thread.
package com.telly.groundy;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.telly.groundy.annotations.OnProgress;

public abstract class GroundyTask {
    private Context context;
    private int startId;
    private Bundle args;
    private TaskHandler handler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    void init(Context context, int startId, Bundle args, TaskHandler handler) {
        this.context = context;
        this.startId = startId;
        this.args = args;
        this.handler = handler;
    }

    protected abstract TaskResult doInBackground();

    /** Called on the main thread when GroundyService is destroyed while this task still runs. */
    public void onServiceDestroy() {
    }

    /** Called by TaskHandler.pushtoBackground. */
    public void pushToForeground(boolean foreground) {
    }

    public Context getContext() { return context; }

    /** The start id GroundyService got with this task. */
    public int getStartId() { return startId; }

    public Bundle getArgs() { return args; }
    public String getStringArg(String key) { return args.getString(key); }
    public String getStringArg(String key, String defaultValue) { return args.getString(key, defaultValue); }
    public int getIntArg(String key) { return args.getInt(key); }
    public long getLongArg(String key) { return args.getLong(key); }
    public boolean getBooleanArg(String key) { return args.getBoolean(key); }

    protected TaskResult succeeded() { return new TaskResult(true); }
    protected TaskResult failed() { return new TaskResult(false); }

    /** Sends {@code extra} plus the progress under "com.telly.groundy.key.PROGRESS" to the @OnProgress callbacks on the main thread. */
    public void updateProgress(int progress, Bundle extra) {
        final Bundle data = new Bundle(extra);
        data.putInt(Groundy.KEY_PROGRESS, progress);
        mainHandler.post(() -> handler.dispatch(OnProgress.class, data));
    }
}
