package io.oblevik.common.configuration;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * Bound from oblevik.studio.diagnostic.retention.*. Retention is enabled by default, and each kind
 * of data is kept for 30 days unless overridden.
 */
@Component
@ConfigurationProperties(prefix = "oblevik.studio.diagnostic.retention")
@Getter
@Setter
public class DiagnosticRetentionProperties {

    private boolean enabled = true;
    private int metricsRetentionDays = 30;
    private int callStackRetentionDays = 30;
    private int threadStateSnapshotRetentionDays = 30;

}
