/*
 * Loads, holds and writes back a row of account state in the account table: opaque key and
 * identity blobs, plus counters that track sequence numbers. The id constructor reads a row by
 * primary key and adds a server refresh key if none is stored, while the byte-array constructor
 * only fills fields for a later save. Every setter goes through changeMade, which calls save at
 * once, so each change is written immediately rather than batched. save updates the existing row
 * when id is known and otherwise inserts one and adopts the new row id.
 */
package com.lanbetro.selrofen;

import android.content.ContentValues;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.provider.BaseColumns;

import com.lanbetro.SelrofenCore;
import com.selrofen.crypto.Cipher;
import com.selrofen.crypto.CipherKey;

import timber.log.Timber;

/**
 * Database-backed record holding the client's account data.
 */

public class SelrofenAccount extends SelrofenDBObject
{
    private byte[] userNameSecure;
    private byte[] appIDSecure;
    private byte[] serverSeedSecure;
    private byte[] ePrivateKeySecure;
    private byte[] userSigningKey;
    private byte[] verifyInfo;
    private byte[] serverRefreshKey;
    private byte[] rootStorageKeys;
    private long highECID;
    private long lastAPID;
    /**
     * Stored under the column named lastSequenceID, not downloadMSN; see Schema.
     */
    private long downloadMSN;
    /**
     * Count of upload sequence numbers already consumed; starting at 0 makes the first
     * getNextUploadMSN return 1, matching the column default in CREATE_TABLE.
     */
    private long uploadMSN = 0;


    /**
     * Next upload sequence number expected, defaulting to 1 like its column; it changes only
     * through updateNextExpectedUploadMSN or a loaded row, and nothing here ties it to uploadMSN.
     */
    private long nextExpectedUploadMSN = 1;

