/*
 * Configuration log section reporting hardlink deduplication settings: whether it and its job are
 * enabled, the job interval text and the minimum matrix size.
 */
package io.oblevik.common.logger;

import io.oblevik.common.security.configuration.HardlinkProperties;

import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class HardlinkConfigurationLoggerSection implements ConfigurationLoggerSection {

    private final HardlinkProperties conf;

    @Override
    public String getName() {
        return "Hardlink deduplication";
    }

    @Override
    public Map<String, Object> getProperties() {
        // Map.of rejects null values, so each getter must return non-null; its iteration order is
        // unspecified.
        return Map.of(
                "Deduplication is enabled", conf.isEnabled(),
                "Deduplication job is enabled", conf.isJobEnabled(),
                "Deduplication job interval", conf.getJobIntervalText(),
                "Matrix min size", conf.getMatrixMinSize()
        );
    }

}
