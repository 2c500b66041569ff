/*
 * Tests the password encoder built from the security properties. It hashes with the configured
 * function, marked by a braced prefix, and matches stored hashes of either form or a bare legacy
 * digest. It asks to upgrade any hash not in the configured form.
 */
package io.oblevik.common.security.configuration;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.security.crypto.password.PasswordEncoder;

class PasswordEncoderTest {

    private static PasswordEncoder encoder(String name) {
        // The second property is the work factor, and it shows up as the 04 cost in the bcrypt
        // prefix.
        return new OblevikPasswordConfiguration().oblevikPasswordEncoder(new SecurityProperties(name, 4));
    }

    @Test
    void encodesWithTheConfiguredFunctionAndMatchesEveryStoredForm() {
        // An empty function name is expected to fall back to bcrypt.
        PasswordEncoder bcrypt = encoder("");
        PasswordEncoder pbkdf2 = encoder("Pbkdf2");
        assertThat(bcrypt).isInstanceOf(MemoPasswordEncoder.class);
        String bcryptHash = bcrypt.encode("secret");
        String pbkdf2Hash = pbkdf2.encode("secret");
        assertThat(bcryptHash).startsWith("{bcrypt}$2a$04$");
        assertThat(pbkdf2Hash).startsWith("{Pbkdf2}");

        // Matching goes by the stored hash's prefix, not by the configured function, so each
        // encoder accepts the other's hash.
        assertThat(bcrypt.matches("secret", pbkdf2Hash)).isTrue();
        assertThat(pbkdf2.matches("secret", bcryptHash)).isTrue();
        assertThat(bcrypt.matches("wrong", bcryptHash)).isFalse();
        // Only the match is remembered, so wrong passwords do not grow the memo.
        assertThat(((MemoPasswordEncoder) bcrypt).memo).hasSize(1);
        // An upgrade is requested only when the stored prefix differs from the configured one.
        assertThat(bcrypt.upgradeEncoding(pbkdf2Hash)).isTrue();
        assertThat(bcrypt.upgradeEncoding(bcryptHash)).isFalse();
    }

    @Test
    void aLegacyMd5PasswordMatchesAndIsUpgraded() {
        PasswordEncoder encoder = encoder("bcrypt");
        String md5 = "5ebe2294ecd0e0f08eab7690d2a6ee69";
        // A bare hex digest with no braced prefix is still checked, and it is always flagged for
        // upgrade.
        assertThat(encoder.matches("secret", md5)).isTrue();
        assertThat(encoder.matches("other", md5)).isFalse();
        assertThat(encoder.upgradeEncoding(md5)).isTrue();
    }
}
