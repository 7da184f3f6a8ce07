package com.lanbetro.selrofen;

import android.content.Context;

import com.lanbetro.SelrofenCore;
import com.lanbetro.db.MigrationHelper;
import com.lanbetro.db.SelrofenSecurityLevel;
import com.selrofen.files.SelrofenFileVaultManager;
import com.selrofen.repository.SelrofenKeyPairRepository;

import java.util.Locale;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import timber.log.Timber;

/**
 * The helper owns a single cached connection instead of opening one per request, so every caller
 * shares the handle that initializeDB produced.
 */
public class SelrofenDBAdapter extends SQLiteOpenHelper {

    /* ---- Database Constants ---- */
    private static final String DATABASE_NAME = "selrofen_db";
    /**
     * Raising this number makes the next open call onUpgrade with the stored version as
     * oldVersion, so each bump needs a matching step at the end of onUpgrade and the same change
     * in onCreate.
     */
    private static final int DATABASE_VERSION = 55;

    /**
     * Kept for deleteDb and for the MigrationHelper flags raised during onUpgrade, which run after
     * the constructor has returned.
     */
    private Context context;
    /**
     * Set only by a successful initializeDB; deleteDb closes it but does not clear it.
     */
    private SQLiteDatabase database;

    /**
     * Resolves the adapter through SelrofenCore's context and returns its cached handle, so it
     * yields null when called before initializeDB has succeeded.
     */
    public static SQLiteDatabase getDatabase() {
        return SelrofenCore.coreContext.getDatabaseAdapter().getWritableDatabase();
    }

    /**
     * Immutable pair of a running flag and a progress count, carried as a value object with no
     * behaviour of its own.
     */
    public static final class DBMigrationEvent {
        public final long progress;
        public final boolean running;

        /**
         * The constructor takes running before progress, the reverse of the field order, so
         * positional calls must follow this signature.
         */
        public DBMigrationEvent(boolean running, long progress) {
            this.progress = progress;
            this.running = running;
        }
    }

    /* ---- Constructor ---- */
    public SelrofenDBAdapter(Context ctx) {
        // Passes a null cursor factory and a hook, and SQLCipher calls the hook around applying
        // the key each time a file is opened.
        super(ctx, DATABASE_NAME, null, DATABASE_VERSION, new SQLiteDatabaseHook() {
            @Override
            public void preKey(SQLiteDatabase database) {
            }

            @Override
            public void postKey(SQLiteDatabase database) {
                // After the key is applied, cipher_migrate upgrades a file written in an older
                // SQLCipher format to the current one; on a file already in the current format it
                // changes nothing.
                database.rawExecSQL("PRAGMA cipher_migrate");
            }
        });
        context = ctx;
        // SQLCipher's native code must be loaded before any open, and opening only happens later
        // in initializeDB, so loading here is early enough.
        SQLiteDatabase.loadLibs(ctx);
    }

    /**
     * Checks only that the file is on disk; it neither opens nor decrypts it, so a file with a
     * wrong or lost password still reports true.
     */
    public static boolean doesDBExist(Context ctx) {
        return ctx.getDatabasePath(DATABASE_NAME).exists();
    }

    /**
     * Synchronized so two threads cannot open the file at the same time; any create, upgrade and
     * onOpen work runs inside the getWritableDatabase(password) call.
     */
    public synchronized boolean initializeDB(String databasePassword) {
        try {
            database = getWritableDatabase(databasePassword);
        } catch (Exception e) {
            Timber.e(e);
        }
        // The field is only assigned when the open succeeds, so a failed call after an earlier
        // success still returns true with the earlier handle.
        return database != null;
    }

