/*
 * Wraps each method marked with Profiling, directly or through its class, and not marked with
 * NoProfiling, in a monitor from ProfilerManager. The advice resolves the annotation through
 * getProfilingAnnotation, which looks the method up on the runtime target class and prefers a
 * method annotation over a class one. Profiler name and key come from the annotation, otherwise
 * from the class simple name and the method name. The monitor is closed by try-with-resources
 * whether proceed returns or throws.
 */
package io.oblevik.common.profiler.annotation;

import io.oblevik.common.profiler.Profiler;
import io.oblevik.common.profiler.ProfilerManager;

import java.lang.reflect.Method;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.stereotype.Component;

@Aspect
@Slf4j
@Component
public class ProfilingAspect {

    @Pointcut("@within(io.oblevik.common.profiler.annotation.Profiling)")
    private void profilingClass() {
        //It's need for aop
    }

    @Pointcut("@annotation(io.oblevik.common.profiler.annotation.Profiling)")
    private void profilingMethod() {
        //It's need for aop
    }

    @Pointcut("!@annotation(io.oblevik.common.profiler.annotation.NoProfiling)")
    private void noSwitchOffProfiling() {
        //It's need for aop
    }

    @Pointcut("within(pl.dormezo.eagent.framework..*)")
    public void frameworkMethod() {
        //It's need for aop
    }

    @Around("noSwitchOffProfiling() && (profilingClass() || profilingMethod())")
    public Object profiling(ProceedingJoinPoint pjp) throws Throwable {
        // get signature and target
        Signature signature = pjp.getSignature();
        // Runtime class of the target object, which can be a subclass of the signature's declaring
        // type; names and annotations are read from it.
        Class<?> targetClass = pjp.getTarget().getClass();
        // get profiling annotation
        Profiling profilingAnnotation = getProfilingAnnotation(signature, targetClass);
        // Null comes back only when neither the method nor the class carries Profiling, already
        // logged by the lookup, so the call stops here instead of running unprofiled.
        if (Objects.isNull(profilingAnnotation)) {
            throw new IllegalStateException("no profiling annotation found");
        }

        // try to get profiler name and key from annotation
        String profiler = profilingAnnotation.profilerName();
        // Example: Profiling with no attributes on class OrderService gives profiler OrderService
        // and, for a call to save, key save.
        if ("".equals(profiler)) {
            // fall back to the target class name
            profiler = targetClass.getSimpleName();
        }
        String key = profilingAnnotation.key();
        if ("".equals(key)) {
            // fall back to the method name
            key = signature.getName();
        }
        // The monitor closes when the block exits by return or exception; the result of proceed is
        // passed back unchanged.
        try (Profiler.Monitor monitor = ProfilerManager.startProfile(profiler, key)) {
            // continue processing
            return pjp.proceed();
        }
    }

    private Profiling getProfilingAnnotation(Signature signature, Class<?> targetClass) {
        // Assumes a method join point; any other signature type fails this cast with
        // ClassCastException.
        Method method = ((MethodSignature) signature).getMethod();
        // check profiling annotation on method
        Method targetMethod;
        try {
            // Class.getMethod finds only public methods, inherited ones included, by name and
            // parameter types, so a non-public advised method ends in the IllegalStateException
            // below.
            targetMethod = targetClass.getMethod(method.getName(), method.getParameterTypes());
        } catch (NoSuchMethodException e) {
            String msg = String.format("cannot find method %s at class %s", method.getName(), targetClass.getName());
            log.error(msg, e);
            throw new IllegalStateException(msg, e);
        }
        // Profiling is not marked Inherited, so this finds only annotations declared on the target
        // method or the target class itself, not on supertypes.
        Profiling profilingAnnotation = targetMethod.getAnnotation(Profiling.class);
        if (profilingAnnotation == null) {
            // the annotation can also be on the class
            profilingAnnotation = targetClass.getAnnotation(Profiling.class);
        }
        if (profilingAnnotation == null) {
            log.error("cannot find profiling annotation for method {} and class {}", method.getName(), targetClass.getName());
        }
        return profilingAnnotation;
    }

}
