/*
 * Tests how configuration values reach the application. PropertyProvider resolves a value that is
 * only a ${VAR} reference from the process environment. A PropertiesInitializer subclass adds
 * property files that win over application properties. Several @ConfigurationProperties classes
 * bind from their keys, with defaults and duration parsing. The initializer test starts a full
 * non-web Spring application, while the binding tests use an ApplicationContextRunner that has
 * only the configuration-properties auto-configuration.
 */
package io.oblevik.common.configuration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.oblevik.common.security.configuration.HardlinkProperties;
import io.oblevik.common.security.configuration.SecurityProperties;
import io.oblevik.common.utils.PropertyProvider;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.context.ConfigurationPropertiesAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

class PropertiesTest {

    /**
     * Empty configuration, so the started context holds only what Boot and the initializer add.
     */
    @Configuration
    static class Empty {
    }

    /**
     * Feeds a fixed list of file definitions to the PropertiesInitializer logic under test.
     */
    static class FilesInitializer extends PropertiesInitializer {

        private final List<PropertiesDefinition> definitions;

        FilesInitializer(PropertiesDefinition... definitions) {
            this.definitions = List.of(definitions);
        }

        @Override
        protected List<PropertiesDefinition> getPropertiesDefinitions() {
            return definitions;
        }
    }

    @Test
    void propertyProviderResolvesEnvironmentVariables() {
        Environment environment = mock(Environment.class);
        // Four shapes of value: a bare variable reference, a reference to an undefined variable, a
        // reference embedded in text, and a blank string.
        when(environment.getProperty("home")).thenReturn("${HOME}");
        when(environment.getProperty("missing")).thenReturn("${OBLEVIK_NOT_DEFINED_VARIABLE}");
        when(environment.getProperty("plain")).thenReturn("a ${HOME} b");
        when(environment.getProperty("blank")).thenReturn(" ");
        PropertyProvider provider = new PropertyProvider(environment);

        // Only a value that is wholly a ${...} reference is resolved. The embedded one on the next
        // line stays literal.
        assertThat(provider.getProperty("home")).isEqualTo(System.getenv("HOME"));
        assertThat(provider.getProperty("plain")).isEqualTo("a ${HOME} b");
        assertThat(provider.getProperty("blank")).isEqualTo(" ");
        // The mock returns null for an unstubbed key, and the provider passes that null through.
        assertThat(provider.getProperty("unset")).isNull();
        // getOptionalProperty treats an undefined variable and a blank value alike as empty,
        // whereas getProperty returns the blank value unchanged.
        assertThat(provider.getOptionalProperty("missing")).isEmpty();
        assertThat(provider.getOptionalProperty("blank")).isEmpty();
        assertThat(provider.getOptionalProperty("home")).contains(System.getenv("HOME"));
    }

    @Test
    void initializerPutsFilesAheadOfApplicationProperties(@TempDir Path folder) throws Exception {
        // The file overrides a key that the application properties also set, and adds a key of its
        // own.
        Path file = Files.writeString(folder.resolve("override.properties"),
                "spring.datasource.url=jdbc:h2:mem:override\nadded=yes\n");
        // One definition points to an existing file, one to a missing file and one to a missing
        // classpath resource. The two missing ones must be skipped without stopping the startup.
        FilesInitializer initializer = new FilesInitializer(
                new PropertiesInitializer.PropertiesDefinition("file:" + file, "override"),
                new PropertiesInitializer.PropertiesDefinition("file:" + folder.resolve("absent.properties"), "absent"),
                new PropertiesInitializer.PropertiesDefinition("classpath:absent.properties", "absent-classpath"));
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Empty.class)
                .web(WebApplicationType.NONE).initializers(initializer).run()) {
            assertThat(context.getEnvironment().getProperty("spring.datasource.url")).isEqualTo("jdbc:h2:mem:override");
            assertThat(context.getEnvironment().getProperty("added")).isEqualTo("yes");
            // The Liquibase URL is expected to follow the overridden datasource URL.
            assertThat(context.getEnvironment().getProperty("spring.liquibase.url")).isEqualTo("jdbc:h2:mem:override");
            // A missing file leaves no property source under its name.
            assertThat(context.getEnvironment().getPropertySources().contains("absent")).isFalse();
        }
    }

    /**
     * Each run builds a fresh context, so property values given in one test do not reach another.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(ConfigurationPropertiesAutoConfiguration.class))
            .withUserConfiguration(HardlinkProperties.class, DiagnosticRetentionProperties.class, SecurityProperties.class);

    @Test
    void propertiesAreBoundFromTheirKeys() {
        // The interval "2h" becomes 2 × 3600 × 1000 = 7,200,000 ms.
        runner.withPropertyValues("oblevik.studio.deduplication.enabled=true", "oblevik.studio.deduplication.job.interval=2h",
                        "oblevik.studio.deduplication.matrix.min-size=7", "oblevik.studio.diagnostic.retention.metrics-retention-days=5",
                        "oblevik.security.basic.password-encoder=Pbkdf2", "oblevik.security.basic.bcrypt.complexity=12")
                .run(context -> {
                    HardlinkProperties hardlink = context.getBean(HardlinkProperties.class);
                    assertThat(hardlink.isEnabled()).isTrue();
                    // The job stays disabled even though deduplication is enabled, because it has
                    // its own key, which is not set.
                    assertThat(hardlink.isJobEnabled()).isFalse();
                    assertThat(hardlink.getJobIntervalMillis()).isEqualTo(7_200_000L);
                    assertThat(hardlink.getMatrixMinSize()).isEqualTo(7);
                    DiagnosticRetentionProperties retention = context.getBean(DiagnosticRetentionProperties.class);
                    assertThat(retention.getMetricsRetentionDays()).isEqualTo(5);
                    // Only the metrics days are set, so the call-stack retention keeps its default
                    // of 30.
                    assertThat(retention.getCallStackRetentionDays()).isEqualTo(30);
                    assertThat(context.getBean(SecurityProperties.class).getPasswordEncoder()).isEqualTo("Pbkdf2");
                    assertThat(context.getBean(SecurityProperties.class).getBcryptComplexity()).isEqualTo(12);
                });
    }

    @Test
    void theHardlinkIntervalDefaultsToThirtyMinutesAndRejectsNonsense() {
        // With no interval set, the default is 30 × 60 × 1000 = 1,800,000 ms.
        runner.run(context -> assertThat(context.getBean(HardlinkProperties.class).getJobIntervalMillis()).isEqualTo(1_800_000L));
        // "soon" still binds, and the context starts. Only the call to the getter fails with
        // IllegalArgumentException.
        runner.withPropertyValues("oblevik.studio.deduplication.job.interval=soon")
                .run(context -> assertThatThrownBy(context.getBean(HardlinkProperties.class)::getJobIntervalMillis)
                        .isInstanceOf(IllegalArgumentException.class));
    }
}