    public void deleteDb() {
        if (database != null && database.isOpen()) {
            database.close();
        }
        // Closes the helper's own reference as well as the cached one, so the file is not held
        // open when it is deleted.
        close();
        // Removes the database file by name through the Context.
        context.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Hides the helper's password-based opener by returning the cached handle without opening
     * anything.
     */
    public SQLiteDatabase getWritableDatabase() {
        return database;
    }

    /* ---- SQLiteOpenHelper Overrides ---- */

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Builds the full current schema in one pass and never runs onUpgrade, so every table and
        // column added by an upgrade step must also appear in these CREATE statements.
        Timber.i("Creating new database with version %d", DATABASE_VERSION);
        database.execSQL(SelrofenKeyPairRepository.SelrofenKeyPairSchema.getCREATE_TABLE());
        database.execSQL(SelrofenAccount.Schema.CREATE_TABLE);
        database.execSQL(SelrofenSettings.Schema.CREATE_TABLE);
        database.execSQL(SelrofenUser.Schema.CREATE_TABLE);
        database.execSQL(SelrofenApp.Schema.CREATE_TABLE);
        database.execSQL(SelrofenConvo.Schema.CREATE_TABLE);
        database.execSQL(SelrofenConvo.Schema.CREATE_TABLE_CONTROL_MESSAGES);
        database.execSQL(SelrofenConvoUser.Schema.CREATE_TABLE);
        database.execSQL(SelrofenMessage.Schema.CREATE_TABLE);
        database.execSQL(SelrofenTombstone.Schema.CREATE_TABLE);

        // Defined inline, and the v31 and v32 upgrade steps repeat the same text, so a fresh file
        // and an upgraded file get an identical Selrofen_Search table with a unique query column.
        database.execSQL(String.format(
                "CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT UNIQUE, %s INTEGER);",
                "Selrofen_Search",
                "_id",
                "query",
                "timestamp"));

        database.execSQL(SelrofenFileVaultManager.Schema.Companion.getCREATE_TABLE());

        // Indexes come after all the CREATE TABLE statements because each index needs its table to
        // exist first.
        database.execSQL(SelrofenKeyPairRepository.SelrofenKeyPairSchema.getCREATE_INDEX_IDENTIFIER_EXPIRETIME());
        database.execSQL(SelrofenUser.Schema.CREATE_INDEX_SERVERIDHASH);
        database.execSQL(SelrofenApp.Schema.CREATE_INDEX_USERIDHASH);
        database.execSQL(SelrofenApp.Schema.CREATE_INDEX_APPIDHASH);
        database.execSQL(SelrofenConvo.Schema.CREATE_INDEX_USERIDHASH_LASTMESSAGED);
        database.execSQL(SelrofenConvoUser.Schema.CREATE_INDEX_VGROUPID);
        database.execSQL(SelrofenMessage.Schema.CREATE_INDEX_MESSAGEID);
        database.execSQL(SelrofenMessage.Schema.CREATE_INDEX_CONVO_TIMESTAMP_TIMESTAMPUSEC);
        database.execSQL(SelrofenMessage.Schema.CREATE_INDEX_UPLOADMSN);
        // The same statement is run by the v52 upgrade step, so fresh and upgraded files both end
        // with this table.
        database.execSQL(SelrofenSecurityLevel.Schema.Companion.getCREATE_TABLE());
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        // Lets the base helper finish its own open work before the connection settings are
        // changed.
        super.onOpen(db);
        Timber.i("Setting Pragmas for database");
        // Exclusive locking keeps the file lock for as long as the connection is open, so no other
        // connection can use the file at the same time.
        db.rawExecSQL("PRAGMA locking_mode = EXCLUSIVE");
        // Write-ahead logging lets reads continue while a write is in progress.
        db.rawExecSQL("PRAGMA journal_mode = WAL");
        // In WAL mode, NORMAL syncs to disk less often than FULL while keeping the file
        // consistent.
        db.rawExecSQL("PRAGMA synchronous = NORMAL");
        // Temporary tables and indexes are kept in memory instead of being written as temporary
        // files.
        db.rawExecSQL("PRAGMA temp_store = MEMORY");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each step is an independent "oldVersion < N" test, so steps accumulate; for example, a
        // file at 30 runs every step from v31 through v55 in order, and a file at 54 runs only
        // v55.
        Timber.i("Migrating database from version %d to %d", oldVersion, newVersion);
        // SQLite's ADD COLUMN with no DEFAULT leaves existing rows NULL, and this holds for each
        // plain TEXT addition below.
        if (oldVersion < 2) {
            Timber.i("Running v2 SelrofenSettings.networkCode migration");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s TEXT",
                    "Selrofen_Settings",
                    "networkCode"));
        }
        // The column is added before the index statement runs, and the flag records through
        // MigrationHelper that the message rows need further work.
        if (oldVersion < 3) {
            Timber.i("Running v3 SelrofenMessage.vGroupID migration");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s TEXT",
                    "Selrofen_Message",
                    "vGroupID"));
            db.execSQL(SelrofenMessage.Schema.CREATE_INDEX_CONVO_TIMESTAMP_TIMESTAMPUSEC);
            MigrationHelper.markMigrationNeeded(context, "migMsgVGroupID", true);
        }
        // Runs only for an upgrade from exactly 3 to exactly 4; any upgrade from 3 to a later
        // version takes the v3 block instead.
        if (oldVersion == 3 && newVersion == 4) {
            Timber.i("Running v4 SelrofenMessage index migration");
            db.execSQL(SelrofenMessage.Schema.CREATE_INDEX_CONVO_TIMESTAMP_TIMESTAMPUSEC);
            MigrationHelper.markMigrationNeeded(context, "migMsgVGroupID", true);
        }
        // Existing conversations get NotificationMode.ALL's stored value as their default;
        // Locale.ENGLISH keeps %d written with ASCII digits so the SQL parses.
        if (oldVersion < 6) {
            Timber.i("Running v6 SelrofenConvo notification migration");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT %d",
                    "Selrofen_Convo",
                    "notificationMode",
                    NotificationMode.ALL.getDatabaseValue()));
        }
        // DEFAULT 0 makes every existing user row read as not blocked.
        if (oldVersion < 7) {
            Timber.i("Running v7 SelrofenUser management migration");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                    "Selrofen_User",
                    "isBlocked"
            ));
        }
        if (oldVersion < 10) {
            Timber.i("Running v10 SelrofenUser custom name migration");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s TEXT",
                    "Selrofen_User",
                    "customName")
            );
        }
        // The default depends on which build is running, so the same old file gets different
        // values in the messenger build and in other builds.
        if (oldVersion < 11) {
            Timber.i("Running v11 SelrofenSettings unlock messages migration");
            int insertValue = !SelrofenCore.isMessenger() ? 1 : 0; //insert 0 for messenger, 1 otherwise
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT %d",
                    "Selrofen_Settings",
                    "unlockMessagesEnabled",
                    insertValue)
            );
        }
        // Uses the opposite choice from v11: the messenger build gets 1 here and 0 for
        // unlockMessagesEnabled.
        if (oldVersion < 12) {
            Timber.i("Running v12 SelrofenSettings anonymous notifications migration");
            int insertValue = SelrofenCore.isMessenger() ? 1 : 0; //insert 1 for messenger, 0 otherwise
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT %d",
                    "Selrofen_Settings",
                    "anonymousNotificationsEnabled",
                    insertValue)
            );
        }
        // Keyed on newVersion alone, so it runs only when the target version is exactly 13; with
        // DATABASE_VERSION at 55 this block is skipped.
        if (newVersion == 13) {
            Timber.i("Running v13 SelrofenSettings unlock messages, anonymous notifications default migration");
            int anonNotifications = SelrofenCore.isMessenger() ? 1 : 0;    //insert 1 for messenger, 0 otherwise
            // XOR with 1 turns 1 into 0 and 0 into 1; in the messenger build anonNotifications is
            // 1, so unlock becomes 0.
            int unlock = anonNotifications ^ 1;     //Flipped 1 and 0
            db.execSQL(String.format(
                    Locale.ENGLISH, "UPDATE %s SET %s = %d",
                    "Selrofen_Settings",
                    "unlockMessagesEnabled",
                    unlock));
            db.execSQL(String.format(
                    Locale.ENGLISH, "UPDATE %s SET %s = %d",
                    "Selrofen_Settings",
                    "anonymousNotificationsEnabled",
                    anonNotifications));
        }
        // The new BLOB column starts NULL for existing accounts, and the migCrypto117 flag records
        // through MigrationHelper that these rows need further work.
        if (oldVersion < 14) {
            Timber.i("Running v14 migration for crypto 117 support");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s BLOB",
                    "Selrofen_Account",
                    "serverRefreshKey"));
            MigrationHelper.markMigrationNeeded(context, "migCrypto117", true);
        }
        // There is no default, so an existing account's lastSequenceID reads NULL instead of 0.
        if (oldVersion < 15) {
            Timber.i("Running v15 migration for account last message ID");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER",
                    "Selrofen_Account",
                    "lastSequenceID"
            ));
        }
        if (oldVersion < 16) {
            Timber.i("Running v16 migration for SelrofenUser serverIDHash");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s TEXT",
                    "Selrofen_User",
                    "serverIDHash"));
        }
        // Both columns start NULL, and two separate flags record through MigrationHelper that the
        // user and convo-user rows need further work.
        if (oldVersion < 17) {
            Timber.i("Running v17 migration for SelrofenConvoUser");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s TEXT",
                    "Selrofen_ConvoUser",
                    "serverIDHash"));
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s TEXT",
                    "Selrofen_ConvoUser",
                    "vGroupID"));
            MigrationHelper.markMigrationNeeded(context, "migSelrofenUserServerIDHash", true);
            MigrationHelper.markMigrationNeeded(context, "migSelrofenConvoUser", true);
        }
        // -1 is the default for existing settings rows, and v27, v35, v36 and v39 use the same
        // default.
        if (oldVersion < 18) {
            Timber.i("Running v18 migration for networkInfoTimestamp");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1",
                    "Selrofen_Settings",
                    "networkInfoTimestamp"
            ));
        }
        // Changes no schema and only raises a MigrationHelper flag.
        if (oldVersion < 19) {
            Timber.i("Running v19 encrypted file cleanup");
            MigrationHelper.markMigrationNeeded(context, "migFileCleanup", true);
        }
        if (oldVersion < 20) {
            Timber.i("Running v20 SelrofenUser.KEY_networkID migration");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s TEXT",
                    "Selrofen_User",
                    "networkID"));
        }
        // IF EXISTS lets the two drops succeed whether or not the tables are present in the file
        // being upgraded.
        if (oldVersion < 23) {
            Timber.i("Running v23 SelrofenMessage.KEY_isStarred migration");
            db.execSQL("DROP TABLE IF EXISTS Selrofen_Tags");
            db.execSQL("DROP TABLE IF EXISTS Message_Tags");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER",
                    "Selrofen_Message",
                    "isStarred"));
        }
        // Like v19, this step only raises a MigrationHelper flag.
        if (oldVersion < 24) {
            Timber.i("Running v24 file message cached text migration");
            MigrationHelper.markMigrationNeeded(context, "migFileCachedText", true);
        }
        if (oldVersion < 25) {
            Timber.i("Running v25 SelrofenAccount rootStorageKeys migration");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s BLOB",
                    "Selrofen_Account",
                    "rootStorageKeys"
            ));
        }
        if (oldVersion < 26) {
            Timber.i("Running v26 SelrofenUser KEY_needsProfileRefresh migration");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 1",
                    "Selrofen_User",
                    "needsProfileRefresh"
            ));
        }
        if (oldVersion < 27) {
            Timber.i("Running v27 SelrofenSettings.KEY_networkConfigTimestamp migration");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1",
                    "Selrofen_Settings",
                    "networkConfigTimestamp"
            ));
        }
        if (oldVersion < 28) {
            Timber.i("Running v28 SelrofenConvo.KEY_hasOngoingCall migration");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                    "Selrofen_Convo",
                    "hasOngoingCall"
            ));
        }
        if (oldVersion < 29) {
            Timber.i("Running v29 SelrofenUser.KEY_isBot migration");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                    "Selrofen_User",
                    "isBot"
            ));
        }
        if (oldVersion < 30) {
            Timber.i("Running v30 SelrofenUser.KEY_timeSeen migration");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                    "Selrofen_User",
                    "timeSeen"
            ));
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                    "Selrofen_User",
                    "isNew"
            ));
        }
        // The catch absorbs "table already exists", so a file that already has Selrofen_Search
        // continues upgrading.
        if (oldVersion < 31) {
            // The format string has only %s placeholders, so leaving out Locale does not change
            // the SQL produced.
            Timber.i("Running v31 Create Selrofen_Search table");
            try {
                db.execSQL(String.format(
                        "CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT UNIQUE, %s INTEGER);",
                        "Selrofen_Search",
                        "_id",
                        "query",
                        "timestamp"));
            } catch (Exception e) {
                //do nothing
            }
        }
        // Repeats the v31 table creation and then adds didValidateUsers, each inside its own
        // catch, so a file at 31 gets the column while a file that already has the table moves on.
        if (oldVersion < 32) {
            Timber.i("Running v32 backup Create Selrofen_Search table");
            try {
                db.execSQL(String.format(
                        "CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT UNIQUE, %s INTEGER);",
                        "Selrofen_Search",
                        "_id",
                        "query",
                        "timestamp"));
            } catch (Exception e) {
                //do nothing
            }
            Timber.i("Running v32 SelrofenConvo.KEY_didValidateUsers migration");
            try {
                db.execSQL(String.format(
                        Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                        "Selrofen_Convo",
                        "didValidateUsers"
                ));
            } catch (Exception e) {
                //do nothing
            }
        }
        // Each ALTER is wrapped separately; for a file at 32 the didValidateUsers add throws
        // "duplicate column" and is absorbed, while lastOutgoingMessageTimestamp is still added.
        if (oldVersion < 33) {
            Timber.i("Running v33 backup SelrofenConvo.KEY_didValidateUsers migration");
            try {
                db.execSQL(String.format(
                        Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                        "Selrofen_Convo",
                        "didValidateUsers"
                ));
            } catch (Exception e) {
                //do nothing
            }
            Timber.i("Running v32 SelrofenConvo.KEY_lastOutgoingMessageTimestamp migration");
            try {
                db.execSQL(String.format(
                        Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                        "Selrofen_Convo",
                        "lastOutgoingMessageTimestamp"
                ));
            } catch (Exception e) {
                //do nothing
            }
        }
        // The inner block repeats the v33 additions, so for a file at 33 both throw and are
        // absorbed, and only lastActivityTime is new.
        if (oldVersion < 34) {
            {
                Timber.i("Running v34 backup SelrofenConvo.KEY_didValidateUsers migration");
                try {
                    db.execSQL(String.format(
                            Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                            "Selrofen_Convo",
                            "didValidateUsers"
                    ));
                } catch (Exception e) {
                    //do nothing
                }
                Timber.i("Running v34 backup SelrofenConvo.KEY_lastOutgoingMessageTimestamp migration");
                try {
                    db.execSQL(String.format(
                            Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                            "Selrofen_Convo",
                            "lastOutgoingMessageTimestamp"
                    ));
                } catch (Exception e) {
                    //do nothing
                }
            }
            // Without Locale and with only %s placeholders, the SQL text comes out the same in any
            // locale.
            Timber.i("Running v34 SelrofenUser.KEY_lastActivityTime update");
            try {
                db.execSQL(String.format(
                        "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                        "Selrofen_User",
                        "lastActivityTime"
                ));
            } catch (Exception e) {
                //do nothing
            }
        }
        if (oldVersion < 35) {
            Timber.i("Running v35 migration for SelrofenSettings.quickResponsesTimestamp");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1",
                    "Selrofen_Settings",
                    "quickResponsesTimestamp"
            ));
        }
        if (oldVersion < 36) {
            Timber.i("Running v36 migration for SelrofenMessage.KEY_lastEditTimestamp");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1",
                    "Selrofen_Message",
                    "lastEditTimestamp"
            ));
        }
        // The catch lets the upgrade go on when Selrofen_File_Vault is already present in the
        // file.
        if (oldVersion < 37) {
            Timber.i("Running v37 Create Selrofen_File_Vault table");
            try {
                db.execSQL(SelrofenFileVaultManager.Schema.Companion.getCREATE_TABLE());
            } catch (Exception e) {
                //do nothing
            }
        }
        // Has no catch, so a file that already contains the control messages table fails the
        // upgrade here.
        if (oldVersion < 38) {
            Timber.i("Running v38 Create Selrofen_Convo_ControlMessages table");
            db.execSQL(SelrofenConvo.Schema.CREATE_TABLE_CONTROL_MESSAGES);
            MigrationHelper.markMigrationNeeded(context, "migConvoRecoveryTable", true);
        }
        // The flag is raised before the column is added, and existing conversations start at -1.
        if (oldVersion < 39) {
            Timber.i("Running v39 SelrofenConvo lastVisibleMessageID update");
            MigrationHelper.markMigrationNeeded(context, "migConvoLastMessageID", true);
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT -1",
                    "Selrofen_Convo",
                    "lastVisibleMessageID"
            ));
        }
        // New account rows get nextExpectedUploadMSN 1 and uploadMSN 0, and existing message rows
        // get uploadMSN 0.
        if (oldVersion < 40) {
            Timber.i("Running v40 uploadSequenceID update");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                    "Selrofen_Account",
                    "uploadMSN"
            ));
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 1",
                    "Selrofen_Account",
                    "nextExpectedUploadMSN"
            ));
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                    "Selrofen_Message",
                    "uploadMSN"
            ));
            // The index is built after the Selrofen_Message column is added, so the index
            // statement runs against a table that has that column.
            db.execSQL(SelrofenMessage.Schema.CREATE_INDEX_UPLOADMSN);
        }
        // No step has a threshold of 41, so a file at 40 runs the v42 drop right after the v40
        // additions.
        if (oldVersion < 42) {
            Timber.i("Running v42 SelrofenError deletion");
            // Runs without IF EXISTS and outside a try. The upgrade depends on Selrofen_Error being
            // present in files below 42.
            db.execSQL("DROP TABLE Selrofen_Error");
        }
        if (oldVersion < 43) {
            Timber.i("Running v43 securityGroupID update");
            db.execSQL(String.format(
                    Locale.ENGLISH, "ALTER TABLE %s ADD COLUMN %s TEXT",
                    "Selrofen_Settings",
                    "securityGroupID"));
        }
        // Both column statements are defined in the schema classes, and neither is wrapped in a
        // catch.
        if (oldVersion < 44) {
            db.execSQL(SelrofenMessage.Schema.ADD_USER_MENTION_COLUMN);
            db.execSQL(SelrofenConvo.Schema.ADD_UNREAD_MENTION_MESSAGE_COUNT_COLUMN);
        }
        if (oldVersion < 45) {
            // The v38 step creates the control message table with this column already.
            try {
                db.execSQL(SelrofenConvo.Schema.ADD_IDENTIFIER_STATE_KEY_COLUMN);
            } catch (Exception e) {
                //do nothing
            }
        }
        if (oldVersion < 46) {
            db.execSQL(SelrofenMessage.Schema.ADD_IS_HIDDEN_COLUMN);
        }
        if (oldVersion < 47) {
            Timber.i("Running v47 SelrofenMessage call eventID migration");
            db.execSQL(SelrofenMessage.Schema.ADD_CALL_EVENTID_COLUMN);
            MigrationHelper.markMigrationNeeded(context, "migMessageCallEventID", true);
        }
        if (oldVersion < 48) {
            db.execSQL(SelrofenMessage.Schema.ADD_PENDING_PAYLOAD_COLUMN);
        }
        // Caught so the upgrade goes on if Selrofen_File_Vault already has a domain column.
        if (oldVersion < 49) {
            try {
                db.execSQL(String.format(
                        "ALTER TABLE %s ADD COLUMN %s TEXT",
                        "Selrofen_File_Vault",
                        "domain"));
            } catch (Exception e) {
                //do nothing
            }
        }
        if (oldVersion < 50) {
            db.execSQL(SelrofenConvo.Schema.ADD_CONVO_PRIVATE_SETTINGS_KEY_COLUMN);
        }
        if (oldVersion < 51) {
            db.execSQL(SelrofenUser.Schema.ADD_SOURCE_FIELD);
        }
        // Adds the user column and creates the security level table that onCreate also builds.
        if (oldVersion < 52) {
            db.execSQL(SelrofenUser.Schema.ADD_SECURITY_LEVEL_FIELD);
            db.execSQL(SelrofenSecurityLevel.Schema.Companion.getCREATE_TABLE());
        }
        if (oldVersion < 53) {
            Timber.i("Running v53 migration");
            db.execSQL(String.format(
                    "ALTER TABLE %s ADD COLUMN %s TEXT",
                    "Selrofen_User",
                    "userAlias"));
            db.execSQL(String.format(
                    "ALTER TABLE %s ADD COLUMN %s TEXT",
                    "Selrofen_User",
                    "primaryName"));
            // The same flag name is raised again in v54, so a file at 52 sets it twice in one
            // upgrade and a file at 53 sets it once.
            MigrationHelper.markMigrationNeeded(context, "migSelrofenUserAliases", true);
        }
        if (oldVersion < 54) {
            Timber.i("Running v54 migration");
            MigrationHelper.markMigrationNeeded(context, "migSelrofenUserAliases", true);
        }
        // Each ALTER must stay in sync with SelrofenUser's CREATE_TABLE, which covers fresh installs.
        if (oldVersion < 55) {
            // Runs four separate ALTER statements with no catch, so a file that already has any of
            // these columns fails the upgrade.
            Timber.i("Adding new user status fields");
            db.execSQL(SelrofenUser.Schema.ADD_IS_ACTIVE_FIELD);
            db.execSQL(SelrofenUser.Schema.ADD_HAS_DEVICES_FIELD);
            db.execSQL(SelrofenUser.Schema.ADD_IS_SUSPENDED_FIELD);
            db.execSQL(SelrofenUser.Schema.ADD_IS_NON_FEDERATED_FIELD);
        }
    }
}
