/*
 * Logs at trace level the entry, any throw and the elapsed milliseconds of each method marked with
 * LogExecutionTime, either directly or through its declaring type. The three private pointcuts
 * only exist to be combined in the single Around expression. The advice starts a StopWatch just
 * before proceeding, rethrows any error unchanged so callers see the same exception, and logs the
 * time in the finally block.
 */
package io.oblevik.common.profiler.annotation;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;
import org.springframework.util.StopWatch;

@Aspect
@Slf4j
@Component
public class ExecutionTimeAspect {

    @Pointcut("@annotation(io.oblevik.common.profiler.annotation.LogExecutionTime)")
    private void annotationClass() {
        //It's need for aop
    }

    @Pointcut("@within(io.oblevik.common.profiler.annotation.LogExecutionTime)")
    private void withinClass() {
        //It's need for aop
    }

    @Pointcut("execution(* *(..))")
    private void anyMethod() {
        //It's need for aop
    }

    /**
     * Matches a method annotated itself or any method of an annotated type; anyMethod limits
     * matching to method executions, which keeps the MethodSignature cast below valid.
     */
    @Around("(annotationClass() || withinClass()) && anyMethod()")
    public Object logExecutionTime(ProceedingJoinPoint joinPoint) throws Throwable {
        String className = joinPoint.getSignature().getDeclaringTypeName();
        String methodName = ((MethodSignature) joinPoint.getSignature()).getMethod().getName();

        StopWatch stopWatch = new StopWatch();
        try {
            log.trace("Before. ClassName: {}, MethodName: {}", className, methodName);
            // Started after the entry log, so the measured time covers only proceed.
            stopWatch.start();
            return joinPoint.proceed();
        } catch (Throwable error) {
            log.trace("Throws unexpected error. ClassName: {}, MethodName: {}", className, methodName);
            throw error;
        } finally {
            // Stopped here, so a call that throws logs its real time too.
            stopWatch.stop();
            log.trace("After. ClassName: {}, MethodName: {}, TimeMs: {}", className, methodName, stopWatch.getTotalTimeMillis());
        }
    }
}
