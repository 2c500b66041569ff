/*
 * Adjusts Hibernate's PostgresPlus dialect for the JDBC binding of LOB type codes and for DDL
 * column types. contributeTypes and columnType are kept in step: a CLOB attribute gets a text
 * column and is bound as long varchar, and a BLOB attribute gets a bytea column and is bound as
 * varbinary.
 */
package io.oblevik.common.sqldialect;

import java.sql.Types;

import org.hibernate.boot.model.TypeContributions;
import org.hibernate.dialect.PostgresPlusDialect;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.descriptor.jdbc.LongVarcharJdbcType;
import org.hibernate.type.descriptor.jdbc.VarbinaryJdbcType;
import org.hibernate.type.descriptor.jdbc.spi.JdbcTypeRegistry;

/**
 * Specific dialect required by Hibernate.
 * TINYINT and SMALLINT columns are mapped to INTEGER, BIT and BOOLEAN columns to SMALLINT.
 */

public class PostgreSQLDialect extends PostgresPlusDialect {

    @Override
    public void contributeTypes(TypeContributions typeContributions, ServiceRegistry serviceRegistry) {
        // Runs first so that the two descriptors below replace the base dialect's entries for CLOB
        // and BLOB.
        super.contributeTypes(typeContributions, serviceRegistry);

        final JdbcTypeRegistry jdbcTypeRegistry = typeContributions.getTypeConfiguration().getJdbcTypeRegistry();
        jdbcTypeRegistry.addDescriptor(Types.CLOB, LongVarcharJdbcType.INSTANCE);
        jdbcTypeRegistry.addDescriptor(Types.BLOB, VarbinaryJdbcType.INSTANCE);
    }

    @Override
    protected String columnType(final int sqlTypeCode) {
        return switch (sqlTypeCode) {
            case Types.BIT, Types.BOOLEAN -> "smallint";
            case Types.TINYINT -> "integer";
            case Types.BLOB -> "bytea";
            case Types.CLOB -> "text";
            case Types.SMALLINT -> "integer";
            default -> super.columnType(sqlTypeCode);
        };
    }
}
