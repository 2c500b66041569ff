package io.oblevik.common.configuration;

import io.oblevik.common.security.configuration.RuntimeRestSecurityConfiguration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Scans components and JPA repositories under io.oblevik.common, and also brings in the runtime
 * REST security and cache key configurations.
 */
@Configuration
@Import({RuntimeRestSecurityConfiguration.class, OblevikCacheConfig.class})
@ComponentScan(basePackages = "io.oblevik.common")
@EnableJpaRepositories(basePackages = "io.oblevik.common")
public class OblevikCommonConfiguration {
}
