/*
 * Configuration log section showing the application version. Its priority of -1 sorts it ahead of
 * any section with a higher priority value, including those on the default.
 */
package io.oblevik.common.logger;

import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class ApplicationConfigurationLoggerSection implements ConfigurationLoggerSection {

    private final ApplicationInfoProperties applicationInfoProperties;

    @Override
    public String getName() {
        return "Application";
    }

    @Override
    public int getPriority() {
        return -1;
    }

    @Override
    public Map<String, Object> getProperties() {
        return Map.of(
                "Version", applicationInfoProperties.getApplicationVersion()
        );
    }

}
