/*
 * Builds an outgoing message from a database row, from explicit fields, from an inbox message or
 * from a backup entry, and saves it back to the Selrofen_Message table. A new outbox carries a
 * tempID until setSrvMsgID gives it a server ID and starts its ttl or burn-on-read timer.
 * setReadState can pull that expiry earlier. needsCleanup, isIndestructible and getTimeRemaining
 * read ocleanupTime against the app clock to decide when the message is due. save writes every
 * field, and the row constructor reads the same columns back.
 */
package com.lanbetro.selrofen;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanbetro.SelrofenCore;
import com.selrofen.proto.ConvoBackupProto;
import com.selrofen.proto.MessageProto;

import java.util.Random;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Outgoing message stored as a row of Selrofen_Message. ocleanupTime is the absolute expiry in the
 * same seconds as msgTimestamp, and 0 means no timer has started. uploadMSN and obor use -1 for
 * unset.
 */
public class SelrofenOutbox extends SelrofenMessage {
    private long uploadMSN = -1;
    private long ocleanupTime = 0;
    private long ottl = 0;
    private long obor = -1;
    private String tempID = null;

    /**
     * Reads the row whose _id equals outboxID and copies each column into the fields; id is
     * assigned only inside the loop, so the check after it logs when no row matched.
     */
    public SelrofenOutbox(int outboxID) {
        Cursor dbCursor = SelrofenDBAdapter.getDatabase().query("Selrofen_Message", null,
            String.format("%s = ?", "_id"),
            new String[]{String.valueOf(outboxID)}, null, null, null);
        while (dbCursor.moveToNext()) {
            int index = dbCursor.getColumnIndex("vGroupID");
            vGroupID = dbCursor.getString(index);

            index = dbCursor.getColumnIndex("messageID");
            srvMsgID = dbCursor.getString(index);

            index = dbCursor.getColumnIndex("uploadMSN");
            uploadMSN = dbCursor.getLong(index);

            index = dbCursor.getColumnIndex("timestamp");
            msgTimestamp = dbCursor.getLong(index);

            index = dbCursor.getColumnIndex("messageType");
            msgType = dbCursor.getString(index);

            index = dbCursor.getColumnIndex("messagePayload");
            messagePayload = dbCursor.getBlob(index);

            index = dbCursor.getColumnIndex("pendingPayload");
            pendingPayload = dbCursor.getBlob(index);

            index = dbCursor.getColumnIndex(
                "ttlDestructTime");
            ocleanupTime = dbCursor.getLong(index);

            index = dbCursor.getColumnIndex("messageIDTemp");
            tempID = dbCursor.getString(index);

            index = dbCursor.getColumnIndex("ttl");
            ottl = dbCursor.getLong(index);

            index = dbCursor.getColumnIndex("sentState");
            // Both states are stored as ordinals by save, so reordering the SentState or ReadState
            // constants changes how existing rows decode.
            sentState = SentState.values()[dbCursor.getInt(index)];

            index = dbCursor.getColumnIndex("readState");
            readState = ReadState.values()[dbCursor.getInt(index)];

            index = dbCursor.getColumnIndex("cachedKey");
            cachedKey = dbCursor.getBlob(index);

            index = dbCursor.getColumnIndex(
                "cachedText");
            cachedText = dbCursor.getString(index);

            index = dbCursor.getColumnIndex("ttl");
            // The ttl column is read twice, filling both ottl and the inherited plainTextTTL with
            // the same value.
            plainTextTTL = dbCursor.getLong(index);

            index = dbCursor.getColumnIndex("senderAppIDHash");
            senderAppID = dbCursor.getString(index);

            index = dbCursor.getColumnIndex("senderUserIDHash");
            senderUserID = dbCursor.getString(index);

            index = dbCursor.getColumnIndex("timestampUsec");
            usec = dbCursor.getLong(index);

            index = dbCursor.getColumnIndex("bor");
            obor = dbCursor.getLong(index);

            index = dbCursor.getColumnIndex("isStarred");
            isStarred = dbCursor.getInt(index) != 0;

            index = dbCursor.getColumnIndex("isHidden");
            isHidden = dbCursor.getInt(index) != 0;

            index = dbCursor.getColumnIndex(
                "lastEditTimestamp");
            lastEditTimestamp = dbCursor.getLong(index);

            id = outboxID;

            // A pending burn-on-read time replaces the cleanup time if it is earlier or no timer
            // has started. For example, cleanup 500 and borDestruct 300 gives 300. Either way it
            // is cleared to -1 and marked changed, so the next save folds it in.
            index = dbCursor.getColumnIndex(
                "borDestructTime");
            final long burnOnReadDestructTime = dbCursor.getLong(index);
            if (burnOnReadDestructTime > 0
                && (ocleanupTime <= 0 || burnOnReadDestructTime < ocleanupTime)) {
                ocleanupTime = burnOnReadDestructTime;
                this.burnOnReadDestructTime = -1;
                changeMade();
            } else if (burnOnReadDestructTime > 0) {
                this.burnOnReadDestructTime = -1;
                changeMade();
            }
        }
        dbCursor.close();

        if (this.id == -1) {
            Timber.e("Unable to find outbox in the database with id: %d", outboxID);
        }
    }

