/*
 * Declares the operations on one conversation: its IDs and name, room type, user roster, unread
 * and mention counters, read and update timestamps, TTL and burn-on-read values, notification
 * settings, draft text and control-message member lists. Users are reached as SelrofenConvoUser
 * objects. Messages appear only as SelrofenMessageInterface, for the last user-visible message and
 * for syncConvoState. Persistence goes through save, delete and cleanUpMessages, and save and
 * delete report their outcome as a boolean.
 */
package com.lanbetro.interfaces;

import com.google.protobuf.ByteString;
import com.lanbetro.db.SelrofenSecurityLevel;
import com.lanbetro.selrofen.NotificationMode;
import com.lanbetro.selrofen.SelrofenConvo;
import com.lanbetro.selrofen.SelrofenConvoBackup;
import com.lanbetro.selrofen.SelrofenConvoUser;
import com.lanbetro.selrofen.SelrofenMsgType;
import com.selrofen.proto.MessageProto;

import java.util.ArrayList;
import java.util.Collection;

public interface SelrofenConvoInterface {

    int getID();
    String getVGroupID();
    String getName();
    String getDescription();
    String getLastUpdateTimestampString();
    long getLastUpdateTimestamp();
    SelrofenConvo.RoomType getRoomType();
    /**
     * The plain unread count has increment, decrement, clear and set methods. The mention count
     * below has no clear method, so resetting it means calling setUnreadMentionMessageCount(0).
     */
    int getUnreadMessageCount();
    void incrementUnreadMessageCount();
    void decrementUnreadMessageCount();
    void clearUnreadMessageCount();
    void setUnreadMessageCount(int unreadMessageCount);
    int getUnreadMentionMessageCount();
    void incrementUnreadMentionMessageCount();
    void decrementUnreadMentionMessageCount();
    void setUnreadMentionMessageCount(int unreadMentionMessageCount);
    String getCurrentDraft();
    long getLastMessageReadTimestamp();
    long getLastConvoReadTimestamp();
    long getTTL();
    SelrofenConvoUser getSelfUser();
    ArrayList<SelrofenConvoUser> getAllUsers();
    /**
     * Users are keyed by their ID hash here and in removeUser(String). Both removeUser overloads
     * return a SelrofenConvoUser.
     */
    SelrofenConvoUser getUser(String userIDHash);
    void addUser(SelrofenConvoUser convoUser);
    void updateUser(SelrofenConvoUser convoUser);
    SelrofenConvoUser removeUser(SelrofenConvoUser convoUser);
    SelrofenConvoUser removeUser(String userIDHash);
    NotificationMode getNotificationMode();
    SelrofenSecurityLevel getLowestSecurityLevel();
    boolean getNotificationContentEnabled();
    SelrofenConvoUser getOneToOneUser();
    SelrofenConvoBackup getConvoBackup();
    long getBurnOnRead();
    boolean hasOngoingCall();
    byte[] getPrivatePropertiesPayload();
    ArrayList<SelrofenConvoUser> getMembers();
    ArrayList<SelrofenConvoUser> getMasters();
    public boolean isHidden();

    /**
     * Accepts any Collection, while getAllUsers, getMembers and getMasters all return ArrayList.
     */
    void setAllUsers(Collection<SelrofenConvoUser> users);
    void setID(int id);
    void setVGroupID(String vGroupID);
    void setName(String name);
    void setDescription(String description);
    void setLastUpdateTimestamp(long lastUpdateTimestamp);
    /**
     * The second overload adds an executeAutomatically flag. The one-argument form gives the
     * caller no say over that choice.
     */
    void setLastUpdateTimestamp(long lastUpdateTimestamp, boolean executeAutomatically);
    void setRoomType(SelrofenConvo.RoomType roomType);
    void setCurrentDraft(String currentDraft);
    void setLastMessageReadTimestamp(long lastMessageReadTimestamp);
    void setLastConvoReadTimestamp(long lastConvoReadTimestamp);
    void setTTL(long ttl);
    /**
     * isSecureRoom is a query placed among the setters. getLowestSecurityLevel gives the level as
     * a SelrofenSecurityLevel instead.
     */
    boolean isSecureRoom();
    void setNotificationMode(final NotificationMode notificationMode);
    void setNotificationContentEnabled(boolean notificationContentEnabled);
    void setBurnOnRead(long burnOnRead);
    void setPrivatePropertiesPayload(byte[] payload);
    void setHasOngoingCall(boolean hasOngoingCall);
    void setHidden(boolean isHidden);

    /**
     * The key comes back as byte[], but testIdentifierStateKey takes its control bytes and key as
     * protobuf ByteString. Callers therefore convert between the two, for example with
     * ByteString.copyFrom.
     */
    byte[] generateNewIdentifierStateKey();
    boolean testIdentifierStateKey(SelrofenMsgType messageType, ByteString controlBytes, ByteString controlMessageIdentifierKey);
    boolean didValidateUsers();
    void setDidValidateUsers(boolean didValidateUsers);
    /**
     * The last user-visible message can be set directly, or recomputed with
     * refreshLastUserVisibleMessage, which takes no argument.
     */
    SelrofenMessageInterface getLastUserVisibleMessage();
    void setLastUserVisibleMessage(SelrofenMessageInterface lastUserVisibleMessage);
    void refreshLastUserVisibleMessage();
    /**
     * These return protobuf RoomMember and Settings types taken from the control-message form,
     * unlike getMembers and getMasters, which return SelrofenConvoUser lists.
     */
    ArrayList<MessageProto.MessageBody.Control.RoomMember> getControlMessageMasters();
    ArrayList<MessageProto.MessageBody.Control.RoomMember> getControlMessageMembers();
    MessageProto.MessageBody.Control.Settings getControlMessageSettings();
    boolean isGroupConversation();
    boolean isPrivateChat();
    void setLastOutgoingMessageTimestamp(long lastOutgoingMessageTimestamp);
    long getLastOutgoingMessageTimestamp();
    boolean save();
    boolean delete();
    void cleanUpMessages();
    /**
     * The syncing flag is a plain getter and setter pair. syncConvoState takes one message and
     * returns a boolean outcome.
     */
    boolean isSyncing();
    void setSyncing(boolean syncing);
    boolean syncConvoState(SelrofenMessageInterface message);

}
