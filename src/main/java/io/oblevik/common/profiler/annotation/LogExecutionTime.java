/*
 * Marker read by ExecutionTimeAspect; runtime retention and both targets let it mark single
 * methods or whole classes.
 */
package io.oblevik.common.profiler.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface LogExecutionTime {
}
