/*
 * Maps one user's membership in one conversation to a row of the Selrofen_ConvoUser table, keyed
 * by the user's serverIDHash and the conversation's vGroupID, with a role and an optional
 * transitive trust key. Rows are loaded per conversation by getUsersForVGroupID. Setters flag a
 * change only when the value differs, and save writes the row back, inserting or updating
 * depending on doesConvoUserExist. The same object also converts to and from the protobuf
 * RoomMember, and equals and hashCode depend only on the serverIDHash and vGroupID pair.
 */
package com.lanbetro.selrofen;

import android.content.ContentValues;
import android.database.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.lanbetro.interfaces.SelrofenUserInterface;
import com.selrofen.proto.MessageProto;
import com.selrofen.utils.HexUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import timber.log.Timber;

/**
 * A class that represents the relationship between a user and a conversation.
 * Since a user can be a member of multiple conversations, we need to track the
 * relationship between each user and each conversation separately.
 */
public class SelrofenConvoUser extends SelrofenDBObject {

    /**
     * Column names and DDL for the table; the deprecated userID and convoID keys are not part of
     * CREATE_TABLE. The unique constraint spans serverIDHash, vGroupID and roleID, so one user may
     * hold one row per role in a conversation.
     */
    public final static class Schema implements BaseColumns {
        public static final String TABLE = "Selrofen_ConvoUser";

        public static final String KEY_serverIDHash = "serverIDHash";
        public static final String KEY_vGroupID = "vGroupID";
        public static final String KEY_roleID = "roleID";
        public static final String KEY_transitiveTrustKey = "transitiveTrustKey";

        @Deprecated
        public static final String KEY_userID = "userID";
        @Deprecated
        public static final String KEY_convoID = "convoID";

        public static final String INDEX_vGroupID = String.format("index_%s_%s", TABLE, KEY_vGroupID);

        public static final String CREATE_TABLE = String.format("CREATE TABLE %s (%s TEXT, %s TEXT, %s INTEGER, %s BLOB, FOREIGN KEY(%s) REFERENCES %s(%s), FOREIGN KEY(%s) REFERENCES %s(%s), UNIQUE (%s, %s, %s));",
            TABLE, KEY_serverIDHash, KEY_vGroupID, KEY_roleID, KEY_transitiveTrustKey,
            KEY_serverIDHash, "Selrofen_User", "serverIDHash",
            KEY_vGroupID, "Selrofen_Convo", "vGroupID",
            KEY_serverIDHash, KEY_vGroupID, KEY_roleID);

        /**
         * Index on vGroupID, the column that getUsersForVGroupID filters on.
         */
        public static final String CREATE_INDEX_VGROUPID = String.format("CREATE INDEX %s ON %s (%s)",
            INDEX_vGroupID, TABLE, KEY_vGroupID);
    }

    /**
     * Stored in roleID by ordinal and read back with values()[int], so MEMBER is 0 and MASTER is
     * 1; reordering or inserting constants would change the meaning of existing rows.
     */
    public enum Role {
        MEMBER,
        MASTER
    }

    /**
     * The hash of the server ID of the user in this relation
     */
    private String serverIDHash;
    /**
     * The vGroupID of the conversation in this relation
     */
    private String vGroupID;
    /**
     * The role of this user in the vGroupID conversation
     */
    private Role role;
    /**
     * The transitive trust key of this user in the conversation, or null.
     */
    private byte[] transitiveKey;

    protected static ArrayList<SelrofenConvoUser> getUsersForVGroupID(String vGroupID) {
        ArrayList<SelrofenConvoUser> convoUsers = new ArrayList<>();
        // A null or empty vGroupID logs an error and returns an empty list without touching the
        // database.
        if (TextUtils.isEmpty(vGroupID)) {
            Timber.e("Invalid vGroupID");
            return convoUsers;
        }

        Cursor cursor = SelrofenDBAdapter.getDatabase().query(Schema.TABLE, null,
            String.format("%s = ?", Schema.KEY_vGroupID),
            new String[]{vGroupID}, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                String serverIDHash = cursor.getString(cursor.getColumnIndex(Schema.KEY_serverIDHash));
                // Turns the stored ordinal back into a Role; an int outside 0..1 throws
                // ArrayIndexOutOfBoundsException.
                Role role = SelrofenConvoUser.Role.values()[cursor.getInt(cursor.getColumnIndex(Schema.KEY_roleID))];
                byte[] transitiveKey = cursor.getBlob(cursor.getColumnIndex(Schema.KEY_transitiveTrustKey));

                SelrofenConvoUser convoUser = new SelrofenConvoUser(serverIDHash, vGroupID, role, transitiveKey);
                // The constructor flags a change, so the flag is cleared here; a freshly loaded
                // row then makes save return false until a setter alters it.
                convoUser.needsSave = false;
                convoUsers.add(convoUser);
            }
            while (cursor.moveToNext());
        }
        cursor.close();

