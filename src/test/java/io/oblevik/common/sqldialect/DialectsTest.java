/*
 * Tests how JDBC URLs resolve to runtime dialects and what each dialect reports, covering driver,
 * Hibernate dialect class and sequence SQL. It also checks how table and column aliases rewrite
 * template SQL and Hibernate physical names, and which column types the Hibernate dialects emit
 * for narrow integers and a few other types.
 */
package io.oblevik.common.sqldialect;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import io.oblevik.common.utils.database.OblevikPhysicalNamingStrategy;
import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.DialectTemplate;
import io.oblevik.runtime.sql.RuntimeDialect;
import io.oblevik.runtime.sql.dialect.DefaultDialect;
import io.oblevik.runtime.sql.dialect.DialectParser;

import java.sql.ResultSet;
import java.sql.Types;

import org.hibernate.boot.model.naming.Identifier;
import org.junit.jupiter.api.Test;

class DialectsTest {

    /**
     * Resolution takes two steps: the parser turns a URL into a dialect name, and the registry
     * turns the name into a dialect. Both steps throw IllegalArgumentException for an unsupported
     * database.
     */
    private static RuntimeDialect dialectOf(String url) {
        return DialectRegistry.getDialectFor(DialectParser.getDatabaseDialect(url));
    }

    @Test
    void urlsResolveToTheirDatabasesDialect() {
        RuntimeDialect postgres = dialectOf("jdbc:postgresql://db:5432/app");
        assertThat(postgres.jdbcDriverClassName()).isEqualTo("org.postgresql.Driver");
        assertThat(postgres.hibernateDialect()).isEqualTo(PostgreSQLDialect.class.getName());
        assertThat(postgres.selectFromSequence("SEQ_A")).isEqualTo("select nextval('SEQ_A')");
        // MariaDB URLs map to the MySQL dialect.
        assertThat(dialectOf("jdbc:mariadb://db/app").hibernateDialect()).isEqualTo(MySqlDialect.class.getName());
        // The upper-case URL still resolves, so prefix matching ignores case.
        assertThat(dialectOf("JDBC:SQLSERVER://db;databaseName=app").hibernateDialect()).isEqualTo(MsSqlDialect.class.getName());
        assertThat(dialectOf("jdbc:h2:mem:app").selectFromSequence("SEQ_A")).isEqualTo("select next value for SEQ_A");

        assertThatThrownBy(() -> DialectParser.getDatabaseDialect("jdbc:oracle:thin:@db:1521:app"))
                .isInstanceOf(IllegalArgumentException.class);
        assertThatThrownBy(() -> DialectRegistry.getDialectFor("oracle")).isInstanceOf(IllegalArgumentException.class);
    }

    @Test
    void sqlNamesAndHibernateNamesFollowTheCurrentDialectsAliases() throws Exception {
        // The registry hands back a shared instance, so these aliases stay visible to later
        // lookups; the finally block clears them.
        DefaultDialect h2 = (DefaultDialect) DialectRegistry.getDialectFor("h2");
        h2.getTableAliases().put("systemuserpreferencejpa", "user_preferences");
        h2.getColumnAliases().put("value", "pref_value");
        try {
            // Making h2 the current dialect is what the template and the naming strategy read
            // below.
            DialectRegistry.setDialect("h2");
            DialectTemplate template = DialectRegistry.getDialectTemplate();
            // The @ prefix marks a table and the $ prefix a column. Each is replaced by its alias
            // if one exists, otherwise only the sign is dropped: $key_name becomes key_name and
            // $value becomes pref_value.
            assertThat(template.parse("select usp.$key_name, usp.$value from @systemuserpreferencejpa usp where usp.user_id=?"))
                    .isEqualTo("select usp.key_name, usp.pref_value from user_preferences usp where usp.user_id=?");
            ResultSet resultSet = mock(ResultSet.class);
            when(resultSet.getString("pref_value")).thenReturn("dark");
            // Reading by the logical name fetches the aliased column from the result set.
            assertThat(template.getString(resultSet, "value")).isEqualTo("dark");

            OblevikPhysicalNamingStrategy strategy = new OblevikPhysicalNamingStrategy();
            assertThat(strategy.toPhysicalTableName(Identifier.toIdentifier("systemuserpreferencejpa"), null).getText())
                    .isEqualTo("user_preferences");
            // A quoted identifier stays quoted after aliasing.
            assertThat(strategy.toPhysicalColumnName(Identifier.toIdentifier("value", true), null))
                    .isEqualTo(Identifier.toIdentifier("pref_value", true));
            Identifier login = Identifier.toIdentifier("login");
            // A name with no alias comes back as the very same Identifier instance.
            assertThat(strategy.toPhysicalColumnName(login, null)).isSameAs(login);
        } finally {
            h2.getTableAliases().clear();
            h2.getColumnAliases().clear();
        }
    }

    @Test
    void hibernateDialectsWidenNarrowIntegers() {
        // Narrow integer types are widened to the database's integer type, and PostgreSQL also
        // maps booleans to smallint and CLOBs to text.
        assertThat(new H2SQLDialect().columnType(Types.TINYINT)).isEqualTo("integer");
        assertThat(new MsSqlDialect().columnType(Types.SMALLINT)).isEqualTo("int");
        assertThat(new MySqlDialect().columnType(Types.SMALLINT)).isEqualTo("integer");
        PostgreSQLDialect postgres = new PostgreSQLDialect();
        assertThat(postgres.columnType(Types.BOOLEAN)).isEqualTo("smallint");
        assertThat(postgres.columnType(Types.CLOB)).isEqualTo("text");
        assertThat(postgres.columnType(Types.SMALLINT)).isEqualTo("integer");
    }
}
