/*
 * Rewrites Selrofen_ConvoUser rows to carry identifiers taken from their conversation and user
 * rows, dropping rows whose references cannot be resolved.
 */
package com.lanbetro.db;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.selrofen.bugreporter.Severity;
import com.selrofen.bugreporter.SelrofenBugReporter;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

import timber.log.Timber;

/**
 * Copies vGroupID from Selrofen_Convo and serverIDHash from Selrofen_User into each Selrofen_ConvoUser row,
 * matched by its convoID and userID.
 */
public class SelrofenConvoUserMigration implements MigrationHelper.Migration {
    /**
     * Returns true only if the whole loop finishes without an exception. Otherwise the error is
     * logged and reported and false is returned, leaving the migration flag set for a retry.
     */
    @Override
    public boolean performMigration(Context adapter, SQLiteDatabase db) {
        boolean result = false;
        Timber.i("Performing SelrofenConvoUser migration");
        try {

            //For each convo_user row, look up the vGroupID of its convo and the serverIDHash of its user.
            //Rows where both exist get those values written in; rows where either is missing are deleted.
            Cursor getAll = db.rawQuery(String.format("SELECT * FROM %s", "Selrofen_ConvoUser"), new String[]{});
            if (getAll.moveToFirst()) {
                // The count is only logged, and the loop is driven by moveToNext.
                int count = getAll.getCount();
                Timber.i("Found %d users to validate",count);
                do {
                    int convoID = getAll.getInt(getAll.getColumnIndex("convoID"));
                    String vGroupID = null;
                    // The lookup is by the conversation's _id. With no matching row, vGroupID
                    // stays null, which leads to deletion below.
                    Cursor fetchConvo = db.rawQuery(String.format("SELECT %s FROM %s WHERE %s = ?", "vGroupID", "Selrofen_Convo", "_id"),new String[]{Integer.toString(convoID)});
                    if (fetchConvo.moveToFirst()) {
                        //We found it
                        vGroupID = fetchConvo.getString(fetchConvo.getColumnIndex("vGroupID"));
                    }
                    fetchConvo.close();

                    int oldUserID = getAll.getInt(getAll.getColumnIndex("userID"));
                    String oldServerIDHash = null;
                    // The same pattern applies to users: a missing Selrofen_User row leaves
                    // oldServerIDHash null.
                    Cursor fetchUser = db.rawQuery(String.format("SELECT %s FROM %s WHERE %s = ?", "serverIDHash", "Selrofen_User", "_id"), new String[]{Integer.toString(oldUserID)});
                    if (fetchUser.moveToFirst()) {
                        //We found it
                        oldServerIDHash = fetchUser.getString(fetchUser.getColumnIndex("serverIDHash"));
                    }
                    fetchUser.close();

                    // isEmpty treats both null and "" as missing. For example, a convo 3 with
                    // vGroupID "g" but user 7 lacking a row sends row (3,7) to the delete branch.
                    if (!TextUtils.isEmpty(vGroupID) && !TextUtils.isEmpty(oldServerIDHash)) {
                        // roleID and transitiveTrustKey are read from the current row and written
                        // back with the new columns, so their values are carried over unchanged.
                        int roleID = getAll.getInt(getAll.getColumnIndex("roleID"));
                        byte[] trustKey = getAll.getBlob(getAll.getColumnIndex("transitiveTrustKey"));

                        ContentValues cv = new ContentValues();
                        cv.put("serverIDHash",oldServerIDHash);
                        cv.put("vGroupID",vGroupID);
                        cv.put("roleID",roleID);
                        cv.put("transitiveTrustKey",trustKey);

                        // Rows are matched by the (convoID, userID) pair, so duplicate rows for
                        // the same pair all receive the same values.
                        db.update("Selrofen_ConvoUser", cv, String.format("%s = ? AND %s = ?", "convoID", "userID"), new String[]{Integer.toString(convoID), Integer.toString(oldUserID)});
                        Timber.i("Migrated user %d for convo %d to %s for %s", oldUserID, convoID, oldServerIDHash, vGroupID);
                    } else {
                        //Doesn't exist, remove row from convoUser
                        db.delete("Selrofen_ConvoUser", String.format("%s = ? AND %s = ?", "convoID", "userID"), new String[]{Integer.toString(convoID), Integer.toString(oldUserID)});
                        Timber.i("Deleted user %d for convo %d",oldUserID, convoID);
                    }

                }
                while (getAll.moveToNext());
            }
            getAll.close();
            result = true;
            Timber.i("Successfully finished SelrofenConvoUser migration");
        } catch (Exception e) {
            Timber.e(e);
            SelrofenBugReporter.report(e, Severity.ERROR);
        }
        return result;
    }
}
