package com.lanbetro.messaging.upload;

import com.lanbetro.messaging.SecureRoomManager;
import com.lanbetro.selrofen.FileParams;
import com.lanbetro.selrofen.SelrofenComposeCtx;
import com.lanbetro.selrofen.SelrofenConvoUser;
import com.lanbetro.selrofen.SelrofenMsgType;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Parameters used for sending a message
 */
public class UploadMessageParams {
    /**
     * The private constructor copies every field below from the builder except composeContext, so
     * a built object starts with the builder's defaults, not these. composeContext stays null
     * until setComposeContext is called.
     */
    private int messageID = -1;
    private SelrofenComposeCtx composeContext;
    private String vGroupID = "";
    private ArrayList<SelrofenConvoUser> recipients = new ArrayList<>();
    private SelrofenMsgType messageType = SelrofenMsgType.SELROFEN_MSGTYPE_UNSUPPORTED;
    private byte[] messagePayload = new byte[0];
    private long ttl = 0;
    private long bor = 0;
    private boolean saveOnly = false;
    private ArrayList<SelrofenConvoUser> targetUsers = new ArrayList<>();
    private boolean isNotificationReply = false;
    private boolean isAddToCall = false;
    /**
     * Built objects take the builder's default here, which is null, not this empty string, so a
     * reply ID read back may be null.
     */
    private String replyMessageID = "";
    private FileParams fileEncryptionParams;
    private SecureRoomManager.RoomOperation roomOperation;
    /**
     * This field has no initializer, but the builder defaults it to an empty string, so built
     * objects start with "" rather than null.
     */
    private String recoveryResponseAppIDHash;

    /**
     * Don't directly instantiate. Use builder
     *
     * @param builder - builder
     */
    private UploadMessageParams(Builder builder) {
        messageID = builder.messageID;
        vGroupID = builder.vGroupID;
        // The builder's lists and the payload array are taken by reference, not copied. Two
        // objects built from one builder share them, and later changes to a list passed to
        // Builder.setTargetUsers show up here.
        recipients = builder.recipients;
        messageType = builder.messageType;
        messagePayload = builder.messagePayload;
        ttl = builder.ttl;
        bor = builder.bor;
        saveOnly = builder.saveOnly;
        targetUsers = builder.targetUsers;
        isNotificationReply = builder.isNotificationReply;
        fileEncryptionParams = builder.fileEncryptionParams;
        roomOperation = builder.roomOperation;
        isAddToCall = builder.isAddToCall;
        recoveryResponseAppIDHash = builder.recoveryResponseAppIDHash;
        replyMessageID = builder.replyMessageID;
    }

    public int getMessageID() {
        return messageID;
    }

    public UploadMessageParams setMessageID(int messageID) {
        this.messageID = messageID;
        return this;
    }

    public String getvGroupID() {
        return vGroupID;
    }

    public UploadMessageParams setvGroupID(String vGroupID) {
        this.vGroupID = vGroupID;
        return this;
    }

    /**
     * Returns the internal list, so changes made through it alter these params.
     */
    public ArrayList<SelrofenConvoUser> getRecipients() {
        return recipients;
    }

    /**
     * Copies the collection so later changes to the argument do not reach these params. A null
     * collection throws NullPointerException.
     */
    public UploadMessageParams setRecipients(Collection<SelrofenConvoUser> recipients) {
        this.recipients = new ArrayList<>(recipients);
        return this;
    }

    public SelrofenMsgType getMessageType() {
        return messageType;
    }

    public UploadMessageParams setMessageType(SelrofenMsgType messageType) {
        this.messageType = messageType;
        return this;
    }

    /**
     * Returns the stored array itself, so writes to it alter the payload.
     */
    public byte[] getMessagePayload() {
        return messagePayload;
    }

    public UploadMessageParams setMessagePayload(byte[] messagePayload) {
        this.messagePayload = messagePayload;
        return this;
    }

    public long getTtl() {
        return ttl;
    }

    public UploadMessageParams setTtl(long ttl) {
        this.ttl = ttl;
        return this;
    }

    public long getBor() {
        return bor;
    }

    public UploadMessageParams setBor(long bor) {
        this.bor = bor;
        return this;
    }

    public boolean isSaveOnly() {
        return saveOnly;
    }

    /**
     * Unlike the chained setters above, this and several setters below return nothing and cannot
     * be chained.
     */
    public void setSaveOnly(boolean saveOnly) {
        this.saveOnly = saveOnly;
    }

    public ArrayList<SelrofenConvoUser> getTargetUsers() {
        return targetUsers;
    }

    public void setTargetUsers(Collection<SelrofenConvoUser> targetUsers) {
        this.targetUsers = new ArrayList<>(targetUsers);
    }

    public boolean isNotificationReply() {
        return isNotificationReply;
    }

    public void setNotificationReply(boolean notificationReply) {
        isNotificationReply = notificationReply;
    }

    public FileParams getFileEncryptionParams() {
        return fileEncryptionParams;
    }

    public void setFileEncryptionParams(FileParams fileEncryptionParams) {
        this.fileEncryptionParams = fileEncryptionParams;
    }

    /**
     * This is null when no room operation applies, which is the builder's default.
     */
    public SecureRoomManager.RoomOperation getRoomOperationEvent() {
        return roomOperation;
    }

    public UploadMessageParams setRoomOperationEvent(SecureRoomManager.RoomOperation roomOperation) {
        this.roomOperation = roomOperation;
        return this;
    }

    public SelrofenComposeCtx getComposeContext() {
        return composeContext;
    }

    public void setComposeContext(SelrofenComposeCtx composeContext) {
        this.composeContext = composeContext;
    }

