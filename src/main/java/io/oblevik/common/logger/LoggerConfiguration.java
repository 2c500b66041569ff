/*
 * Wires the startup configuration report. A LogoProvider feeds a ConfigurationPrinter, and the
 * StartupConfigurationLogger receives that printer plus a list of ConfigurationLoggerSection
 * beans. Each remaining bean method builds one such section from a properties object or helper, so
 * each section bean is one entry in the printed report.
 */
package io.oblevik.common.logger;

import io.oblevik.common.configuration.DiagnosticRetentionProperties;
import io.oblevik.common.security.configuration.HardlinkProperties;
import io.oblevik.common.security.configuration.RuntimeRestSecurityCondition;
import io.oblevik.common.security.configuration.SecurityProperties;
import io.oblevik.common.utils.PropertyProvider;
import io.oblevik.runtime.sql.DialectTemplate;

import java.util.List;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ResourceLoader;

/**
 * Enables binding of ApplicationInfoProperties, which both the logo provider and the application
 * section read.
 */
@EnableConfigurationProperties(ApplicationInfoProperties.class)
@ConfigurationLoggerCondition
@Configuration
class LoggerConfiguration {

    @Bean
    LogoProvider logoProvider(ResourceLoader resourceLoader, ApplicationInfoProperties applicationInfoProperties) {
        return new LogoProvider(resourceLoader, applicationInfoProperties);
    }

    @Bean
    ConfigurationPrinter configurationPrinter(LogoProvider logoProvider) {
        return new ConfigurationPrinter(logoProvider);
    }

    /**
     * Spring fills the list with every ConfigurationLoggerSection bean in the context, so a new
     * section needs only a bean of that type. The runtime REST section joins the list only when
     * its condition matches.
     */
    @Bean
    StartupConfigurationLogger startupConfigurationLogger(ConfigurationPrinter configurationPrinter, List<ConfigurationLoggerSection> configurationLoggerSections) {
        return new StartupConfigurationLogger(configurationPrinter, configurationLoggerSections);
    }

    @Bean
    ApplicationConfigurationLoggerSection applicationConfigurationLoggerSection(ApplicationInfoProperties applicationInfoProperties) {
        return new ApplicationConfigurationLoggerSection(applicationInfoProperties);
    }

    @Bean
    PasswordEncoderConfigurationLoggerSection passwordEncoderConfigurationLoggerSection(SecurityProperties securityProperties) {
        return new PasswordEncoderConfigurationLoggerSection(securityProperties);
    }

    /**
     * The method name sets the bean name, so renaming this method renames the bean.
     */
    @Bean
    ExternalDatasourceConfigurationLoggerSection coreExternalDatasourceConfigurationLoggerSection(PropertyProvider propertyProvider) {
        return new ExternalDatasourceConfigurationLoggerSection(propertyProvider);
    }

    @Bean
    HardlinkConfigurationLoggerSection hardlinkConfigurationLoggerSection(HardlinkProperties hardlinkProperties) {
        return new HardlinkConfigurationLoggerSection(hardlinkProperties);
    }

    @Bean
    DiagnosticRetentionConfigurationLoggerSection diagnosticRetentionConfigurationLoggerSection(DiagnosticRetentionProperties diagnosticRetentionProperties) {
        return new DiagnosticRetentionConfigurationLoggerSection(diagnosticRetentionProperties);
    }

    @Bean
    DatabaseDialectConfigurationLoggerSection databaseDialectConfigurationLoggerSection(DialectTemplate dialectTemplate) {
        return new DatabaseDialectConfigurationLoggerSection(dialectTemplate);
    }

    /**
     * Exists only when RuntimeRestSecurityCondition matches. The placeholder has no default, so
     * startup fails if oblevik.runtime-rest.security.type is unset while the condition holds.
     */
    @Bean
    @Conditional(RuntimeRestSecurityCondition.class)
    RuntimeRestSecurityLoggerSection runtimeRestSecurityLoggerSection(@Value("${oblevik.runtime-rest.security.type}") String runtimeRestSecurityType) {
        return new RuntimeRestSecurityLoggerSection(runtimeRestSecurityType);
    }
}
