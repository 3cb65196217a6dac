// Stands in for Groundy's com.telly.groundy.Groundy (Maven Central serves only 0.8, without this API):
// builds a task request and queues it in GroundyService.
package com.telly.groundy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public final class Groundy {
    static final String KEY_PROGRESS = "com.telly.groundy.key.PROGRESS";
    static final String KEY_ERROR = "com.telly.groundy.key.ERROR";
    static final String KEY_TASK = "com.telly.groundy.key.TASK";
    static final String KEY_ARGS = "com.telly.groundy.key.ARGS";
    static final String KEY_HANDLER = "com.telly.groundy.key.HANDLER";
    /** The handlers of queued tasks, by id, until their result is delivered (main thread only). */
    static final Map<Long, TaskHandler> handlers = new HashMap<>();
    private static long nextId;

    private final Class<? extends GroundyTask> taskClass;
    private final Bundle args = new Bundle();
    private final TaskHandler handler = new TaskHandler(++nextId);

    private Groundy(Class<? extends GroundyTask> taskClass) {
        this.taskClass = taskClass;
    }

    public static Groundy create(Class<? extends GroundyTask> taskClass) {
        return new Groundy(taskClass);
    }

    /** Objects whose @OnProgress/@OnSuccess/@OnFailure methods receive this task's updates. */
    public Groundy callback(Object... callbacks) {
        for (Object callback : callbacks) handler.callbacks.add(callback);
        return this;
    }

    public Groundy arg(String key, String value) { args.putString(key, value); return this; }
    public Groundy arg(String key, int value) { args.putInt(key, value); return this; }
    public Groundy arg(String key, long value) { args.putLong(key, value); return this; }
    public Groundy arg(String key, boolean value) { args.putBoolean(key, value); return this; }
    public Groundy arg(String key, Serializable value) { args.putSerializable(key, value); return this; }

    /** Starts GroundyService with this task; the service runs queued tasks one after another. */
    public TaskHandler queueUsing(Context context) {
        handlers.put(handler.id, handler);
        context.startService(new Intent(context, GroundyService.class)
                .putExtra(KEY_TASK, taskClass.getName())
                .putExtra(KEY_ARGS, args)
                .putExtra(KEY_HANDLER, handler.id));
        return handler;
    }
}
