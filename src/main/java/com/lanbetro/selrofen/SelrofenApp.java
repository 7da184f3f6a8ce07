/*
 * Represents one app of a user as a row in the app table, keyed by primary key and linked to its
 * owner through the user's ID hash. Rows are read either one at a time by id or all at once per
 * user, and an app built elsewhere can be merged into a stored one through updateInfo. Only some
 * fields are columns; devIDSecure, pubeSecure, pubidSecure and pubESig exist only in memory. Every
 * persisted change goes through changeMade, which saves immediately, and save chooses between
 * update and insert by whether id is known.
 */
package com.lanbetro.selrofen;

import android.content.ContentValues;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.provider.BaseColumns;

import com.selrofen.session.Session;

import java.util.ArrayList;
import java.util.Arrays;

import timber.log.Timber;

/**
 * Database-backed record of an app belonging to a user.
 */

public class SelrofenApp extends SelrofenDBObject
{
    /**
     * Stored as a TEXT column and used for lookups, unlike the byte-array fields, which are kept
     * as opaque blobs.
     */
    private String APPID_HASH;
    private byte[] appIDSecure;
    private byte[] pubKeySecure;
    private byte[] pubKey2Secure;
    private byte[] ecSigningKeySig;

    /**
     * These four fields have no column in Schema: save never writes them and the loaders never
     * read them, so they are empty again after the app is reloaded.
     */
    private byte[] devIDSecure;
    private byte[] pubeSecure;
    private byte[] pubidSecure;
    private byte[] pubESig;

    /**
     * Kept only in memory; the loading and full constructors set it to true, and save never writes
     * it.
     */
    private boolean onCurrentUserValReq;
    /**
     * Starts as not verified and is replaced by the stored status when a row is loaded.
     */
    private SelrofenKeyVerificationStatus verified = SelrofenKeyVerificationStatus.KEY_VERIFICATION_NONE;
    private SelrofenUser user;

    /**
     * Leaves every field at its default; it can only be called from inside this class.
     */
    private SelrofenApp()
    {
    }

