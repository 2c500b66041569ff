package io.oblevik.common.utils;

import io.oblevik.runtime.exception.OblevikIllegalStateException;

import java.lang.reflect.Method;

import org.springframework.cache.interceptor.KeyGenerator;

/**
 * Implementation of {@code KeyGenerator} that generates as key value of first method argument's toString() method.
 */
public class ToStringKeyGenerator implements KeyGenerator {

    @Override
    public Object generate(Object target, Method method, Object... params) {
        if (params.length >= 1) {
            // Only the first argument forms the cache key. A null first argument throws
            // NullPointerException.
            return params[0].toString();
        }

        throw new OblevikIllegalStateException("This key generator requires at least one parameter, but there was zero of them.");
    }
}
