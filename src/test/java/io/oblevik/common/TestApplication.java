/*
 * Minimal Spring Boot configuration for the tests. It enables auto-configuration and global
 * authentication and imports the library's common and infrastructure configurations. Its one bean
 * method builds the Active Directory user details mapper from four beans that Spring injects from
 * that context.
 */
package io.oblevik.common;

import io.oblevik.common.configuration.OblevikCommonConfiguration;
import io.oblevik.common.infrastructure.CommonInfrastructureConfiguration;
import io.oblevik.common.security.SystemRoleManagementService;
import io.oblevik.common.security.UserManagementService;
import io.oblevik.common.security.activedirectory.ActiveDirectoryUserDetailsMapper;
import io.oblevik.common.security.activedirectory.ActiveDirectoryUserDetailsValidator;
import io.oblevik.common.security.cache.UsersCacheManager;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.security.config.annotation.authentication.configuration.EnableGlobalAuthentication;

/**
 * An application that imports the library as a caller does, with the directory mapper as a bean.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnableGlobalAuthentication
@Import({OblevikCommonConfiguration.class, CommonInfrastructureConfiguration.class})
public class TestApplication {

    // Spring calls this once; the mapper is a singleton shared by every test in the context.
    @Bean
    ActiveDirectoryUserDetailsMapper activeDirectoryUserDetailsMapper(UserManagementService userService,
            SystemRoleManagementService roleService, UsersCacheManager userCache, ActiveDirectoryUserDetailsValidator validator) {
        return new ActiveDirectoryUserDetailsMapper(userService, roleService, userCache, validator);
    }
}
