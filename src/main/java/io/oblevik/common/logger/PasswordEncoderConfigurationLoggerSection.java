/*
 * Reports the configured password hashing function and bcrypt complexity as a section titled
 * "Password encoder".
 */
package io.oblevik.common.logger;

import io.oblevik.common.security.configuration.SecurityProperties;

import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class PasswordEncoderConfigurationLoggerSection implements ConfigurationLoggerSection {

    private final SecurityProperties securityProperties;

    @Override
    public String getName() {
        return "Password encoder";
    }

    @Override
    public Map<String, Object> getProperties() {
        // Map.of rejects null values with NullPointerException, and its iteration order is
        // unspecified.
        return Map.of("Hashing function", securityProperties.getPasswordEncoder(),
                "Bcrypt complexity", securityProperties.getBcryptComplexity());
    }
}
