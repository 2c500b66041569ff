/*
 * When that property is set and the no-security profile is off, exposes Spring Security's own
 * AuthenticationManager as a bean. The bean is made only if no other AuthenticationManager bean
 * exists.
 */
package io.oblevik.common.security.configuration;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;

@Conditional(RuntimeRestSecurityCondition.class)
@Profile("!no-security")
@Configuration
@RequiredArgsConstructor
public class RuntimeRestSecurityConfiguration {

  private final AuthenticationConfiguration authenticationConfiguration;

  /**
   * Backs off when the context already defines an AuthenticationManager.
   */
  @ConditionalOnMissingBean
  @Bean
  AuthenticationManager authenticationManager() throws Exception {
    // Returns the manager built from the registered authentication providers, so it can be
    // injected elsewhere.
    return authenticationConfiguration.getAuthenticationManager();
  }

}
