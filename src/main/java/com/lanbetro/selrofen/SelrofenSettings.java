/*
 * Keeps application settings in memory and mirrors them to the Selrofen_Settings table of an
 * SQLCipher database. The constructor loads the row with the given id, then loads every row of
 * Selrofen_Security_Levels into a list of SelrofenSecurityLevel objects. Each setter assigns its
 * field and calls changeMade, which this class overrides to save at once, so every change is one
 * full-row database write. save updates the row when an id is known and inserts otherwise, keeping
 * the new row id. setSecurityLevels and clearSecurityLevels keep the level rows in step through
 * each level's own delete and changeMade.
 */
package com.lanbetro.selrofen;

import android.content.ContentValues;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.provider.BaseColumns;

import com.lanbetro.SelrofenCore;
import com.lanbetro.db.SelrofenSecurityLevel;
import com.selrofen.registration.SecurityLevel;

import java.util.ArrayList;
import java.util.List;

public class SelrofenSettings extends SelrofenDBObject implements SelrofenContactMan.SelrofenContactBackupStorage
{
    /** Sticky event on a change of compliance mode, shown by ValidSessionActivity. */
    public static class ComplianceBotEvent {
        /**
         * Plain public flags, both false until whoever posts the event sets them.
         */
        public boolean turnedComplianceOn;
        public boolean usernameInvalid;
    }

    /**
     * Holds the column names and table definition; implementing BaseColumns supplies the _ID
     * primary key column that every query here filters on.
     */
    protected static final class Schema implements BaseColumns
    {
        public static final String KEY_appConfiguration = "appConfiguration";
        public static final String KEY_networkName = "networkName";
        /**
         * The constant and field are called networkID, but the column itself is named networkCode,
         * so raw SQL must use networkCode.
         */
        public static final String KEY_networkID = "networkCode";
        public static final String KEY_securityGroupID = "securityGroupID";
        public static final String KEY_needsContactBackup = "needsContactBackup";
        public static final String KEY_contactBackupTimestamp = "contactBackupTimestamp";
        public static final String KEY_networkInfoTimestamp = "networkInfoTimestamp";
        public static final String KEY_networkConfigTimestamp = "networkConfigTimestamp";
        public static final String KEY_systemLocalDifference = "systemLocalDifference";
        public static final String KEY_localServerDifference = "localServerDifference";
        public static final String KEY_enableAllNotifications = "allNotificationsEnabled";
        public static final String KEY_enableRoomNotifications = "roomNotificationsEnabled";
        public static final String KEY_enableNotificationContent = "notificationContentEnabled";
        public static final String KEY_enableAnonymousNotifications = "anonymousNotificationsEnabled";
        public static final String KEY_friendFinderEnabled = "friendFinderEnabled";
        public static final String KEY_friendFinderTimestamp = "friendFinderTimestamp";
        public static final String KEY_autoShredderEnabled = "autoShredderEnabled";
        public static final String KEY_autoShredderSpeed = "autoShredderSpeed";
        public static final String KEY_unlockMessagesEnabled = "unlockMessagesEnabled";
        public static final String KEY_quickResponsesTimestamp = "quickResponsesTimestamp";

        public static final String TABLE = "Selrofen_Settings";
        /**
         * Column order is _ID, then four TEXT columns, then sixteen INTEGER columns whose defaults
         * follow the key order above. The defaults take effect only for rows inserted without
         * these columns; save always puts every column, so rows it writes carry the field values
         * instead.
         */
        public static final String CREATE_TABLE =
                String.format("CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT, %s TEXT, %s TEXT, %s TEXT, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT -1, %s INTEGER DEFAULT -1, %s INTEGER DEFAULT -1, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 1, %s INTEGER DEFAULT 1, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 3, %s INTEGER DEFAULT 0,%s INTEGER DEFAULT -1)",
                        TABLE, _ID, KEY_appConfiguration, KEY_networkName, KEY_networkID, KEY_securityGroupID, KEY_needsContactBackup, KEY_contactBackupTimestamp, KEY_networkInfoTimestamp, KEY_networkConfigTimestamp, KEY_systemLocalDifference, KEY_localServerDifference, KEY_enableAllNotifications, KEY_enableRoomNotifications, KEY_enableNotificationContent, KEY_enableAnonymousNotifications, KEY_friendFinderEnabled, KEY_friendFinderTimestamp, KEY_autoShredderEnabled, KEY_autoShredderSpeed, KEY_unlockMessagesEnabled, KEY_quickResponsesTimestamp);
    }