    /**
     * Constructor used for retrieving account object from the database.
     * @param id The ID of the current account object.
     */
    public SelrofenAccount(int id)
    {
        // Looks up the row whose primary key equals id, passing the id as a bound argument.
        SQLiteDatabase db = SelrofenDBAdapter.getDatabase();
        Cursor cursor = db.query(Schema.TABLE, null, String.format("%s = ?", Schema._ID), new String[] {String.valueOf(id)}, null, null, null);

        // Only the first row is read; _ID is the primary key, so at most one can match. If nothing
        // matches, no field is assigned, including id.
        if(cursor.moveToFirst())
        {
            this.id = id;
            this.userNameSecure = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_userNameSecure));
            this.appIDSecure = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_appIDSecure));
            this.serverSeedSecure = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_serverSeedSecure));
            this.ePrivateKeySecure = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_ePrivateKey));
            this.userSigningKey = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_userSigningKey));
            this.verifyInfo = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_verificationInfo));
            this.serverRefreshKey = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_serverRefreshKey));
            this.rootStorageKeys = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_rootStorageKeys));
            this.highECID = cursor.getLong(cursor.getColumnIndex(Schema.KEY_highECID));
            this.lastAPID = cursor.getLong(cursor.getColumnIndex(Schema.KEY_lastAPID));
            this.downloadMSN = cursor.getLong(cursor.getColumnIndex(Schema.KEY_downloadMSN));
            this.uploadMSN = cursor.getLong(cursor.getColumnIndex(Schema.KEY_uploadMSN));
            this.nextExpectedUploadMSN = cursor.getLong(cursor.getColumnIndex(Schema.KEY_nextExpectedUploadMSN));
        }

        // The cursor is closed before the existence check, so it is released even when the
        // constructor throws.
        cursor.close();

        // id is assigned only from a matched row, so an id still at -1 here means the lookup found
        // nothing and the object must not be used.
        if(this.id == -1)
            throw(new IllegalArgumentException("Account does not exist"));

        // Generate and persist a random server refresh key if none is stored yet.
        byte[] serverRefreshKey = getServerRefreshKey();
        // Because id is already set, the save inside setServerRefreshKey takes the update branch
        // and writes into this same row. If key generation returns null, the field stays null and
        // the next load tries again.
        if (serverRefreshKey == null) {
            Timber.i("Generating new server refresh key");
            CipherKey refreshKey = SelrofenCore.coreContext.getKeyGenerator().generateRandomCipherKey(Cipher.aes256Gcm());
            if (refreshKey != null) {
                setServerRefreshKey(refreshKey.serialize());
            }
        }
    }

    /**
     * Constructor used to build an account object for saving.
     * @param userNameSecure encrypted username to save.
     * @param appIDSecure encrypted appIDSecure to save.
     * @param serverRefreshKey Server refresh key
     * @param ePrivateKeySecure Session ephemeral key
     * @param lastAPID The last APID of this account.
     * @param userSigningKey Our personal signing ID.
     * @param verifyInfo Used to verify our account.
     * @param rootStorageKeys Our root storage keys to access our ephemeral key.
     */
    public SelrofenAccount(byte[] userNameSecure, byte[] appIDSecure, byte[] serverRefreshKey,
                        byte[] ePrivateKeySecure, long lastAPID, byte[] userSigningKey, byte[] verifyInfo,
                        byte[] rootStorageKeys)
    {
        // Nothing here calls changeMade, so these values reach the database only when save is
        // called; id is not assigned, and the server seed and the other counters keep their
        // initial values.
        this.userNameSecure = userNameSecure;
        this.appIDSecure = appIDSecure;
        this.ePrivateKeySecure = ePrivateKeySecure;
        this.userSigningKey = userSigningKey;
        this.verifyInfo = verifyInfo;
        this.serverRefreshKey = serverRefreshKey;
        this.rootStorageKeys = rootStorageKeys;
        this.lastAPID = lastAPID;
    }

    public byte[] getUserNameSecure()
    {
        return this.userNameSecure;
    }

    public void setUserNameSecure(byte[] userNameSecure)
    {
        this.userNameSecure = userNameSecure;
        this.changeMade();
    }

    public byte[] getAppIDSecure()
    {
        return this.appIDSecure;
    }

    public void setAppIDSecure(byte[] appIDSecure)
    {
        this.appIDSecure = appIDSecure;
        this.changeMade();
    }

    public byte[] getServerSeedSecure()
    {
        return this.serverSeedSecure;
    }

    public void setServerSeedSecure(byte[] serverSeedSecure)
    {
        this.serverSeedSecure = serverSeedSecure;
        this.changeMade();
    }

    public byte[] getEPrivateKeySecure()
    {
        return this.ePrivateKeySecure;
    }

    public void setEPrivateKeySecure(byte[] ePrivateKeySecure)
    {
        this.ePrivateKeySecure = ePrivateKeySecure;
        this.changeMade();
    }

    public byte[] getUserSigningKey()
    {
        return this.userSigningKey;
    }

    public void setUserSigningKey(byte[] userSigningKey)
    {
        this.userSigningKey = userSigningKey;
        this.changeMade();
    }

    public byte[] getVerifyInfo()
    {
        return this.verifyInfo;
    }

    public byte[] getServerRefreshKey() {
        return serverRefreshKey;
    }

    public void setServerRefreshKey(byte[] serverRefreshKey) {
        this.serverRefreshKey = serverRefreshKey;
        this.changeMade();
    }

    public byte[] getRootStorageKeys()
    {
        return this.rootStorageKeys;
    }

    public void setRootStorageKeys(byte[] rootStorageKeys)
    {
        this.rootStorageKeys = rootStorageKeys;
        this.changeMade();
    }

    public long getHighECID()
    {
        return this.highECID;
    }

    public void setHighECID(long highECID)
    {
        Timber.d("Account setting ecid to " + String.valueOf(highECID));
        this.highECID = highECID;
        this.changeMade();
    }

    public long getLastApid() {
        return this.lastAPID;
    }

    public void setLastApid(final long lastAPID) {
        Timber.d("Account setting apid to " + String.valueOf(lastAPID));
        this.lastAPID = lastAPID;
        this.changeMade();
    }

    public long getDownloadMSN() {
        return this.downloadMSN;
    }

    public void setDownloadMSN(final long downloadMSN) {
        this.downloadMSN = downloadMSN;
        this.changeMade();
    }

    public long getUploadMSN() {
        return this.uploadMSN;
    }

    /**
     * Peeks at the next sequence number without consuming it: with uploadMSN 4 this returns 5, and
     * repeated calls keep returning 5 until persistNextUploadMSN runs.
     */
    public long getNextUploadMSN() {
        return this.uploadMSN + 1;
    }

    /**
     * Consumes the number that getNextUploadMSN reported: uploadMSN 4 becomes 5 and is saved
     * immediately, so the next peek yields 6.
     */
    public void persistNextUploadMSN() {
        Timber.d("Updating next upload MSN to %d", this.uploadMSN + 1);
        this.uploadMSN += 1;
        this.changeMade();
    }

    public long getNextExpectedUploadMSN() {
        return this.nextExpectedUploadMSN;
    }

    /**
     * Stores the value as given and saves at once; it is not compared with uploadMSN or with the
     * previous value.
     */
    public void updateNextExpectedUploadMSN(final long nextExpectedUploadMSN) {
        Timber.d("Updating next expected upload MSN to %d", nextExpectedUploadMSN);
        this.nextExpectedUploadMSN = nextExpectedUploadMSN;
        this.changeMade();
    }

    /**
     * Every setter ends here, so each field change costs one database write; setting several
     * fields in a row writes the whole row once per field.
     */
    @Override
    public void changeMade()
    {
        super.changeMade();

        this.save();
    }

    @Override
    public boolean delete()
    {
        Timber.i("Deleting account");

        SQLiteDatabase database = SelrofenDBAdapter.getDatabase();
        // Removes the row by primary key and reports true only if a row was removed; the in-memory
        // fields and id stay as they were.
        int rows = database.delete(Schema.TABLE, String.format("%s = ?", Schema._ID), new String[] { Integer.toString(id) });
        return rows > 0;
    }

    @Override
    public boolean save()
    {
        // The base class decides whether a write happens at all; when it returns false, nothing is
        // written and save reports failure.
        if(!super.save())
            return false;

        // All columns are written every time, so a save overwrites the whole row with the current
        // in-memory values.
        ContentValues values = new ContentValues();

        values.put(Schema.KEY_userNameSecure, this.userNameSecure);
        values.put(Schema.KEY_appIDSecure, this.appIDSecure);
        values.put(Schema.KEY_serverSeedSecure, this.serverSeedSecure);
        values.put(Schema.KEY_ePrivateKey, this.ePrivateKeySecure);

        values.put(Schema.KEY_userSigningKey, this.userSigningKey);
        values.put(Schema.KEY_verificationInfo, this.verifyInfo);
        values.put(Schema.KEY_serverRefreshKey, this.serverRefreshKey);
        values.put(Schema.KEY_rootStorageKeys, this.rootStorageKeys);
        values.put(Schema.KEY_highECID, this.highECID);
        values.put(Schema.KEY_lastAPID, this.lastAPID);
        values.put(Schema.KEY_downloadMSN, this.downloadMSN);
        values.put(Schema.KEY_uploadMSN, this.uploadMSN);
        values.put(Schema.KEY_nextExpectedUploadMSN, this.nextExpectedUploadMSN);

        boolean success;

        // A known id updates that row; success means at least one row matched.
        if(this.id != -1)
        {
            SQLiteDatabase database = SelrofenDBAdapter.getDatabase();
            int rows = database.update(Schema.TABLE, values, String.format("%s = ?", Schema._ID), new String[]{String.valueOf(this.id)});
            success = rows > 0;
        }
        else
        {
            SQLiteDatabase database = SelrofenDBAdapter.getDatabase();
            // replace performs an insert-or-replace and returns the new row id, or -1 on failure,
            // which the id > 0 check turns into false. The long row id is narrowed to int.
            long newID = database.replace(Schema.TABLE, null, values);
            this.id = (int) newID;

            success = this.id > 0;
        }

        Timber.d("Account saved: " + success);

        return success;
    }

    private byte[] serverSeedSecure() {
        return this.getServerSeedSecure();
    }

    private byte[] ePrivateKeySecure() {
        return this.getEPrivateKeySecure();
    }

    private byte[] serverRefreshKey() {
        return this.getServerRefreshKey();
    }

    /**
     * Column names and the table definition for the account table; _ID comes from BaseColumns.
     */
    protected static final class Schema implements BaseColumns
    {
        public final static String TABLE = "Selrofen_Account";

        public final static String KEY_userNameSecure = "userNameSecure";

        public final static String KEY_appIDSecure = "appIDSecure";

        public final static String KEY_serverSeedSecure = "serverSeedSecure";

        public final static String KEY_ePrivateKey = "ePrivateKey";

        public final static String KEY_userSigningKey = "userSigningKey";

        public final static String KEY_verificationInfo = "verificationInfo";

        public final static String KEY_serverRefreshKey = "serverRefreshKey";

        public final static String KEY_rootStorageKeys = "rootStorageKeys";

        public final static String KEY_highECID = "highECID";

        public final static String KEY_lastAPID = "lastAPID";

        /**
         * The downloadMSN field is kept in a column named lastSequenceID, so anything that reads
         * the table by column name must use this constant's value.
         */
        public final static String KEY_downloadMSN = "lastSequenceID";

        public final static String KEY_uploadMSN = "uploadMSN";

        public final static String KEY_nextExpectedUploadMSN = "nextExpectedUploadMSN";


        /**
         * Fifteen placeholders fill in the table name, the primary key, eight BLOB columns and
         * five INTEGER columns; the defaults 0 and 1 on the last two match the initial values of
         * uploadMSN and nextExpectedUploadMSN.
         */
        public final static String CREATE_TABLE = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s BLOB, %s BLOB, %s BLOB, %s BLOB," +
                        " %s BLOB, %s BLOB, %s BLOB, %s BLOB, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 1);",
                                TABLE, _ID, KEY_userNameSecure, KEY_appIDSecure, KEY_serverSeedSecure, KEY_ePrivateKey, KEY_userSigningKey,
                                KEY_verificationInfo, KEY_serverRefreshKey, KEY_rootStorageKeys, KEY_highECID, KEY_lastAPID, KEY_downloadMSN,
                                KEY_uploadMSN, KEY_nextExpectedUploadMSN);
    }
}
