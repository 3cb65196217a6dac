// Stands in for Groundy's com.telly.groundy.TaskHandler: the caller's handle on a queued task; delivers
// its progress and result to the callback objects' annotated methods on the main thread.
package com.telly.groundy;

import android.content.Context;
import android.os.Bundle;

import com.telly.groundy.annotations.Param;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class TaskHandler {
    final long id;
    final List<Object> callbacks = new ArrayList<>();
    private GroundyTask task;
    private Boolean pendingForeground;

    TaskHandler(long id) {
        this.id = id;
    }

    /** Detaches the callbacks: later progress and results reach nobody. */
    public void clearCallbacks() {
        callbacks.clear();
    }

    /** Has the task show its notification (GroundyTask.pushToForeground), once it exists if not yet. */
    public void pushtoBackground(Context context, boolean foreground) {
        if (task != null) task.pushToForeground(foreground);
        else pendingForeground = foreground;
    }

    void attach(GroundyTask task) {
        this.task = task;
        if (pendingForeground != null) task.pushToForeground(pendingForeground);
    }

    /** Calls every callback method annotated with {@code type} naming this task's class, each @Param from {@code data}. */
    void dispatch(Class<? extends Annotation> type, Bundle data) {
        for (Object callback : new ArrayList<>(callbacks)) {
            for (Method method : callback.getClass().getDeclaredMethods()) {
                Annotation annotation = method.getAnnotation(type);
                if (annotation == null || !names(annotation, task)) continue;
                Class<?>[] types = method.getParameterTypes();
                Annotation[][] annotations = method.getParameterAnnotations();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    for (Annotation a : annotations[i])
                        if (a instanceof Param) values[i] = data.get(((Param) a).value());
                    // A missing primitive gets its default value (0, false).
                    if (values[i] == null && types[i].isPrimitive()) values[i] = Array.get(Array.newInstance(types[i], 1), 0);
                }
                try {
                    method.setAccessible(true);
                    method.invoke(callback, values);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                    if (e.getCause() instanceof Error) throw (Error) e.getCause();
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private static boolean names(Annotation annotation, GroundyTask task) {
        try {
            for (Class<?> c : (Class<?>[]) annotation.annotationType().getMethod("value").invoke(annotation))
                if (c.isInstance(task)) return true;
            return false;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