    private String appConfiguration;
    private String networkName;
    private String networkID;
    private String securityGroupID;

    /**
     * Starts empty; the constructor, setSecurityLevels and clearSecurityLevels each replace it
     * with a whole new list rather than editing it in place.
     */
    private ArrayList<SelrofenSecurityLevel> selrofenSecurityLevels = new ArrayList<SelrofenSecurityLevel>();

    private boolean needsContactBackup = false;
    /**
     * A new object saves -1 for each timestamp until a setter replaces it.
     */
    private long contactBackupTimestamp = -1;
    private long networkInfoTimestamp = -1;
    private long networkConfigTimestamp = -1;
    private long systemLocalDifference = 0;
    private long localServerDifference = 0;
    private boolean allNotificationsEnabled = true;
    private boolean roomNotificationsEnabled = true;
    private boolean notificationContentEnabled = false;
    /**
     * Evaluated per object at construction. In messenger builds anonymous notifications start on
     * and unlock messages off; other builds start the other way round.
     */
    private boolean anonymousNotificationsEnabled = SelrofenCore.isMessenger();
    private boolean friendFinderEnabled = false;
    private long friendFinderTimestamp = -1;
    private boolean autoShredderEnabled = true;
    /**
     * Starts at 3, the same value as the column default.
     */
    private int autoShredderSpeed = 3;
    private boolean unlockMessagesEnabled = !SelrofenCore.isMessenger();
    private long quickResponsesTimestamp = -1;

    /**
     * Loads by primary key. An id with no matching row leaves every field at its initial value and
     * does not assign this.id here, yet security levels are still read.
     */
    public SelrofenSettings(int id)
    {
        // The early return also skips loading security levels, so getSecurityLevels returns an
        // empty list for such an object.
        if (id == -1)
            return;

        String where = String.format("%s = ?", SelrofenSettings.Schema._ID);
        String[] list = new String[] { String.valueOf(id) };
        // Selects all columns; at most one row can match because _ID is the primary key.
        Cursor cursor = SelrofenDBAdapter.getDatabase().query(SelrofenSettings.Schema.TABLE, null, where, list, null, null, null);
        if (cursor.moveToFirst())
        {
            this.id = id;
            appConfiguration = cursor.getString(cursor.getColumnIndex(SelrofenSettings.Schema.KEY_appConfiguration));
            networkName = cursor.getString(cursor.getColumnIndex(SelrofenSettings.Schema.KEY_networkName));
            networkID = cursor.getString(cursor.getColumnIndex(SelrofenSettings.Schema.KEY_networkID));
            securityGroupID = cursor.getString(cursor.getColumnIndex(SelrofenSettings.Schema.KEY_securityGroupID));
            // Booleans are stored as integers, and any stored value other than 1, such as 0 or -1,
            // reads back as false.
            needsContactBackup = cursor.getInt(cursor.getColumnIndex(SelrofenSettings.Schema.KEY_needsContactBackup)) == 1;
            contactBackupTimestamp = cursor.getLong(cursor.getColumnIndex(SelrofenSettings.Schema.KEY_contactBackupTimestamp));
            networkInfoTimestamp = cursor.getLong(cursor.getColumnIndex(SelrofenSettings.Schema.KEY_networkInfoTimestamp));
            networkConfigTimestamp = cursor.getLong(cursor.getColumnIndex(SelrofenSettings.Schema.KEY_networkConfigTimestamp));
            systemLocalDifference = cursor.getLong(cursor.getColumnIndex(SelrofenSettings.Schema.KEY_systemLocalDifference));
            localServerDifference = cursor.getLong(cursor.getColumnIndex(SelrofenSettings.Schema.KEY_localServerDifference));
            allNotificationsEnabled = cursor.getInt(cursor.getColumnIndex(SelrofenSettings.Schema.KEY_enableAllNotifications)) == 1;
            roomNotificationsEnabled = cursor.getInt(cursor.getColumnIndex(SelrofenSettings.Schema.KEY_enableRoomNotifications)) == 1;
            notificationContentEnabled = cursor.getInt(cursor.getColumnIndex(SelrofenSettings.Schema.KEY_enableNotificationContent)) == 1;
            anonymousNotificationsEnabled = cursor.getInt(cursor.getColumnIndex(SelrofenSettings.Schema.KEY_enableAnonymousNotifications)) == 1;
            friendFinderEnabled = cursor.getInt(cursor.getColumnIndex(SelrofenSettings.Schema.KEY_friendFinderEnabled)) == 1;
            friendFinderTimestamp = cursor.getLong(cursor.getColumnIndex(SelrofenSettings.Schema.KEY_friendFinderTimestamp));
            autoShredderEnabled = cursor.getInt(cursor.getColumnIndex(SelrofenSettings.Schema.KEY_autoShredderEnabled)) == 1;
            autoShredderSpeed = cursor.getInt(cursor.getColumnIndex(SelrofenSettings.Schema.KEY_autoShredderSpeed));
            unlockMessagesEnabled = cursor.getInt(cursor.getColumnIndex(Schema.KEY_unlockMessagesEnabled)) == 1;
            quickResponsesTimestamp = cursor.getLong(cursor.getColumnIndex(Schema.KEY_quickResponsesTimestamp));
        }
        // The first cursor is closed before the variable is reused for the second query, so it is
        // released whether or not a row matched.
        cursor.close();
        // Reads the whole security level table, not rows tied to this settings id, in whatever
        // order the query returns them.
        cursor = SelrofenDBAdapter.getDatabase().query("Selrofen_Security_Levels", null, null, null, null, null, null);
        ArrayList<SelrofenSecurityLevel> slList = new ArrayList<SelrofenSecurityLevel>();
        if(cursor.moveToFirst())
        {
            do
            {
                // Only label, colours, level and securityId are copied from each row into a fresh
                // SelrofenSecurityLevel.
                SelrofenSecurityLevel wsl = new SelrofenSecurityLevel();
                wsl.setLabel(cursor.getString(cursor.getColumnIndex("label")));
                wsl.setTextColor(cursor.getString(cursor.getColumnIndex("textColor")));
                wsl.setBgColor(cursor.getString(cursor.getColumnIndex("bgColor")));
                wsl.setLevel(cursor.getInt(cursor.getColumnIndex("level")));
                wsl.setSecurityId(cursor.getInt(cursor.getColumnIndex("securityId")));
                slList.add(wsl);
            } while (cursor.moveToNext());
        }
        cursor.close();
        this.selrofenSecurityLevels = slList;
    }

