/*
 * Wraps another PasswordEncoder and remembers successful password checks, so a repeated check of
 * the same password and hash skips the slow delegate. Encoding and upgrade checks go straight to
 * the delegate. Memo keys are an HMAC-SHA256 of the raw password plus the encoded hash, computed
 * with a random key made per instance, so the raw password itself is never stored as a key.
 */
package io.oblevik.common.security.configuration;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.security.crypto.password.PasswordEncoder;

@Slf4j
@RequiredArgsConstructor
public class MemoPasswordEncoder implements PasswordEncoder {

  final PasswordEncoder encoder;

  /**
   * Keys are Base64 HMAC digests; every stored value is TRUE.
   */
  final Map<String, Boolean> memo = new ConcurrentHashMap<>();

  private static final String MEMO_KEY_ALGORITHM = "HmacSHA256";

  /**
   * A new random 32-byte key per instance, so memo keys are not reproducible across instances or
   * restarts.
   */
  private final SecretKeySpec memoKey = newMemoKey();


  @Override
  public String encode(CharSequence rawPassword) {
    return encoder.encode(rawPassword);
  }

  @Override
  public boolean matches(CharSequence rawPassword, String encodedPassword) {
    String key = hash(rawPassword, encodedPassword);
    // Only a match is remembered, so wrong passwords add no entry.
    return memo.computeIfAbsent(key, k -> encoder.matches(rawPassword, encodedPassword) ? Boolean.TRUE : null) != null;
  }

  @Override
  public boolean upgradeEncoding(String encodedPassword) {
    return encoder.upgradeEncoding(encodedPassword);
  }

  private String hash(CharSequence raw, String encoded) {
    try {
      // A new Mac is made for each call because Mac instances are not thread-safe and this encoder
      // is shared.
      Mac mac = Mac.getInstance(MEMO_KEY_ALGORITHM);
      mac.init(memoKey);
      byte[] digest = mac.doFinal((raw + encoded).getBytes(StandardCharsets.UTF_8));
      return Base64.getEncoder().encodeToString(digest);
    } catch (GeneralSecurityException e) {
      // Turns the checked exception into an unchecked one, since the PasswordEncoder methods
      // declare none.
      throw new IllegalStateException(e);
    }
  }

  private static SecretKeySpec newMemoKey() {
    byte[] key = new byte[32];
    new SecureRandom().nextBytes(key);
    return new SecretKeySpec(key, MEMO_KEY_ALGORITHM);
  }

}
