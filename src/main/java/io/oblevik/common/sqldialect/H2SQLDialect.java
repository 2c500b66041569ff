/*
 * Overrides Hibernate's H2 dialect so that generated DDL declares TINYINT and SMALLINT columns as
 * integer; every other type code keeps the H2Dialect mapping.
 */
package io.oblevik.common.sqldialect;

import java.sql.Types;

import org.hibernate.dialect.H2Dialect;

/**
 * Specific dialect required by Hibernate.
 */

public class H2SQLDialect extends H2Dialect {

    @Override
    protected String columnType(final int sqlTypeCode) {
        return switch (sqlTypeCode) {
            case Types.TINYINT, Types.SMALLINT -> "integer";
            default -> super.columnType(sqlTypeCode);
        };
    }
}
