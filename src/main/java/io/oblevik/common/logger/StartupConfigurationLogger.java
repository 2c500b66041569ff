/*
 * Logs the printer's rendering of the injected sections at INFO, once, after Spring constructs and
 * injects this bean.
 */
package io.oblevik.common.logger;

import jakarta.annotation.PostConstruct;

import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@RequiredArgsConstructor
class StartupConfigurationLogger {

    private final ConfigurationPrinter configurationPrinter;
    private final List<ConfigurationLoggerSection> sections;

    @PostConstruct
    private void log() {
        log.info("{}", configurationPrinter.print(sections));
    }
}