    /**
     * Marks the message as already sent and read; vGroupID, srvMsgID and id are left for later
     * calls to fill.
     */
    public SelrofenOutbox(long msgTimestamp, String msgType, String tempID, long ttl, long bor,
            byte[] payload, byte[] cachedKey, String userHash, String appHash) {
        this.msgTimestamp = msgTimestamp;
        this.msgType = msgType;
        this.messagePayload = payload;
        this.cachedKey = cachedKey;
        this.ottl = ttl;
        this.obor = bor;
        this.tempID = tempID;
        senderUserID = userHash;
        senderAppID = appHash;
        plainTextTTL = ottl;
        readState = ReadState.READ;
        sentState = SentState.SENT;
    }

    public SelrofenOutbox(SelrofenInbox inbox) {
        // A random integer becomes the tempID, so the copy has a temporary ID until the server ID
        // is applied below.
        this(inbox.msgTimestamp, inbox.msgType, Integer.toString((new Random()).nextInt()),
            inbox.plainTextTTL, inbox.bor, inbox.messagePayload, inbox.cachedKey,
            inbox.senderUserID, inbox.senderAppID);
        vGroupID = inbox.vGroupID;
        usec = inbox.usec;
        setSrvMsgID(inbox.srvMsgID);  //<- sets ocleanupTime from ottl or obor
    }

    /**
     * Restores a message from a conversation backup, with the sender's appID and key taken only
     * when control info is present.
     */
    public SelrofenOutbox(final String vGroupId,
        final ConvoBackupProto.ConvoBackup.Message inputMessage) {
        // Splits the microsecond timestamp, e.g. 1500000123 µs gives 1500 seconds and 123 µs.
        final long timestampSeconds =
            TimeUnit.MICROSECONDS.toSeconds(inputMessage.getTimestamp());
        final long timestampMicroSec =
            inputMessage.getTimestamp() - TimeUnit.SECONDS.toMicros(timestampSeconds);

        this.vGroupID = vGroupId;

        this.srvMsgID = inputMessage.getIdentifier();
        this.senderUserID = inputMessage.getUserSender().toStringUtf8();

        this.msgTimestamp = timestampSeconds;
        this.usec = timestampMicroSec;

        this.plainTextTTL = 0;
        this.ottl = plainTextTTL;

        this.obor = inputMessage.getBor();

        // An unknown backup type maps to UNSUPPORTED, so msgType becomes "0".
        this.msgTypeEnum = SelrofenMsgType.getMsgType(inputMessage.getMessageType());
        this.msgType = this.msgTypeEnum.getMsgTypeString();

        this.messagePayload = inputMessage.getContent().toByteArray();
        this.ocleanupTime = inputMessage.getExpiration();
        this.burnOnReadDestructTime = inputMessage.getExpiration();
        this.sentState = SentState.SENT;
        this.readState = ReadState.READ;
        this.isStarred = inputMessage.getIsStarred();

        // The TTL is rebuilt as expiry minus send time, e.g. expiration 1600 and timestamp 1500
        // give a TTL of 100.
        if (inputMessage.getExpiration() > 0) {
            this.plainTextTTL = inputMessage.getExpiration() - timestampSeconds;
            this.ottl = this.plainTextTTL;
        }

        if (inputMessage.hasControlInfo()) {
            this.senderAppID = inputMessage.getControlInfo().getAppSenderId().toStringUtf8();
            this.cachedKey = inputMessage.getControlInfo().getMessageKey().toByteArray();
        }
    }