    /**
     * Only the builder can set this flag, because the built object has no setter for it.
     */
    public boolean isAddToCall() {
        return isAddToCall;
    }

    public String getRecoveryResponseAppIDHash() {
        return recoveryResponseAppIDHash;
    }

    public void setRecoveryResponseAppIDHash(String recoveryResponseAppIDHash) {
        this.recoveryResponseAppIDHash = recoveryResponseAppIDHash;
    }

    public String getReplyMessageID() {
        return replyMessageID;
    }

    public void setReplyMessageID(String replyMessageID) {
        this.replyMessageID = replyMessageID;
    }

    /**
     * Builder class for UploadMessageParams
     */
    public static final class Builder {
        /**
         * The value stays -1 when no message ID is set.
         */
        private int messageID = -1;
        private String vGroupID = "";
        private ArrayList<SelrofenConvoUser> recipients = new ArrayList<>();
        private ArrayList<SelrofenConvoUser> targetUsers = new ArrayList<>();
        /**
         * The type stays SELROFEN_MSGTYPE_UNSUPPORTED unless the caller sets one.
         */
        private SelrofenMsgType messageType = SelrofenMsgType.SELROFEN_MSGTYPE_UNSUPPORTED;
        private byte[] messagePayload = new byte[0];
        private long ttl = 0L;
        private long bor = 0L;
        private boolean saveOnly = false;
        private boolean isNotificationReply = false;
        private boolean isAddToCall = false;
        private String recoveryResponseAppIDHash = "";
        private String replyMessageID = null;
        private FileParams fileEncryptionParams;
        private SecureRoomManager.RoomOperation roomOperation;

        /**
         * set the internal message ID
         * @param messageID - the message id
         * @return - builder
         */
        public Builder setMessageID(int messageID) {
            this.messageID = messageID;
            return this;
        }

        /**
         * set the vGroup
         * @param vGroupID - the vGroup ID
         * @return - builder
         */
        public Builder setvGroupID(String vGroupID) {
            this.vGroupID = vGroupID;
            return this;
        }

        /**
         * set the recipients of the message
         * @param recipients - the recipients list of the message
         * @return - builder
         */
        public Builder setRecipients(Collection<SelrofenConvoUser> recipients) {
            // Copied so the caller can keep changing its own collection. A null collection throws
            // NullPointerException.
            this.recipients = new ArrayList<>(recipients);
            return this;
        }

        /**
         * set the message type
         * @param messageType - message type
         * @return - builder
         */
        public Builder setMessageType(SelrofenMsgType messageType) {
            this.messageType = messageType;
            return this;
        }

        /**
         * set the message payload
         * @param messagePayload - message payload
         * @return - builder
         */
        public Builder setMessagePayload(byte[] messagePayload) {
            this.messagePayload = messagePayload;
            return this;
        }

        /**
         * set the TTL
         * @param ttl - ttl value
         * @return - builder
         */
        public Builder setTtl(long ttl) {
            this.ttl = ttl;
            return this;
        }

        /**
         * set the burn
         * @param bor - bor value
         * @return - builder
         */
        public Builder setBor(long bor) {
            this.bor = bor;
            return this;
        }

        /**
         * set save only
         * @param saveOnly - true to only save the message
         * @return - builder
         */
        public Builder setSaveOnly(boolean saveOnly) {
            this.saveOnly = saveOnly;
            return this;
        }

        /**
         * set the target user array for message
         * @param targetUsers - the target users to receive message
         * @return - builder
         */
        public Builder setTargetUsers(ArrayList<SelrofenConvoUser> targetUsers) {
            // Stored as given, not copied, so the built params share this list with the caller.
            this.targetUsers = targetUsers;
            return this;
        }

        /**
         * set if notification reply
         * @param isNotificationReply - true if is a notification reply
         * @return - builder
         */
        public Builder setNotificationReply(boolean isNotificationReply) {
            this.isNotificationReply = isNotificationReply;
            return this;
        }

        /**
         * set the file encryption parameters
         * @param fileEncryptionParams - file encryption parameters
         * @return - builder
         */
        public Builder setFileEncryptionParams(FileParams fileEncryptionParams) {
            this.fileEncryptionParams = fileEncryptionParams;
            return this;
        }

        /**
         * set the room operation type if there actually is one
         * @param roomOperation - the room operation
         * @return - builder
         */
        public Builder setRoomOperationEvent(SecureRoomManager.RoomOperation roomOperation) {
            this.roomOperation = roomOperation;
            return this;
        }

        /**
         * set whether the message is an add to call
         * @param isAddToCall - true if adding to a call
         * @return - builder
         */
        public Builder setAddToCall(boolean isAddToCall) {
            this.isAddToCall = isAddToCall;
            return this;
        }

        /**
         * set the recovery app id hash
         * @param recoveryResponseAppIDHash - the recovery app id hash
         * @return - builder
         */
        public Builder setRecoveryResponseAppIDHash(String recoveryResponseAppIDHash) {
            this.recoveryResponseAppIDHash = recoveryResponseAppIDHash;
            return this;
        }

        /**
         * set the identifier of the message being replied to
         * @param replyMessageID - message reply ID
         * @return - builder
         */
        public Builder setReplyMessageID(final String replyMessageID) {
            this.replyMessageID = replyMessageID;
            return this;
        }

        /**
         * Build UploadMessageParams with configuration
         *
         * @return -  a new UploadMessageParams object with set values.
         */
        public UploadMessageParams build() {
            // Each call makes a new object, but it shares the builder's current lists and payload
            // array with any object built earlier from the same builder.
            return new UploadMessageParams(this);
        }
    }
}
