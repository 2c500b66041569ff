package io.oblevik.runtime.sql;

/**
 * What the code needs to know of one database: its driver, its Hibernate dialect, a few queries
 * and the physical names of logical tables and columns.
 */
public interface RuntimeDialect {

    String jdbcDriverClassName();

    String hibernateDialect();

    /**
     * The query that takes the next value of the sequence.
     */
    String selectFromSequence(String sequence);

    String validationQuery();

    /**
     * The physical name of a logical table; the name itself where the database needs no other.
     */
    String table(String table);

    /**
     * The physical name of a logical column; the name itself where the database needs no other.
     */
    String column(String column);

}
