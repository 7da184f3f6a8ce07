/*
 * Marks every file-share message as changed and saves it again. It first collects the _id of each
 * Selrofen_Message row of the file-share type. Each row is wrapped as an outbox or inbox object
 * according to its messageClass. Only after the cursor is closed are the objects saved one by one,
 * so no save runs while the query is still open. Any exception stops the remaining saves and
 * returns false.
 */
package com.lanbetro.db

import android.content.Context
import com.lanbetro.selrofen.SelrofenInbox
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.SelrofenOutbox
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

/**
 * Migration to update file messages in the database to invalidate any cached text.
 */
class FileMessageCachedTextMigration : MigrationHelper.Migration {

    override fun performMigration(context: Context, database: SQLiteDatabase): Boolean {
        Timber.i("Running file message cachedText migration")
        try {
            val messages = mutableListOf<SelrofenMessage>()
            val cursor = database.query("Selrofen_Message",
                    arrayOf("_id", "messageClass"),
                    "messageType = ?",
                    arrayOf(SelrofenMsgType.SELROFEN_MSGTYPE_FILESHAREMESSAGE.msgTypeString),
                    null, null, null)
            // use closes the cursor even if reading a row throws.
            cursor.use {
                if (cursor.moveToFirst()) {
                    do {
                        val messageId = cursor.getInt(cursor.getColumnIndex("_id"))
                        // A messageClass of 2 is loaded as SelrofenOutbox; every other value is
                        // loaded as SelrofenInbox.
                        if (cursor.getInt(cursor.getColumnIndex("messageClass")) == SelrofenMessage.SELROFEN_OUTBOX_MSG_CLASS) {
                            messages.add(SelrofenOutbox(messageId))
                        } else {
                            messages.add(SelrofenInbox(messageId))
                        }
                    } while (cursor.moveToNext())
                }
            }

            for (message in messages) {
                // changeMade is called before save on each message, in this order.
                message.changeMade()
                message.save()
            }

            return true
        } catch (e: Exception) {
            Timber.e(e)
            return false
        }
    }
}
