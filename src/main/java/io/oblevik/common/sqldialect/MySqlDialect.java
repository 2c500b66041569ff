/*
 * Adjusts Hibernate's MySQL dialect in two places: the JDBC binding of LOB and enum type codes,
 * and the DDL column types for small integers. Hibernate calls contributeTypes while building its
 * type configuration and columnType when rendering column definitions.
 */
package io.oblevik.common.sqldialect;

import java.sql.Types;

import org.hibernate.boot.model.TypeContributions;
import org.hibernate.dialect.MySQLDialect;
import org.hibernate.service.ServiceRegistry;
import org.hibernate.type.descriptor.jdbc.LongVarbinaryJdbcType;
import org.hibernate.type.descriptor.jdbc.LongVarcharJdbcType;
import org.hibernate.type.descriptor.jdbc.VarcharJdbcType;
import org.hibernate.type.descriptor.jdbc.spi.JdbcTypeRegistry;

/**
 * Specific dialect required by Hibernate.
 */

public class MySqlDialect extends MySQLDialect {

    /**
     * Custom JDBC type code under which ENUM columns are handled as {@code Types.VARCHAR}.
     */
    private static final int MYSQL_ENUM_COLUMN_TYPE = 6000;

    @Override
    public void contributeTypes(TypeContributions typeContributions, ServiceRegistry serviceRegistry) {
        // Runs first so that the descriptors added below replace the base dialect's entries for
        // the same type codes.
        super.contributeTypes(typeContributions, serviceRegistry);

        final JdbcTypeRegistry jdbcTypeRegistry = typeContributions.getTypeConfiguration().getJdbcTypeRegistry();
        // CLOB and BLOB values are handled through the long varchar and long varbinary descriptors
        // instead of the base registration.
        jdbcTypeRegistry.addDescriptor(Types.CLOB, LongVarcharJdbcType.INSTANCE);
        jdbcTypeRegistry.addDescriptor(Types.BLOB, LongVarbinaryJdbcType.INSTANCE);
        jdbcTypeRegistry.addDescriptor(MYSQL_ENUM_COLUMN_TYPE, VarcharJdbcType.INSTANCE);
    }

    @Override
    protected String columnType(final int sqlTypeCode) {
        return switch (sqlTypeCode) {
            case Types.TINYINT, Types.SMALLINT -> "integer";
            default -> super.columnType(sqlTypeCode);
        };
    }
}
