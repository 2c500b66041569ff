/*
 * Loads logo text from the resource location in ApplicationInfoProperties, returning empty when
 * the resource is missing, and logging a warning before returning empty when reading fails.
 */
package io.oblevik.common.logger;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.core.io.ResourceLoader;

@Slf4j
@RequiredArgsConstructor
class LogoProvider {

    private final ResourceLoader resourceLoader;
    private final ApplicationInfoProperties applicationInfoProperties;

    public Optional<String> getLogo() {
        var logo = resourceLoader.getResource(applicationInfoProperties.getLogoPath());

        try {
            if (logo.exists()) {
                // Decodes with the JVM default charset, so output can differ between hosts.
                var logoContent = logo.getContentAsString(Charset.defaultCharset());
                return Optional.of(logoContent);
            }

        } catch (IOException e) {
            log.warn("Logo not present in path {}!", applicationInfoProperties.getLogoPath(), e);
        }

        return Optional.empty();
    }
}
