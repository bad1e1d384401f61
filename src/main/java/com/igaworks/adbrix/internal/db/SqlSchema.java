/*
 * Contract that pairs a table's CREATE statement with its matching DROP statement.
 */
package com.igaworks.adbrix.internal.db;

/**
 * The SQL that creates and drops one table.
 */
public interface SqlSchema {
    String getCreateTableSql();

    String getDropTableSql();
}
