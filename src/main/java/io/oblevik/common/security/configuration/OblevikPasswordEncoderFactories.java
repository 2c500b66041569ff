/*
 * Builds a DelegatingPasswordEncoder that can verify hashes with a bcrypt or Pbkdf2 id prefix and
 * encodes new passwords with the one the properties select. Hashes without an id prefix are
 * checked against an MD5 digest encoder. The PBKDF2 and MD5 encoders are static and shared; bcrypt
 * is built per call with the configured strength.
 */
package io.oblevik.common.security.configuration;

import com.google.common.collect.ImmutableMap;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.DelegatingPasswordEncoder;
import org.springframework.security.crypto.password.MessageDigestPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.crypto.password.Pbkdf2PasswordEncoder;

@Slf4j
final class OblevikPasswordEncoderFactories {

  private OblevikPasswordEncoderFactories() {
    // Throwing here also blocks creating an instance through reflection.
    throw new UnsupportedOperationException("Factory class");
  }

  private static final String BCRYPT = "bcrypt";
  private static final String PBKDF_2 = "Pbkdf2";
  /**
   * Legacy encoder for old passwords.
   */
  private static final MessageDigestPasswordEncoder LEGACY_ENCODER = new MessageDigestPasswordEncoder("MD5");
  private static final Pbkdf2PasswordEncoder PBKDF_2_PASSWORD_ENCODER = getPbkdf2PasswordEncoder();

  static PasswordEncoder createDelegatingPasswordEncoder(SecurityProperties securityProperties) {

    // Case-sensitive exact match, so null, empty or "pbkdf2" all fall back to bcrypt.
    String encoder = StringUtils.equals(securityProperties.getPasswordEncoder(), PBKDF_2)
        ? PBKDF_2
        : BCRYPT;

    // Both encoders are registered whichever one encodes, so stored hashes of either kind still
    // verify after the setting changes.
    Map<String, PasswordEncoder> availableEncoders = ImmutableMap.of(
        BCRYPT, new BCryptPasswordEncoder(securityProperties.getBcryptComplexity()),
        PBKDF_2, PBKDF_2_PASSWORD_ENCODER);
    DelegatingPasswordEncoder delegatingPasswordEncoder = new DelegatingPasswordEncoder(encoder, availableEncoders);
    // Used for matching only, when a stored hash carries no id prefix; new hashes are never made
    // with it.
    delegatingPasswordEncoder.setDefaultPasswordEncoderForMatches(LEGACY_ENCODER);
    return delegatingPasswordEncoder;
  }

  private static Pbkdf2PasswordEncoder getPbkdf2PasswordEncoder() {
    // Starts from the library's 5.8 defaults and changes only the HMAC algorithm to SHA-512.
    var pbkdf2PasswordEncoder = Pbkdf2PasswordEncoder.defaultsForSpringSecurity_v5_8();
    pbkdf2PasswordEncoder.setAlgorithm(Pbkdf2PasswordEncoder.SecretKeyFactoryAlgorithm.PBKDF2WithHmacSHA512);
    return pbkdf2PasswordEncoder;
  }

}
