/*
 * Rebuilds each conversation's stored control-message and leave-message info by reading rows
 * straight from Selrofen_Convo and Selrofen_Convo_LeaveMessages. For each conversation it loads
 * the message named by lastControlMessageID through the core message repository and hands it to
 * SelrofenConvo.setLastControlMessage. It then loads every leave message recorded for that
 * conversation and hands each one to SelrofenConvo.addLeaveMessage. Leave messages are only looked
 * at once the control message has been found, so a conversation whose control message is missing
 * gets no leave-message processing. Any exception is logged and reported, and the method still
 * returns true.
 */
package com.lanbetro.db

import android.content.Context
import com.lanbetro.SelrofenCore
import com.lanbetro.selrofen.SelrofenConvo
import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

/**
 * Rebuilds each conversation's control and leave message info in SelrofenConvo from the Selrofen_Convo
 * and Selrofen_Convo_LeaveMessages tables.
 */
class ConvoRecoveryTableMigration : MigrationHelper.Migration {
    override fun performMigration(context: Context, database: SQLiteDatabase): Boolean {
        Timber.i("Running ConvoRecoveryTableMigration")
        return try {
            // Columns are read by position (0 is _id, 1 is vGroupID, 2 is lastControlMessageID),
            // so reordering this array changes what each getInt or getString call reads.
            val cursor = database.query("Selrofen_Convo", arrayOf("_id", "vGroupID", "lastControlMessageID"), null, null, null, null, null)
            try {
            if (cursor.moveToFirst()) {
                do {
                    val id = cursor.getInt(0)
                    val vGroupId = cursor.getString(1)
                    val lastControlMessageId = cursor.getInt(2)
                    Timber.d("Found control message ID $lastControlMessageId for convo $vGroupId")
                    // A negative ID such as -1 skips the conversation entirely, including its
                    // leave messages.
                    if (lastControlMessageId >= 0) {
                        // blockingGet holds the migration thread until the repository answers. A
                        // null value means no message with that ID exists.
                        val controlMessage = SelrofenCore.coreContext.messageRepository.getMessage(lastControlMessageId).blockingGet().value
                        if (controlMessage != null) {
                            Timber.d("Saving control message info for convo $vGroupId: $lastControlMessageId")
                            SelrofenConvo.setLastControlMessage(controlMessage)

                            try {
                                // The leave table is matched on the conversation's integer _id,
                                // passed as a string argument, not on vGroupID.
                                val leaveCursor = database.query("Selrofen_Convo_LeaveMessages", arrayOf("messageID"), "convoID = ?", arrayOf(id.toString() + ""), null, null, null)
                                try {
                                if (leaveCursor.moveToFirst()) {
                                    Timber.d("Found leave messages for $vGroupId")
                                    do {
                                        val messageId = leaveCursor.getInt(0)
                                        if (messageId >= 0) {
                                            val leaveMessage = SelrofenCore.coreContext.messageRepository.getMessage(messageId).blockingGet().value
                                            if (leaveMessage != null) {
                                                Timber.d("Saving leave message info for convo $vGroupId: $messageId")
                                                SelrofenConvo.addLeaveMessage(leaveMessage)
                                            } else {
                                                Timber.i("Leave message $messageId does not exist for $vGroupId")
                                            }
                                        }
                                    } while (leaveCursor.moveToNext())
                                }
                                } finally {
                                    leaveCursor.close()
                                }
                            } catch (e: Exception) {
                                // Errors from one conversation's leave messages are only logged,
                                // not reported, and the loop goes on to the next conversation.
                                Timber.e(e)
                            }

                        } else {
                            Timber.i("Control message $lastControlMessageId does not exist for $vGroupId")
                        }
                    }
                } while (cursor.moveToNext())
            }
            } finally {
                // The outer cursor is closed even when an exception escapes the loop, before the
                // outer catch handles it.
                cursor.close()
            }

            Timber.i("Finished running ConvoRecoveryTableMigration")
            true
        } catch (e: Exception) {
            Timber.e(e)
            SelrofenBugReporter.report(e, Severity.ERROR)
            Timber.i("Failed to run ConvoRecoveryTableMigration but continuing anyway")
            // A failure returns true just as success does, so a caller cannot tell the two apart
            // from the result.
            true
        }
    }
}
