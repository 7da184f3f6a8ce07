package com.lanbetro.selrofen;

import com.selrofen.util.ExcludeFromJacocoGeneratedReport;

/**
 * Message information for creating SelrofenMessages from
 */
public class SelrofenSyncMsgInfo {
    private String msgId;
    private byte[] msgKey;
    private String userIdHash;
    private String appIdHash;
    private String msgType;
    private long timestamp;

    public SelrofenSyncMsgInfo(String msgID, byte[] msgKey, String userIdHash, String appIdHash, SelrofenMsgType msgType, long timestamp) {
        this.msgId = msgID;
        this.msgKey = msgKey;
        this.userIdHash = userIdHash;
        this.appIdHash = appIdHash;
        // msgType must not be null; only its string form is kept, and getMsgType converts it back
        // on each call.
        this.msgType = msgType.getMsgTypeString();
        this.timestamp = timestamp;
    }

    /**
     * Gets msg id.
     *
     * @return the msg id
     */
    public String getMsgId() {
        return msgId;
    }

    /**
     * The constructor keeps the caller's array and this returns that same array, so changes by
     * either side show up in both.
     */
    public byte[] getMsgKey() {
        return msgKey;
    }

    public String getUserIdHash() {
        return userIdHash;
    }

    public String getAppIdHash() {
        return appIdHash;
    }

    public SelrofenMsgType getMsgType() {
        return SelrofenMsgType.getMsgType(msgType);
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Returns the SelrofenInbox represented by this entry
     * @param vgroupID - vgroupId of this message
     * @param errRef - error ref
     * @return SelrofenInbox representing this entry
     */
    @ExcludeFromJacocoGeneratedReport
    public SelrofenInbox toInbox(String vgroupID, SelrofenStatus errRef) {
        // Builds the inbox natively from this info; errors are reported through errRef.
        return createMessageFromInfo(vgroupID, errRef);
    }

    /**
     * Creates a SelrofenInbox message object from this message info.
     * @param vgroupID - vgroupId of this message
     * @param aRef - error ref
     * @return the SelrofenInbox Object
     */
    private native SelrofenInbox createMessageFromInfo(String vgroupID, SelrofenStatus aRef);

}
