/*
 * One table row; each of its three values may be null.
 */
package com.selrofen.enterprise.messages.model

data class TableRow(
        val firstColumnValue: String?,
        val secondColumnValue: String?,
        val response: String?
)
