/*
 * Copies each conversation's vGroupID from Selrofen_Convo onto its Selrofen_Message rows whose
 * vGroupID is empty. All conversations are first read into a map from _id to vGroupID. Each
 * conversation's messages are then queried and updated inside one transaction per conversation.
 */
package com.lanbetro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;

import timber.log.Timber;

/**
 * Fills in each conversation's vGroupID on its Selrofen_Message rows that have none.
 */
public class SelrofenMessageVGroupIDMigration implements MigrationHelper.Migration {

    /**
     * This always returns true when it completes. An exception from a query or update is not
     * caught here and propagates to performMigrations.
     */
    @Override
    public boolean performMigration(Context context, SQLiteDatabase db) {
        Timber.i("Performing SelrofenMessage convoID to vGroupID migration");
        //get all convos to get vGroupID's
        Cursor fetchConvoIDAndVGroupID = db.query("Selrofen_Convo", new String[]{"_id", "vGroupID"}, null, null, null, null, null);
        // A convo whose vGroupID column is null is still mapped, so its empty messages get null
        // written back.
        HashMap<Integer, String> convoIDtoVGroupID = new HashMap<>();
        if (fetchConvoIDAndVGroupID.moveToFirst()) {
            do {
                int convoID = fetchConvoIDAndVGroupID.getInt(fetchConvoIDAndVGroupID.getColumnIndex("_id"));
                String vGroupID = fetchConvoIDAndVGroupID.getString(fetchConvoIDAndVGroupID.getColumnIndex("vGroupID"));
                convoIDtoVGroupID.put(convoID, vGroupID);
                Timber.i("Found convo with id %d and vgroupid %s",convoID, vGroupID);
            } while (fetchConvoIDAndVGroupID.moveToNext());
        }
        fetchConvoIDAndVGroupID.close();

        // With no conversations, no messages are touched and the method still returns true.
        if (convoIDtoVGroupID.keySet().size() > 0) {
            for (Integer convoID : convoIDtoVGroupID.keySet()) {
                if (convoID != null) {
                    Timber.i("Fetching messages for convoID %d",(convoID));
                    String vGroupID = convoIDtoVGroupID.get(convoID);
                    // Only _id and vGroupID are fetched, and the filter binds the conversation's
                    // integer id as a string.
                    Cursor fetchMessages = db.query("Selrofen_Message", new String[]{"_id", "vGroupID"}, String.format("convoID = ?", "vGroupID"), new String[]{convoID.toString()}, null, null, null);
                    Timber.i("Found %d messages",(fetchMessages.getCount()));
                    if (fetchMessages.moveToFirst()) {
                        //for each message linked to the convo, fill in a missing vGroupID
                        db.beginTransaction();
                        Timber.i("Updating message for convo: " + vGroupID);
                        do {
                            int messageID = fetchMessages.getInt(fetchMessages.getColumnIndex("_id"));
                            String messageVGroupID = fetchMessages.getString(fetchMessages.getColumnIndex("vGroupID"));
                            // Messages that already have a vGroupID are skipped, so a rerun
                            // changes only rows that are still empty.
                            if (TextUtils.isEmpty(messageVGroupID)) {
                                ContentValues cv = new ContentValues();
                                cv.put("vGroupID", vGroupID);
                                int rowsUpdated = db.update("Selrofen_Message", cv, String.format("%s = ?", "_id"), new String[]{Integer.toString(messageID)});
                                // An update count of zero is only logged and does not affect the
                                // returned result.
                                if (rowsUpdated > 0) {
                                    Timber.i("Updated message %d for convo %s",(messageID), vGroupID);
                                } else {
                                    Timber.e("Failed to update message %d for convo %s", messageID, vGroupID);
                                }

                            }
                        } while (fetchMessages.moveToNext());
                        // Marking the transaction successful before ending it commits all of this
                        // conversation's updates together.
                        db.setTransactionSuccessful();
                        db.endTransaction();
                    }
                    fetchMessages.close();
                }
            }
        }

        Timber.i("Finished SelrofenMessage convoID to vGroupID migration");
        return true;
    }
}
