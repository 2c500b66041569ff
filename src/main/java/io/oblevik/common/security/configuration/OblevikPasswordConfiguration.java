/*
 * Defines the application PasswordEncoder bean as a delegating encoder, chosen by
 * SecurityProperties and wrapped in MemoPasswordEncoder.
 */
package io.oblevik.common.security.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration
class OblevikPasswordConfiguration {

  @Bean
  PasswordEncoder oblevikPasswordEncoder(SecurityProperties securityProperties) {
    var encoder = OblevikPasswordEncoderFactories.createDelegatingPasswordEncoder(securityProperties);
    return new MemoPasswordEncoder(encoder);
  }

}