    public String getAppConfiguration()
    {
        return appConfiguration;
    }
    public void setAppConfiguration(String appConfiguration)
    {
        this.appConfiguration = appConfiguration;
        // Like every setter here, this writes the whole row through the overridden changeMade,
        // even when the value is unchanged.
        changeMade();
    }
    public String getNetworkName()
    {
        return networkName;
    }
    public void setNetworkName(String networkName)
    {
        this.networkName = networkName;
        changeMade();
    }
    public String getNetworkID()
    {
        return networkID;
    }
    public void setNetworkID(String networkID)
    {
        this.networkID = networkID;
        changeMade();
    }
    public String getSecurityGroupID() { return securityGroupID; }
    public void setSecurityGroupID(String securityGroupID)
    {
        this.securityGroupID = securityGroupID;
        changeMade();
    }

    public boolean needsContactBackup()
    {
        return needsContactBackup;
    }
    public void setNeedsContactBackup(boolean needsContactBackup)
    {
        this.needsContactBackup = needsContactBackup;
        changeMade();
    }
    public long getLastContactBackupTimestamp()
    {
        return contactBackupTimestamp;
    }
    public void setLastContactBackupTimestamp(long contactBackupTimestamp)
    {
        this.contactBackupTimestamp = contactBackupTimestamp;
        changeMade();
    }
    public long getNetworkInfoTimestamp()
    {
        return networkInfoTimestamp;
    }
    public void setNetworkInfoTimestamp(long timestamp)
    {
        networkInfoTimestamp = timestamp;
        changeMade();
    }
    public long getNetworkConfigTimestamp()
    {
        return networkConfigTimestamp;
    }
    public void setNetworkConfigTimestamp(long timestamp)
    {
        networkConfigTimestamp = timestamp;
        changeMade();
    }
    public long getSystemLocalDifference()
    {
        return systemLocalDifference;
    }
    public void setSystemLocalDifference(long differenceInMilliseconds)
    {
        systemLocalDifference = differenceInMilliseconds;
        changeMade();
    }
    public long getLocalServerDifference()
    {
        return localServerDifference;
    }
    public void setLocalServerDifference(long differenceInMilliseconds)
    {
        localServerDifference = differenceInMilliseconds;
        changeMade();
    }
    public boolean areAllNotificationsEnabled()
    {
        return allNotificationsEnabled;
    }
    public void setAllNotificationsEnabled(boolean enabled)
    {
        allNotificationsEnabled = enabled;
        changeMade();
    }
    public boolean areRoomNotificationsEnabled()
    {
        return roomNotificationsEnabled;
    }
    public void setRoomNotificationsEnabled(boolean enabled)
    {
        roomNotificationsEnabled = enabled;
        changeMade();
    }
    public boolean isNotificationContentEnabled()
    {
        return notificationContentEnabled;
    }
    public void setNotificationContentEnabled(boolean enabled)
    {
        notificationContentEnabled = enabled;
        changeMade();
    }
    public boolean isAnonymousNotificationsEnabled()
    {
        return anonymousNotificationsEnabled;
    }
    public void setAnonymousNotificationsEnabled(boolean enabled)
    {
        anonymousNotificationsEnabled = enabled;
        changeMade();
    }
    public boolean isFriendFinderEnabled()
    {
        return friendFinderEnabled;
    }
    public void setFriendFinderEnabled(boolean enabled)
    {
        friendFinderEnabled = enabled;
        changeMade();
    }
    public long getFriendFinderTimestamp()
    {
        return friendFinderTimestamp;
    }
    public void setFriendFinderTimestamp(long timestamp)
    {
        friendFinderTimestamp = timestamp;
        changeMade();
    }
    public boolean isAutoShredderEnabled()
    {
        return autoShredderEnabled;
    }
    public void setAutoShredderEnabled(boolean enabled)
    {
        autoShredderEnabled = enabled;
        changeMade();
    }
    public int getAutoShredderSpeed()
    {
        return autoShredderSpeed;
    }
    public void setAutoShredderSpeed(int speed)
    {
        autoShredderSpeed = speed;
        changeMade();
    }
    public boolean isUnlockMessagesEnabled() {
        return unlockMessagesEnabled;
    }
    public void setUnlockMessagesEnabled(boolean unlockMessagesEnabled) {
        this.unlockMessagesEnabled = unlockMessagesEnabled;
        changeMade();
    }
    public long getQuickResponsesTimestamp() {
        return quickResponsesTimestamp;
    }
    public void setQuickResponsesTimestamp(long quickResponsesTimestamp) {
        this.quickResponsesTimestamp = quickResponsesTimestamp;
        changeMade();
    }
    /**
     * Returns the internal list itself, so callers share it until setSecurityLevels or
     * clearSecurityLevels replaces it.
     */
    public List<SelrofenSecurityLevel> getSecurityLevels()
    {
        return this.selrofenSecurityLevels;
    }
    /**
     * Replaces the local levels with the server list. Local levels whose securityId is absent from
     * the incoming ids are deleted, and every incoming level becomes a new object on which
     * changeMade is called. Example: with local ids 1 and 2 and server ids 2 and 3, local 1 is
     * deleted, new objects for 2 and 3 get changeMade, and the old object for 2 is dropped from
     * the list without delete.
     */
    public void setSecurityLevels(List<SecurityLevel> securityLevels)
    {
        List<Integer> serverLevelIDs = new ArrayList<Integer>();
        List<SelrofenSecurityLevel> newSecurityLevels = new ArrayList<SelrofenSecurityLevel>();

        for(SecurityLevel sl : securityLevels)
        {
            SelrofenSecurityLevel wsl = new SelrofenSecurityLevel();
            wsl.setLabel(sl.getLabel());
            wsl.setTextColor(sl.getTextColor());
            wsl.setBgColor(sl.getBgColor());
            wsl.setLevel(sl.getLevel());
            wsl.setSecurityId(sl.getId());

            newSecurityLevels.add(wsl);
            serverLevelIDs.add(sl.getId());
        }
        for(SelrofenSecurityLevel wsl : this.selrofenSecurityLevels)
        {
            // contains compares boxed Integer values with equals, so matching is by id value.
            if(!serverLevelIDs.contains(wsl.getSecurityId()))
                wsl.delete();
        }
        for(SelrofenSecurityLevel wsl : newSecurityLevels)
            wsl.changeMade();

        // The cast holds because newSecurityLevels was created as an ArrayList above.
        this.selrofenSecurityLevels = (ArrayList<SelrofenSecurityLevel>)newSecurityLevels;
    }

