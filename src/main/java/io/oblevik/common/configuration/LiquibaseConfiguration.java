/*
 * Builds the Liquibase migration bean only when spring.liquibase.url is set. It picks a changelog
 * by the dialect parsed from that url and copies Spring Boot's Liquibase properties onto the bean.
 * The bean is a SpringLiquibase subclass that overrides database creation in three ways. It sets
 * the JDBC connection's schema to the configured default schema, swaps a Postgres database for a
 * subclass that reports table names as never mixed case, and gives Oracle SYSTIMESTAMP as its
 * current date-time function.
 */
package io.oblevik.common.configuration;

import static org.apache.commons.lang3.StringUtils.isNotEmpty;

import io.oblevik.runtime.sql.dialect.DialectParser;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import liquibase.database.Database;
import liquibase.database.DatabaseConnection;
import liquibase.database.core.OracleDatabase;
import liquibase.database.core.PostgresDatabase;
import liquibase.exception.DatabaseException;
import liquibase.integration.spring.SpringLiquibase;
import liquibase.resource.ResourceAccessor;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.liquibase.autoconfigure.LiquibaseProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "spring.liquibase.url")
@AllArgsConstructor
@EnableConfigurationProperties(LiquibaseProperties.class)
public class LiquibaseConfiguration {

    private final LiquibaseProperties properties;

    @Bean
    public SpringLiquibase liquibase(DataSource dataSource) {
        // Set as a JVM-wide system property, so it applies to every Liquibase run in this process,
        // not only to this bean.
        System.setProperty("liquibase.allowDuplicatedChangesetIdentifiers", "true");

        SpringLiquibase springLiquibase = new OblevikSpringLiquibase();

        springLiquibase.setDataSource(dataSource);

        // For a dialect D parsed from the url, the changelog path becomes
        // classpath:liquibase/changelog/D/changelog.xml, so each dialect needs its own changelog
        // folder.
        String databaseDialect = DialectParser.getDatabaseDialect(properties.getUrl());
        springLiquibase.setChangeLog("classpath:liquibase/changelog/" + databaseDialect + "/changelog.xml");

        springLiquibase.setClearCheckSums(properties.isClearChecksums());
        // Contexts are joined with commas into the single string the bean takes.
        springLiquibase.setContexts(StringUtils.join(properties.getContexts(), ","));
        // trimToNull turns a blank schema name such as "  " into null, so it counts as unset;
        // createDatabase below also skips the connection schema when it is empty.
        springLiquibase.setDefaultSchema(StringUtils.trimToNull(properties.getDefaultSchema()));
        springLiquibase.setLiquibaseSchema(StringUtils.trimToNull(properties.getLiquibaseSchema()));
        springLiquibase.setLiquibaseTablespace(properties.getLiquibaseTablespace());
        springLiquibase.setDatabaseChangeLogTable(properties.getDatabaseChangeLogTable());
        springLiquibase.setDatabaseChangeLogLockTable(properties.getDatabaseChangeLogLockTable());
        springLiquibase.setDropFirst(properties.isDropFirst());
        springLiquibase.setShouldRun(properties.isEnabled());
        springLiquibase.setChangeLogParameters(properties.getParameters());
        springLiquibase.setRollbackFile(properties.getRollbackFile());
        springLiquibase.setTestRollbackOnUpdate(properties.isTestRollbackOnUpdate());
        springLiquibase.setTag(properties.getTag());

        return springLiquibase;
    }

    /**
     * Postgres database whose hasMixedCase returns false for every table name.
     */
    static class OblevikPostgresDatabase extends PostgresDatabase {

        /**
         * Built from the connection of the database Liquibase already created; only that
         * connection is passed over.
         */
        public OblevikPostgresDatabase(DatabaseConnection databaseConnection) {
            this.setConnection(databaseConnection);
        }

        @Override
        protected boolean hasMixedCase(String tableName) {
            return false;
        }
    }

    @Slf4j
    static class OblevikSpringLiquibase extends SpringLiquibase {

        @Override
        protected Database createDatabase(Connection c, ResourceAccessor resourceAccessor) throws DatabaseException {
            // The schema is set on the raw JDBC connection after the database object exists, and
            // only when a non-empty default schema is configured.
            final Database database = super.createDatabase(c, resourceAccessor);
            if (isNotEmpty(getDefaultSchema())) {
                setConnectionSchema(c, getDefaultSchema());
            }
            // Postgres returns early with the Oblevik subclass, so the Oracle timestamp setting
            // below never applies to it.
            if (database instanceof PostgresDatabase) {
                return new OblevikPostgresDatabase(database.getConnection());
            }
            keepOracleSystimestampAsCurrentDateTimeFunction(database);
            return database;
        }

        /**
         * Does nothing for any database other than Oracle.
         */
        static void keepOracleSystimestampAsCurrentDateTimeFunction(Database database) {
            if (database instanceof OracleDatabase) {
                database.setCurrentDateTimeFunction("SYSTIMESTAMP");
            }
        }

        /**
         * A SQLException from setSchema is rethrown as Liquibase's DatabaseException, so a failed
         * schema switch stops database creation.
         */
        private static void setConnectionSchema(Connection connection, String schema) throws DatabaseException {
            try {
                connection.setSchema(schema);
                log.info("Set connection schema to: {}", schema);
            } catch (SQLException e) {
                throw new DatabaseException("Failed to set connection schema to: " + schema, e);
            }
        }

    }

}
