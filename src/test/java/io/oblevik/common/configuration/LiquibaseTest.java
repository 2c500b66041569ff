/*
 * Checks the Liquibase setup in three ways, using Liquibase directly with no Spring context.
 * First, for four JDBC URL dialects, the changelog that LiquibaseConfiguration picks must parse
 * and hold at least two change sets. Second, the grouporder changelog runs on a seeded H2 table
 * and must number the groups of each type. Third, the same changelog runs on an empty database,
 * where it must fail without being recorded. Each database test opens its own named in-memory H2
 * database, so the tests share no tables.
 */
package io.oblevik.common.configuration;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Map;

import liquibase.Liquibase;
import liquibase.changelog.ChangeLogParameters;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.database.DatabaseFactory;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.LiquibaseException;
import liquibase.parser.ChangeLogParserFactory;
import liquibase.resource.ClassLoaderResourceAccessor;
import liquibase.resource.ResourceAccessor;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.boot.liquibase.autoconfigure.LiquibaseProperties;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

class LiquibaseTest {

    /**
     * Resolves changelog paths against the test classpath, for both the parser and the Liquibase
     * runs.
     */
    private final ResourceAccessor resources = new ClassLoaderResourceAccessor();

    /**
     * The changelog that LiquibaseConfiguration picks for each dialect parses and holds the tables.
     */
    @ParameterizedTest
    @ValueSource(strings = {"jdbc:h2:mem:x", "jdbc:postgresql://db/x", "jdbc:mariadb://db/x", "jdbc:sqlserver://db;databaseName=x"})
    void everyDialectHasAChangelog(String url) throws Exception {
        LiquibaseProperties properties = new LiquibaseProperties();
        properties.setUrl(url);
        // No data source is passed, because only the chosen changelog path is read. The
        // "classpath:" prefix is stripped so that the class-loader accessor can look the path up.
        String changeLog = new LiquibaseConfiguration(properties).liquibase(null).getChangeLog().replace("classpath:", "");
        DatabaseChangeLog parsed = ChangeLogParserFactory.getInstance().getParser(changeLog, resources)
                .parse(changeLog, new ChangeLogParameters(), resources);
        assertThat(parsed.getChangeSets()).hasSizeGreaterThanOrEqualTo(2);
    }

    @Test
    void groupOrderInitNumbersTheGroupsOfEachType() throws Exception {
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:grouporder")) {
            JdbcTemplate jdbc = new JdbcTemplate(new SingleConnectionDataSource(connection, true));
            jdbc.execute("create table domaintypeattribute (id int, type_id int, groupname varchar(50), grouporder int)");
            // Type 7 has groups B, A, A and null, and type 8 has B. The expected result 3, 2, 2,
            // 1, 1 means the numbering restarts for each type. Within a type, the null group comes
            // first, then the named groups in alphabetical order. Rows that share a group name
            // also share its number.
            jdbc.execute("insert into domaintypeattribute values (1, 7, 'B', 0), (2, 7, 'A', 0), (3, 7, 'A', 0), (4, 7, null, 0), (5, 8, 'B', 0)");

            new Liquibase("liquibase/grouporder.xml", resources,
                    DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection))).update("");

            List<Map<String, Object>> rows = jdbc.queryForList("select id, grouporder from domaintypeattribute order by id");
            // H2 returns unquoted column labels in upper case, so the row map is keyed
            // "GROUPORDER".
            assertThat(rows).extracting(row -> row.get("GROUPORDER")).containsExactly(3, 2, 2, 1, 1);
        }
    }

    @Test
    void aFailingGroupOrderInitIsNotRecordedAsRun() throws Exception {
        // No domaintypeattribute table is created here, so the grouporder change set has nothing
        // to update and the run fails.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:grouporderfails")) {
            Liquibase liquibase = new Liquibase("liquibase/grouporder.xml", resources,
                    DatabaseFactory.getInstance().findCorrectDatabaseImplementation(new JdbcConnection(connection)));

            assertThatThrownBy(() -> liquibase.update("")).isInstanceOf(LiquibaseException.class);
            // The query expects the tracking table to exist but hold no row, so a failed change
            // set counts as not run and will be tried again.
            assertThat(new JdbcTemplate(new SingleConnectionDataSource(connection, true))
                    .queryForObject("select count(*) from databasechangelog", Integer.class)).isZero();
        }
    }
}