    public void setCachedKey(byte[] cacheKey) {
        cachedKey = cacheKey;
        changeMade();
    }

    public void resetCleanupTime() {
        // 0 means no timer has started, so needsCleanup returns false until a new cleanup time is
        // set.
        ocleanupTime = 0;
    }

    /**
     * Temp messages still waiting for a timer, messages whose timer has not started, and
     * indestructible messages, are never cleaned up. Any other message is due once no time remains.
     */
    @Override
    public boolean needsCleanup() {
        if ((isTemp() && isWaitingForDestructTime()) || ocleanupTime <= 0 || isIndestructible()) {
            return false;
        }
        // getTimeRemaining returns 1 when there is no active session, so nothing is due without
        // one.
        return getTimeRemaining() == 0;
    }

    @Override
    public void setReadState(ReadState state) {
        setReadState(state, SelrofenCore.coreContext.getAppClock().getCurrentTime());
    }

    @Override
    public void setReadState(ReadState state, final long readTimeStamp) {
        super.setReadState(state);
        if (srvMsgID != null && !srvMsgID.isEmpty() && readState == ReadState.READ &&
            obor > 0) {
            Timber.i(
                "Starting message burn with timestamp: %d, bor: %d, read timestamp: %d",
                msgTimestamp, obor, readTimeStamp);
            long calculatedTimeToBurn = readTimeStamp + obor;
            if (ocleanupTime > 0) {
                ocleanupTime =
                    (ocleanupTime < calculatedTimeToBurn) ? ocleanupTime : calculatedTimeToBurn;
            } else {
                ocleanupTime = calculatedTimeToBurn;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SelrofenOutbox)) {
            return false;
        }
        SelrofenOutbox other = (SelrofenOutbox) o;
        // A temporary message has no server ID to compare, so it matches only an outbox with the
        // same database id.
        if (isTemp() || other.isTemp()) {
            return other.getID() == getID();
        }
        return super.equals(o);
    }

    @Override
    public void setPlaintextTTL(long plainTextTTL) {
        // Writes ottl, which save stores in the ttl column; the inherited plainTextTTL field is
        // not updated here.
        ottl = plainTextTTL;
        changeMade();
    }

    @Override
    public boolean isIndestructible() {
        // Control and key-validation messages, those with no payload or group, and those with
        // neither bor nor ttl never expire.
        return getMessagePayload() == null || vGroupID == null
            || getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL
            || getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION
            || (obor <= 0 && ottl == 0);
    }

    @Override
    public long getTimeRemaining() {
        if (SelrofenSession.getActiveSession() == null) {
            return 1;
        }
        // Clamped at 0 once the expiry has passed, e.g. expiration 1060 at clock 1070 gives 0.
        // Because ocleanupTime is 0 while no timer has started, needsCleanup checks for that case
        // before this runs.
        long timeRemaining = getExpirationTime() - SelrofenCore.coreContext.getAppClock().getCurrentTime();
        if (timeRemaining < 0) {
            return 0;
        }
        return timeRemaining;
    }

    @Override
    public long getExpirationTime() {
        return ocleanupTime;
    }

    public long getUploadMSN() {
        return uploadMSN;
    }

    public void setUploadMSN(long uploadMSN) {
        this.uploadMSN = uploadMSN;
        changeMade();
    }

    public boolean isTemp() {
        return srvMsgID == null && tempID != null;
    }

    public boolean isWaitingForDestructTime() {
        return ottl > 0 && ocleanupTime <= 0;
    }

