/*
 * Configuration log section listing whether diagnostic retention is enabled and how many days
 * metrics and call stacks are kept. It reads DiagnosticRetentionProperties afresh whenever
 * getProperties is called, keeping lines in insertion order.
 */
package io.oblevik.common.logger;

import io.oblevik.common.configuration.DiagnosticRetentionProperties;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class DiagnosticRetentionConfigurationLoggerSection implements ConfigurationLoggerSection {

    private final DiagnosticRetentionProperties properties;

    @Override
    public String getName() {
        return "Diagnostic retention";
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> props = new LinkedHashMap<>();
        props.put("Enabled", properties.isEnabled());
        props.put("Metrics retention (days)", properties.getMetricsRetentionDays());
        props.put("Call-stack retention (days)", properties.getCallStackRetentionDays());
        return props;
    }
}
