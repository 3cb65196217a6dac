// Stands in for Groundy's com.telly.groundy.annotations.OnProgress: marks a callback method; value() names the
// task classes whose updates it receives.
package com.telly.groundy.annotations;

import com.telly.groundy.GroundyTask;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface OnProgress {
    Class<? extends GroundyTask>[] value();
}