    @Override
    public boolean save() {
        // The superclass save runs first, and a false result there stops this row from being
        // written.
        if (!super.save()) {
            return false;
        }
        Timber.d("Saving outbox with ID: " + srvMsgID);
        ContentValues values = new ContentValues();
        values.put("vGroupID", vGroupID);
        values.put("messageID", srvMsgID);
        values.put("messageClass",
            SELROFEN_OUTBOX_MSG_CLASS);
        values.put("timestamp", msgTimestamp);
        values.put("messageType", msgType);
        values.put("ttlDestructTime", ocleanupTime);
        values.put("ttl", ottl);
        values.put("messageIDTemp", tempID);
        values.put("messagePayload", messagePayload);
        values.put("sentState", sentState.ordinal());
        values.put("readState", readState.ordinal());
        values.put("cachedKey", cachedKey);
        values.put("senderAppIDHash", senderAppID);
        values.put("senderUserIDHash", senderUserID);
        values.put("timestampUsec", usec);
        values.put("bor", obor);
        values.put("borDestructTime",
            burnOnReadDestructTime);
        values.put("isStarred", isStarred);
        values.put("isHidden", isHidden);
        values.put("lastEditTimestamp",
            lastEditTimestamp);
        values.put("uploadMSN", uploadMSN);
        // callEventID and pendingPayload are reset to null so stale column values are cleared
        // unless the code below sets them.
        values.put("callEventID", (String) null);
        values.put("pendingPayload", (byte[]) null);
        // Extract call event id if needed
        if (this.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_CALL) {
            // A payload that fails to parse is only logged, and callEventID stays null.
            try {
                MessageProto.MessageBody messageBody = MessageProto.MessageBody.parseFrom(messagePayload);
                if (messageBody.hasCallmessage()) {
                    final MessageProto.MessageBody.CallMessage callMessage =
                        messageBody.getCallmessage();
                    if (callMessage.hasStartInfo()) {
                        Timber.d("Saving call eventID %s from call start info",
                            callMessage.getStartInfo().getEventID());
                        values.put("callEventID",
                            callMessage.getStartInfo().getEventID());
                    }
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        if (this.pendingPayload != null && this.pendingPayload.length > 0) {
            values.put("pendingPayload", this.pendingPayload);
        }

        if (getSentState() == SentState.SENT) {
            // Populate the cached text for sent messages
            getCachedText();
        }

        values.put("cachedText", cachedText);

        if (id != -1) {
            String[] whereArgs = {String.valueOf(id)};
            SelrofenDBAdapter.getDatabase()
                .update("Selrofen_Message", values,
                    "_id= ?",
                    whereArgs);
        } else {
            // replace returns -1 on failure; the row id is narrowed to int to fit the id field.
            id = (int) SelrofenDBAdapter.getDatabase()
                .replace("Selrofen_Message", null, values);
            if (id > -1) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setSrvMsgID(String srvMsgID) {
        // isTemp depends on srvMsgID still being null, so this block must run before
        // super.setSrvMsgID. A set bor replaces the ttl expiry, e.g. timestamp 1000, ttl 300 and
        // bor 60 give 1060 rather than 1300.
        if (isTemp()) {
            tempID = null;
            if (ottl > 0) {
                ocleanupTime = msgTimestamp + ottl;
            }
            if (obor > 0) {
                //Just assume the user has read the outgoing message when it was sent
                Timber.i(
                    "Starting message burn with timestamp: %d, bor: %d, read timestamp: %d",
                    msgTimestamp, obor, msgTimestamp);
                ocleanupTime = msgTimestamp + obor;
            }
        }
        super.setSrvMsgID(srvMsgID);
    }

    @Override
    public String getSrvMsgID() {
        // While temporary, the tempID stands in for the server ID, so callers get a non-null ID.
        return isTemp() ? tempID : srvMsgID;
    }

    @Override
    public String getVGroupId() {
        return vGroupID;
    }

    @Override
    public String toString() {
        return "[ vGroupID: " + vGroupID + " cleanup time: " + ocleanupTime + " timestamp: "
            + msgTimestamp + " type: " + msgType + " ]";
    }

    public long getTTL() {
        return ottl;
    }

    @Override
    public boolean delete() {
        return super.delete();
    }

    @Override
    public long getBurnOnReadTTL() {
        return obor;
    }

    @Override
    public void setBurnOnReadTTL(long inBor) {
        obor = inBor;
    }
}
