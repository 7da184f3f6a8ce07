/*
 * Keeps a table of vGroup IDs marked as tombstones in the encrypted database reached through
 * SelrofenDBAdapter, with static methods to test for, add and remove a mark. Each method logs and
 * returns false for a null or empty ID before touching the database, and removeTombstone checks
 * existence first so that removing an absent mark counts as success.
 */
package com.lanbetro.selrofen;

import android.content.ContentValues;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import timber.log.Timber;

public class SelrofenTombstone {

    protected static final class Schema implements BaseColumns {
        public static final String TABLE_NAME = "Selrofen_Tombstone";
        public static final String KEY_vGroupID = "vgroupid";
        public static final String CREATE_TABLE =
                String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT);",
                        TABLE_NAME,
                        _ID,
                        KEY_vGroupID);
    }

    public static boolean doesTombstoneExist(String vGroupID) {
        if (TextUtils.isEmpty(vGroupID)) {
            Timber.e("Missing vGroupID");
            return false;
        }

        Cursor cursor = SelrofenDBAdapter.getDatabase().query(
                Schema.TABLE_NAME,
                null,
                String.format("%s = ?", Schema.KEY_vGroupID),
                new String[] { vGroupID },
                null,
                null,
                null);

        // moveToFirst is false on an empty result, so any matching row gives true; the cursor is
        // closed before returning either way.
        boolean cursorDataFound = cursor.moveToFirst();
        cursor.close();
        return cursorDataFound;
    }

    public static boolean writeTombstone(String vGroupID) {
        if (TextUtils.isEmpty(vGroupID)) {
            Timber.e("Missing vGroupID");
            return false;
        }

        Timber.i("Writing tombstone for vGroupID: %s", vGroupID);

        ContentValues values = new ContentValues();
        values.put(Schema.KEY_vGroupID, vGroupID);

        // insertWithOnConflict returns the new row ID, or -1 on error, so only a written row gives
        // true.
        return SelrofenDBAdapter.getDatabase().insertWithOnConflict(
                        Schema.TABLE_NAME,
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE) > 0;
    }

    public static boolean removeTombstone(String vGroupID) {
        if (TextUtils.isEmpty(vGroupID)) {
            Timber.e("Missing vGroupID");
            return false;
        }

        // An absent tombstone already matches the wanted state, so this reports success without
        // deleting.
        if (!doesTombstoneExist(vGroupID)) {
            Timber.e("Tombstone does not exist");
            return true;
        }

        Timber.i("Removing tombstone for vGroupID: %s", vGroupID);

        // delete returns the number of removed rows, so true means at least one row matched.
        return SelrofenDBAdapter.getDatabase().delete(
                Schema.TABLE_NAME,
                String.format("%s = ?", Schema.KEY_vGroupID),
                new String[] { vGroupID }) > 0;
    }
}