    public SelrofenApp(int id, SelrofenUser user)
    {
        // An id of -1 returns an empty object without querying, and loadAppsForUser fills it from
        // its own cursor; in that case user and onCurrentUserValReq are also left unset.
        if(id == -1)
        {
            return;
        }

        this.onCurrentUserValReq = true;
        Cursor cursor = SelrofenDBAdapter.getDatabase().query(Schema.TABLE, null, String.format("%s = ?", Schema._ID), new String[] {String.valueOf(id)}, null, null, null);

        // If no row matches, nothing is assigned, not even user or id, and the caller gets an
        // empty object without an error.
        if(cursor.moveToFirst())
        {
            this.APPID_HASH = cursor.getString(cursor.getColumnIndex(Schema.KEY_appIDHash));
            this.appIDSecure = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_appIDSecure));
            this.pubKeySecure = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_pubKeySecure));
            this.pubKey2Secure = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_pubKey2Secure));
            this.ecSigningKeySig = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_ecSigningKeySig));
            this.verified = SelrofenKeyVerificationStatus.statusWithValue(cursor.getInt(cursor.getColumnIndex(Schema.KEY_verifiedStatus)));
            this.user = user;
            this.id = id;
        }
        cursor.close();
    }

    /**
     * Builds an app object from its encrypted key data.
     * @param appIDHashed the hash of the app ID.
     * @param appIDSecure the encrypted app ID.
     * @param pubKeySecure the encrypted public key of this app.
     * @param pubKeySecure2 the second encrypted public key of this app.
     * @param devIDSecure the encrypted device ID.
     * @param penSecure the encrypted pubE data.
     * @param pidSecure the encrypted pubID data.
     * @param pubESig the signature on the pubE key.
     * @param userSigningKeySig the signature of the user's signing key on this app's key.
     * @param verifyState the key verification status value.
     * @param id unused.
     * @param user the user owning this app.
     */
    public SelrofenApp(String appIDHashed, byte[] appIDSecure, byte[] pubKeySecure, byte[] pubKeySecure2, byte[] devIDSecure,
                    byte[] penSecure, byte[] pidSecure, byte[] pubESig, byte[] userSigningKeySig, int verifyState,
                    int id, SelrofenUser user)
    {
        // Nothing is saved here, and the id argument is not stored, so this.id keeps its inherited
        // value and a later save picks update or insert from that.
        this.onCurrentUserValReq = true;
        this.user = user;
        this.APPID_HASH = appIDHashed;
        this.appIDSecure = appIDSecure;
        this.pubKeySecure = pubKeySecure;
        this.pubKey2Secure = pubKeySecure2;
        this.devIDSecure = devIDSecure;
        this.pubeSecure = penSecure;
        this.pubidSecure = pidSecure;
        this.pubESig = pubESig;
        this.ecSigningKeySig = userSigningKeySig;
        this.verified = SelrofenKeyVerificationStatus.statusWithValue(verifyState);
    }

    /**
     * Finds the self user's app matching the active session's app ID.
     * @return The matching app, or null if there is no active session or no match.
     */
    public static SelrofenApp getSelfApp()
    {
        // Returns null without touching the database when no session is active.
        Session session = SelrofenSession.getActiveSession();
        if(session != null)
        {
            String serverAppID = session.getAppID();
            // Each comparison decodes the stored app ID through the active session, so the cost
            // grows with the number of the self user's apps; the first match is returned.
            for(SelrofenApp app : SelrofenUser.getSelfUser().getApps())
            {
                if(app.getServerAppID().equals(serverAppID))
                    return app;
            }
            return null;
        }
        else
            return null;
    }

    public static ArrayList<SelrofenApp> loadAppsForUser(SelrofenUser user)
    {
        // Selects every app whose userIDHash column equals the user's hash; the index on that
        // column serves this query.
        Cursor cursor = SelrofenDBAdapter.getDatabase().query(Schema.TABLE, null, String.format("%s = ?", Schema.KEY_userIDHash), new String[] {user.getUserIDHash()}, null, null, null);

        ArrayList<SelrofenApp> appList = new ArrayList<SelrofenApp>();

        // An empty result gives an empty list, never null.
        if(cursor.moveToFirst())
        {
            do
            {
                // The -1 constructor skips its own query, so a row costs no extra lookup; the
                // fields, including the row's id, are then copied straight from this cursor.
                SelrofenApp app = new SelrofenApp(-1, user);
                app.id = cursor.getInt(cursor.getColumnIndex(Schema._ID));
                app.APPID_HASH = cursor.getString(cursor.getColumnIndex(Schema.KEY_appIDHash));
                app.appIDSecure = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_appIDSecure));
                app.pubKeySecure = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_pubKeySecure));
                app.pubKey2Secure = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_pubKey2Secure));
                app.ecSigningKeySig = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_ecSigningKeySig));
                app.verified = SelrofenKeyVerificationStatus.statusWithValue(cursor.getInt(cursor.getColumnIndex(Schema.KEY_verifiedStatus)));
                app.user = user;

                appList.add(app);
            }while(cursor.moveToNext());
        }

        cursor.close();

        return appList;
    }

    public SelrofenUser getUser()
    {
        return this.user;
    }

    public String getAppIDHash()
    {
        return APPID_HASH;
    }

    public byte[] getAppIDSecure()
    {
        return appIDSecure;
    }

    public byte[] getPublicKeySecure()
    {
        return pubKeySecure;
    }

    public byte [] getPublicKey2Secure()
    {
        return pubKey2Secure;
    }

    public void setPublicKey2Secure(byte[] pubKey2Secure)
    {
        this.pubKey2Secure = pubKey2Secure;
        this.changeMade();
    }

    public byte[] getDevIDSecure()
    {
        return devIDSecure;
    }

    public byte[] getPubESecure()
    {
        return pubeSecure;
    }

    public byte[] getPubIDSecure()
    {
        return pubidSecure;
    }

    public byte[] getPubESigSecure()
    {
        return pubESig;
    }

    public byte[] getUserSigningKeySig()
    {
        return ecSigningKeySig;
    }

    public void setUserSigningKeySig(byte[] userSigningKeySig)
    {
        this.ecSigningKeySig = userSigningKeySig;
        this.changeMade();
    }

    public boolean getOnCurrentUserValReq() {return this.onCurrentUserValReq;}
    public void setOnCurrentUserValReq(boolean state) {this.onCurrentUserValReq = state;}

    public int getKeyVerificationStatusInt()
    {
        return verified.getValue();
    }

    /**
     * Decodes the stored app ID through the active session on every call; the result is not cached
     * and depends on that session.
     */
    public String getServerAppID()
    {
        SelrofenStatus status = new SelrofenStatus(1);

        return SelrofenSession.activeSessionDecodeUserString(this.getAppIDSecure(), status);
    }

    /* STATE MANAGEMENT FUNCTIONS */
    /**
     * Sets the device keys as unverified.
     */
    public void setToUnverified()
    {
        // Comparing before assigning lets the method save only on a real change: from VERIFIED it
        // logs and writes, and from NONE it returns without a write.
        boolean modified = (this.verified != SelrofenKeyVerificationStatus.KEY_VERIFICATION_NONE);
        this.verified = SelrofenKeyVerificationStatus.KEY_VERIFICATION_NONE;

        if(modified)
        {
            Timber.d("Setting app to Unverified: %s", getServerAppID());
            this.changeMade();
        }
    }

    /**
     * Sets the device keys as verified.
     */
    public void setToVerified()
    {
        // Same pattern as setToUnverified: a second call in a row finds the status already
        // VERIFIED and skips the save.
        boolean modified = (this.verified != SelrofenKeyVerificationStatus.KEY_VERIFICATION_VERIFIED);
        this.verified = SelrofenKeyVerificationStatus.KEY_VERIFICATION_VERIFIED;

        if(modified)
        {
            Timber.d("Setting app to Verified: %s", getServerAppID());
            this.changeMade();
        }
    }

    /**
     * Copies key information from an incoming app into this one and saves if a stored field was filled in
     * or the verification status changed.
     * @param incomingApp
     *      App whose key information is taken over.
     */
    public void updateInfo(SelrofenApp incomingApp)
    {
        // Only persisted fields and the status set modified, so the row is written at most once,
        // at the end.
        boolean modified = false;

        // Stored key fields are filled only when missing. A local null pubKeySecure takes the
        // incoming one, but a non-null local value is kept even if the incoming app's value
        // differs.
        if(this.pubKeySecure == null)
        {
            Timber.d("Setting new pubKeySecure for app %s", getServerAppID());
            this.pubKeySecure = incomingApp.pubKeySecure;
            modified = true;
        }

        if(this.pubKey2Secure == null)
        {
            Timber.d("Setting new pubKey2Secure for app %s", getServerAppID());
            this.pubKey2Secure = incomingApp.pubKey2Secure;
            modified = true;
        }

        if(this.ecSigningKeySig == null)
        {
            Timber.d("Setting new ecSigningKeySig for app %s", getServerAppID());
            this.ecSigningKeySig = incomingApp.ecSigningKeySig;
            modified = true;
        }

        // devIDSecure follows the same fill-if-missing rule, but it has no column, so it does not
        // set modified.
        if(this.devIDSecure == null) {
            this.devIDSecure = incomingApp.devIDSecure;
        }

        // These fields are not persisted, so their changes do not trigger a save.
        byte[] pubESecurePrev = this.pubeSecure;
        // Unlike the fields above, these are always replaced, even when the incoming value is
        // null.
        this.pubeSecure = incomingApp.pubeSecure;
        Arrays.equals(this.pubeSecure, pubESecurePrev);

        byte[] pubIDSecurePrev = this.pubidSecure;
        this.pubidSecure = incomingApp.pubidSecure;
        Arrays.equals(this.pubidSecure, pubIDSecurePrev);

        byte[] pubESigPrev = this.pubESig;
        this.pubESig = incomingApp.pubESig;
        Arrays.equals(this.pubESig, pubESigPrev);

        // The status is taken over whenever it differs, in either direction, so an incoming NONE
        // turns a locally verified app back to unverified.
        if (this.verified != incomingApp.verified) {
            Timber.d("Setting new verified for app %s", getServerAppID());
            this.verified = incomingApp.verified;
            modified = true;
        }

        if(modified)
            this.changeMade();
    }

    /**
     * Clears only in-memory fields and does not save; the stored keys and verification status
     * remain.
     */
    public void clearKeyInfo()
    {
        this.pubeSecure = null;
        this.pubidSecure = null;
        this.devIDSecure = null;
        this.pubESig = null;
    }

    /**
     * Every persisted setter and status change ends here, so each change is written immediately.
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
        // The log line decodes the app ID through the active session before the row is deleted.
        Timber.i("Deleting app %s", getServerAppID());

        // Deletes by primary key and reports whether a row was removed; the object keeps its id
        // afterwards.
        int rows = SelrofenDBAdapter.getDatabase().delete(Schema.TABLE, String.format("%s = ?", Schema._ID), new String[] {String.valueOf(this.id)});
        return rows > 0;
    }

    @Override
    public boolean save()
    {
        if(!super.save())
            return false;
        // Logging decodes the app ID, so each save also goes through the active session.
        Timber.d("Saving app %s", getServerAppID());

        ContentValues values = new ContentValues();

        values.put(Schema.KEY_appIDHash, this.APPID_HASH);
        values.put(Schema.KEY_appIDSecure, this.appIDSecure);
        values.put(Schema.KEY_pubKeySecure, this.pubKeySecure);
        values.put(Schema.KEY_pubKey2Secure, this.pubKey2Secure);
        values.put(Schema.KEY_ecSigningKeySig, this.ecSigningKeySig);
        values.put(Schema.KEY_verifiedStatus, this.verified.getValue());
        // The owning user must be set, since its hash links the row to the user table through the
        // foreign key.
        values.put(Schema.KEY_userIDHash, this.user.getUserIDHash());

        boolean success;

        if(this.id != -1)
        {
            SQLiteDatabase database = SelrofenDBAdapter.getDatabase();
            int rows = database.update(Schema.TABLE, values, String.format("%s = ?", Schema._ID), new String[]{String.valueOf(this.id)});
            success = rows > 0;
        }
        else
        {
            SQLiteDatabase database = SelrofenDBAdapter.getDatabase();
            // CONFLICT_REPLACE makes this an insert-or-replace; the returned row id, or -1 on
            // failure, becomes id after being narrowed to int.
            long newID = database.insertWithOnConflict(Schema.TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            this.id = (int) newID;

            success = this.id > 0;
        }

        // A failed write leaves needsSave set, so the object stays marked as unsaved; a successful
        // one clears it.
        this.needsSave = !success;
        return success;
    }

    @Override
    public String toString()
    {
        // Uses the user's alias and the app ID hash without decoding anything, so it needs a
        // non-null user but no session.
        return "SelrofenApp{" +
                "user=" + this.user.getUserAlias() +
                ", appIDHash='" + APPID_HASH + '\'' +
                '}';
    }

    /**
     * Column names, the table definition and the index statements for the app table.
     */
    protected static final class Schema implements BaseColumns
    {
        public final static String TABLE = "Selrofen_App";

        public final static String KEY_appIDHash = "appIDHash";

        public final static String KEY_appIDSecure = "appIDSecure";

        public final static String KEY_pubKeySecure = "pubKeySecure";

        public final static String KEY_pubKey2Secure = "pubKey2Secure";

        public final static String KEY_ecSigningKeySig = "ecSigningKeySig";

        /**
         * The constant's name differs from the column name it holds, which is verified.
         */
        public final static String KEY_verifiedStatus = "verified";

        public final static String KEY_userIDHash = "userIDHash";

        /**
         * Index names follow the pattern index_<table>_<column>, for example
         * index_Selrofen_App_userIDHash.
         */
        public final static String INDEX_userIDHash = String.format("index_%s_%s", TABLE, KEY_userIDHash);


        /**
         * Twelve placeholders: the table, the primary key, two TEXT columns, four BLOB columns,
         * the INTEGER status, and the foreign key linking userIDHash to the user table's
         * userIDHash column. The index statements below refer to this table, so they run after it
         * is created.
         */
        public final static String CREATE_TABLE = String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s BLOB, %s BLOB, %s BLOB, %s BLOB, %s INTEGER, FOREIGN KEY(%s) REFERENCES %s(%s));",
                TABLE, _ID, KEY_userIDHash, KEY_appIDHash, KEY_appIDSecure, KEY_pubKeySecure, KEY_pubKey2Secure, KEY_ecSigningKeySig, KEY_verifiedStatus, KEY_userIDHash, SelrofenUser.Schema.TABLE, SelrofenUser.Schema.KEY_userIDHash);

        public final static String INDEX_appIDHash = String.format("index_%s_%s", TABLE, KEY_appIDHash);

        public final static String CREATE_INDEX_USERIDHASH = String.format("CREATE INDEX %s ON %s (%s);", Schema.INDEX_userIDHash, Schema.TABLE, Schema.KEY_userIDHash);
        public final static String CREATE_INDEX_APPIDHASH = String.format("CREATE INDEX %s ON %s (%s);", Schema.INDEX_appIDHash, Schema.TABLE, Schema.KEY_appIDHash);
    }
}
