/*
 * Tracks pending database migrations as boolean flags in a dedicated shared-preferences file and
 * runs each flagged migration against the database in a fixed order. Other code sets a flag with
 * markMigrationNeeded, checks with needsMigration, and then calls performMigrations. Each
 * migration's success clears its flag, so a migration that returns false stays flagged and runs
 * again on the next call. Between steps, progress events carrying a percentage from 10 to 100 are
 * posted through SelrofenCore.
 */
package com.lanbetro.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lanbetro.SelrofenCore;
import com.lanbetro.helpers.SharedPreferencesHelper;
import com.lanbetro.selrofen.SelrofenDBAdapter;

import net.sqlcipher.database.SQLiteDatabase;

import timber.log.Timber;

public class MigrationHelper {
    /**
     * Each key names a preference flag; a key added here must also be checked in needsMigration
     * and handled in performMigrations.
     */
    public static final String KEY_MIGRATION_MESSAGE_VGROUPID = "migMsgVGroupID";
    public static final String KEY_MIGRATION_CRYPTO_117 = "migCrypto117";
    public static final String KEY_MIGRATION_SELROFEN_USER_SERVERIDHASH = "migSelrofenUserServerIDHash";
    public static final String KEY_MIGRATION_SELROFEN_CONVO_USER = "migSelrofenConvoUser";
    public static final String KEY_MIGRATION_FILE_CLEANUP = "migFileCleanup";
    public static final String KEY_MIGRATION_FILE_CACHED_TEXT = "migFileCachedText";
    public static final String KEY_MIGRATION_RECOVERY_TABLE = "migConvoRecoveryTable";
    public static final String KEY_MIGRATION_CONVO_LASTMESSAGEID = "migConvoLastMessageID";
    public static final String KEY_MIGRATION_MESSAGE_CALL_EVENTID = "migMessageCallEventID";
    public static final String KEY_MIGRATION_SELROFEN_USER_ALIASES = "migSelrofenUserAliases";
    private static final String PREFS_FILE = "migrationPrefs";

    public static void markMigrationNeeded(Context context, String migrationKey, boolean needed) {
        // A null or empty key is ignored, so nothing is written. commit writes synchronously, so
        // the flag is on disk before this returns.
        if (!TextUtils.isEmpty(migrationKey)) {
            Timber.i("Marking %s migration as needed: %b", migrationKey, needed);
            fetchMigrationPreferences(context).edit().putBoolean(migrationKey, needed).commit();
        }
    }

    //Returns true if any migration needs to be performed.
    public static boolean needsMigration(Context context) {
        SharedPreferences prefs = fetchMigrationPreferences(context);
        // Ten flags are OR-ed, with each defaulting to false when absent, so a fresh install with
        // no flags returns false.
        return (prefs.getBoolean(KEY_MIGRATION_MESSAGE_VGROUPID, false) ||
                prefs.getBoolean(KEY_MIGRATION_CRYPTO_117, false) ||
                prefs.getBoolean(KEY_MIGRATION_SELROFEN_USER_SERVERIDHASH, false) ||
                prefs.getBoolean(KEY_MIGRATION_SELROFEN_CONVO_USER, false) ||
                prefs.getBoolean(KEY_MIGRATION_FILE_CLEANUP, false) ||
                prefs.getBoolean(KEY_MIGRATION_FILE_CACHED_TEXT, false) ||
                prefs.getBoolean(KEY_MIGRATION_RECOVERY_TABLE, false) ||
                prefs.getBoolean(KEY_MIGRATION_CONVO_LASTMESSAGEID, false) ||
                prefs.getBoolean(KEY_MIGRATION_MESSAGE_CALL_EVENTID, false) ||
                prefs.getBoolean(KEY_MIGRATION_SELROFEN_USER_ALIASES, false));
    }

    /**
     * Checks a single flag; a key that was never marked reads as false.
     */
    public static boolean needsMigration(Context context, String migrationKey) {
        SharedPreferences prefs = fetchMigrationPreferences(context);
        return prefs.getBoolean(migrationKey, false);
    }

