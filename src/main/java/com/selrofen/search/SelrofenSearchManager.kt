/*
 * Persists search history in an SQLCipher table. getSearchResults reads every row, oldest
 * timestamp first. setSearchResults deletes all stored rows and then inserts the given list, so
 * the table always holds exactly the last list written.
 */
package com.selrofen.search

import android.content.ContentValues
import android.provider.BaseColumns
import net.sqlcipher.database.SQLiteDatabase

class SelrofenSearchManager(private val database: SQLiteDatabase) : SearchManager {
    override fun getSearchResults(): List<SearchQuery> {
        val ret: MutableList<SearchQuery> = ArrayList()
        val projection = arrayOf(
                Schema.KEY_query,
                Schema.KEY_timestamp
        )
        val orderBy = Schema.KEY_timestamp
        val cursor = database.query(Schema.TABLE, projection, null, null, null, null, orderBy)
        while (cursor.moveToNext()) {
            // The column indexes 0 and 1 follow the projection order above.
            val query = cursor.getString(0)
            val timestamp = cursor.getLong(1)
            ret.add(SearchQuery(query, timestamp))
        }
        cursor.close()
        return ret
    }

    override fun setSearchResults(results: List<SearchQuery>) {
        val where = ""
        val whereArgs = arrayOf<String>()
        // The empty where clause removes every row, so earlier history is not merged with the new
        // list.
        database.delete(Schema.TABLE, where, whereArgs)
        for ((query, timestamp) in results) {
            val values = ContentValues()
            values.put(Schema.KEY_query, query)
            values.put(Schema.KEY_timestamp, timestamp)
            // Each query becomes its own row, and duplicates in the list are stored as they are.
            database.insert(Schema.TABLE, null, values)
        }
    }

    /**
     * The table and column names shared by both methods.
     */
    class Schema : BaseColumns {
        companion object {
            const val TABLE = "Selrofen_Search"
            const val KEY_query = "query"
            const val KEY_timestamp = "timestamp"
        }
    }

}
