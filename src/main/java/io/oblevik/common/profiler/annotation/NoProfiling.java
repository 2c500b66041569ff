/*
 * Method marker that the ProfilingAspect pointcut excludes, so the method runs unprofiled even
 * inside a Profiling class.
 */
package io.oblevik.common.profiler.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NoProfiling {

}
