/*
 * Supplies one configuration logger section named "Runtime REST security", whose only property is
 * the security type passed to the constructor.
 */
package io.oblevik.common.logger;

import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class RuntimeRestSecurityLoggerSection implements ConfigurationLoggerSection {

    private final String runtimeRestSecurityType;

    @Override
    public String getName() {
        return "Runtime REST security";
    }

    @Override
    public Map<String, Object> getProperties() {
        // Map.of rejects null values, so a null security type throws NullPointerException here.
        return Map.of("Security type", runtimeRestSecurityType);
    }

}