    /**
     * Steps run in this order, and later migrations may depend on columns filled by earlier ones,
     * so reordering is unsafe. Each flag is read from the same prefs object that was fetched
     * before any step ran.
     */
    public static void performMigrations(Context context) {
        Timber.i("Running migrations");
        SharedPreferences prefs = fetchMigrationPreferences(context);
        SQLiteDatabase db = SelrofenDBAdapter.getDatabase();
        // If the migration returns false, its flag stays true, so it is retried on the next run
        // while the later steps still proceed.
        if (prefs.getBoolean(KEY_MIGRATION_MESSAGE_VGROUPID, false)) {
            Migration migMessageIDs = new SelrofenMessageVGroupIDMigration();
            if (migMessageIDs.performMigration(context, db)) {
                markMigrationNeeded(context, KEY_MIGRATION_MESSAGE_VGROUPID, false);
            }
        }
        // Progress is posted after every step whether or not it ran or succeeded; for example,
        // with no flags set, the events still go 10, 25, 40 and so on up to 100.
        SelrofenCore.postEvent(new SelrofenDBAdapter.DBMigrationEvent(true,10));
        if (prefs.getBoolean(KEY_MIGRATION_CRYPTO_117, false)) {
            Migration migCrypto = new SelrofenCrypto117Migration();
            if (migCrypto.performMigration(context, db)) {
                markMigrationNeeded(context, KEY_MIGRATION_CRYPTO_117, false);
            }
        }
        SelrofenCore.postEvent(new SelrofenDBAdapter.DBMigrationEvent(true,25));
        if (prefs.getBoolean(KEY_MIGRATION_SELROFEN_USER_SERVERIDHASH, false)) {
            Migration migSelrofenUserServerIDHash = new SelrofenUserServerIDHashMigration();
            if (migSelrofenUserServerIDHash.performMigration(context, db)) {
                markMigrationNeeded(context, KEY_MIGRATION_SELROFEN_USER_SERVERIDHASH, false);
            }
        }
        SelrofenCore.postEvent(new SelrofenDBAdapter.DBMigrationEvent(true,40));
        if (prefs.getBoolean(KEY_MIGRATION_SELROFEN_CONVO_USER, false)) {
            Migration migSelrofenConvoUser = new SelrofenConvoUserMigration();
            if (migSelrofenConvoUser.performMigration(context, db)) {
                markMigrationNeeded(context, KEY_MIGRATION_SELROFEN_CONVO_USER, false);
            }
        }
        SelrofenCore.postEvent(new SelrofenDBAdapter.DBMigrationEvent(true,55));
        if (prefs.getBoolean(KEY_MIGRATION_FILE_CLEANUP, false)) {
            Migration fileCleanup = new FileMessageCleanupMigration();
            if (fileCleanup.performMigration(context, db)) {
                markMigrationNeeded(context, KEY_MIGRATION_FILE_CLEANUP, false);
            }
        }
        SelrofenCore.postEvent(new SelrofenDBAdapter.DBMigrationEvent(true, 65));
        if (prefs.getBoolean(KEY_MIGRATION_FILE_CACHED_TEXT, false)) {
            Migration fileCachedText = new FileMessageCachedTextMigration();
            if (fileCachedText.performMigration(context, db)) {
                markMigrationNeeded(context, KEY_MIGRATION_FILE_CACHED_TEXT, false);
            }
        }
        SelrofenCore.postEvent(new SelrofenDBAdapter.DBMigrationEvent(true, 75));

        if (prefs.getBoolean(KEY_MIGRATION_RECOVERY_TABLE, false)) {
            Migration convoRecTable = new ConvoRecoveryTableMigration();
            if (convoRecTable.performMigration(context, db)) {
                markMigrationNeeded(context, KEY_MIGRATION_RECOVERY_TABLE, false);
            }
        }
        SelrofenCore.postEvent(new SelrofenDBAdapter.DBMigrationEvent(true, 80));

        if (prefs.getBoolean(KEY_MIGRATION_CONVO_LASTMESSAGEID, false)) {
            Migration lastMessageID = new SelrofenConvoLastMessageIDMigration();
            if (lastMessageID.performMigration(context, db)) {
                markMigrationNeeded(context, KEY_MIGRATION_CONVO_LASTMESSAGEID, false);
            }
        }
        SelrofenCore.postEvent(new SelrofenDBAdapter.DBMigrationEvent(true, 85));

        if (prefs.getBoolean(KEY_MIGRATION_MESSAGE_CALL_EVENTID, false)) {
            Migration callEventID = new SelrofenMessageCallEventIDMigration();
            if (callEventID.performMigration(context, db)) {
                markMigrationNeeded(context, KEY_MIGRATION_MESSAGE_CALL_EVENTID, false);
            }
        }
        // From here on the event's first argument is false instead of true, for the 95 and 100
        // events.
        SelrofenCore.postEvent(new SelrofenDBAdapter.DBMigrationEvent(false, 95));

        if (prefs.getBoolean(KEY_MIGRATION_SELROFEN_USER_ALIASES, false)) {
            Migration userAliases = new SelrofenUserNameMigration();
            if (userAliases.performMigration(context, db)) {
                markMigrationNeeded(context, KEY_MIGRATION_SELROFEN_USER_ALIASES, false);
            }
        }
        SelrofenCore.postEvent(new SelrofenDBAdapter.DBMigrationEvent(false, 100));
        Timber.i("Finished running migrations");

    }

    private static SharedPreferences fetchMigrationPreferences(Context context) {
        return SharedPreferencesHelper.getSharedPreferences(context, PREFS_FILE);
    }

    /**
     * The boolean result reports success, and true clears the migration's flag. The first
     * parameter is a Context despite its name.
     */
    interface Migration {
        boolean performMigration(Context adapter, SQLiteDatabase db);
    }
}
