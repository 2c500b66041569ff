/*
 * Binds oblevik.info settings: a logo resource path and the version shown in the configuration
 * log, each with a default when unset.
 */
package io.oblevik.common.logger;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties("oblevik.info")
class ApplicationInfoProperties {

    private static final String NOT_AVAILABLE = "N/A";

    private String logoPath = "classpath:misc/mpp_logo.txt";

    /**
     * Shown as "N/A" when oblevik.info.application-version is not set.
     */
    private String applicationVersion = NOT_AVAILABLE;

}
