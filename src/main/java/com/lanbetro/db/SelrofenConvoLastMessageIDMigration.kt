/*
 * Sets each conversation's lastVisibleMessageID to the _id of its newest read message, skipping
 * five listed message types. For every vGroupID in Selrofen_Convo it queries Selrofen_Message for
 * that conversation's read rows, newest timestamp first, and takes only the first row. That _id is
 * written back through SelrofenDBAdapter's database. Conversations with no matching message are
 * left unchanged. Exceptions are logged and the method always returns true.
 */
package com.lanbetro.db

import android.content.ContentValues
import android.content.Context
import com.lanbetro.selrofen.SelrofenDBAdapter
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgType
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

class SelrofenConvoLastMessageIDMigration : MigrationHelper.Migration {
    override fun performMigration(context: Context, database: SQLiteDatabase): Boolean {
        try {
            Timber.d("Running SelrofenConvo lastMessageID migration")

            // Query all the conversations
            val cursor = database.query("Selrofen_Convo", arrayOf("vGroupID"), null, null, null, null, null)

            // For each conversations,
            // find the latest read message from the messages for this convo (filtering out certain message types)
            // and set its ID as the lastVisibleMessageID
            if (cursor.moveToFirst()) {
                do {
                    val convoId = cursor.getString(cursor.getColumnIndex("vGroupID"))
                    // Sorting by timestamp DESC puts the newest qualifying message first. Messages
                    // with equal timestamps come back in an order SQLite does not define.
                    val messageCursor = database.query("Selrofen_Message",
                            arrayOf("_id", "messageClass"),
                            "vGroupID = ? AND " +
                                    "readState = ? AND " +
                                    "messageType != ? AND " +
                                    "messageType != ? AND " +
                                    "messageType != ? AND " +
                                    "messageType != ? AND " +
                                    "messageType != ?",
                            arrayOf(convoId,
                                    SelrofenMessage.ReadState.READ.ordinal.toString(),
                                    SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF.msgTypeString,
                                    SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF.msgTypeString,
                                    SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_SYNCDELETEMESSAGE.msgTypeString,
                                    SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MESSAGEATTRIBUTEMESSAGE.msgTypeString,
                                    SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE.msgTypeString),
                            null, null, "timestamp DESC")
                    // An empty result leaves the conversation's stored value unchanged.
                    if (messageCursor.moveToFirst()) {
                        val lastMessageId = messageCursor.getInt(messageCursor.getColumnIndex("_id"))
                        if (lastMessageId > -1) {
                            val contentValues = ContentValues()
                            contentValues.put("lastVisibleMessageID", lastMessageId)
                            // This write goes through SelrofenDBAdapter.getDatabase() while the
                            // vGroupID cursor on the passed-in database is still open.
                            val success = SelrofenDBAdapter.getDatabase().update("Selrofen_Convo", contentValues, "vGroupID = ?", arrayOf(convoId))
                            // update returns the number of rows changed, so Success is false when
                            // no Selrofen_Convo row has this vGroupID.
                            Timber.i("Updated lastVisibleMessageID for $convoId to $lastMessageId. Success: ${success > 0}")
                        }
                    }
                    messageCursor.close()
                } while (cursor.moveToNext())
            }
            cursor.close()
        } catch (e: Exception) {
            Timber.e(e)
        }
        return true
    }
}
