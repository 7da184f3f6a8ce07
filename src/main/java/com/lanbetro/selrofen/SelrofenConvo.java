/*
 * Models one conversation (private chat, group conversation or secure room) as a row in a SQLite
 * table and keeps its members in a map keyed by server id hash. Objects come from the Builder,
 * from a database row looked up by vGroupID, or from an incoming inbox message; setters change
 * fields and call changeMade, and save writes the row and then each member's row. A second table
 * keeps control-message records per vGroupID; these feed the state-key chain that
 * generateNewIdentifierStateKey and testIdentifierStateKey use. The static backup methods turn
 * convos into a protobuf, encrypt it for upload, and on download decrypt and parse it into
 * SelrofenConvoBackup records that restoreFromBackup turns back into convos.
 */
package com.lanbetro.selrofen;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lanbetro.R;
import com.lanbetro.SelrofenCore;
import com.lanbetro.config.SelrofenConfig;
import com.lanbetro.config.SelrofenServerConfiguration;
import com.lanbetro.db.SelrofenSecurityLevel;
import com.lanbetro.interfaces.SelrofenConvoInterface;
import com.lanbetro.interfaces.SelrofenMessageInterface;
import com.lanbetro.interfaces.SelrofenUserInterface;
import com.lanbetro.util.CoreUtils;
import com.lanbetro.selrofen.enterprise.control.ControlMessageUtil;
import com.selrofen.bugreporter.Severity;
import com.selrofen.bugreporter.SelrofenBugReporter;
import com.selrofen.crypto.CipherResult;
import com.selrofen.proto.ConvoBackupProto;
import com.selrofen.proto.ConvoPrivatePropertiesProto;
import com.selrofen.proto.MessageProto;
import com.selrofen.session.Session;
import com.selrofen.util.ExcludeFromJacocoGeneratedReport;
import com.selrofen.utils.Base64Utils;
import com.selrofen.utils.HexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SelrofenConvo extends SelrofenDBObject implements SelrofenConvoInterface {

    /**
     * The stored int is the database value, so reordering constants is harmless but changing a
     * value breaks rows already written.
     */
    public enum RoomType {
        SECURE_ROOM(0),PRIVATE_CHAT(1),GROUP_CONVERSATION(2);

        private int value;
        RoomType(int value) { this.value = value;}
        public int getValue() { return value; }
        /**
         * Linear search over the three constants; any unknown value, for example 7, is logged and
         * read as PRIVATE_CHAT rather than failing.
         */
        public static RoomType fromValue(int val)
        {
            for (RoomType type : RoomType.values()) {
                if (type.getValue() == val) {
                    return type;
                }
            }

            Timber.w("Defaulting to PRIVATE_CHAT for value %s", val);

            return PRIVATE_CHAT;
        }
    }

    public static final class Schema implements BaseColumns {
        /**
         * Column names for the convo table and the control-message table, plus the DDL and ALTER
         * statements that create and migrate them.
         */
        public static final String TABLE ="Selrofen_Convo";
        public static final String KEY_vGroupID ="vGroupID";
        public static final String KEY_roomType ="roomType";
        public static final String KEY_name ="name";
        public static final String KEY_description ="description";
        public static final String KEY_ttl ="ttl";
        public static final String KEY_bor ="bor";
        public static final String KEY_notificationMode ="notificationMode";
        public static final String KEY_enableNotificationContent ="enableNotificationContent";
        public static final String KEY_isHidden ="isHidden";
        public static final String KEY_isSyncing ="isSyncing";
        public static final String KEY_hasOngoingCall ="hasOngoingCall";
        public static final String KEY_didValidateUsers ="didValidateUsers";
        public static final String KEY_lastUpdatedTimestamp ="lastUpdatedTimestamp";
        public static final String KEY_convoReadTimestamp ="convoReadTimestamp";
        public static final String KEY_messageReadTimestamp ="messageReadTimestamp";
        public static final String KEY_unreadMessageCount ="unreadMessageCount";
        public static final String KEY_unreadMentionMessageCount ="unreadMentionMessageCount";
        public static final String KEY_lastOutgoingMessageTimestamp ="lastOutgoingMessageTimestamp";
        public static final String KEY_lastVisibleMessageID ="lastVisibleMessageID";
        public static final String KEY_convoPrivateSettings = "convoPrivateSettings";

        /**
         * The ttl column is a BLOB because save stores an encoded form of the TTL, not the number.
         * vGroupID is UNIQUE, which is what lets save's replace overwrite an existing row with the
         * same vGroupID. lastVisibleMessageID defaults to -1, the same "no message" value the
         * class uses in memory, and notificationMode defaults to 1.
         */
        public static final String CREATE_TABLE = String.format(Locale.US,"CREATE TABLE %s (%s INTEGER PRIMARY KEY, %s TEXT UNIQUE, %s INTEGER, %s TEXT, %s TEXT, "+
                "%s BLOB, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER DEFAULT 0, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER, %s INTEGER DEFAULT 1, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT 0, %s INTEGER DEFAULT -1, %s BLOB);",
                TABLE,
                _ID, KEY_vGroupID, KEY_roomType, KEY_name, KEY_description,
                KEY_ttl, KEY_bor, KEY_isHidden, KEY_isSyncing, KEY_hasOngoingCall, KEY_lastUpdatedTimestamp,KEY_convoReadTimestamp,KEY_messageReadTimestamp,KEY_unreadMessageCount,KEY_unreadMentionMessageCount, KEY_notificationMode, KEY_enableNotificationContent,KEY_lastOutgoingMessageTimestamp, KEY_didValidateUsers,KEY_lastVisibleMessageID, KEY_convoPrivateSettings);

        /**
         * Rows of this table hold per-message control data for a vGroupID. No key or uniqueness
         * constraint is declared, so a vGroupID can have many rows and a messageID can repeat.
         */
        public static final String TABLE_CONTROL_MESSAGE = "Selrofen_Convo_ControlMessages";
        public static final String KEY_controlMessage_vGroupID ="vGroupID";
        public static final String KEY_controlMessage_messageID ="messageID";
        public static final String KEY_controlMessage_senderUserIDHash ="senderUserIDHash";
        public static final String KEY_controlMessage_senderAppIDHash ="senderAppIDHash";
        public static final String KEY_controlMessage_msgType ="msgType";
        public static final String KEY_controlMessage_timestamp ="timestamp";
        public static final String KEY_controlMessage_messageKey = "messageKey";
        public static final String KEY_controlMessage_identifierStateKey = "identifierStateKey";

        /**
         * Nine placeholders: the table name and eight columns; messageKey and identifierStateKey
         * are BLOBs, timestamp defaults to 0.
         */
        public static final String CREATE_TABLE_CONTROL_MESSAGES =
                String.format(Locale.US,
                "CREATE TABLE %s (%s TEXT, %s TEXT, %s BLOB, %s BLOB, %s TEXT, %s TEXT, %s INTEGER, %s INTEGER DEFAULT 0);",
                TABLE_CONTROL_MESSAGE, KEY_controlMessage_vGroupID,KEY_controlMessage_messageID, KEY_controlMessage_messageKey, KEY_controlMessage_identifierStateKey, KEY_controlMessage_senderUserIDHash,KEY_controlMessage_senderAppIDHash, KEY_controlMessage_msgType, KEY_controlMessage_timestamp);

        /**
         * Expands to "index_Selrofen_Convo_vGroupID_lastUpdatedTimestamp".
         */
        public static final String INDEX_vGroupID_lastTimestamp= String.format(Locale.US,"index_%s_%s_%s", TABLE, KEY_vGroupID, KEY_lastUpdatedTimestamp);
        /**
         * Index over (vGroupID, lastUpdatedTimestamp), the pair used for lookups by group id and
         * for ordering by last update.
         */
        public static final String CREATE_INDEX_USERIDHASH_LASTMESSAGED =
                String.format(Locale.US,
                              "CREATE INDEX %s ON %s (%s, %s);", INDEX_vGroupID_lastTimestamp, TABLE, KEY_vGroupID, KEY_lastUpdatedTimestamp);

        /**
         * Migration for tables created before the mention counter existed; existing rows get 0.
         */
        public static final String ADD_UNREAD_MENTION_MESSAGE_COUNT_COLUMN =
                String.format(Locale.US,
                              "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0", TABLE, KEY_unreadMentionMessageCount);

        /**
         * Migration on the control-message table, not the convo table; old rows get NULL, which
         * getRecoveryInfos reads back as an empty key.
         */
        public static final String ADD_IDENTIFIER_STATE_KEY_COLUMN =
                String.format(Locale.US,
                              "ALTER TABLE %s ADD COLUMN %s BLOB", TABLE_CONTROL_MESSAGE, KEY_controlMessage_identifierStateKey);


        /**
         * Migration adding the private-properties blob; old rows get NULL, so
         * getPrivatePropertiesPayload returns null for them.
         */
        public static final String ADD_CONVO_PRIVATE_SETTINGS_KEY_COLUMN =
                String.format(Locale.US,
                              "ALTER TABLE %s ADD COLUMN %s BLOB", TABLE, KEY_convoPrivateSettings);
    }

    /**
     * Collects field values for the SelrofenConvo(Builder) constructor. Its ttl and bor default to
     * -1, unlike a convo built without the Builder, which takes both from config.
     */
    public static final class Builder {
        protected String vGroupID = "";
        protected RoomType roomType = RoomType.PRIVATE_CHAT;
        protected String name = "";
        protected String description = "";
        protected long ttl = -1;
        protected long bor = -1;
        protected boolean isHidden = false;
        protected boolean isSyncing = false;
        protected long lastUpdateTimestamp = 0;
        protected long lastConvoReadTimestamp = 0;
        protected long lastMessageReadTimestamp = 0;
        protected int unreadMessageCount = 0;
        protected int unreadMentionMessageCount = 0;

        /**
         * Members to add on build; vGroupID may still be empty here, because the constructor
         * stamps every member with the final vGroupID.
         */
        protected ArrayList<SelrofenConvoUser> users = new ArrayList<>();
        protected SelrofenMessageInterface lastVisibleMessage = null;

        public Builder setvGroupID(String vGroupID) {
            this.vGroupID = vGroupID;
            return this;
        }

        public Builder setRoomType(RoomType roomType) {
            this.roomType = roomType;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setTTL(long ttl) {
            this.ttl = ttl;
            return this;
        }

        public Builder setBOR(long bor) {
            this.bor = bor;
            return this;
        }

        public Builder setHidden(boolean isHidden) {
            this.isHidden = isHidden;
            return this;
        }

        public Builder setSyncing(boolean isSyncing) {
            this.isSyncing = isSyncing;
            return this;
        }

        public Builder setLastUpdateTimestamp(long lastUpdateTimestamp) {
            this.lastUpdateTimestamp = lastUpdateTimestamp;
            return this;
        }

        public Builder setLastConvoReadTimestamp(long lastConvoReadTimestamp) {
            this.lastConvoReadTimestamp = lastConvoReadTimestamp;
            return this;
        }

        public Builder setLastMessageReadTimestamp(long lastMessageReadTimestamp) {
            this.lastMessageReadTimestamp = lastMessageReadTimestamp;
            return this;
        }

        /**
         * Negative counts are clamped to 0, so -3 becomes 0 and 5 stays 5.
         */
        public Builder setUnreadMessagecount(int unreadMessageCount) {
            this.unreadMessageCount = (unreadMessageCount<0)?0:unreadMessageCount;
            return this;
        }

        public Builder setUnreadMentionMessageCount(int unreadMentionMessageCount) {
            this.unreadMentionMessageCount = (unreadMentionMessageCount<0)?0:unreadMentionMessageCount;
            return this;
        }

        /**
         * Replaces any users added before with a fresh list holding the collection's elements in
         * its iteration order.
         */
        public Builder setUsers(Collection<SelrofenConvoUser> users){
            this.users = new ArrayList<>();

            for(SelrofenConvoUser user : users){
                this.users.add(user);
            }
            return this;
        }

        public Builder addUser(SelrofenConvoUser user){
            this.users.add(user);
            return this;
        }

        public Builder setLastVisibleMessage(SelrofenMessageInterface msg){
            this.lastVisibleMessage = msg;
            return this;
        }

        /**
         * The constructor may call into the active session to derive a vGroupID, so building
         * requires an active session.
         */
        public SelrofenConvo build(){
            return new SelrofenConvo(this);
        }

    }

    /**
     * A new private chat with the user, not yet saved. Its vGroupID comes from the user, the self
     * user is added as a member, and its timers start at the network's defaults. Callers add it to
     * the convo repository, which saves it.
     */
    public static SelrofenConvo createOneToOneConvo(SelrofenUserInterface user){
        // No vGroupID is set, so the constructor derives one from the single added user via
        // getOneToOneUser; the user's vGroupID is "" until the constructor stamps it.
        SelrofenConfig config = SelrofenConfig.INSTANCE;
        return new Builder()
                .setRoomType(RoomType.PRIVATE_CHAT)
                .setTTL(config.getDefaultEnvelopeTTL())
                .setBOR(config.getDefaultBurnOnReadTTL())
                .addUser(new SelrofenConvoUser(user.getServerIdHash(), "", SelrofenConvoUser.Role.MEMBER, user.getUserSigningKey()))
                .build();
    }

    /**
     * Loads every convo row sorted ascending by lastUpdatedTimestamp, filling fields the same way
     * the String constructor does. For each row it also loads that group's members, adds the self
     * user if absent, and loads the last visible message, so the cost grows with extra queries per
     * convo.
     */
    public static ArrayList<SelrofenConvoInterface> getAllConvos(){
        Timber.i("Fetching all convos");
        final long start = System.currentTimeMillis();
        Cursor cursor = SelrofenDBAdapter.getDatabase().query(Schema.TABLE, null, null, null, null, null, Schema.KEY_lastUpdatedTimestamp);
        ArrayList<SelrofenConvoInterface> result = new ArrayList<>();
        if(cursor.moveToFirst()){

            do{
                SelrofenConvo wc = new SelrofenConvo();
                wc.id = cursor.getInt(cursor.getColumnIndex(Schema._ID));
                wc.vGroupID = cursor.getString(cursor.getColumnIndex(Schema.KEY_vGroupID));
                wc.roomType = RoomType.fromValue(cursor.getInt(cursor.getColumnIndex(Schema.KEY_roomType)));
                wc.name = cursor.getString(cursor.getColumnIndex(Schema.KEY_name));
                wc.description = cursor.getString(cursor.getColumnIndex(Schema.KEY_description));
                // The stored BLOB is decoded through the active session; the object's current TTL,
                // the config default, is passed in alongside the blob.
                wc.ttl = SelrofenSession.activeSessionDecodeUserNumber(cursor.getBlob(cursor.getColumnIndex(Schema.KEY_ttl)),wc.ttl,new SelrofenStatus(1));
                wc.bor = cursor.getLong(cursor.getColumnIndex(Schema.KEY_bor));

                wc.isHidden = cursor.getInt(cursor.getColumnIndex(Schema.KEY_isHidden)) == 1;
                wc.isSyncing = cursor.getInt(cursor.getColumnIndex(Schema.KEY_isSyncing)) == 1;
                wc.hasOngoingCall = cursor.getInt(cursor.getColumnIndex(Schema.KEY_hasOngoingCall)) == 1;
                wc.didValidateUsers = cursor.getInt(cursor.getColumnIndex(Schema.KEY_didValidateUsers)) == 1;
                wc.lastUpdateTimestamp = cursor.getLong(cursor.getColumnIndex(Schema.KEY_lastUpdatedTimestamp));
                wc.lastConvoReadTimestamp = cursor.getLong(cursor.getColumnIndex(Schema.KEY_convoReadTimestamp));
                wc.lastMessageReadTimestamp = cursor.getLong(cursor.getColumnIndex(Schema.KEY_messageReadTimestamp));
                wc.unreadMessageCount = cursor.getInt(cursor.getColumnIndex(Schema.KEY_unreadMessageCount));
                wc.unreadMentionMessageCount = cursor.getInt(cursor.getColumnIndex(Schema.KEY_unreadMentionMessageCount));
                wc.notificationMode = NotificationMode.fromDatabaseValue(cursor.getInt(cursor.getColumnIndex(Schema.KEY_notificationMode)));
                wc.notificationContentEnabled = cursor.getInt(cursor.getColumnIndex(Schema.KEY_enableNotificationContent)) == 1;

                wc.lastOutgoingMessageTimestamp = cursor.getLong(cursor.getColumnIndex(Schema.KEY_lastOutgoingMessageTimestamp));
                wc.lastVisibleMessageID = cursor.getInt(cursor.getColumnIndex(Schema.KEY_lastVisibleMessageID));
                wc.convoPrivateSettingPayload = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_convoPrivateSettings));

                // Members whose user can't be resolved (getUser returns null) are left out of the
                // map rather than stored under a null key.
                for(SelrofenConvoUser wu : SelrofenConvoUser.getUsersForVGroupID(wc.vGroupID)){
                    SelrofenUserInterface u = wu.getUser();
                    if(u != null){
                        wc.allUsers.put(u.getServerIdHash(), wu);
                    }
                }
                // Runs after members are loaded so an existing self entry is kept and only
                // patched, not duplicated.
                wc.addSelfUser();

                wc.loadLastVisibleMessage();

                result.add(wc);

            }while(cursor.moveToNext());
        }
        cursor.close();

        final long duration = System.currentTimeMillis()-start;

        Timber.i("Found %d convos in %dms", result.size(), duration);
        return result;
    }

    /**
     * The String constructor leaves id at its unsaved value when no row matches, so an id above -1
     * means the row was found.
     */
    public static SelrofenConvoInterface getSelrofenConvoWithVGroupID(String vGroupID)
    {
        SelrofenConvo result = new SelrofenConvo(vGroupID);
        if(result.getID() > -1){
            return result;
        }

        Timber.w("No convo found for vGroupID: %s", vGroupID);

        return null;
    }

    /**
     * Only the first character decides, case-insensitively: "g42" and "G42" are group
     * conversations, "s42" a secure room, anything else, including an empty string, a private
     * chat. A null vGroupID throws.
     */
    public static RoomType getRoomTypeForVGroupID(String vGroupID)
    {
        if (vGroupID.toLowerCase().startsWith("s")) {
            return RoomType.SECURE_ROOM;
        } else if (vGroupID.toLowerCase().startsWith("g")) {
            return RoomType.GROUP_CONVERSATION;
        } else {
            return RoomType.PRIVATE_CHAT;
        }
    }

    public static String getVGroupIDForUsers(Collection<SelrofenUserInterface> users,
                                             RoomType roomType)
    {
        SelrofenUser[] selrofenUserArray = null;

        if(users != null){
            // Each element is cast to SelrofenUser, so other implementations of SelrofenUserInterface
            // fail here. Null users pass through as a null array.
            SelrofenUserInterface[] selrofenUserInterfaces = users.toArray(new SelrofenUserInterface[users.size()]);
            selrofenUserArray = new SelrofenUser[selrofenUserInterfaces.length];
            for(int i = 0; i < selrofenUserArray.length; i++){
                selrofenUserArray[i] = (SelrofenUser)selrofenUserInterfaces[i];
            }
        }

        return getVGroupIDForUsers(selrofenUserArray,roomType);
    }

    /**
     * The native call's arguments follow the room type: private chats pass the users, groups and
     * secure rooms pass none, and only the secure-room branch passes userIsSelf true.
     */
    @ExcludeFromJacocoGeneratedReport
    public static String getVGroupIDForUsers(SelrofenUser[] users,
                                             RoomType roomType)
    {
        String vGroupID;
        switch (roomType)
        {
            case PRIVATE_CHAT:
                vGroupID = activeSessionGetVGroupID(users, false, new SelrofenStatus(1));
                break;

            case GROUP_CONVERSATION:
                vGroupID = activeSessionGetVGroupID(null, false, new SelrofenStatus(1));
                // The first character of the generated id is replaced by "G", so an id "abc"
                // becomes "Gbc"; that prefix is what makes getRoomTypeForVGroupID classify it as a
                // group conversation.
                vGroupID = "G"+vGroupID.substring(1);
                break;
            default:
                vGroupID = activeSessionGetVGroupID(null, true, new SelrofenStatus(1));
                break;
        }

        return vGroupID;
    }

    /**
     * Wraps one user in a one-element array so private chats use the same native call as the
     * multi-user overload.
     */
    public static String getVGroupIDForUser(SelrofenUser user,
                                            RoomType roomType)
    {
        return getVGroupIDForUsers(new SelrofenUser[]{user},roomType);
    }

    /**
     * Returns null when no convo row has that _ID.
     */
    public static String getVGroupIDForConvoID(int convoID)
    {
        Cursor cursor = SelrofenDBAdapter.getDatabase().query(Schema.TABLE, new String[]{Schema.KEY_vGroupID}, String.format(Locale.US,"%s = ?",Schema._ID), new String[]{Integer.toString(convoID)}, null, null, null);
        String result = null;
        if(cursor.moveToFirst()){
            result = cursor.getString(cursor.getColumnIndex(Schema.KEY_vGroupID));
        }
        cursor.close();

        return result;
    }

    /**
     * Sorting is by alias, ignoring case, but the text comes from each non-self user's primary
     * name: its first word plus the first letter of its second word. For primary names "Ann Lee"
     * and "Bob", sorted by their aliases in that order, the result is "Ann L, Bob".
     */
    public static String generateConversationName(ArrayList<SelrofenConvoUser> selrofenConvoUsers)
    {
        ArrayList<SelrofenUserInterface> userList = SelrofenConvoUser.convertToUsers(selrofenConvoUsers);

        Collections.sort(userList, new Comparator<SelrofenUserInterface>() {

            public int compare(SelrofenUserInterface user1, SelrofenUserInterface user2) {
                return user1.getUserAlias().compareToIgnoreCase(user2.getUserAlias());
            }
        });

        StringBuilder sb = new StringBuilder();

        for(SelrofenUserInterface u : userList)
        {
            if(!u.isSelf()) {
                String[] nameArray = u.getPrimaryName().split(" ");

                sb.append(nameArray[0]);

                if ((nameArray.length > 1) && (nameArray[1].length() >= 1)) {
                    sb.append(" ");
                    sb.append(nameArray[1].substring(0, 1));
                }

                sb.append(", ");
            }
        }

        String result = sb.toString();

        // Drops the trailing ", " left after the last name; with no non-self users the string is
        // empty and the localized "no members" title is used.
        if(result.length()>2)
            result = result.substring(0, result.length()-2);

        if(result.length() == 0)
            result = SelrofenCore.coreContext.getContext().getString(R.string.group_title_no_members);

        return result;
    }

    /**
     * Restores a convo from a backup record only when no convo with that vGroupID exists;
     * otherwise the existing one is returned unchanged. Returns null when the vGroupID is empty,
     * when a private chat or group has only the self user, or when a member can't be found or
     * created and the convo is a private chat or onlyCreateIfAllUsersExist is set.
     */
    public static SelrofenConvoInterface restoreFromBackup(SelrofenConvoBackup convo, boolean onlyCreateIfAllUsersExist)
    {
        if(TextUtils.isEmpty(convo.getVgroupid())){
            Timber.e("Missing vGroupID");
            return null;
        }
        SelrofenConvoInterface result = getSelrofenConvoWithVGroupID(convo.getVgroupid());

        if(result == null){
            RoomType type = getRoomTypeForVGroupID(convo.getVgroupid());

            // A null vGroupID skips the database query, giving a blank, unsaved object whose empty
            // vGroupID lets the following setVGroupID take effect.
            result = new SelrofenConvo((String)null);

            result.setVGroupID(convo.getVgroupid());
            result.setRoomType(type);
            result.setTTL(convo.getTtl());
            result.setBurnOnRead(convo.getBOR());
            result.setPrivatePropertiesPayload(convo.getPrivatePropertiesPayload());

            if(convo.getMembership() != null) {

                // A private chat or group whose only backed-up member is the self user has no
                // other party, so it is not restored.
                if ((type == RoomType.PRIVATE_CHAT || type == RoomType.GROUP_CONVERSATION) && (convo.getMembership().length == 1) && (convo.getMembership()[0].getUid().equals(SelrofenUser.getSelfUser().getServerIdHash()))){
                    Timber.e("Skipping 1:1 convo backup because only the self user was in it");
                    return null;
                }

                // Each member is looked up by server id hash; if unknown and the backup carries a
                // username, a new user is created from that alias.
                for (SelrofenConvoMember member : convo.getMembership()) {
                    SelrofenUserInterface u = SelrofenUser.getUserWithServerIDHash(member.getUid());
                    if (u == null) {
                        if (!TextUtils.isEmpty(member.getUname())) {
                            //Attempt to recreate user if a username was provided in the convo backup
                            u = SelrofenUser.createNewUserWithAlias(member.getUname());
                        }
                    }

                    if (u != null) {
                        SelrofenConvoUser.Role masterRole;
                        if(type == RoomType.GROUP_CONVERSATION) {
                            masterRole = SelrofenConvoUser.Role.MASTER;
                        }else {
                            masterRole = SelrofenConvoUser.Role.MEMBER;
                        }

                        // Groups restore every member as MASTER with the user's signing key as
                        // transitive key; other types restore MEMBER with no key.
                        SelrofenConvoUser wu = new SelrofenConvoUser(u.getServerIdHash(), result.getVGroupID(), masterRole, (type == RoomType.GROUP_CONVERSATION)?u.getUserSigningKey():null);
                        result.addUser(wu);
                    } else {
                        Timber.d("Backup user alias: %s", member.getUname());
                        Timber.e("Could not find or create user for idHash: " + member.getUid());

                        SelrofenBugReporter.report(new Exception("restoreFromBackup: Unable to find or create member: " + member.getUname() + " with serverIDHash: " + member.getUid()), Severity.ERROR);

                        // In a secure room or group, with onlyCreateIfAllUsersExist false, the
                        // missing member is skipped and the restore goes on with the rest.
                        if (onlyCreateIfAllUsersExist || type == RoomType.PRIVATE_CHAT) {
                            Timber.e("Skipping %s convo backup because user could not be found or created", type.name());
                            return null;
                        }
                    }
                }
            }

            // Rooms and groups are marked syncing and take their title and purpose from the
            // backup. Masters are promoted only if they were restored as members above; unknown
            // hashes are ignored.
            if(type == RoomType.SECURE_ROOM || type == RoomType.GROUP_CONVERSATION){
                result.setSyncing(true);
                result.setName(convo.getTitle());
                result.setDescription(convo.getPurpose());

                if(convo.getMasters() != null){
                    for(String u : convo.getMasters()){
                        SelrofenConvoUser user = result.getUser(u);
                        if(user != null){
                            user.setRole(SelrofenConvoUser.Role.MASTER);
                            result.updateUser(user);
                        }
                    }
                }
            }

            SelrofenConfig config = SelrofenConfig.INSTANCE;
            // Restored convos always notify for ALL; preview content follows the config setting,
            // not the session settings the other constructors use.
            result.setNotificationMode(NotificationMode.ALL);

            result.setNotificationContentEnabled(config.areNotificationPreviewsEnabled());

            ((SelrofenConvo)result).addSelfUser();

            ((SelrofenConvo)result).changeMade();
        }else{
            Timber.e("Convo already exists: %s", convo.getVgroupid());
        }

        return result;
    }

    /**
     * Empty until set; setVGroupID only accepts a value while this is empty.
     */
    private String vGroupID = "";
    private RoomType roomType = RoomType.PRIVATE_CHAT;
    private String name = "";
    private String description = "";
    /**
     * Both timers default to the config values, unlike the Builder's -1.
     */
    private long ttl = SelrofenCore.getConfig().getDefaultEnvelopeTTL();
    private long bor = SelrofenCore.getConfig().getDefaultBurnOnReadTTL();
    private boolean isHidden = false;
    private boolean isSyncing = false;
    private boolean hasOngoingCall = false;
    private boolean didValidateUsers = false;
    private long lastUpdateTimestamp = 0;
    private long lastConvoReadTimestamp = 0;
    private long lastMessageReadTimestamp = 0;
    private long lastOutgoingMessageTimestamp = 0;
    private int unreadMessageCount = 0;
    private int unreadMentionMessageCount = 0;
    /**
     * Not part of the schema, so save never writes it and a reloaded convo has no draft.
     */
    private String currentDraft = null;

    private NotificationMode notificationMode = NotificationMode.ALL;
    private boolean notificationContentEnabled = false;

    /**
     * Keyed by each member's server id hash, so adding a user with the same hash replaces the
     * previous entry.
     */
    private HashMap<String, SelrofenConvoUser> allUsers = new HashMap<>();

    /**
     * -1 means no last visible message; it is persisted and resolved back to a message object by
     * loadLastVisibleMessage.
     */
    private int lastVisibleMessageID = -1;
    private SelrofenMessageInterface lastVisibleMessage = null;

    /**
     * Raw private-properties bytes stored as a BLOB; the backup code parses them as
     * ConvoPrivateProperties.
     */
    private byte [] convoPrivateSettingPayload = null;

    protected SelrofenConvo(){

    }

    /**
     * Copies the Builder's fields, derives anything not given, then adds the self user and stamps
     * every member with the final vGroupID. A lastUpdateTimestamp of 0 is replaced with the app
     * clock's current time, and notification settings come from the active session, not the
     * Builder.
     */
    protected SelrofenConvo(Builder builder){
        super();
        this.vGroupID = builder.vGroupID;
        this.roomType = builder.roomType;
        this.name = builder.name;
        this.description = builder.description;
        this.ttl = builder.ttl;
        this.bor = builder.bor;
        this.isHidden = builder.isHidden;
        this.isSyncing = builder.isSyncing;
        this.lastUpdateTimestamp = builder.lastUpdateTimestamp;

        if(this.lastUpdateTimestamp == 0){
            this.lastUpdateTimestamp = SelrofenCore.coreContext.getAppClock().getCurrentTime();
        }


        this.lastConvoReadTimestamp = builder.lastConvoReadTimestamp;
        this.lastMessageReadTimestamp = builder.lastMessageReadTimestamp;
        this.unreadMessageCount = builder.unreadMessageCount;

        this.unreadMentionMessageCount = builder.unreadMentionMessageCount;


        this.notificationMode = NotificationMode.ALL;
        this.notificationContentEnabled = SelrofenSession.getActiveSession().getSettings().isNotificationContentEnabled();

        if(builder.lastVisibleMessage != null){
            // The message is accepted only if its vGroupID equals the vGroupID copied from the
            // builder above.
            setLastUserVisibleMessage(builder.lastVisibleMessage);
        }

        // Members are added before the vGroupID is derived because the private-chat branch reads
        // the other user through getOneToOneUser.
        for(SelrofenConvoUser user : builder.users){
            addUser(user);
        }

        if(TextUtils.isEmpty(this.vGroupID)) {
            switch (roomType) {
                case PRIVATE_CHAT:
                    // Casts to SelrofenUser; if the only member is the self user, getOneToOneUser
                    // falls back to it.
                    this.vGroupID = getVGroupIDForUser((SelrofenUser) getOneToOneUser().getUser(), this.roomType);
                    break;
                case GROUP_CONVERSATION:
                case SECURE_ROOM:
                    this.vGroupID = getVGroupIDForUsers((SelrofenUser[]) null, this.roomType);
                    break;
                default:
                    break;
            }
        }

        // Added after derivation so the self entry is created with the final vGroupID; the loop
        // below then overwrites each member's vGroupID anyway.
        addSelfUser();

        for(SelrofenConvoUser user : getAllUsers()){
            user.setVGroupID(this.vGroupID);
        }
    }

    /**
     * An empty or null vGroupID, or one with no matching row, leaves a blank object with the
     * default id. getSelrofenConvoWithVGroupID uses exactly that to report "not found".
     */
    protected SelrofenConvo(String vGroupID){
        // Reads the single row with this vGroupID into the fields; an empty or missing id, or no
        // row, leaves every field at its default.
        if(!TextUtils.isEmpty(vGroupID)){

            Cursor cursor = SelrofenDBAdapter.getDatabase().query(Schema.TABLE, null, String.format(Locale.US,"%s = ?",Schema.KEY_vGroupID), new String[]{vGroupID}, null, null, null);

            if(cursor.moveToFirst()){
                id = cursor.getInt(cursor.getColumnIndex(Schema._ID));
                this.vGroupID = cursor.getString(cursor.getColumnIndex(Schema.KEY_vGroupID));
                this.roomType = RoomType.fromValue(cursor.getInt(cursor.getColumnIndex(Schema.KEY_roomType)));
                this.name = cursor.getString(cursor.getColumnIndex(Schema.KEY_name));
                this.description = cursor.getString(cursor.getColumnIndex(Schema.KEY_description));
                // Same TTL decoding as getAllConvos, with the config default passed alongside the
                // blob.
                this.ttl = SelrofenSession.activeSessionDecodeUserNumber(cursor.getBlob(cursor.getColumnIndex(Schema.KEY_ttl)),this.ttl,new SelrofenStatus(1));
                this.bor = cursor.getLong(cursor.getColumnIndex(Schema.KEY_bor));

                this.isHidden = cursor.getInt(cursor.getColumnIndex(Schema.KEY_isHidden)) == 1;
                this.isSyncing = cursor.getInt(cursor.getColumnIndex(Schema.KEY_isSyncing)) == 1;
                this.hasOngoingCall = cursor.getInt(cursor.getColumnIndex(Schema.KEY_hasOngoingCall)) == 1;
                this.didValidateUsers = cursor.getInt(cursor.getColumnIndex(Schema.KEY_didValidateUsers)) == 1;
                this.lastUpdateTimestamp = cursor.getLong(cursor.getColumnIndex(Schema.KEY_lastUpdatedTimestamp));
                this.lastConvoReadTimestamp = cursor.getLong(cursor.getColumnIndex(Schema.KEY_convoReadTimestamp));
                this.lastMessageReadTimestamp = cursor.getLong(cursor.getColumnIndex(Schema.KEY_messageReadTimestamp));
                this.unreadMessageCount = cursor.getInt(cursor.getColumnIndex(Schema.KEY_unreadMessageCount));
                this.unreadMentionMessageCount = cursor.getInt(cursor.getColumnIndex(Schema.KEY_unreadMentionMessageCount));
                this.notificationMode = NotificationMode.fromDatabaseValue(cursor.getInt(cursor.getColumnIndex(Schema.KEY_notificationMode)));
                this.notificationContentEnabled = cursor.getInt(cursor.getColumnIndex(Schema.KEY_enableNotificationContent)) == 1;

                this.lastOutgoingMessageTimestamp = cursor.getLong(cursor.getColumnIndex(Schema.KEY_lastOutgoingMessageTimestamp));
                this.lastVisibleMessageID = cursor.getInt(cursor.getColumnIndex(Schema.KEY_lastVisibleMessageID));
                this.convoPrivateSettingPayload = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_convoPrivateSettings));

                for(SelrofenConvoUser wu : SelrofenConvoUser.getUsersForVGroupID(this.vGroupID)){
                    SelrofenUserInterface u = wu.getUser();
                    if(u != null){
                        this.allUsers.put(u.getServerIdHash(), wu);
                    }
                }
                addSelfUser();
                // Runs last so it can compare the loaded message's vGroupID with this convo's.
                loadLastVisibleMessage();
            }

            cursor.close();
        }
    }

    /**
     * Builds an unsaved convo for an inbox message whose vGroupID has no convo yet: type from the
     * vGroupID prefix, last update forced to the message time, and the message's group users as
     * members.
     */
    protected SelrofenConvo(SelrofenInbox msg){
        setVGroupID(msg.getVGroupId());
        setRoomType(getRoomTypeForVGroupID(this.vGroupID));

        SelrofenConfig config = SelrofenConfig.INSTANCE;
        setNotificationMode(NotificationMode.ALL);
        setNotificationContentEnabled(SelrofenSession.getActiveSession().getSettings().isNotificationContentEnabled());
        setLastUpdateTimestamp(msg.getMsgTimestamp(),true);

        // Control, decryption-error, edit and reaction messages never become the last visible
        // message.
        boolean shouldExcludeMessage = (msg.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL || msg.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_DECRYPTION_ERROR||msg.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT||msg.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_REACTION );
        long burnOnReadTTL = config.getDefaultBurnOnReadTTL();

        // An unread message is left out only when the default burn-on-read TTL is 0 or less and
        // unlocking messages is enabled; a read message, or one with a positive default
        // burn-on-read TTL, is shown.
        if(!shouldExcludeMessage && (msg.getReadState() != SelrofenMessage.ReadState.UNREAD || burnOnReadTTL > 0 || SelrofenSession.getActiveSession() == null || !SelrofenSession.getActiveSession().getSettings().isUnlockMessagesEnabled())){
            setLastUserVisibleMessage(msg);
        }

        for(SelrofenUserInterface u : msg.groupUsers){
            if(SelrofenCore.getDeviceConfig().exists()){
                SelrofenServerConfiguration sc = SelrofenCore.getDeviceConfig();

                // When the device config enables the compliance bot, its server id hash is not
                // added as a member.
                if(sc.isComplianceBotEnabled() && u.getServerIdHash().equals(sc.getComplianceBotServerIDHash())) {
                    //Don't add compliance bot to convo
                    continue;
                }
            }

            // Group users become MASTER, private-chat users MEMBER, and secure-room users keep the
            // MEMBER default.
            SelrofenConvoUser.Role role = SelrofenConvoUser.Role.MEMBER;

            switch (this.roomType) {
                case PRIVATE_CHAT:
                    role = SelrofenConvoUser.Role.MEMBER;
                    break;
                case GROUP_CONVERSATION:
                    role = SelrofenConvoUser.Role.MASTER;
                    break;
                default:
                    break;

            }

            SelrofenConvoUser wu = null;

            // Only group members carry the user's signing key as transitive key; other types store
            // none.
            if(this.roomType == RoomType.GROUP_CONVERSATION){
                wu = new SelrofenConvoUser(u.getServerIdHash(), this.vGroupID, role, u.getUserSigningKey());
            }else{
                wu = new SelrofenConvoUser(u.getServerIdHash(), this.vGroupID, role, null);
            }

            addUser(wu);
        }

        // For rooms and groups the membership from the message is provisional: a control message
        // replaces it through syncConvoState, and the convo is marked syncing either way.
        if(isSecureRoom() || isGroupConversation()){

            if(msg.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL){
                syncConvoState(msg);
            }

            setSyncing(true);
        }
    }

    /**
     * Makes sure the active session's user is in the map. A new entry is MASTER in groups and
     * MEMBER otherwise, with the signing key as transitive key. An existing entry outside a secure
     * room that lacks a transitive key gets the signing key filled in.
     */
    private void addSelfUser()
    {
        SelrofenUser wu = (SelrofenUser) SelrofenCore.coreContext.getSessionManager().getActiveSession().getUser();

        SelrofenConvoUser existingConvoUser = allUsers.get(wu.getServerIdHash());

        if(existingConvoUser == null)
        {
            Timber.i("Adding self user to convo with vGroupID: %s", this.vGroupID);
            updateUser(new SelrofenConvoUser(wu.getServerIdHash(), this.vGroupID, isGroupConversation()?SelrofenConvoUser.Role.MASTER:SelrofenConvoUser.Role.MEMBER, wu.getUserSigningKey()));
        }
        else{

            if(!isSecureRoom() && (existingConvoUser.getTransitiveKey() == null)){
                Timber.i("Updating self user transitive key for convo with vGroupID: %s", this.vGroupID);
                existingConvoUser.setTransitiveKey(existingConvoUser.getUser().getUserSigningKey());
                updateUser(existingConvoUser);
            }

        }
    }

    public String getVGroupID() {
        return vGroupID;
    }

    /**
     * Only the first non-empty assignment counts: once vGroupID is "G1", setVGroupID("G2") is
     * ignored without any log.
     */
    public void setVGroupID(String vGroupID) {
        if(TextUtils.isEmpty(this.vGroupID)) {
            this.vGroupID = vGroupID;
            changeMade();
        }
    }

    public RoomType getRoomType() {
        return roomType;
    }

    public void setRoomType(RoomType roomType) {
        this.roomType = roomType;
        changeMade();
    }

    public boolean isSecureRoom(){
        return this.roomType == RoomType.SECURE_ROOM;
    }

    public boolean isPrivateChat(){
        return this.roomType == RoomType.PRIVATE_CHAT;
    }

    public boolean isGroupConversation(){
        return this.roomType == RoomType.GROUP_CONVERSATION;
    }

    /**
     * Private chats show the other member's primary name; groups show the stored name or, if it is
     * empty, a name generated from the members; secure rooms show the stored name.
     */
    public String getName()
    {
        switch (this.roomType) {
            case PRIVATE_CHAT:
                return getOneToOneUser().getUser().getPrimaryName();
            case GROUP_CONVERSATION:
            {
                if(this.name.isEmpty())
                    return generateConversationName(getAllUsers());
                else
                    return this.name;
            }

            case SECURE_ROOM:
                return this.name;
        }
        return this.name;
    }

    /**
     * Ignored for private chats, whose displayed name always comes from the other member.
     */
    public void setName(String name) {
        if(isSecureRoom() || isGroupConversation()){
            this.name = name;
            changeMade();
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        changeMade();
    }

    public long getTTL() {
        return ttl;
    }

    public void setTTL(long ttl) {
        this.ttl = ttl;
        changeMade();
    }

    public long getBurnOnRead() {
        return bor;
    }

    public void setBurnOnRead(long bor) {
        this.bor = bor;
        changeMade();
    }

    public boolean isHidden() {
        return isHidden;
    }

    public void setHidden(boolean isHidden) {
        this.isHidden = isHidden;
        changeMade();
    }

    public boolean isSyncing() {
        return isSyncing;
    }

    public void setSyncing(boolean isSyncing) {
        this.isSyncing = isSyncing;
        changeMade();
    }

    public long getLastUpdateTimestamp() {
        return lastUpdateTimestamp;
    }

    public void setLastUpdateTimestamp(long lastUpdateTimestamp) {
        setLastUpdateTimestamp(lastUpdateTimestamp,false);
    }

    /**
     * Moves only forward unless forced: from 100, a call with 90 is ignored, 120 is stored, and 90
     * with forceSet true is stored.
     */
    public void setLastUpdateTimestamp(long lastUpdateTimestamp, boolean forceSet) {
        if(lastUpdateTimestamp > this.lastUpdateTimestamp || forceSet) {
            this.lastUpdateTimestamp = lastUpdateTimestamp;
            changeMade();
        }
    }

    public String getLastUpdateTimestampString()
    {
        return CoreUtils.formatTimestamp(getLastUpdateTimestamp());
    }

    public long getLastConvoReadTimestamp() {
        return lastConvoReadTimestamp;
    }

    public void setLastConvoReadTimestamp(long lastConvoReadTimestamp) {
        this.lastConvoReadTimestamp = lastConvoReadTimestamp;
        changeMade();
    }

    public long getLastMessageReadTimestamp() {
        return lastMessageReadTimestamp;
    }

    public void setLastMessageReadTimestamp(long lastMessageReadTimestamp) {
        this.lastMessageReadTimestamp = lastMessageReadTimestamp;
        changeMade();
    }

    public long getLastOutgoingMessageTimestamp() {
        return lastOutgoingMessageTimestamp;
    }

    public void setLastOutgoingMessageTimestamp(long lastOutgoingMessageTimestamp) {
        this.lastOutgoingMessageTimestamp = lastOutgoingMessageTimestamp;
        changeMade();
    }

    public boolean didValidateUsers() {
        return didValidateUsers;
    }

    public void setDidValidateUsers(boolean didValidateUsers) {
        this.didValidateUsers = didValidateUsers;
        changeMade();
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    /**
     * Negative input is stored as 0.
     */
    public void setUnreadMessageCount(int unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount<0?0:unreadMessageCount;
        changeMade();
    }

    /**
     * Clears the mention counter too, so both counters reach 0 in one change.
     */
    public void clearUnreadMessageCount(){
        this.unreadMessageCount = 0;
        this.unreadMentionMessageCount = 0;
        changeMade();
    }

    /**
     * Never goes below 0, but changeMade is called even when the count is already 0.
     */
    public void decrementUnreadMessageCount(){
        if(this.unreadMessageCount > 0){
            this.unreadMessageCount--;
        }
        changeMade();
    }

    /**
     * No upper bound; callers keep increments and decrements paired.
     */
    public void incrementUnreadMessageCount(){
        this.unreadMessageCount++;
        changeMade();
    }

    public int getUnreadMentionMessageCount() {
        return unreadMentionMessageCount;
    }

    public void setUnreadMentionMessageCount(int unreadMentionMessageCount) {
        this.unreadMentionMessageCount = unreadMentionMessageCount<0?0:unreadMentionMessageCount;
        changeMade();
    }

    public void decrementUnreadMentionMessageCount(){
        if(this.unreadMentionMessageCount > 0){
            this.unreadMentionMessageCount--;
        }
        changeMade();
    }

    public void incrementUnreadMentionMessageCount(){
        this.unreadMentionMessageCount++;
        changeMade();
    }

    public NotificationMode getNotificationMode() {
        return notificationMode;
    }

    /**
     * A null mode is ignored and leaves the current mode unchanged.
     */
    public void setNotificationMode(NotificationMode val) {
        if(val != null) {
            notificationMode = val;
            changeMade();
        }
    }

    public boolean getNotificationContentEnabled() {
        return notificationContentEnabled;
    }

    public void setNotificationContentEnabled(boolean val) {
        notificationContentEnabled = val;
        changeMade();
    }

    public String getCurrentDraft() {
        return currentDraft;
    }

    public void setCurrentDraft(String currentDraft) {
        this.currentDraft = currentDraft;
        changeMade();
    }

    public boolean hasOngoingCall() {
        return hasOngoingCall;
    }

    public void setHasOngoingCall(boolean hasOngoingCall) {
        Timber.i(this.vGroupID + " Setting hasOngoingCall to " + hasOngoingCall);
        this.hasOngoingCall = hasOngoingCall;
        changeMade();
    }

    /**
     * getRecoveryInfos sorts newest first, so element 0 is the most recent control record; null
     * when the group has none.
     */
    public static SelrofenConvoRecoveryInfo getLastControlMessageInfo(final String vGroupID)
    {
        List<SelrofenConvoRecoveryInfo> lastControlMessageInfo = getRecoveryInfos(vGroupID);
        SelrofenConvoRecoveryInfo controlMessageResult = null;
        if(!lastControlMessageInfo.isEmpty()){
            controlMessageResult = lastControlMessageInfo.get(0);
        }
        return controlMessageResult;
    }

    /**
     * Returns the newest record that is not a leave-room message, so leave records added by
     * addLeaveMessage don't hide the last state-changing message; null if every record is a leave
     * or there are none.
     */
    public static SelrofenConvoRecoveryInfo getLastStateControlMessageInfo(final String vGroupID)
    {
        List<SelrofenConvoRecoveryInfo> lastControlMessageInfo = getRecoveryInfos(vGroupID);
        SelrofenConvoRecoveryInfo stateControlMessageResult = null;
        if(!lastControlMessageInfo.isEmpty()){

            for(SelrofenConvoRecoveryInfo controlMessage : lastControlMessageInfo){
                if(controlMessage.getMsgType() != SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_LEAVEROOM.getValue()){
                    return controlMessage;
                }
            }

        }

        return stateControlMessageResult;
    }

    /**
     * Deletes every control record for the group before inserting, so afterwards the group holds
     * at most this one record, and none if the message isn't of the control class.
     */
    public static void setLastControlMessage(final SelrofenMessageInterface msg)
    {
        clearControlMessageInfo(msg.getVGroupId());
        addControlMessageInfo(msg);
    }

    /**
     * Appends without clearing, so leave records pile up above the last state record until the
     * next setLastControlMessage.
     */
    public static void addLeaveMessage(final SelrofenMessageInterface msg)
    {
        addControlMessageInfo(msg);
    }

    /**
     * All control records for the group, newest timestamp first; an unknown vGroupID gives an
     * empty list.
     */
    public static List<SelrofenConvoRecoveryInfo> getRecoveryInfos(final String vGroupID){
        ArrayList<SelrofenConvoRecoveryInfo> result = new ArrayList<>();

        Cursor cursor = SelrofenDBAdapter.getDatabase().query(Schema.TABLE_CONTROL_MESSAGE, null, String.format(Locale.US,"%s = ?",Schema.KEY_controlMessage_vGroupID), new String[]{vGroupID}, null, null, String.format(Locale.US,"%s DESC",Schema.KEY_controlMessage_timestamp));

        if(cursor.moveToFirst()){
            do {
                String messageID = cursor.getString(cursor.getColumnIndex(Schema.KEY_controlMessage_messageID));
                String senderIDHash = cursor.getString(cursor.getColumnIndex(Schema.KEY_controlMessage_senderUserIDHash));
                String senderAppIDHash = cursor.getString(cursor.getColumnIndex(Schema.KEY_controlMessage_senderAppIDHash));
                int msgType = cursor.getInt(cursor.getColumnIndex(Schema.KEY_controlMessage_msgType));
                long timestamp = cursor.getLong(cursor.getColumnIndex(Schema.KEY_controlMessage_timestamp));
                byte[] messageKey = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_controlMessage_messageKey));
                byte[] identifierStateKey = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_controlMessage_identifierStateKey));

                // Null blobs become empty arrays, so every SelrofenConvoRecoveryInfo holds non-null
                // keys.
                if(messageKey == null)  messageKey = new byte[0];
                if(identifierStateKey == null)  identifierStateKey = new byte[0];

                result.add(new SelrofenConvoRecoveryInfo(vGroupID, messageID, messageKey, senderIDHash, senderAppIDHash, msgType, timestamp, identifierStateKey));
            }while(cursor .moveToNext());
        }
        cursor.close();

        return result;
    }

    private static void clearControlMessageInfo(final String vGroupID)
    {
        SelrofenDBAdapter.getDatabase().delete(Schema.TABLE_CONTROL_MESSAGE, String.format(Locale.US,"%s = ?",Schema.KEY_controlMessage_vGroupID), new String[]{vGroupID});
    }

    /**
     * Pulls each column from the message, including the sender's and sender app's ids.
     */
    private static void addControlMessageInfo(final SelrofenMessageInterface msg)
    {
        addControlMessageInfo(msg.getVGroupId(), msg.getSrvMsgID(), msg.getCachedKey(), msg.getSender().getServerIdHash(), msg.getSenderApp().getServerAppID(), msg.getMessageType(), msg.getMsgTimestamp(), msg.getControlMessageIdentifierKey());
    }

    public static void addControlMessageInfo(String vGroupID, String messageID, byte[] messageKey, String senderIDHash, String senderAppIDHash, SelrofenMsgType msgType, long timestamp, byte[] identifierStateKey)
    {
        // Only control-class message types are stored; any other type returns without writing.
        if(msgType.getMsgClass() != SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL){
            return;
        }

        if(messageKey == null)
            messageKey = new byte[0];

        if(identifierStateKey == null)
            identifierStateKey = new byte[0];

        ContentValues cv = new ContentValues();

        cv.put(Schema.KEY_controlMessage_vGroupID, vGroupID);
        cv.put(Schema.KEY_controlMessage_messageID, messageID);
        cv.put(Schema.KEY_controlMessage_messageKey, messageKey);
        cv.put(Schema.KEY_controlMessage_senderUserIDHash, senderIDHash);
        cv.put(Schema.KEY_controlMessage_senderAppIDHash, senderAppIDHash);
        cv.put(Schema.KEY_controlMessage_msgType, msgType.getValue());
        cv.put(Schema.KEY_controlMessage_timestamp, timestamp);
        cv.put(Schema.KEY_controlMessage_identifierStateKey, identifierStateKey);

        SelrofenDBAdapter.getDatabase().insert(Schema.TABLE_CONTROL_MESSAGE, null, cv);
    }

    /**
     * Matches on messageID alone, so every record with that id, whatever its group, gets the key;
     * null is stored as an empty key.
     */
    public static void addIdentifierStateKeyToControlMessageInfo(String messageID, byte[] identifierStateKey)
    {
        if(identifierStateKey == null)
            identifierStateKey = new byte[0];

        ContentValues cv = new ContentValues();

        cv.put(Schema.KEY_controlMessage_identifierStateKey, identifierStateKey);

        SelrofenDBAdapter.getDatabase().update(Schema.TABLE_CONTROL_MESSAGE, cv, String.format(Locale.US,"%s = ?",Schema.KEY_controlMessage_messageID), new String[]{messageID});
    }

    /**
     * Returns a copy, so callers can add or remove users while iterating it.
     */
    public ArrayList<SelrofenConvoUser> getAllUsers() {
        return new ArrayList<SelrofenConvoUser>(allUsers.values());
    }

    /**
     * Replaces the map; members dropped this way keep their database rows, unlike removeUser.
     */
    public void setAllUsers(Collection<SelrofenConvoUser> users) {
        this.allUsers = new HashMap<>();

        for(SelrofenConvoUser u : users){
            addUser(u);
        }
    }

    public SelrofenConvoUser getUser(String serverIDHash){
        return allUsers.get(serverIDHash);
    }

    public SelrofenConvoUser getSelfUser(){
        return getUser(SelrofenUser.getSelfUser().getServerIdHash());
    }

    /**
     * Returns the first non-self member in the HashMap's iteration order, so with several non-self
     * members the choice is unspecified; falls back to the self entry, or null if that is absent
     * too.
     */
    public SelrofenConvoUser getOneToOneUser(){

        for(SelrofenConvoUser u : getAllUsers()){
            if(!u.getUser().isSelf()){
                return u;
            }
        }

        Timber.w("Returning self user for 1:1 user");

        return getSelfUser();
    }

    public ArrayList<SelrofenConvoUser> getMembers(){
        ArrayList<SelrofenConvoUser> result = new ArrayList<>();

        for(SelrofenConvoUser wu : allUsers.values()){
            if (wu.getRole() == SelrofenConvoUser.Role.MEMBER){
                result.add(wu);
            }
        }

        return result;
    }

    public ArrayList<SelrofenConvoUser> getMasters(){
        ArrayList<SelrofenConvoUser> result = new ArrayList<>();

        for(SelrofenConvoUser wu : allUsers.values()){
            if (wu.getRole() == SelrofenConvoUser.Role.MASTER){
                result.add(wu);
            }
        }

        return result;
    }

    public void addUser(SelrofenConvoUser user){
        updateUser(user);
    }

    /**
     * The key is taken from the user behind the entry, so an entry for an existing member replaces
     * it.
     */
    public void updateUser(SelrofenConvoUser user){
        allUsers.put(user.getUser().getServerIdHash(), user);
        changeMade();
    }

    public SelrofenConvoUser removeUser(SelrofenConvoUser user){ return removeUser(user.getUser().getServerIdHash()); }

    /**
     * Removes the entry and deletes the member's database row; an unknown hash returns null and
     * does nothing.
     */
    public SelrofenConvoUser removeUser(String serverIDHash) {
        SelrofenConvoUser result = allUsers.remove(serverIDHash);

        if(result != null){
            result.delete();
        }

        return result;
    }

    public SelrofenMessageInterface getLastUserVisibleMessage() {
        return lastVisibleMessage;
    }

    /**
     * Accepts a non-deleted message of this group if it is either a call message whose body has no
     * sync call, or a non-call message while no call is ongoing. A null or deleted message clears
     * the field. A message of another group is reported but not stored; other rejected messages
     * are dropped silently. Parse errors are caught and logged.
     */
    public void setLastUserVisibleMessage(SelrofenMessageInterface lastVisibleMessage) {
        try{
            if((lastVisibleMessage != null) && !lastVisibleMessage.isDeleted()){
                if(this.vGroupID.equals(lastVisibleMessage.getVGroupId()) && (((lastVisibleMessage.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_CALL) && !(MessageProto.MessageBody.parseFrom(lastVisibleMessage.getMessagePayload()).getCallmessage().hasSyncCall())) || (!hasOngoingCall && lastVisibleMessage.getMsgClass() != SelrofenMsgClass.SELROFEN_MSGCLASS_CALL))){
                    Timber.d("Setting last user visible message to %s",lastVisibleMessage.getSrvMsgID());
                    this.lastVisibleMessage = lastVisibleMessage;
                    this.lastVisibleMessageID = this.lastVisibleMessage.getID();
                    changeMade();
                }else if(!this.vGroupID.equals(lastVisibleMessage.getVGroupId())){
                    String message = "Attempted to set last message on wrong convo. This: "+this.vGroupID+" Message: "+lastVisibleMessage.getVGroupId();

                    if(TextUtils.isEmpty(lastVisibleMessage.getVGroupId())){
                        message = message + " Message ID: "+lastVisibleMessage.getSrvMsgID()+" Message deleted: "+lastVisibleMessage.isDeleted()+" Message type: "+(lastVisibleMessage.getMessageType());
                    }

                    SelrofenBugReporter.report(new Exception(message));
                }
            }else{
                this.lastVisibleMessageID = -1;
                this.lastVisibleMessage = null;
                changeMade();
            }
        }
        catch(Exception e){
            Timber.e(e);
        }
    }

    /**
     * Turns the persisted id into a message object by reading messageClass to choose inbox or
     * outbox. A missing row clears the reference; a message from another group clears it and
     * re-selects via refreshLastUserVisibleMessage. These assignments skip changeMade.
     */
    private void loadLastVisibleMessage(){
        if(lastVisibleMessageID < 0){
            return;
        }

        Cursor cursor = null;
        try{
            cursor = SelrofenDBAdapter.getDatabase().query("Selrofen_Message", new String[]{"messageClass"}, String.format(Locale.US,"%s = ?",Schema._ID), new String[]{Integer.toString(lastVisibleMessageID)}, null, null, null);

            if(cursor.moveToFirst()){
                SelrofenMessage msg;

                if(cursor.getInt(cursor.getColumnIndex("messageClass")) == SelrofenMessage.SELROFEN_INBOX_MSG_CLASS){
                    msg = new SelrofenInbox(this.lastVisibleMessageID);
                }
                else{
                    msg = new SelrofenOutbox(this.lastVisibleMessageID);
                }

                if(msg.getVGroupId().equals(vGroupID)) {
                    this.lastVisibleMessageID = msg.getID();
                    this.lastVisibleMessage = msg;
                } else {
                    this.lastVisibleMessageID = -1;
                    this.lastVisibleMessage = null;
                    refreshLastUserVisibleMessage();
                }

            }
            else{
                this.lastVisibleMessageID = -1;
                this.lastVisibleMessage = null;
            }

        }catch(Exception e){
            Timber.e(e);
        }finally{
            if(cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Picks the newest message of this group, leaving out hidden messages and seven types
     * (decryption errors, edits, reactions and several control types), as the new last visible
     * message.
     */
    public void refreshLastUserVisibleMessage(){
        try{
            String selection = String.format(Locale.US,"%s = ? AND %s != ? AND %s != ? AND %s != ? AND %s != ? AND %s != ? AND %s != ? AND %s != ? AND %s != ?",
                    Schema.KEY_vGroupID,
                    "messageType",
                    "messageType",
                    "messageType",
                    "messageType",
                    "messageType",
                    "messageType",
                    "messageType",
                    "isHidden");
            String[] selectionArgs = new String[]{vGroupID,
                                                  SelrofenMsgType.SELROFEN_MSGTYPE_DECRYPTION_ERROR.getMsgTypeString(),
                                                  SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF.getMsgTypeString(),
                                                  SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF.getMsgTypeString(),
                                                  SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_SYNCDELETEMESSAGE.getMsgTypeString(),
                                                  SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MESSAGEATTRIBUTEMESSAGE.getMsgTypeString(),
                                                  SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE.getMsgTypeString(),
                                                  SelrofenMsgType.SELROFEN_MSGTYPE_REACTION_MESSAGE.getMsgTypeString(),
                                                  "1"};
            Cursor cursor = SelrofenDBAdapter.getDatabase().query("Selrofen_Message", new String[]{Schema._ID, "messageClass"}, selection, selectionArgs, null, null, String.format(Locale.US,"%s DESC", "timestamp"));
            if(cursor.moveToFirst()){
                do{
                    int id = cursor.getInt(cursor.getColumnIndex(Schema._ID));
                    SelrofenMessage msg;

                    if(cursor.getInt(cursor.getColumnIndex("messageClass")) == SelrofenMessage.SELROFEN_INBOX_MSG_CLASS){
                        msg = new SelrofenInbox(id);
                    }
                    else{
                        msg = new SelrofenOutbox(id);
                    }

                    boolean unlockMessagesEnabled = SelrofenSession.getActiveSession().getSettings().isUnlockMessagesEnabled();
                    // Unread messages are passed over when burn-on-read is 0 or less and unlocking
                    // is enabled, the same rule the inbox constructor applies.
                    boolean isStillUnreadAndBurnOnRead = (msg.getReadState() == SelrofenMessage.ReadState.UNREAD) && (getBurnOnRead() <= 0) && unlockMessagesEnabled;

                    // The first row that isn't skipped wins; if every row is skipped the current
                    // last visible message stays as it was.
                    if(!isStillUnreadAndBurnOnRead){
                        setLastUserVisibleMessage(msg);
                        break;
                    }
                }while (cursor.moveToNext());
            }
            else{
                // Only reached when the query returns no rows, which clears the last visible
                // message.
                setLastUserVisibleMessage(null);
            }

            cursor.close();
        }catch (Exception e){
            Timber.e(e);
        }
    }

    /**
     * Builds the backup record for this convo, or null when it has no vGroupID, a private chat has
     * no other member, or a room or group is still syncing.
     */
    public SelrofenConvoBackup getConvoBackup(){
        if(TextUtils.isEmpty(this.vGroupID)){
            Timber.e("Skipping convo backup with missing vGroupID");
            return null;
        }

        if(this.isPrivateChat()){
            if((getOneToOneUser() == null) || (getOneToOneUser().getUser().isSelf())){
                Timber.e("Skipping 1:1 convo backup because there's no other user: %s", this.vGroupID);
                return null;
            }
        }

        if((!this.isPrivateChat()) && this.isSyncing()){
            Timber.e("Skipping room/group because it's still syncing: %s", this.vGroupID);
            return null;
        }

        // Removing the compliance bot here also deletes its member row, so taking a backup changes
        // the live convo.
        if(SelrofenCore.getDeviceConfig().exists() && SelrofenCore.getDeviceConfig().isComplianceBotEnabled()){
            for(SelrofenConvoUser u : getAllUsers()){
                if(u.getUser().getServerIdHash().equals(SelrofenCore.getDeviceConfig().getComplianceBotServerIDHash())){
                    Timber.w("Removing compliance bot from convo: %s", this.vGroupID);
                    removeUser(u);
                }
            }
        }

        ArrayList<SelrofenConvoMember> members = new ArrayList<>();
        ArrayList<String> masters = new ArrayList<>();

        // Private chats back up only the other member; rooms and groups back up every member and
        // list masters by server id hash.
        if(!isSecureRoom() && !isGroupConversation()){
            SelrofenUserInterface u = getOneToOneUser().getUser();
            SelrofenConvoMember member = new SelrofenConvoMember(u.getServerIdHash(), u.getUserAlias());
            members.add(member);

        }else{
            for(SelrofenConvoUser wu : getAllUsers()){
                SelrofenUserInterface u = wu.getUser();

                if(wu.getRole() == SelrofenConvoUser.Role.MASTER){
                    masters.add(u.getServerIdHash());
                }

                SelrofenConvoMember member = new SelrofenConvoMember(u.getServerIdHash(),u.getUserAlias());
                members.add(member);
            }
        }

        SelrofenConvoBackup.SelrofenConvoInfoType convoInfoType = SelrofenConvoBackup.SelrofenConvoInfoType.fromRoomType(this.roomType);

        // The name goes through getName, so a private chat's backup carries the other user's name
        // and an unnamed group its generated name.
        SelrofenConvoBackup result = new SelrofenConvoBackup(convoInfoType.getValue(),
                                                       members.toArray(new SelrofenConvoMember[members.size()]),
                                                       getVGroupID(),
                                                       getTTL(),
                                                       getBurnOnRead(),
                                                       getName(),
                                                       getDescription(),
                                                       masters.toArray(new String[masters.size()]),
                                                       getPrivatePropertiesPayload());
        return result;
    }

    /**
     * Applies the state carried in a control message: settings, if present, overwrite name,
     * description, TTL and burn-on-read directly without changeMade. All current members are
     * removed with their rows, each active member is added and saved, then listed deleted members
     * are removed. Returns false on a missing body, a missing update or any exception; a result
     * with 0 members is reported but still returns true.
     */
    @Override
    public boolean syncConvoState(SelrofenMessageInterface msg) {
        Timber.i("Syncing convo state with message: %s", msg.getSrvMsgID());

        MessageProto.MessageBody messageBody;

        try {

            messageBody = ControlMessageUtil.parseMessageBody(msg.getMessagePayload());

            if(messageBody == null){
                SelrofenBugReporter.report(new Exception("Unable to sync convo state with message, missing protobuf"),Severity.ERROR);
                Timber.e("Unable to parse message payload");
                return false;
            }

            if(!messageBody.getControl().hasUpdate()){
                Timber.e("Control message has no update packet");
                return false;
            }

            MessageProto.MessageBody.Control.State newState = messageBody.getControl().getUpdate();

            if(newState.hasSettings()){

                Timber.i("Syncing convo settings");

                MessageProto.MessageBody.Control.Settings s = newState.getSettings();
                this.name = s.getTitle();
                this.description = s.getDesc();
                this.ttl = s.getTtl();
                this.bor = s.getBor();
            }

            for(SelrofenConvoUser u : getAllUsers()){
                Timber.d("Removing current user: %s",u.getUser().getUserAlias());
                removeUser(u);
            }

            for(MessageProto.MessageBody.Control.RoomMember member : newState.getActiveMembersList()){
                SelrofenConvoUser user = SelrofenConvoUser.fromRoomMember(vGroupID, member);
                Timber.d("Adding active room member: %s master: %b",user.getUser().getUserAlias(),user.getRole() == SelrofenConvoUser.Role.MASTER);
                addUser(user);
                user.save();
            }

            for(String d : newState.getDeletedMembersList()){
                Timber.d("Removing deleted user: %s",d);
                removeUser(d);
            }

            int memberCount = this.getAllUsers().size();

            if(memberCount == 0){
                SelrofenBugReporter.report(new Exception("Synced convo has 0 members. Message: "+msg.getSrvMsgID()),Severity.ERROR);
            }

        } catch (Exception e) {
            Timber.e(e);

            SelrofenBugReporter.report(e,Severity.ERROR);
            Timber.e("Unable to sync convo state");
            return false;
        }

        return true;
    }

    @Override
    public ArrayList<MessageProto.MessageBody.Control.RoomMember> getControlMessageMembers()
    {
        ArrayList<MessageProto.MessageBody.Control.RoomMember> result = new ArrayList<>();

        for(SelrofenConvoUser convoUser : getMembers())
        {
            MessageProto.MessageBody.Control.RoomMember roomMember = convoUser.toRoomMember();

            result.add(roomMember);
        }

        return result;
    }

    @Override
    public ArrayList<MessageProto.MessageBody.Control.RoomMember> getControlMessageMasters()
    {
        ArrayList<MessageProto.MessageBody.Control.RoomMember> result = new ArrayList<>();

        for(SelrofenConvoUser convoUser : getMasters())
        {
            MessageProto.MessageBody.Control.RoomMember roomMember = convoUser.toRoomMember();

            result.add(roomMember);
        }

        return result;
    }

    @Override
    public MessageProto.MessageBody.Control.Settings getControlMessageSettings()
    {
        MessageProto.MessageBody.Control.Settings.Builder settingsBuilder = MessageProto.MessageBody.Control.Settings.newBuilder()
                .setTtl(this.ttl)
                .setBor(this.bor);

        if(isSecureRoom() || isGroupConversation()){
            settingsBuilder.setTitle(this.name);
            settingsBuilder.setDesc(this.description);
        }

        return settingsBuilder.build();
    }

    public void cleanUpMessages()
    {
        Timber.i("Deleting all expired messages for convo %s", this.vGroupID);
        SelrofenMessage.deleteExpiredMessages(this.vGroupID);
    }

    /**
     * Deletes messages, control records, the file vault and member rows before the convo row, then
     * calls the base delete. Returns true only if the convo row was deleted; the earlier steps run
     * either way.
     */
    @Override
    public boolean delete()
    {
        Timber.i("Deleting convo with vGroupID: %s", this.vGroupID);

        SelrofenMessage.deleteAllMessages(this.vGroupID);

        SelrofenConvo.clearControlMessageInfo(this.vGroupID);

        SelrofenCore.coreContext.getFileVaultManager().deleteFileVault(this.vGroupID);

        for(SelrofenConvoUser u : getAllUsers()){
            u.delete();
        }

        boolean result = false;
        int count = SelrofenDBAdapter.getDatabase().delete(Schema.TABLE,String.format(Locale.US,"%s = ?",Schema._ID), new String[]{String.valueOf(this.id)});

        if(count > 0){
            result = true;
        }

        super.delete();

        return result;
    }

    /**
     * The base save must succeed and vGroupID must be set before anything is written.
     */
    @Override
    public boolean save()
    {
        if(!super.save()){
            return false;
        }

        if(TextUtils.isEmpty(this.vGroupID)){
            Timber.e("Unable to save convo, missing vGroupID");
            return false;
        }

        boolean result = false;

        ContentValues cv = new ContentValues();

        cv.put(Schema.KEY_vGroupID, this.vGroupID);
        cv.put(Schema.KEY_roomType, this.roomType.getValue());
        cv.put(Schema.KEY_name, this.name);
        cv.put(Schema.KEY_description, this.description);
        // TTL is stored in its encoded form, matching the decoding in the read paths.
        cv.put(Schema.KEY_ttl, SelrofenSession.activeSessionEncodeUserNumber(this.ttl, new SelrofenStatus(1)));
        cv.put(Schema.KEY_bor, this.bor);
        cv.put(Schema.KEY_isHidden, this.isHidden ? 1 : 0);
        cv.put(Schema.KEY_isSyncing, this.isSyncing ? 1 : 0);
        cv.put(Schema.KEY_hasOngoingCall, this.hasOngoingCall ? 1 : 0);
        cv.put(Schema.KEY_didValidateUsers, this.didValidateUsers ? 1 : 0);
        cv.put(Schema.KEY_lastUpdatedTimestamp, this.lastUpdateTimestamp);
        cv.put(Schema.KEY_convoReadTimestamp, this.lastConvoReadTimestamp);
        cv.put(Schema.KEY_messageReadTimestamp, this.lastMessageReadTimestamp);
        cv.put(Schema.KEY_unreadMessageCount,this.unreadMessageCount);
        cv.put(Schema.KEY_unreadMentionMessageCount,this.unreadMentionMessageCount);
        cv.put(Schema.KEY_notificationMode, this.notificationMode.getDatabaseValue());
        cv.put(Schema.KEY_enableNotificationContent, this.notificationContentEnabled ? 1 : 0);
        cv.put(Schema.KEY_lastOutgoingMessageTimestamp,this.lastOutgoingMessageTimestamp);
        cv.put(Schema.KEY_lastVisibleMessageID,this.lastVisibleMessageID);
        cv.put(Schema.KEY_convoPrivateSettings,this.convoPrivateSettingPayload);

        // A known id updates that row; otherwise replace inserts, and because vGroupID is UNIQUE
        // it overwrites any existing row with the same vGroupID, and the new row id becomes this
        // object's id.
        if(id != -1)
        {
            //Update
            int count = SelrofenDBAdapter.getDatabase().update(Schema.TABLE, cv, String.format(Locale.US,"%s = ?",Schema._ID), new String[]{String.valueOf(id)});
            result = count > 0;
        }
        else{
            //Create
            id = (int) SelrofenDBAdapter.getDatabase().replace(Schema.TABLE, null, cv);
            result = id != -1;
        }

        // Members are saved whether or not the convo row was written; a member with no vGroupID is
        // stamped with this one first.
        for(SelrofenConvoUser convoUser : getAllUsers()){

            if(convoUser.getVGroupID() == null){
                convoUser.setVGroupID(this.vGroupID);
            }

            convoUser.save();
        }

        if(!result){
            Timber.e("Unable to save convo %s", this.vGroupID);
        }

        return result;
    }

    /**
     * Two convos are equal when their vGroupIDs are equal, regardless of id or other fields.
     */
    @Override
    public boolean equals(Object that)
    {
        if (!(that instanceof SelrofenConvo)) {
            return false;
        }

        SelrofenConvo otherObject = (SelrofenConvo)that;
        return (otherObject.getVGroupID().equals(this.getVGroupID()));
    }

    /**
     * Chains state keys: the text is the previous state key as rendered by ByteString.toString, or
     * "0" if that key is empty, or nothing if there is no previous state record, followed by the
     * app ID and username hash. Returns the SHA-512 of that text's bytes.
     */
    public byte[] generateNewIdentifierStateKey()
    {
        StringBuilder sb = new StringBuilder();
        String appID = SelrofenSession.getActiveSession().getAppID();
        String uname = SelrofenSession.getActiveSession().getUsernameHash();

        SelrofenConvoRecoveryInfo lastControlMessageInfo = SelrofenConvo.getLastStateControlMessageInfo(this.getVGroupID());

        if(lastControlMessageInfo != null){
            byte [] identifierStateKey = lastControlMessageInfo.getIdentifierStateKey();

            if(identifierStateKey.length > 0){
                sb.append(ByteString.copyFrom(identifierStateKey).toString());
            }
            else{
                sb.append("0");
            }
        }

        sb.append(appID).append(uname);

        return SelrofenCore.coreContext.getCipher().generateSHA512(sb.toString().getBytes());
    }

    /**
     * Returns false only when both remote keys are given, the remote parent key and the local
     * state key are non-empty, the type isn't create-room and the two keys differ. Example: local
     * key A and remote parent B give false; an empty local key, or a create-room message, gives
     * true.
     */
    public boolean testIdentifierStateKey(SelrofenMsgType msgType, ByteString parentStateKey, ByteString identifierStateKey)
    {
        SelrofenConvoRecoveryInfo lastControlMessageInfo = SelrofenConvo.getLastStateControlMessageInfo(this.getVGroupID());

        byte [] localIdentifierStateKey = null;
        if(lastControlMessageInfo != null){
            localIdentifierStateKey = lastControlMessageInfo.getIdentifierStateKey();
        }

        byte [] remoteParentStateKey = null;

        if((parentStateKey != null) && (identifierStateKey != null)){
            remoteParentStateKey = parentStateKey.toByteArray();
        }

        if((remoteParentStateKey != null) && (remoteParentStateKey.length > 0)) {
            if ((localIdentifierStateKey != null) && (localIdentifierStateKey.length > 0)) {
                if(msgType != SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_CREATEROOM) {
                    if (Arrays.equals(remoteParentStateKey, localIdentifierStateKey)) {
                        Timber.d("Room State Key confirmed, new state will be applied to room/group");
                        return true;
                    } else {
                        Timber.e("Room State Key mismatch");
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Returns the lowest-weight security level among the members, using the level-0 entry as the
     * fallback.
     */
    @Override
    public SelrofenSecurityLevel getLowestSecurityLevel() {

        Session selrofenSession = SelrofenSession.getActiveSession();
        if (selrofenSession != null)
        {
            List<SelrofenSecurityLevel> securityLevels = selrofenSession.getSettings().getSecurityLevels();

            SelrofenSecurityLevel basicSecurityLevel = null;

            // If several entries have level 0, the last one becomes the basic level.
            for( SelrofenSecurityLevel  securityLevel : securityLevels) {
                if (securityLevel.getLevel() == 0) {
                    basicSecurityLevel = securityLevel;
                }
            }

            if (basicSecurityLevel != null)
            {
                SelrofenSecurityLevel convoSecurityLevel = null;

                for (SelrofenConvoUser user : getAllUsers())
                {
                    SelrofenSecurityLevel userSecurityLevel = null;
                    int userSecurityLevelId = user.getUser().getSecurityLevel();

                    // Id 0 maps to the basic level; other ids use the last entry with that
                    // securityId, and unknown ids fall back to the basic level.
                    if (userSecurityLevelId == 0) {
                        userSecurityLevel = basicSecurityLevel;
                    }
                    else {
                        for( SelrofenSecurityLevel  securityLevel : securityLevels) {
                            if (securityLevel.getSecurityId() == userSecurityLevelId) {
                                userSecurityLevel = securityLevel;
                            }
                        }
                    }
                    if (userSecurityLevel == null) {
                        userSecurityLevel = basicSecurityLevel;
                    }

                    int userSecurityLevelWeight = userSecurityLevel.getLevel();

                    // Keeps the lowest weight seen: members at weights 2, 0 and 1 give the
                    // weight-0 level. No session, no basic level, or no members returns null.
                    if ((convoSecurityLevel == null) || (userSecurityLevelWeight < convoSecurityLevel.getLevel())) {
                        convoSecurityLevel = userSecurityLevel;
                    }
                }
                return convoSecurityLevel;
            }
        }

        return null;
    }

    /**
     * Implemented in native code; the three call sites choose its arguments by room type.
     */
    private native static String activeSessionGetVGroupID(SelrofenUser[] users, boolean userIsSelf, SelrofenStatus status);

    /**
     * Serializes backups into one ConvoBackup protobuf: private chats become ConvoInfo entries
     * with participants and timers, every other type becomes a RoomInfo holding a State with
     * title, description, timers and per-member master flags.
     */
    private static byte[] selrofenConvoBackupCreate(SelrofenConvoBackup[] backups, long version)
    {
        ArrayList<ConvoBackupProto.ConvoBackup.ConvoInfo> convos = new ArrayList<>();
        ArrayList<ConvoBackupProto.ConvoBackup.RoomInfo> rooms = new ArrayList<>();

        for(SelrofenConvoBackup backup : backups){
            if(backup.getType() == SelrofenConvoBackup.SelrofenConvoInfoType.PRIVATE_CHAT.getValue()){
                ArrayList<MessageProto.MessageBody.Control.RoomMember> participants = new ArrayList<>();

                for(SelrofenConvoMember member : backup.getMembership()){
                    participants.add(MessageProto.MessageBody.Control.RoomMember.newBuilder()
                            .setIdhash(member.getUid())
                            .setName(member.getUname())
                            .build());
                }

                MessageProto.MessageBody.Control.Settings settings = MessageProto.MessageBody.Control.Settings.newBuilder()
                        .setTtl(backup.getTtl())
                        .setBor(backup.getBOR())
                        .build();

                ConvoBackupProto.ConvoBackup.ConvoInfo.Builder convoBuilder = ConvoBackupProto.ConvoBackup.ConvoInfo.newBuilder()
                        .setVGroupID(backup.getVgroupid())
                        .addAllParticipants(participants)
                        .setSettings(settings);

                // Private properties are parsed as ConvoPrivateProperties; an unparsable payload
                // is left out while the rest of the entry is kept.
                if(backup.getPrivatePropertiesPayload() != null){
                    try {
                        convoBuilder.setPrivateProperties(ConvoPrivatePropertiesProto.ConvoPrivateProperties.parseFrom(backup.getPrivatePropertiesPayload()));
                    } catch (Exception e) {
                        //Unparsable private properties are left out of the backup
                    }
                }

                convos.add(convoBuilder.build());
            }
            else{
                // Membership in this list sets each member's master flag, which
                // processConvoDownloadResponse reads back to rebuild the masters list.
                ArrayList<String> masters = new ArrayList<>(Arrays.asList(backup.getMasters()));
                ArrayList<MessageProto.MessageBody.Control.RoomMember> activeMembers = new ArrayList<>();

                for(SelrofenConvoMember member : backup.getMembership()){
                    activeMembers.add(MessageProto.MessageBody.Control.RoomMember.newBuilder()
                            .setIdhash(member.getUid())
                            .setName(member.getUname())
                            .setMaster(masters.contains(member.getUid()))
                            .build());
                }

                MessageProto.MessageBody.Control.Settings settings = MessageProto.MessageBody.Control.Settings.newBuilder()
                        .setTitle(backup.getTitle())
                        .setDesc(backup.getPurpose())
                        .setTtl(backup.getTtl())
                        .setBor(backup.getBOR())
                        .build();

                MessageProto.MessageBody.Control.State state = MessageProto.MessageBody.Control.State.newBuilder()
                        .setSettings(settings)
                        .addAllActiveMembers(activeMembers)
                        .build();

                ConvoBackupProto.ConvoBackup.RoomInfo.Builder roomBuilder = ConvoBackupProto.ConvoBackup.RoomInfo.newBuilder()
                        .setVGroupID(backup.getVgroupid())
                        .setState(state);

                if(backup.getPrivatePropertiesPayload() != null){
                    try {
                        roomBuilder.setPrivateProperties(ConvoPrivatePropertiesProto.ConvoPrivateProperties.parseFrom(backup.getPrivatePropertiesPayload()));
                    } catch (Exception e) {
                        //Unparsable private properties are left out of the backup
                    }
                }

                rooms.add(roomBuilder.build());
            }
        }

        return ConvoBackupProto.ConvoBackup.newBuilder()
                .setPlatformName("Android")
                .setPlatformVersion(Long.toString(SelrofenCore.coreContext.getProduct().getVersion()))
                .setVersion(version)
                .addAllConvos(convos)
                .addAllRooms(rooms)
                .build()
                .toByteArray();
    }

    /**
     * Builds the upload: the backup protobuf is encrypted with the session's remote cipher, and a
     * request is made from a JSON of session identity fields, the SHA-256 hex of the ciphertext
     * and the version. The request is encrypted with the session key and Base64-encoded; the
     * receipt holds that request string and the ciphertext.
     */
    public static SelrofenConvoBackupReceipt getConvoUploadString(SelrofenConvoBackup[] backups, long version, SelrofenStatus status)
    {
        SelrofenConvoBackupReceipt result = null;

        // No session, a null array or an empty array sets status to -1 and returns null.
        if((SelrofenSession.getActiveSession() == null) || (backups == null) || backups.length == 0){
            status.updateValue(-1);
            return result;
        }

        byte [] backupData = selrofenConvoBackupCreate(backups, version);

        if(backupData == null){
            status.updateValue(-1);
            return result;
        }

        CipherResult cipherResult = SelrofenSession.getActiveSession().getCryptoContext().cipherRemote(backupData);
        byte [] backupCipherData = cipherResult.serialize();

        if(backupCipherData == null){
            status.updateValue(-1);
            return result;
        }

        JSONObject jObj = new JSONObject();

        try {
            jObj.put("uname", SelrofenSession.getActiveSession().getUsernameHash());
            jObj.put("appid", SelrofenSession.getActiveSession().getAppID());
            jObj.put("devid", SelrofenSession.getActiveSession().getDeviceID());
            jObj.put("ctr", SelrofenSession.getActiveSession().getSessionID());
            jObj.put("hash", HexUtils.toHexString(SelrofenCore.coreContext.getCipher().generateSHA256(backupCipherData)));
            jObj.put("ver",version);
        } catch (JSONException e) {
            Timber.e(e);
            return result;
        }

        byte [] sessionKey = SelrofenSession.getActiveSession().getSessionKey();

        byte [] cipherSessionData = SelrofenCore.coreContext.getCipher().cipherSessionData(jObj.toString(), sessionKey);

        if(cipherSessionData == null){
            status.updateValue(-1);
            return result;
        }

        String requestString = Base64Utils.toBase64String(cipherSessionData);

        result = new SelrofenConvoBackupReceipt(requestString, backupCipherData);

        return result;
    }

    /**
     * The reply is read as a number of at most two bytes: "0" sets apiCode to 0, "12" to 12. A
     * null or longer reply, or one that isn't a number, such as an empty array, sets status to -1.
     */
    public static void activeSessionProcessConvoUploadResponse(byte[] uploadResponse, SelrofenAPICode apiCode, SelrofenStatus status)
    {
        if(uploadResponse == null || uploadResponse.length > 2){
            status.updateValue(-1);
            return;
        }

        try {
            String responseStr = new String(uploadResponse);
            int responseVal = Integer.parseInt(responseStr);
            apiCode.updateValue(responseVal);
        } catch (Exception e) {
            Timber.e(e);
            status.updateValue(-1);
        }
    }

    /**
     * Builds the same encrypted identity request as the upload, without hash or version. A null
     * cipher result returns null without setting status.
     */
    public static String activeSessionGetConvoDownloadString(SelrofenStatus status)
    {
        String result = null;

        if(SelrofenSession.getActiveSession() == null){
            status.updateValue(-1);
            return result;
        }

        JSONObject jObj = new JSONObject();

        try {
            jObj.put("uname", SelrofenSession.getActiveSession().getUsernameHash());
            jObj.put("appid", SelrofenSession.getActiveSession().getAppID());
            jObj.put("devid", SelrofenSession.getActiveSession().getDeviceID());
            jObj.put("ctr", SelrofenSession.getActiveSession().getSessionID());
        } catch (JSONException e) {
            Timber.e(e);
            return result;
        }

        byte [] sessionKey = SelrofenSession.getActiveSession().getSessionKey();

        byte [] cipherSessionData = SelrofenCore.coreContext.getCipher().cipherSessionData(jObj.toString(), sessionKey);

        if(cipherSessionData == null){
            return result;
        }

        result = Base64Utils.toBase64String(cipherSessionData);

        return result;
    }

    /**
     * Turns a download reply into backup records. Replies of two bytes or fewer are a numeric
     * code. Longer replies are decrypted with the session's remote cipher and parsed as a
     * ConvoBackup protobuf.
     */
    public static SelrofenConvoBackup[] processConvoDownloadResponse(byte[] downloadResponse, SelrofenStatus status)
    {
        SelrofenConvoBackup[] result = null;

        if((SelrofenSession.getActiveSession() == null) || (downloadResponse == null)){
            status.updateValue(-1);
            return result;
        }

        if(downloadResponse.length <= 2){

            try {
                String responseCodeStr = new String(downloadResponse);
                int responseCode = Integer.parseInt(responseCodeStr);

                // A code of 0 leaves status untouched and still returns null, so a null result
                // with an untouched status is not an error.
                if(responseCode != 0) {
                    status.updateValue(responseCode);
                }

            } catch (Exception e) {
                Timber.e(e);
                status.updateValue(-1);
            }

            return result;
        }

        CipherResult cipherResult = CipherResult.fromBuffer(downloadResponse);

        byte[] plaintextData = SelrofenSession.getActiveSession().getCryptoContext().decipherRemote(cipherResult);

        if(plaintextData == null){
            status.updateValue(-1);
            return result;
        }

        ArrayList<SelrofenConvoBackup> convoBackups = new ArrayList<>();

        try {

            ConvoBackupProto.ConvoBackup convoBackup = ConvoBackupProto.ConvoBackup.parseFrom(plaintextData);

            if(convoBackup == null){
                return result;
            }

            //process 1:1 convos
            for (ConvoBackupProto.ConvoBackup.ConvoInfo chatInfo : convoBackup.getConvosList()) {

                ArrayList<SelrofenConvoMember> membership = new ArrayList<>();

                for (MessageProto.MessageBody.Control.RoomMember member : chatInfo.getParticipantsList()) {
                    membership.add(new SelrofenConvoMember(member.getIdhash(), member.getName()));
                }
                RoomType roomType = getRoomTypeForVGroupID(chatInfo.getVGroupID());
                byte [] payload = null;

                if(chatInfo.hasPrivateProperties()){
                    payload = chatInfo.getPrivateProperties().toByteArray();
                }

                SelrofenConvoBackup convoBackup1 = new SelrofenConvoBackup(SelrofenConvoBackup.SelrofenConvoInfoType.fromRoomType(roomType).getValue(),
                                                                     membership.toArray(new SelrofenConvoMember[membership.size()]),
                                                                     chatInfo.getVGroupID(),
                                                                     chatInfo.getSettings().getTtl(),
                                                                     chatInfo.getSettings().getBor(),
                                                                     null,
                                                                     null,
                                                                     null,
                                                                     payload);
                convoBackups.add(convoBackup1);
            }

            //process secure rooms and group conversations
            for (ConvoBackupProto.ConvoBackup.RoomInfo roomInfo : convoBackup.getRoomsList()){
                ArrayList<SelrofenConvoMember> membership = new ArrayList<>();
                ArrayList<String> masters = new ArrayList<>();

                // Masters are rebuilt from the per-member master flag that selrofenConvoBackupCreate
                // writes.
                for (MessageProto.MessageBody.Control.RoomMember member : roomInfo.getState().getActiveMembersList()) {
                    membership.add(new SelrofenConvoMember(member.getIdhash(), member.getName()));
                    if (member.getMaster()) {
                        masters.add(member.getIdhash());
                    }
                }

                RoomType roomType = getRoomTypeForVGroupID(roomInfo.getVGroupID());
                byte [] payload = null;

                if(roomInfo.hasPrivateProperties()){
                    payload = roomInfo.getPrivateProperties().toByteArray();
                }

                SelrofenConvoBackup convoBackup1 = new SelrofenConvoBackup(SelrofenConvoBackup.SelrofenConvoInfoType.fromRoomType(roomType).getValue(),
                                                                     membership.toArray(new SelrofenConvoMember[membership.size()]),
                                                                     roomInfo.getVGroupID(),
                                                                     roomInfo.getState().getSettings().getTtl(),
                                                                     roomInfo.getState().getSettings().getBor(),
                                                                     roomInfo.getState().getSettings().getTitle(),
                                                                     roomInfo.getState().getSettings().getDesc(),
                                                                     masters.toArray(new String[masters.size()]),
                                                                     payload);
                convoBackups.add(convoBackup1);
            }
        } catch (InvalidProtocolBufferException e) {
            e.printStackTrace();
            status.updateValue(-1);
            return result;
        }

        result = convoBackups.toArray(new SelrofenConvoBackup[convoBackups.size()]);

        return result;
    }

    /**
     * Stores the bytes as given and marks the convo changed; save writes them to the private
     * settings BLOB column.
     */
    @Override
    public void setPrivatePropertiesPayload(byte[] data) {
        convoPrivateSettingPayload = data;
        changeMade();
    }

    @Override
    public byte[] getPrivatePropertiesPayload() {
        return convoPrivateSettingPayload;
    }
}
