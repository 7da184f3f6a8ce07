/*
 * Copies the event ID of each stored call message from its payload into the callEventID column.
 * Call-message rows are read from Selrofen_Message, and each payload is parsed as a
 * MessageProto.MessageBody. The row is updated by _id only when the body has a call message with
 * start info and a non-empty event ID. A parse or update error on one row is logged and reported,
 * and the scan continues. The method always returns true.
 */
package com.lanbetro.db

import android.content.ContentValues
import android.content.Context
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.proto.MessageProto
import net.sqlcipher.database.SQLiteDatabase
import timber.log.Timber

/**
 * Migration to copy the event ID of existing call messages from their payload into the callEventID column.
 */
class SelrofenMessageCallEventIDMigration : MigrationHelper.Migration {
    override fun performMigration(context: Context, database: SQLiteDatabase): Boolean {
        try {
            Timber.d("Running SelrofenMessage callEventID migration")

            val cursor = database.query("Selrofen_Message", arrayOf("_id", "messageID", "messagePayload"), "messageType = ?", arrayOf(SelrofenMsgType.SELROFEN_MSGTYPE_CALL_MESSAGE.msgTypeString), null, null, null)

            if(cursor.moveToFirst()) {
                do {
                    // _id is read as a string because it is passed directly as the selection
                    // argument of the update below.
                    val id = cursor.getString(cursor.getColumnIndex("_id"))
                    val messageId = cursor.getString(cursor.getColumnIndex("messageID"))
                    val payload = cursor.getBlob(cursor.getColumnIndex("messagePayload"))
                    try {
                        val body = MessageProto.MessageBody.parseFrom(payload)
                        // Both presence checks are needed because protobuf getters return default
                        // values for absent fields instead of failing.
                        if (body.hasCallmessage() && body.callmessage.hasStartInfo()) {
                            val callMessage = body.callmessage
                            val startInfo = callMessage.startInfo
                            val eventID = startInfo.eventID

                            // An empty event ID leaves callEventID untouched for that row.
                            if (!eventID.isNullOrEmpty()) {
                                Timber.i("Updating message $messageId payload with event ID $eventID")
                                val contentValues = ContentValues()
                                contentValues.put("callEventID", eventID)
                                val updated = database.update("Selrofen_Message", contentValues, "_id = ?", arrayOf(id))
                                // The update is keyed on the primary key, so any count other than
                                // 1 is logged and the row is not retried.
                                if (updated != 1) {
                                    Timber.e("Unable to update message $messageId")
                                }
                            }
                        }
                    } catch (e: Exception) {
                        Timber.e(e)
                        SelrofenBugReporter.report(e)
                    }
                } while (cursor.moveToNext())
            }
            cursor.close()
        } catch (e: Exception) {
            Timber.e(e)
        }
        return true
    }
}
