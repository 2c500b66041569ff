/*
 * Starts the application on the database that DatabaseTest prepares, and checks that the changelog
 * ran and that the startup configuration block is built. The block is printed again by passing
 * every ConfigurationLoggerSection bean to ConfigurationPrinter. It must name each section and the
 * H2 dialect details, with Application ahead of Database dialect. A second context with
 * oblevik.info.logging-enabled=false must hold no StartupConfigurationLogger.
 */
package io.oblevik.common.logger;

import static org.assertj.core.api.Assertions.assertThat;

import io.oblevik.common.DatabaseTest;
import io.oblevik.common.TestApplication;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

class StartTest extends DatabaseTest {

    @Autowired
    private ApplicationContext context;
    @Autowired
    private JdbcTemplate jdbcTemplate;

    @Test
    void runsTheChangelogAndLogsTheConfigurationBlock() {
        assertThat(jdbcTemplate.queryForObject("select count(*) from databasechangelog", Integer.class)).isPositive();
        assertThat(context.getBean(StartupConfigurationLogger.class)).isNotNull();

        String block = context.getBean(ConfigurationPrinter.class)
                .print(new ArrayList<>(context.getBeansOfType(ConfigurationLoggerSection.class).values()));
        assertThat(block).contains(" Application ", " Password encoder ", " External datasource ",
                " Hardlink deduplication ", " Diagnostic retention ", " Database dialect ", " Runtime REST security ");
        assertThat(block).contains("io.oblevik.common.sqldialect.H2SQLDialect", "org.h2.Driver", "Security type", "basic");
        assertThat(block.indexOf(" Application ")).isLessThan(block.indexOf(" Database dialect "));
    }

    @Test
    void theBlockCanBeTurnedOff() {
        // This context uses its own in-memory database names so that it leaves the shared test
        // database alone. NON_KEYWORDS=VALUE lets H2 accept VALUE as an identifier.
        try (ConfigurableApplicationContext quiet = new SpringApplicationBuilder(TestApplication.class)
                .properties("oblevik.info.logging-enabled=false", "spring.datasource.url=jdbc:h2:mem:quiet;NON_KEYWORDS=VALUE",
                        "spring.liquibase.url=jdbc:h2:mem:quiet")
                .run()) {
            assertThat(quiet.getBeansOfType(StartupConfigurationLogger.class)).isEmpty();
        }
    }
}
