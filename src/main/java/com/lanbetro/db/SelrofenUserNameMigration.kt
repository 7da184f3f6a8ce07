/*
 * Loads every Selrofen_User row into a SelrofenUser, calls changeMadeSafe on it and saves it back.
 * A user that cannot be built or saved is logged and reported as a warning, and the loop moves on
 * to the next user. Only a failure outside that per-user block, such as the query itself, is
 * reported as an error and returns false.
 */
package com.lanbetro.db

import android.content.Context
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

/**
 * Re-saves every stored user.
 */
class SelrofenUserNameMigration : MigrationHelper.Migration {

    override fun performMigration(context: Context, database: SQLiteDatabase): Boolean {
        Timber.i("Running SelrofenUserNameMigration")
        try {
            // All columns are requested because SelrofenUser is built from the whole row.
            val cursor = database.query("Selrofen_User", null, null, null, null, null, null)
            if (cursor.moveToFirst()) {
                do {
                    try {
                        val user = SelrofenUser(cursor)
                        // changeMadeSafe runs before save for each user, in this order.
                        user.changeMadeSafe()
                        if (!user.save()) {
                            // A false save is turned into an exception so it reaches the same
                            // log-and-report path as a failed construction.
                            throw Exception("Unable to save user ${user.serverIdHash}")
                        }
                    } catch (e: Exception) {
                        Timber.e(e)
                        SelrofenBugReporter.report(e, Severity.WARNING)
                    }
                } while (cursor.moveToNext())
            }
            // The cursor is closed only when the loop finishes, because every per-user error is
            // caught inside it.
            cursor.close()
            Timber.i("Finished running SelrofenUserNameMigration")
        } catch (e: Exception) {
            Timber.e(e)
            SelrofenBugReporter.report(e, Severity.ERROR)
            Timber.e("Failed to run SelrofenUserNameMigration")
            return false
        }

        return true
    }
}
