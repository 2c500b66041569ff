/*
 * Overrides Hibernate's SQL Server dialect so that generated DDL declares TINYINT and SMALLINT
 * columns as int; every other type code keeps the SQLServerDialect mapping.
 */
package io.oblevik.common.sqldialect;

import java.sql.Types;

import org.hibernate.dialect.SQLServerDialect;

/**
 * Specific dialect required by Hibernate.
 */

public class MsSqlDialect extends SQLServerDialect {

    @Override
    protected String columnType(final int sqlTypeCode) {
        return switch (sqlTypeCode) {
            case Types.TINYINT, Types.SMALLINT -> "int";
            default -> super.columnType(sqlTypeCode);
        };
    }
}
