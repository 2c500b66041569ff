package io.oblevik.common;

import io.oblevik.common.configuration.OblevikCommonConfiguration;
import io.oblevik.common.infrastructure.CommonInfrastructureConfiguration;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.Import;
import org.springframework.security.config.annotation.authentication.configuration.EnableGlobalAuthentication;

/**
 * An application that imports the library as a caller does.
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@EnableGlobalAuthentication
@Import({OblevikCommonConfiguration.class, CommonInfrastructureConfiguration.class})
public class TestApplication {
}
