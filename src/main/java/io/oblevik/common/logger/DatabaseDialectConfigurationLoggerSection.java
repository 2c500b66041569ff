/*
 * Configuration log section describing the runtime dialect that DialectTemplate holds: its class,
 * JDBC driver, Hibernate dialect, a sample sequence query and the validation query. For a
 * DefaultDialect it also lists the column and table alias maps. Entries go into a LinkedHashMap in
 * insertion order.
 */
package io.oblevik.common.logger;

import io.oblevik.runtime.sql.DialectTemplate;
import io.oblevik.runtime.sql.RuntimeDialect;
import io.oblevik.runtime.sql.dialect.DefaultDialect;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class DatabaseDialectConfigurationLoggerSection implements ConfigurationLoggerSection {

    private final DialectTemplate dialectTemplate;

    @Override
    public String getName() {
        return "Database dialect";
    }

    @Override
    public Map<String, Object> getProperties() {
        Map<String, Object> properties = new LinkedHashMap<>();

        // Read on each call, so the section reflects the dialect current when printing.
        RuntimeDialect dialect = dialectTemplate.getDialect();
        properties.put("Dialect class name", dialect.getClass().getName());
        properties.put("JDBC driver class", dialect.jdbcDriverClassName());
        properties.put("Hibernate dialect", dialect.hibernateDialect());
        // "[seq]" only fills the sequence name, to show how the query is shaped.
        properties.put("Select from sequence query", dialect.selectFromSequence("[seq]"));
        properties.put("Validation query", dialect.validationQuery());

        if(dialect instanceof DefaultDialect defaultDialect) {
            properties.put("Column name replacements", defaultDialect.getColumnAliases());
            properties.put("Table  name replacements", defaultDialect.getTableAliases());
        }

        return properties;
    }
}