    public void clearSecurityLevels()
    {
        for (SelrofenSecurityLevel wsl : this.selrofenSecurityLevels)
            wsl.delete();

        this.selrofenSecurityLevels = new ArrayList<SelrofenSecurityLevel>();
    }
    @Override
    public void changeMade()
    {
        super.changeMade();
        save();
    }

    @Override
    public boolean delete()
    {
        // Removes only the settings row; id, fields and security levels on this object are left as
        // they were. A later save with the same id then updates zero rows and returns false.
        String where = String.format("%s = ?", SelrofenSettings.Schema._ID);
        String[] list = new String[] { Integer.toString(id) };
        int result = SelrofenDBAdapter.getDatabase().delete(SelrofenSettings.Schema.TABLE, where, list);
        return result > 0;
    }

    @Override
    public boolean save()
    {
        // The base save decides whether writing may proceed; when it returns false, nothing is
        // written.
        if (!super.save())
            return false;
        ContentValues table = new ContentValues();
        table.put(SelrofenSettings.Schema.KEY_appConfiguration, appConfiguration);
        table.put(SelrofenSettings.Schema.KEY_networkName, networkName);
        table.put(SelrofenSettings.Schema.KEY_networkID, networkID);
        table.put(SelrofenSettings.Schema.KEY_securityGroupID, securityGroupID);
        table.put(SelrofenSettings.Schema.KEY_needsContactBackup, needsContactBackup);
        table.put(SelrofenSettings.Schema.KEY_contactBackupTimestamp, contactBackupTimestamp);
        table.put(SelrofenSettings.Schema.KEY_networkInfoTimestamp, networkInfoTimestamp);
        table.put(SelrofenSettings.Schema.KEY_networkConfigTimestamp, networkConfigTimestamp);
        table.put(SelrofenSettings.Schema.KEY_systemLocalDifference, systemLocalDifference);
        table.put(SelrofenSettings.Schema.KEY_localServerDifference, localServerDifference);
        table.put(SelrofenSettings.Schema.KEY_enableAllNotifications, allNotificationsEnabled);
        table.put(SelrofenSettings.Schema.KEY_enableRoomNotifications, roomNotificationsEnabled);
        table.put(SelrofenSettings.Schema.KEY_enableNotificationContent, notificationContentEnabled);
        table.put(SelrofenSettings.Schema.KEY_enableAnonymousNotifications, anonymousNotificationsEnabled);
        table.put(SelrofenSettings.Schema.KEY_friendFinderEnabled, friendFinderEnabled);
        table.put(SelrofenSettings.Schema.KEY_friendFinderTimestamp, friendFinderTimestamp);
        table.put(SelrofenSettings.Schema.KEY_autoShredderEnabled, autoShredderEnabled);
        table.put(SelrofenSettings.Schema.KEY_autoShredderSpeed, autoShredderSpeed);
        table.put(SelrofenSettings.Schema.KEY_unlockMessagesEnabled, unlockMessagesEnabled);
        table.put(SelrofenSettings.Schema.KEY_quickResponsesTimestamp, quickResponsesTimestamp);

        // With a known id, the row is updated, and the result is true only if at least one row
        // with that id was changed.
        if (id != -1)
        {
            String where = String.format("%s = ?", SelrofenSettings.Schema._ID);
            String[] list = new String[] { String.valueOf(id) };
            return SelrofenDBAdapter.getDatabase().update(SelrofenSettings.Schema.TABLE, table, where, list) > 0;
        }
        // Without an id, the row is inserted and the new row id is kept; CONFLICT_REPLACE makes a
        // clash on a unique key replace the existing row. An insert error returns -1, so id stays
        // -1, save returns false and the next save tries to insert again.
        id = (int) SelrofenDBAdapter.getDatabase().insertWithOnConflict(SelrofenSettings.Schema.TABLE, null, table, SQLiteDatabase.CONFLICT_REPLACE);
        return id > 0;
    }
}
