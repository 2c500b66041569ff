package io.oblevik.runtime.sql.dialect;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class DialectParser {

    public static final String H2 = "h2";
    public static final String POSTGRESQL = "postgresql";
    public static final String MYSQL = "mysql";
    public static final String MSSQL = "mssql";

    /**
     * JDBC URL prefixes and the dialect each one names.
     */
    private static final Map<String, String> DIALECTS_BY_URL_PREFIX = Map.of(
            "jdbc:h2:", H2,
            "jdbc:postgresql:", POSTGRESQL,
            "jdbc:mysql:", MYSQL,
            "jdbc:mariadb:", MYSQL,
            "jdbc:sqlserver:", MSSQL);

    private DialectParser() {
        throw new UnsupportedOperationException();
    }

    /**
     * The dialect name of a JDBC URL, e.g. "jdbc:sqlserver://host;databaseName=db" gives "mssql".
     * A URL of any other database throws IllegalArgumentException.
     */
    public static String getDatabaseDialect(String jdbcUrl) {
        for (Map.Entry<String, String> entry : DIALECTS_BY_URL_PREFIX.entrySet()) {
            if (StringUtils.startsWithIgnoreCase(jdbcUrl, entry.getKey())) {
                return entry.getValue();
            }
        }
        throw new IllegalArgumentException("Unsupported database of JDBC url: " + jdbcUrl);
    }

}
