/*
 * Tests the core data layer under Robolectric. setUp installs a key-store replacement, gives the
 * device an Android ID, starts SelrofenCore as the Pro product, and routes config events to a
 * private EventBus that this test subscribes to. It then resets the process-wide config to its
 * defaults. tearDown deletes the database, so no test sees another's rows. The first test
 * round-trips settings and conversation-member rows. The second rewinds the schema by hand and
 * lets initializeDB migrate it. The third feeds permission JSON through the session manager and
 * reads back the flags and the events it posts.
 */
package com.lanbetro.selrofen;

import android.app.Application;
import android.database.Cursor;
import android.provider.Settings;

import androidx.test.core.app.ApplicationProvider;

import com.lanbetro.SelrofenCore;
import com.lanbetro.config.SelrofenConfig;
import com.lanbetro.config.VerificationMode;
import com.lanbetro.db.MigrationHelper;
import com.selrofen.sdk.ProductType;
import com.selrofen.sdk.SelrofenProduct;
import com.selrofen.testing.AndroidKeyStoreStandIn;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the core data layer carries: database objects written and read back through
 * SelrofenDBAdapter (on the SQLCipher stand-in), the schema migrations, and the policy flags a
 * login's network config sets in SelrofenConfig.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CoreDataLayerTest {

    /**
     * The migration test opens the database twice with this key, so both opens must use the same
     * one.
     */
    private static final String DB_KEY = "0123456789abcdef0123456789abcdef";

    private Application app;
    /**
     * Filled by onConfigEvent. setUp clears it after the config reset, so only events the test
     * itself causes are counted, which the size check of one relies on.
     */
    private final List<SelrofenConfig.Event> configEvents = new ArrayList<>();

    /**
     * Under EventBus's default posting thread mode, the event is added here before the posting
     * call returns, so a test can check the list right after the update.
     */
    @Subscribe
    public void onConfigEvent(SelrofenConfig.Event event) {
        configEvents.add(event);
    }

    @Before
    public void setUp() {
        AndroidKeyStoreStandIn.install();
        app = ApplicationProvider.getApplicationContext();
        // Every device has an Android ID; Robolectric's starts empty.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f2a9c41d0b7e865");
        SelrofenCore.initialize(app, new SelrofenProduct(ProductType.PRODUCT_PRO, 1L));
        EventBus eventBus = EventBus.builder().build();
        eventBus.register(this);
        SelrofenCore.registerEventBus(eventBus);
        // The config is process-wide: start every test from the defaults.
        SelrofenConfig.INSTANCE.loadConfig("{}", true);
        configEvents.clear();
    }

    @After
    public void tearDown() {
        // Guards against a setUp that failed before the core existed, so teardown does not hide
        // that failure behind a NullPointerException.
        if (SelrofenCore.coreContext != null) {
            SelrofenCore.coreContext.getDatabaseAdapter().deleteDb();
        }
    }

    @Test
    public void dbObjectSavedChangedAndDeletedIsReadBackAsSuch() {
        // This must succeed before any object below touches storage.
        assertTrue(SelrofenCore.coreContext.getDatabaseAdapter().initializeDB(DB_KEY));

        // A new settings object gets its row with the first change.
        SelrofenSettings settings = new SelrofenSettings(-1);
        // An ID of -1 marks an object without a row; the first setter inserts one, as the positive
        // ID checked next shows.
        assertEquals(-1, settings.getID());
        settings.setNetworkName("Acme Corp");
        int id = settings.getID();
        assertTrue(id > 0);
        // A fresh object built from the ID reads the stored row, which proves the value reached
        // the database and not just the field.
        assertEquals("Acme Corp", new SelrofenSettings(id).getNetworkName());

        // A change is written at once and read back.
        settings.setNetworkName("Acme Research");
        settings.setAutoShredderSpeed(5);
        SelrofenSettings reread = new SelrofenSettings(id);
        assertEquals(id, reread.getID());
        assertEquals("Acme Research", reread.getNetworkName());
        assertEquals(5, reread.getAutoShredderSpeed());

        // Deleted: no row is found any more.
        assertTrue(settings.delete());
        // Building from a deleted ID finds no row and falls back to -1, the same mark a new object
        // has.
        assertEquals(-1, new SelrofenSettings(id).getID());

        // A convo member: saved while it holds changes, gone after delete, never written back.
        byte[] key = {1, 2, 3, 4};
        SelrofenConvoUser member = new SelrofenConvoUser("hash-alice", "vgroup-1", SelrofenConvoUser.Role.MEMBER, key);
        // A freshly built member counts as changed, so the first save writes it; after that,
        // needsSave stays false until the next change.
        assertTrue(member.needsSave());
        assertTrue(member.save());
        assertFalse(member.needsSave());
        List<SelrofenConvoUser> stored = SelrofenConvoUser.getUsersForVGroupID("vgroup-1");
        assertEquals(1, stored.size());
        assertEquals("hash-alice", stored.get(0).getServerIDHash());
        assertArrayEquals(key, stored.get(0).getTransitiveKey());

        member.setRole(SelrofenConvoUser.Role.MASTER);
        assertTrue(member.save());
        assertEquals(SelrofenConvoUser.Role.MASTER, SelrofenConvoUser.getUsersForVGroupID("vgroup-1").get(0).getRole());

        assertTrue(member.delete());
        assertTrue(member.isDeleted());
        assertTrue(SelrofenConvoUser.getUsersForVGroupID("vgroup-1").isEmpty());
        // After delete, a pending change is refused: save returns false and the group stays empty.
        member.setRole(SelrofenConvoUser.Role.MEMBER);
        assertFalse(member.save());
        assertTrue(SelrofenConvoUser.getUsersForVGroupID("vgroup-1").isEmpty());
    }

    @Test
    public void migrationsBringAnOlderSchemaToTheCurrentOne() {
        SelrofenDBAdapter adapter = SelrofenCore.coreContext.getDatabaseAdapter();
        assertTrue(adapter.initializeDB(DB_KEY));
        // The current column set is recorded once, to compare against after the migration.
        Set<String> currentUserColumns = columns(SelrofenDBAdapter.getDatabase(), "Selrofen_User");
        assertTrue(currentUserColumns.containsAll(Arrays.asList("userAlias", "primaryName", "isActive", "hasDevices", "isSuspended", "isNonFederated")));
        // Closed so that the platform SQLite handle below can open and alter the same file.
        adapter.close();

        // Turn the file into a version 52 database: the columns added by versions 53 and 55 are gone.
        File file = app.getDatabasePath("selrofen_db");
        android.database.sqlite.SQLiteDatabase old = android.database.sqlite.SQLiteDatabase.openDatabase(file.getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READWRITE);
        for (String column : Arrays.asList("userAlias", "primaryName", "isActive", "hasDevices", "isSuspended", "isNonFederated")) {
            old.execSQL("ALTER TABLE Selrofen_User DROP COLUMN " + column);
        }
        // The stored version, 52 against the current 55, is what tells the next open which
        // upgrades to run.
        old.setVersion(52);
        old.close();
        // The alias flag is cleared first, so the final assertion shows that the upgrade set it
        // again.
        MigrationHelper.markMigrationNeeded(app, MigrationHelper.KEY_MIGRATION_SELROFEN_USER_ALIASES, false);

        assertTrue(adapter.initializeDB(DB_KEY));
        net.sqlcipher.database.SQLiteDatabase db = SelrofenDBAdapter.getDatabase();
        assertEquals(55, db.getVersion());
        // This compares for equality, not containment: the upgrade restores exactly the dropped
        // columns and adds no others.
        assertEquals(currentUserColumns, columns(db, "Selrofen_User"));
        // The data part of the alias change is flagged for the migration runner.
        assertTrue(MigrationHelper.needsMigration(app, MigrationHelper.KEY_MIGRATION_SELROFEN_USER_ALIASES));
    }

    @Test
    public void loginNetworkConfigSetsThePolicyFlags() {
        SelrofenConfig config = SelrofenConfig.INSTANCE;
        // The defaults from setUp allow calls and files, so turning them off below is visible.
        assertTrue(config.canStartCall());
        assertTrue(config.areFilesEnabled());

        String permissions = "{\"canStartCall\":false,\"filesEnabled\":false,\"guardEnabled\":true,"
                + "\"maxEnvelopeTTL\":3600,\"availableEnvelopeTTL\":[60,600,3600],\"verificationMode\":0,"
                + "\"forceDeviceLockout\":5,\"forceAccountSuspension\":10,\"passwordMinLength\":12}";
        assertTrue(SelrofenCore.coreContext.getSessionManager().updateNetworkPermissions(permissions, false));

        assertFalse(config.canStartCall());
        // Every kind of call depends on calling as a whole.
        assertFalse(config.canStart1To1Call());
        assertFalse(config.canStartVideo());
        assertFalse(config.areFilesEnabled());
        assertTrue(config.isGuardEnabled());
        assertEquals(3600L, config.getMaxEnvelopeTTL());
        assertEquals(Arrays.asList(60L, 600L, 3600L), config.getAvailableEnvelopeTTL());
        assertEquals(VerificationMode.REQUIRED, config.getVerificationMode());
        assertEquals(5L, config.getForceDeviceLockout());
        assertEquals(10L, config.getForceAccountSuspension());
        assertEquals(12, config.getPasswordMinLength());
        // Flags the config leaves out keep their defaults.
        assertTrue(config.areLinkPreviewsEnabled());
        // Exactly one event arrives, because the events from setUp's reset were cleared.
        assertEquals(1, configEvents.size());
        assertTrue(configEvents.get(0).success);

        // The exported config loads back to the same flags (it is what the session stores).
        String exported = config.exportConfig();
        // Loading an empty object restores the defaults first, so only the exported text can bring
        // the stricter flags back.
        assertTrue(config.loadConfig("{}", false));
        assertTrue(config.canStartCall());
        assertTrue(config.loadConfig(exported, true));
        assertFalse(config.canStartCall());
        assertEquals(3600L, config.getMaxEnvelopeTTL());

        // An unreadable config changes nothing and says so.
        assertFalse(SelrofenCore.coreContext.getSessionManager().updateNetworkPermissions("not json", false));
        // A failed update keeps the flags from the last good load; the failure shows only in the
        // newest event.
        assertFalse(config.canStartCall());
        assertFalse(configEvents.get(configEvents.size() - 1).success);
    }

    private static Set<String> columns(net.sqlcipher.database.SQLiteDatabase db, String table) {
        Set<String> names = new HashSet<>();
        // The cast selects the String[] overload of rawQuery for the null argument.
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", (String[]) null);
        while (cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        cursor.close();
        return names;
    }
}