        return convoUsers;
    }

    public SelrofenConvoUser(String serverIDHash, String vGroupID, Role role, byte[] transitiveKey) {
        this.serverIDHash = serverIDHash;
        this.vGroupID = vGroupID;
        this.role = role;
        this.transitiveKey = transitiveKey;

        changeMade();
    }

    public String getServerIDHash() {
        return serverIDHash;
    }

    public String getVGroupID() {
        return vGroupID;
    }

    public void setVGroupID(String vGroupID) {
        // Calls equals on the argument, so a null vGroupID throws; an equal value leaves the
        // change flag alone.
        boolean didChange = !vGroupID.equals(this.vGroupID);
        this.vGroupID = vGroupID;
        if (didChange) {
            Timber.w("Setting new vGroupID %s for user %s", vGroupID, serverIDHash);
            changeMade();
        }
    }

    public byte[] getTransitiveKey() {
        return transitiveKey;
    }

    public void setTransitiveKey(byte[] transitiveKey) {
        // Arrays.equals compares contents and treats two nulls as equal, so setting the same key
        // again, or null over null, flags nothing; passing null clears the key.
        boolean didChange = !Arrays.equals(transitiveKey, this.transitiveKey);
        this.transitiveKey = transitiveKey;

        if (didChange) {
            if (transitiveKey != null) {
                String newTransitiveKey = HexUtils.toHexString(transitiveKey);
                Timber.w("Setting new transitive key in convo %s for user %s", vGroupID, serverIDHash);
                Timber.w("New transitive key: %s", newTransitiveKey);
            } else {
                Timber.w("Removing transitive key in convo %s for user %s", vGroupID, serverIDHash);
            }
            changeMade();
        }
    }

    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        boolean didChange = role != this.role;
        this.role = role;
        if (didChange) {
            changeMade();
        }
    }

    public SelrofenUserInterface getUser() {
        return SelrofenUser.getUserWithServerIDHash(serverIDHash);
    }

    public boolean isMember() {
        return role == Role.MEMBER;
    }

    public boolean isMaster() {
        return role == Role.MASTER;
    }

    /**
     * Empty inputs count as absent. Matches on serverIDHash and vGroupID only, ignoring role, and
     * is true when at least one row comes back.
     */
    protected static boolean doesConvoUserExist(String serverIDHash, String vGroupID) {
        if (TextUtils.isEmpty(serverIDHash) || TextUtils.isEmpty(vGroupID)) {
            Timber.e("Invalid serverIDHash or vGroupID");
            return false;
        }

        Cursor cursor = SelrofenDBAdapter.getDatabase().query(Schema.TABLE, null,
            String.format("%s = ? AND %s = ?", Schema.KEY_serverIDHash, Schema.KEY_vGroupID),
            new String[]{serverIDHash, vGroupID},
            null, null, null);
        boolean exists = cursor.moveToFirst();
        cursor.close();
        return exists;
    }


    public MessageProto.MessageBody.Control.RoomMember toRoomMember() {
        // The display name comes from the user record looked up by serverIDHash, and master is
        // true only for Role.MASTER.
        MessageProto.MessageBody.Control.RoomMember.Builder productBuilder = MessageProto.MessageBody.Control.RoomMember.newBuilder()
            .setName(getUser().getUserAlias())
            .setIdhash(serverIDHash)
            .setMaster(role == Role.MASTER);
        // pubkey stays unset when there is no key, which matches fromRoomMember: it reads
        // hasPubkey to choose between a key and null.
        if (transitiveKey != null) {
            productBuilder.setPubkey(ByteString.copyFrom(transitiveKey));
        }
        return productBuilder.build();
    }

    /**
     * Builds the relation from a received member: master gives MASTER and anything else gives
     * MEMBER, and a missing pubkey gives a null key. The result is flagged as changed so that save
     * writes it.
     */
    public static SelrofenConvoUser fromRoomMember(String vGroupID, MessageProto.MessageBody.Control.RoomMember roomMember) {
        SelrofenConvoUser product = new SelrofenConvoUser(
                roomMember.getIdhash(),
                vGroupID,
                roomMember.getMaster() ? Role.MASTER : Role.MEMBER,
                roomMember.hasPubkey() ? roomMember.getPubkey().toByteArray() : null);
        Timber.i("Parsed convo user %s with transitive key %s and role %s",
            product.serverIDHash, product.transitiveKey, product.role.name());
        product.changeMade();
        return product;
    }

    /**
     * Resolves each relation to its user record by serverIDHash, producing one entry per relation
     * in the collection's iteration order.
     */
    public static ArrayList<SelrofenUserInterface> convertToUsers(Collection<SelrofenConvoUser> convoUsers) {
        ArrayList<SelrofenUserInterface> userProducts = new ArrayList<>();
        for (SelrofenConvoUser convoUser : convoUsers) {
            userProducts.add(convoUser.getUser());
        }
        return userProducts;
    }

    protected ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        values.put(Schema.KEY_serverIDHash, serverIDHash);
        values.put(Schema.KEY_vGroupID, vGroupID);
        // Role is stored as its ordinal; for example, MASTER is stored as 1.
        values.put(Schema.KEY_roleID, role.ordinal());
        values.put(Schema.KEY_transitiveTrustKey, transitiveKey);
        return values;
    }

    @Override
    public boolean save() {
        // Nothing is written when no change is pending, the object is deleted or vGroupID is
        // empty; each of these cases returns false.
        if (!needsSave || isDeleted() || TextUtils.isEmpty(vGroupID)) {
            return false;
        }

        ContentValues values = toContentValues();

        boolean success;
        // The existence check uses the serverIDHash and vGroupID pair. For example, a MEMBER later
        // set to MASTER finds its row, and roleID is updated from 0 to 1 rather than a second row
        // being added. With CONFLICT_IGNORE, an insert that clashes returns -1, which counts as
        // failure.
        if (!SelrofenConvoUser.doesConvoUserExist(serverIDHash, vGroupID)) {
            success = SelrofenDBAdapter.getDatabase().insertWithOnConflict(Schema.TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE) > 0;
        } else {
            success = SelrofenDBAdapter.getDatabase().update(Schema.TABLE, values,
                String.format("%s = ? AND %s = ?", Schema.KEY_serverIDHash, Schema.KEY_vGroupID),
                new String[] {serverIDHash, vGroupID}) > 0;
        }
        // The change flag is cleared only on success, so the next save retries a failed write.
        if (success) {
            needsSave = false;
        }

        Timber.i("Saved user %s in convo %s: %b", serverIDHash, vGroupID, success);
        return success;
    }

    @Override
    public boolean delete() {
        // An object already deleted counts as success without another query.
        if (isDeleted) {
            return true;
        }

        // Removes every row for this user in this conversation, whatever its role, and marks the
        // object deleted through the superclass only when at least one row was removed.
        int rows = SelrofenDBAdapter.getDatabase().delete(Schema.TABLE,
            String.format("%s = ? AND %s = ?", Schema.KEY_serverIDHash, Schema.KEY_vGroupID),
            new String[]{serverIDHash, vGroupID});
        if (rows > 0) {
            super.delete();
        }
        Timber.i("Deleted user %s in convo %s: %b", serverIDHash, vGroupID, rows > 0);
        return rows > 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equality ignores role and transitive key: two relations for the same user and
        // conversation are equal even if one is MEMBER and the other MASTER.
        if (!(o instanceof SelrofenConvoUser)) {
            return false;
        }

        SelrofenConvoUser lhs = (SelrofenConvoUser) o;

        if (!this.getVGroupID().equals(lhs.getVGroupID())) {
            return false;
        }

        return this.getServerIDHash().equals(lhs.getServerIDHash());
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, so equal objects get equal hashes.
        int hash = getServerIDHash().hashCode();
        hash = 31 * hash + getVGroupID().hashCode();
        return hash;
    }

}
