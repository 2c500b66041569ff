/*
 * Holds the password-encoding settings read from Spring properties through constructor injection.
 * The encoder name defaults to empty, which selects bcrypt, and bcrypt strength defaults to 5.
 */
package io.oblevik.common.security.configuration;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Getter
@Component
public class SecurityProperties {
  /**
   * "Pbkdf2" selects the PBKDF2 encoder; any other value selects bcrypt.
   */
  private final String passwordEncoder;

  /**
   * Passed to BCryptPasswordEncoder as its strength, the log2 of the hashing rounds.
   */
  private final Integer bcryptComplexity;

  public SecurityProperties(
      @Value("${oblevik.security.basic.password-encoder:}") String passwordEncoder,
      @Value("${oblevik.security.basic.bcrypt.complexity:5}") Integer bcryptComplexity
  ) {
    this.passwordEncoder = passwordEncoder;
    this.bcryptComplexity = bcryptComplexity;
  }

}
