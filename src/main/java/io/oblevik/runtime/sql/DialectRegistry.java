package io.oblevik.runtime.sql;

import io.oblevik.common.sqldialect.H2SQLDialect;
import io.oblevik.common.sqldialect.MsSqlDialect;
import io.oblevik.common.sqldialect.MySqlDialect;
import io.oblevik.common.sqldialect.PostgreSQLDialect;
import io.oblevik.runtime.sql.dialect.DefaultDialect;
import io.oblevik.runtime.sql.dialect.DialectParser;

import java.util.Map;

/**
 * The dialects by name, and the current one: that of the application's main data source.
 */
public final class DialectRegistry {

    private static final Map<String, RuntimeDialect> DIALECTS = Map.of(
            DialectParser.H2, new DefaultDialect("org.h2.Driver", H2SQLDialect.class.getName(),
                    "select next value for %s", "select 1"),
            DialectParser.POSTGRESQL, new DefaultDialect("org.postgresql.Driver", PostgreSQLDialect.class.getName(),
                    "select nextval('%s')", "select 1"),
            // MySQL has no sequences: Hibernate keeps each in a one-row table.
            DialectParser.MYSQL, new DefaultDialect("com.mysql.cj.jdbc.Driver", MySqlDialect.class.getName(),
                    "select next_val from %s", "select 1"),
            DialectParser.MSSQL, new DefaultDialect("com.microsoft.sqlserver.jdbc.SQLServerDriver", MsSqlDialect.class.getName(),
                    "select next value for %s", "select 1"));

    private static final DialectTemplate DIALECT_TEMPLATE = new DialectTemplate();

    private static volatile RuntimeDialect dialect;

    private DialectRegistry() {
        throw new UnsupportedOperationException();
    }

    /**
     * The dialect of a name that DialectParser gives; any other name throws
     * IllegalArgumentException.
     */
    public static RuntimeDialect getDialectFor(String name) {
        RuntimeDialect found = DIALECTS.get(name);
        if (found == null) {
            throw new IllegalArgumentException("Unknown database dialect: " + name);
        }
        return found;
    }

    /**
     * The current dialect; throws IllegalStateException until setDialect has run.
     */
    public static RuntimeDialect getDialect() {
        if (dialect == null) {
            throw new IllegalStateException("No database dialect set");
        }
        return dialect;
    }

    public static void setDialect(String name) {
        dialect = getDialectFor(name);
    }

    public static DialectTemplate getDialectTemplate() {
        return DIALECT_TEMPLATE;
    }

}
