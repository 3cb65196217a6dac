// Stands in for Groundy's com.telly.groundy.TaskResult: what doInBackground returns (GroundyTask.succeeded()
// or failed()), with the values the @OnSuccess/@OnFailure callbacks' @Param names read.
package com.telly.groundy;

import android.os.Bundle;

import com.telly.groundy.annotations.OnFailure;
import com.telly.groundy.annotations.OnSuccess;

import java.lang.annotation.Annotation;

public class TaskResult {
    final Class<? extends Annotation> callbackType;
    final Bundle data = new Bundle();

    TaskResult(boolean success) {
        callbackType = success ? OnSuccess.class : OnFailure.class;
    }

    public TaskResult add(String key, int value) { data.putInt(key, value); return this; }
    public TaskResult add(String key, long value) { data.putLong(key, value); return this; }
    public TaskResult add(String key, String value) { data.putString(key, value); return this; }
}
