package io.oblevik.runtime.sql.dialect;

import io.oblevik.runtime.sql.RuntimeDialect;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * A RuntimeDialect made of its values; table and column names are replaced only where the alias
 * maps name them.
 */
@RequiredArgsConstructor
public class DefaultDialect implements RuntimeDialect {

    private final String jdbcDriverClassName;
    private final String hibernateDialect;
    /**
     * A String.format pattern whose %s is the sequence name.
     */
    private final String selectFromSequencePattern;
    private final String validationQuery;

    @Getter
    private final Map<String, String> tableAliases = new HashMap<>();
    @Getter
    private final Map<String, String> columnAliases = new HashMap<>();

    @Override
    public String jdbcDriverClassName() {
        return jdbcDriverClassName;
    }

    @Override
    public String hibernateDialect() {
        return hibernateDialect;
    }

    @Override
    public String selectFromSequence(String sequence) {
        return String.format(selectFromSequencePattern, sequence);
    }

    @Override
    public String validationQuery() {
        return validationQuery;
    }

    @Override
    public String table(String table) {
        return tableAliases.getOrDefault(table, table);
    }

    @Override
    public String column(String column) {
        return columnAliases.getOrDefault(column, column);
    }

}
