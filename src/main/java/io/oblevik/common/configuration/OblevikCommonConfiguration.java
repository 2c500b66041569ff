package io.oblevik.common.configuration;

import io.oblevik.common.security.configuration.RuntimeRestSecurityConfiguration;
import io.oblevik.common.utils.database.OblevikPhysicalNamingStrategy;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;
import io.oblevik.runtime.sql.dialect.DialectParser;

import org.hibernate.cfg.JdbcSettings;
import org.hibernate.cfg.MappingSettings;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.hibernate.autoconfigure.HibernatePropertiesCustomizer;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * Scans components, JPA repositories and entities under io.oblevik.common, and also brings in the
 * runtime REST security and cache key configurations.
 */
@Configuration
@Import({RuntimeRestSecurityConfiguration.class, OblevikCacheConfig.class})
@ComponentScan(basePackages = "io.oblevik.common")
@EnableJpaRepositories(basePackages = "io.oblevik.common")
@EntityScan(basePackages = "io.oblevik.common")
public class OblevikCommonConfiguration {

    /**
     * Sets the registry's current dialect from the main data source's JDBC url.
     */
    @Bean
    DialectTemplate dialectTemplate(@Value("${spring.datasource.url}") String dataSourceUrl) {
        DialectRegistry.setDialect(DialectParser.getDatabaseDialect(dataSourceUrl));
        return DialectRegistry.getDialectTemplate();
    }

    /**
     * Takes the dialect template so that the current dialect, which the naming strategy reads, is
     * set before Hibernate maps the entities. Its Hibernate dialect applies unless the application
     * names one.
     */
    @Bean
    HibernatePropertiesCustomizer oblevikHibernateProperties(DialectTemplate dialectTemplate) {
        return properties -> {
            properties.put(MappingSettings.PHYSICAL_NAMING_STRATEGY, OblevikPhysicalNamingStrategy.STRATEGY_NAME);
            properties.putIfAbsent(JdbcSettings.DIALECT, dialectTemplate.getDialect().hibernateDialect());
        };
    }

}
