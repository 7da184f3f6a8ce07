/*
 * Declares the operations on one stored message: server and local IDs, timestamps, type and class,
 * payload and decrypt key, sender and sending app, read and sent states, TTLs, flags, cached text
 * and pending actions. Protobuf views of the content come from getSecureFileTransferMessage,
 * getLocation and getDimension. Changes are persisted with save. Removal has two forms, delete and
 * deleteMessageOnly, and both return a boolean.
 */
package com.lanbetro.interfaces;

import com.lanbetro.messaging.pending.PendingAction;
import com.lanbetro.selrofen.SelrofenApp;
import com.lanbetro.selrofen.SelrofenMessage;
import com.lanbetro.selrofen.SelrofenMsgClass;
import com.lanbetro.selrofen.SelrofenMsgType;
import com.lanbetro.selrofen.SelrofenUser;
import com.lanbetro.selrofen.enterprise.control.VideoVerificationMessage;
import com.selrofen.proto.MessageProto;

import java.util.List;

public interface SelrofenMessageInterface {

    public int getID();
    public String getSrvMsgID();
    public long getMsgTimestamp();
    public SelrofenMsgType getMessageType();
    public SelrofenMsgClass getMsgClass();
    public String getFileGUID();
    public byte[] getMessagePayload();
    public byte[] getDecryptKey();
    public SelrofenUser getSender();
    public SelrofenApp getSenderApp();
    public SelrofenMessage.ReadState getReadState();
    public SelrofenMessage.SentState getSentState();
    public long getBurnOnReadTTL();
    public long getPlaintextTTL();
    public boolean isRead();
    public boolean isInbox();
    public boolean isStarred();
    public boolean isHidden();
    public boolean isUserMentioned();
    public long getUsec();
    public String getVGroupId();
    public VideoVerificationMessage getVideoVerificationMessage();
    public List<PendingAction> getPendingActions();
    public long getReadtime();
    /**
     * The cached text and key sit beside the payload. No setter for either is declared here; the
     * only related mutator is clearCachedText.
     */
    public String getCachedText();
    public byte[] getCachedKey();
    public long getExpirationTime();
    public long getLastEditTimestamp();
    public long getTimeRemaining();
    public String getFileMessageText();
    public String getControlMessageText();
    public byte[] getControlMessageIdentifierKey();
    public boolean isDeleted();

    void clearCachedText();

    public void setSrvMsgID(String srvMsgID);
    public void setMsgTimestamp(long msgTimestamp);
    public void setMessagePayload(byte[] messagePayload);
    public void setReadState(SelrofenMessage.ReadState readState);
    /**
     * The second overload carries a read time along with the state, matching getReadtime. The
     * one-argument form takes no time.
     */
    public void setReadState(SelrofenMessage.ReadState readState, long readTime);
    public void setSentState(SelrofenMessage.SentState sentState);
    public void setBurnOnReadTTL(long burnOnReadTTL);
    public void setPlaintextTTL(long plaintextTTL);
    public void setIsStarred(boolean isStarred);
    public void setHidden(boolean isHidden);
    public void setIsUserMentioned(boolean isUserMentioned);
    public void setUsec(long usec);
    /**
     * The casing differs from getVGroupId (setvGroupID versus getVGroupId), so a search for this
     * pair needs both spellings.
     */
    public void setvGroupID(String vGroupId);
    public void setPendingActions(List<PendingAction> pendingActions);
    public void setLastEditTimestamp(long lastEditTimestamp);

    public boolean deleteMessageOnly();
    public boolean delete();
    public boolean save();
    /**
     * Redeclaring equals here does not force implementers to override it, because every class
     * already inherits equals from Object.
     */
    public boolean equals(Object message);

    public long fullTimestampMicros();
    public long fullTimestampMillis();
    MessageProto.MessageBody.File getSecureFileTransferMessage();
    MessageProto.MessageBody.Location getLocation();
    void changeMade();
    void cleanupDownloadedFiles();
    boolean needsCleanup();
    boolean isIndestructible();
    MessageProto.MessageBody.File.ImageMeta getDimension();
}
