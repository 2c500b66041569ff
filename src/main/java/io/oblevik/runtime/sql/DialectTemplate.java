package io.oblevik.runtime.sql;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Writes and reads SQL in the registry's current dialect, looked up on every call.
 */
public class DialectTemplate {

    /**
     * "@name" marks a table and "$name" a column.
     */
    private static final Pattern MARKER = Pattern.compile("([@$])(\\w+)");

    public RuntimeDialect getDialect() {
        return DialectRegistry.getDialect();
    }

    /**
     * Replaces each "@name" with the dialect's table name and each "$name" with its column name,
     * e.g. "select $code from @systemrightjpa".
     */
    public String parse(String sql) {
        RuntimeDialect dialect = getDialect();
        Matcher matcher = MARKER.matcher(sql);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String name = matcher.group(2);
            String physical = "@".equals(matcher.group(1)) ? dialect.table(name) : dialect.column(name);
            matcher.appendReplacement(result, Matcher.quoteReplacement(physical));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Reads the logical column under the name the dialect gives it.
     */
    public String getString(ResultSet resultSet, String column) throws SQLException {
        return resultSet.getString(getDialect().column(column));
    }

}
