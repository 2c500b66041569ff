/*
 * Marks a method or class for ProfilingAspect; an empty profilerName falls back to the target
 * class simple name, and an empty key falls back to the method name.
 */
package io.oblevik.common.profiler.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Profiling {

    /**
     * @return name of profiler
     */
    String profilerName() default "";

    /**
     * @return key of profiler
     */
    String key() default "";
}
