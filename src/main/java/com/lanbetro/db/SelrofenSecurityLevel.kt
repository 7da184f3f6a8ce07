/*
 * Maps one Selrofen_Security_Levels row onto a SelrofenDBObject with a label, text and background
 * colours, and a level. save() updates the row matching securityId once an ID is assigned.
 * Otherwise it inserts a new row and stores the generated key in securityId. delete() removes the
 * row by securityId. changeMade() saves at once, so every change notification writes to the
 * database. Schema holds the table name, the column names and the CREATE TABLE statement.
 */
package com.lanbetro.db

import android.content.ContentValues
import android.provider.BaseColumns
import com.lanbetro.selrofen.SelrofenDBAdapter
import com.lanbetro.selrofen.SelrofenDBObject
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

/**
 * A row in Selrofen_Security_Levels keyed by securityId. A value of -1 means no ID has been assigned.
 */
class SelrofenSecurityLevel : SelrofenDBObject() {
    /**
     * securityId is the INTEGER PRIMARY KEY column, so SQLite uses it as the rowid alias. The
     * insert in save() returns it.
     */
    var securityId  = -1
    var label: String? = null
    var textColor: String? = null
    var bgColor: String? = null
    var level = 0

    override fun changeMade() {
        super.changeMade()
        save()
        Timber.d("Saved SelrofenSecurityLevel: id: $securityId, label: $label, level: $level, textColor: $textColor, bgColor: $bgColor")
    }

    override fun delete(): Boolean {
        val db = SelrofenDBAdapter.getDatabase()
        val whereClause = String.format("%s = ?", Schema.KEY_securityId)
        // Returns true only if at least one row was removed. With securityId -1 it normally
        // matches nothing and returns false.
        return db.delete(Schema.TABLE, whereClause, arrayOf("$securityId")) > 0
    }

    override fun save(): Boolean {
        // The base class save must succeed first; otherwise no row is written here.
        val success = super.save()
        if (!success) {
            return false
        }

        val values = ContentValues()
        values.put(Schema.KEY_label, label)
        values.put(Schema.KEY_textColor, textColor)
        values.put(Schema.KEY_bgColor, bgColor)
        values.put(Schema.KEY_level, level)
        values.put(Schema.KEY_securityId, securityId)

        if (securityId != -1) {
            val db = SelrofenDBAdapter.getDatabase()
            val whereClause = String.format("%s = ?", Schema.KEY_securityId)
            // If no row has this securityId, update changes nothing and save returns false; it
            // does not fall back to an insert.
            return db.update(Schema.TABLE, values, whereClause, arrayOf("$securityId")) > 0
        }
        // The unassigned securityId is left out of values so the database assigns a new key, which
        // is then stored in securityId. Success means a returned row ID above 0.
        values.remove(Schema.KEY_securityId)
        // For example, inserting into an empty table returns rowId 1, and securityId becomes 1.
        val rowId = SelrofenDBAdapter.getDatabase().insertWithOnConflict(Schema.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        if (rowId > 0) {
            securityId = rowId.toInt()
        }
        return rowId > 0
    }

    class Schema : BaseColumns {
        companion object {
            const val TABLE = "Selrofen_Security_Levels"
            const val KEY_securityId = "securityId"
            const val KEY_label = "label"
            const val KEY_textColor = "textColor"
            const val KEY_bgColor = "bgColor"
            const val KEY_level = "level"
            /**
             * This expands to CREATE TABLE Selrofen_Security_Levels (securityId INTEGER PRIMARY
             * KEY, label TEXT, textColor TEXT, bgColor TEXT, level INTEGER).
             */
            val CREATE_TABLE = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s TEXT, %s INTEGER)",
                    TABLE, KEY_securityId, KEY_label, KEY_textColor, KEY_bgColor, KEY_level)
        }
    }
}
