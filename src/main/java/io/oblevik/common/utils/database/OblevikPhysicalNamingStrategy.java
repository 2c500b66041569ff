/*
 * Hibernate physical naming strategy that leaves catalog, schema and sequence names unchanged, and
 * maps table and column names through the current runtime dialect. A name is replaced, and the
 * change logged, only when the dialect returns different text; the quoted flag of the original
 * identifier is kept.
 */
package io.oblevik.common.utils.database;

import io.oblevik.runtime.sql.DialectRegistry;
import io.oblevik.runtime.sql.RuntimeDialect;

import lombok.extern.slf4j.Slf4j;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.PhysicalNamingStrategy;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;

@Slf4j
public class OblevikPhysicalNamingStrategy implements PhysicalNamingStrategy {

	/**
	 * Matches this class's fully qualified name.
	 */
	public static final String STRATEGY_NAME= "io.oblevik.common.utils.database.OblevikPhysicalNamingStrategy";

	@Override
	public Identifier toPhysicalCatalogName(Identifier name, JdbcEnvironment jdbcEnvironment) {
		return name;
	}

	@Override
	public Identifier toPhysicalSchemaName(Identifier name, JdbcEnvironment jdbcEnvironment) {
		return name;
	}

	@Override
	public Identifier toPhysicalTableName(Identifier name, JdbcEnvironment jdbcEnvironment) {
		String table = name.getText();
		String alias = dialect().table(table);
		if (!alias.equals(table)) {
			log.info("dialect: modified table name [{}] -> [{}]", table, alias);
			return Identifier.toIdentifier(alias, name.isQuoted());
		}
		return name;
	}

	@Override
	public Identifier toPhysicalSequenceName(Identifier name, JdbcEnvironment jdbcEnvironment) {
		return name;
	}

	@Override
	public Identifier toPhysicalColumnName(Identifier name, JdbcEnvironment jdbcEnvironment) {
		String column = name.getText();
		String alias = dialect().column(column);
		if (!alias.equals(column)) {
			log.info("dialect: modified column name [{}] -> [{}]", column, alias);
			return Identifier.toIdentifier(alias, name.isQuoted());
		}
		return name;
	}

	/**
	 * Fetched from DialectRegistry on every call rather than cached in a field.
	 */
	private RuntimeDialect dialect() {
		return DialectRegistry.getDialect();
	}

}
