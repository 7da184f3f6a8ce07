/*
 * Describes a named table with its rows and three column headings.
 */
package com.selrofen.enterprise.messages.model

data class TableMeta(
        val tableName: String,
        val tableRows: List<TableRow>,
        val firstColumnName: String,
        val secondColumnName: String,
        val actionColumnName: String
)
