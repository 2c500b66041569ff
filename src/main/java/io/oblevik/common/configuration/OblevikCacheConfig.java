/*
 * Registers a Spring cache key generator under the bean name toStringKeyGenerator, so cache
 * annotations can reference it by that name.
 */
package io.oblevik.common.configuration;

import io.oblevik.common.utils.ToStringKeyGenerator;

import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class OblevikCacheConfig {

    @Bean("toStringKeyGenerator")
    public KeyGenerator keyGenerator() {
        return new ToStringKeyGenerator();
    }

}
