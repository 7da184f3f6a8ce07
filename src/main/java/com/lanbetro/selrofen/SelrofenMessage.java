/*
 * Models one row of the Selrofen_Message table: the message's decoded fields in memory, plus its
 * MessageBody protobuf payload and its pending actions, each kept as a byte array. Text, file
 * data, keys, locations and control-message labels are parsed from the payload only when first
 * asked for, and most are cached in fields. Many setters only call changeMade(), while a few also
 * call save() at once. The delete methods remove the row, cancel the message's notification and
 * post events. Static helpers query the table by cursor, rebuild each row as SelrofenInbox or
 * SelrofenOutbox from its messageClass value, and delete rows in bulk; others format day labels,
 * and Schema holds the table's SQL.
 */
package com.lanbetro.selrofen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.lanbetro.R;
import com.lanbetro.SelrofenCore;
import com.lanbetro.interfaces.SelrofenConvoInterface;
import com.lanbetro.interfaces.SelrofenMessageInterface;
import com.lanbetro.messaging.MessageDeleteEvent;
import com.lanbetro.messaging.pending.PendingAction;
import com.lanbetro.util.CoreUtils;
import com.lanbetro.selrofen.SelrofenConvo.RoomType;
import com.lanbetro.selrofen.enterprise.control.ControlMessageUtil;
import com.lanbetro.selrofen.enterprise.control.VideoVerificationMessage;
import com.selrofen.bugreporter.SelrofenBugReporter;
import com.selrofen.files.FileManager;
import com.selrofen.messaging.AudioMessageDeleteEvent;
import com.selrofen.proto.LinkProto.Link;
import com.selrofen.proto.MessageProto;
import com.selrofen.proto.MessageProto.MessageBody;
import com.selrofen.proto.MessageProto.MessageBody.File;
import com.selrofen.session.Session;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Abstract base for the two row kinds, SelrofenInbox and SelrofenOutbox, which the static helpers
 * build from a local row id. getBurnOnReadTTL is left to them. Two instances are equal only when
 * they share a non-null server message id.
 */
public abstract class SelrofenMessage extends SelrofenDBObject implements SelrofenMessageInterface
{
    /**
     * Values stored in the messageClass column; they decide whether a row is loaded as SelrofenInbox
     * or SelrofenOutbox.
     */
    public static final int SELROFEN_INBOX_MSG_CLASS = 1;
    public static final int SELROFEN_OUTBOX_MSG_CLASS = 2;

    /// ======================================================
    /// Instance Variables
    /// ======================================================

    protected String vGroupID = null;
    /**
     * Resolved sender, cached after the first successful getSender() call; it starts null and is
     * filled from senderUserID.
     */
    protected SelrofenUser sender;

    /// Message timestamp in seconds.
    protected long msgTimestamp;
    /// Microsecond part of the message timestamp.
    protected long usec;
    /// Message type string, see SelrofenMsgType.
    protected String msgType;
    /**
     * Cache for getMessageType(), built from the msgType string on first use; null until then.
     */
    protected SelrofenMsgType msgTypeEnum;
    /// Server-specific (a.k.a. Session Server-specific) message id.
    protected String srvMsgID;
    /// Sent state of the message
    protected SentState sentState = SentState.UNKNOWN;
    /// state of the message, read or unread
    protected ReadState readState = ReadState.UNREAD;
    /// Whether or not the message has been starred.
    protected boolean isStarred = false;
    /// Whether or not the message mentions the currently logged in user.
    protected boolean isUserMentioned = false;


    /// Plaintext time-to-live for the message.
    protected long plainTextTTL = -1;

    /// Burn-on-read (BOR) destruct time.
    protected long burnOnReadDestructTime = -1;

    /// Timestamp of the last edit, -1 if never edited
    protected long lastEditTimestamp = -1;

    /**
     * Serialized MessageBody protobuf. getCachedText, getSecureFileTransferMessage,
     * loadDecryptKey, getControlMessageText, getLocation and cleanupDownloadedFiles all parse it
     * on demand, and setMessagePayload never sets it to null or to an empty array.
     */
    protected byte[] messagePayload;
    /// The Pending Action payloads that are waiting to be executed on the SelrofenMessage.
    /// This column contains a list of PendingAction objects marshalled from a Parcel into a byte array.
    protected byte[] pendingPayload;

    /// cached text value
    protected String cachedText;
    /// decryption key of the attached file
    protected byte[] decryptKey = null;
    /// cached key
    protected byte[] cachedKey;

    /**
     * Whether the message is hidden; setHidden only calls changeMade(), so persisting it needs a
     * later save().
     */
    protected boolean isHidden = false;

    /// The guid of the attached file.
    protected String fileGUID = null;
    /// The file body parsed from the message payload.
    protected MessageProto.MessageBody.File secureFileTransferMessage = null;
    /// The contents of a protobuf for a video verification message
    protected VideoVerificationMessage videoVerificationMessage = null;

    // Foreign Keys
    /// The sender of the message.
    protected String senderUserID;
    /// The AppID associated with this message
    protected String senderAppID;
    /**
     * Resolved app of the sender, cached by getSenderApp(); while it is null each call retries the
     * lookup.
     */
    protected SelrofenApp senderApp;
    
    /// The time the message was read.
    protected long readtime;
    
    

    /**
     * Returns the field as it stands; -1 is its initial value here.
     */
    @Override
    public long getPlaintextTTL() {
        return plainTextTTL;
    }



    /// ======================================================
    /// Methods
    /// ======================================================
    /// ---------------------------------------------
    /// Methods: Getters / Setters
    /// ---------------------------------------------
    @Override
    public void setSrvMsgID(String msgID)
    {
        // Unlike setMsgTimestamp and the other plain setters, this one calls save() right after
        // changeMade().
        this.srvMsgID = msgID;

        changeMade();
        save();
    }

    @Override
    public String getSrvMsgID()
    {
        return srvMsgID;
    }

    @Override
    public long getMsgTimestamp()
    {
        return msgTimestamp;
    }

    @Override
    public void setMsgTimestamp(long msgTimestamp) {
        // Only changeMade() is called here, with no save(); persisting the new value is left to
        // the caller.
        this.msgTimestamp = msgTimestamp;
        changeMade();
    }

    @Override
    public long getUsec() {
        return this.usec;
    }

    @Override
    public void setUsec(long usec) {
        // Sub-second part in microseconds; fullTimestampMillis and fullTimestampMicros add it to
        // msgTimestamp.
        this.usec = usec;
        changeMade();
    }

    /**
     * Gets the SelrofenMsgType enum object associated with this SelrofenMessage.
     *
     * @return The SelrofenMessage's SelrofenMsgType enum object.
     */
    @Override
    public SelrofenMsgType getMessageType() {
        // The enum is computed once from the msgType string and then reused; nothing in this class
        // clears it, so it reflects msgType as it was at the first call.
        if(this.msgTypeEnum == null) {
            msgTypeEnum = SelrofenMsgType.getMsgType(msgType);
        }
        return this.msgTypeEnum;
    }

    /**
     * Gets the SelrofenMsgClass enum object associated with this SelrofenMessage.
     *
     * @return The SelrofenMessage's SelrofenMsgClass enum object.
     */
    @Override
    public SelrofenMsgClass getMsgClass() {
        // Recomputed while unset or UNSUPPORTED. A known type gives its own class; an unsupported
        // type falls back to reading the class from the raw msgType string. A result that is still
        // UNSUPPORTED is recomputed on the next call.
        if(msgClass == null || msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_UNSUPPORTED) {
            SelrofenMsgType msgType = this.getMessageType();
            if(msgType == SelrofenMsgType.SELROFEN_MSGTYPE_UNSUPPORTED) {
                msgClass = SelrofenMsgClass.getMsgClass(this.msgType);
            } else {
                msgClass = msgType.getMsgClass();
            }
        }
        return this.msgClass;
    }

    /**
     * Cache for getMsgClass(); null until that method first runs.
     */
    protected SelrofenMsgClass msgClass;

    // ---------------------------------------------
    /// Methods: Getters / Setters: Foreign Keys
    // ---------------------------------------------
    @Override
    public SelrofenUser getSender()
    {
        // Lookup order: by server ID hash, then by user ID hash, and a new user is created from
        // the hash only when both fail. The block also runs when the message is already deleted.
        // An empty id on a live message leaves sender null; with debug logs on, that case is
        // reported to the bug reporter instead of thrown.
        if(sender == null) {
            if(!TextUtils.isEmpty(senderUserID) || isDeleted()) {
                SelrofenUser user = null;
                if ((user = SelrofenUser.getUserWithServerIDHash(senderUserID)) == null) {
                    Timber.d("Getting user with userIDHash: %s", senderUserID);
                    if ((user = SelrofenUser.getUserWithUserIDHash(senderUserID)) == null) {
                        Timber.d("Creating new user with serverIDHash: %s", senderUserID);
                        user = SelrofenUser.createUserFromServerIDHash(senderUserID);
                    }
                }
                this.sender = user;
            } else if(SelrofenCore.enableDebugLogs) {
                SelrofenBugReporter.report(new IllegalStateException("SelrofenMessage.getSender() is missing senderIDHash"));
            }
            // Normalises senderUserID to the resolved user's server ID hash, so a value that
            // matched only as a user ID hash is replaced in memory; no save() is called here.
            if(this.sender != null) {
                senderUserID = this.sender.getServerIdHash();
            }
        }
        return this.sender;
    }

    @Override
    public SelrofenApp getSenderApp(){
        // Needs a resolved sender and a non-empty senderAppID. It tries the ID as a server ID hash
        // first and then as a plain app ID on the sender.
        if(getSender() != null && senderApp == null && !TextUtils.isEmpty(senderAppID)){
            SelrofenApp app = null;
            if((app = sender.getAppWithServerIDHash(senderAppID)) == null){
                Timber.d("Unable to find app with idHash, trying as ID: %s", senderAppID);
                app = sender.getAppWithID(senderAppID);
            }

            // On success the stored ID is normalised to the server app ID and saved, so this
            // getter writes to the database, only when the ID changes: saving the row as it was
            // read would put back what another thread saved meanwhile (an edit's payload, a sent state).
            if((senderApp = app) != null && !TextUtils.equals(senderAppID, senderApp.getServerAppID())){
                senderAppID = senderApp.getServerAppID();
                save();
            }
        }
        return senderApp;
    }

    @Override
    public void setvGroupID(String vGroupID)
    {
        // Like setSrvMsgID and setSentState, this setter calls save() at once.
        this.vGroupID = vGroupID;
        changeMade();
        save();
    }

    /**
     * Delete all of the downloaded / cached files associated with this message (i.e. images that were downloaded)
     */
    @Override
    public void cleanupDownloadedFiles(){
        // With no active session nothing is deleted and no event is posted.
        if(SelrofenSession.getActiveSession() == null){
            return;
        }
        try {
            FileManager fileManager = SelrofenCore.coreContext.getFileManager();
            // Any failure from here on, including a payload that cannot be parsed, is caught at
            // the end and sent to the bug reporter rather than thrown, so delete() still goes on.
            MessageBody msgData = MessageBody.parseFrom(messagePayload);

            if(msgData.hasText()){
                // Link preview images are stored under their own GUIDs: one per link in the text
                // and one on the text itself, and each set of files is deleted with the flag set
                // to true.
                if(msgData.getText().getLinksCount() > 0){
                    for(Link link : msgData.getText().getLinksList()){
                        if(link.hasLinkImageMeta()){
                            Timber.i("Deleting link metadata for message %s", srvMsgID);
                            fileManager.deleteFiles(link.getLinkImageMeta().getGuid(), true);
                        }
                    }
                }
                if(msgData.getText().hasLinkImageMeta()){
                    Timber.i("Deleting link preview image metadata for message %s", srvMsgID);
                    fileManager.deleteFiles(msgData.getText().getLinkImageMeta().getGuid(), true);
                }
            }

            // For file messages the downloaded file is removed by the GUID in its file metadata.
            if(msgData.hasFile()){
                if(msgData.getFile().hasFileMetadata()){
                    Timber.i("Deleting downloaded files for message %s", srvMsgID);
                    fileManager.deleteFiles(msgData.getFile().getFileMetadata().getGuid(), true);
                }
                if(msgData.getFile().hasAudioMetadata()){
                    // We are deleting an audio message, post an event accordingly
                    // for the audio player to stop
                    Timber.i("Notify audio message deleted");
                    // The event carries the conversation id and the GUID from the file metadata,
                    // the same GUID whose files were deleted just above, so an audio player
                    // showing that file can match and stop it.
                    String audioMessageGUID = msgData.getFile().getFileMetadata().getGuid();
                    SelrofenCore.postEvent(new AudioMessageDeleteEvent(vGroupID, audioMessageGUID));

                }
            }
        } catch (Exception e){
            // Errors are only reported, so callers such as delete() still finish their own steps.
            SelrofenBugReporter.report(e);
        }
    }

    @Override
    public boolean isStarred() {
        return this.isStarred;
    }

    @Override
    public void setIsStarred(boolean isStarred) {
        this.isStarred = isStarred;
        changeMade();
    }

    @Override
    public boolean isUserMentioned() {
        return this.isUserMentioned;
    }

    @Override
    public void setIsUserMentioned(boolean isUserMentioned) {
        this.isUserMentioned = isUserMentioned;
        changeMade();
    }

    /// ---------------------------------------------
    /// Methods: Deletion
    /// ---------------------------------------------
    /**
     * Remove the message from the Selrofen_Message database table
     * and all of its associated files from the file system
     * @return True if the message was actually deleted.
     */
    @Override
    public boolean delete() {
        Timber.i("Deleting message %s", srvMsgID);

        // The row is found by its local _ID, not by the server message id.
        int numDeletedRows = SelrofenDBAdapter.getDatabase().delete(Schema.TABLE,
                String.format("%s = ?", BaseColumns._ID),
                new String[]{
                        String.valueOf(id)});

        // Delete association in SelrofenDBObject database, if necessary.
        super.delete();

        // Success needs both a real local id (not -1) and at least one row deleted, so an object
        // that was never stored reports false even though super.delete() still ran.
        boolean retValue = false;
        if(id > -1 && numDeletedRows > 0) {
            retValue = true;
        }

        // delete the attachment if this message has one
        if(retValue){
            // Files are removed only when the row really went away; a failed delete keeps them.
            cleanupDownloadedFiles();
        }

        // Delete this message's new message notification, if it exists
        try {
            // The notification is cancelled whether or not a row was deleted. A failed lookup or
            // cancel is only logged, so it never changes the return value.
            SelrofenConvoInterface convo = SelrofenCore.coreContext.getConvoRepository().get(this.vGroupID);
            if (convo != null) {
                SelrofenCore.getNotificationManager().cancelNewMessage(convo, this);
            }
        }catch(Exception e){
            Timber.e(e);
        }

        if (retValue) {
            // Once set, getCachedText returns an empty string for this object. The
            // MessageDeleteEvent is posted only after a real delete, keyed by conversation and
            // server message id.
            isDeleted = true;
            // post an instance of message delete event
            SelrofenCore.postEvent(new MessageDeleteEvent(vGroupID, srvMsgID));
        }

        Timber.i("Deleted message %s: %b", srvMsgID, retValue);

        return retValue;
    }

    /**
     * Removes the message without cleaning up its downloaded files.
     * @return True if the message was actually deleted.
     */
    @Override
    public boolean deleteMessageOnly() {
        // Same steps and result rules as delete(), except that cleanupDownloadedFiles() is never
        // called, so attachments and link images stay on disk.
        Timber.i("Deleting message %s", srvMsgID);

        // Remove the row in Selrofen_Message.
        int numDeletedRows = SelrofenDBAdapter.getDatabase().delete(Schema.TABLE,
                String.format("%s = ?", BaseColumns._ID),
                new String[]{
                        String.valueOf(id)});

        // Delete association in SelrofenDBObject database, if necessary.
        super.delete();

        boolean retValue = false;
        if(id > -1 && numDeletedRows > 0) {
            retValue = true;
        }

        // Delete this message's new message notification, if it exists
        try {
            SelrofenConvoInterface convo = SelrofenCore.coreContext.getConvoRepository().get(this.vGroupID);
            if (convo != null) {
                SelrofenCore.getNotificationManager().cancelNewMessage(convo, this);
            }
        }catch(Exception e){
            Timber.e(e);
        }

        if (retValue) {
            isDeleted = true;
            // post an instance of message delete event
            SelrofenCore.postEvent(new MessageDeleteEvent(vGroupID, srvMsgID));
        }

        Timber.i("Deleted message %s: %b", srvMsgID, retValue);

        return retValue;
    }

    /**
     * Get the entire message payload blob.
     */
    @Override
    public byte[] getMessagePayload() {
        // Returns the field's own array, so changes made through it bypass changeMade().
        return this.messagePayload;
    }

    /**
     * Set the message payload
     */
    @Override
    public void setMessagePayload(final byte[] payload) {
        // If the message payload is not null, and has contents, then save it
        if ((payload != null) && (payload.length > 0)) {
            // Null or empty input is ignored, so this setter cannot clear the payload. Values
            // already derived from the payload (cachedText, secureFileTransferMessage, decryptKey,
            // fileGUID) are not reset here; clearCachedText resets only the text.
            this.messagePayload = payload;
            changeMade();
        }
    }

    /**
     * Get the entire pending actions payload.
     */
    @Override
    public List<PendingAction> getPendingActions() {
        // If the pendingActions payload is not null, and has contents, then parse it
        if ((this.pendingPayload != null) && (this.pendingPayload.length > 0)) {

            // The blob is unmarshalled into a fresh Parcel, and the data position is rewound to 0
            // before reading the typed list with PendingAction.CREATOR. The Parcel is recycled
            // after use. Each call returns a new list, and a missing or empty blob gives an empty
            // list, never null.
            Parcel p = Parcel.obtain();
            p.unmarshall(this.pendingPayload, 0, this.pendingPayload.length);
            p.setDataPosition(0);
            List<PendingAction> pendingActions = new ArrayList<PendingAction>();
            p.readTypedList(pendingActions, PendingAction.CREATOR);
            p.recycle();
            return pendingActions;

        } else {
            return new ArrayList<PendingAction>();
        }
    }

    /**
     * Sets the list of pending actions for this selrofen message
     */
    @Override
    public void setPendingActions(final List<PendingAction> pendingActions) {
        // If the pending actions list is not null, and has contents, then save it
        if ((pendingActions != null) && (!pendingActions.isEmpty())) {
            // Written with writeTypedList so that getPendingActions can read it back with
            // readTypedList and the same CREATOR; the marshalled bytes replace the whole stored
            // list.
            Parcel p = Parcel.obtain();
            p.writeTypedList(pendingActions);
            this.pendingPayload = p.marshall();
            p.recycle();
            changeMade();
        } else {
            // A null or empty list stores null rather than an empty parcel, so getPendingActions
            // returns an empty list and the pendingPayload column can be matched with IS NOT NULL.
            this.pendingPayload = null;
            changeMade();
        }
    }


    protected native String activeSessionGetObscureMsgID(SelrofenStatus selrofenStatus);

    /**
     * Gets the time-to-live for burn-on-read (BOR) messages.
     *
     * @return The burn-on-read time for this message.
     */
    @Override
    public abstract long getBurnOnReadTTL();

    /**
     * Gets the cached text
     */
    @Override
    public String getCachedText() {

        // Don't attempt to obtain the cached text if this message is already deleted
        if (isDeleted) {
            // A deleted message always reads as empty text, even if text was cached before the
            // delete.
            Timber.e("Message is already deleted: %s", srvMsgID);
            return "";
        }

        // If the cached text is not null, then it is ready and valid.
        if (this.cachedText != null) {
            // Any non-null value is returned as is, including an empty string cached for a hidden
            // control message; clearCachedText() forces a recompute.
            return this.cachedText;
        }

        // Without a payload there is no text to extract
        if (this.messagePayload == null) {
            Timber.e("Missing message payload: %s", srvMsgID);
            return "";
        }

        try {

            // Only text, control and file classes produce text; for any other class cachedText
            // stays null and an empty string is returned, with the work redone on each call.
            if (getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_TXT) {

                // Parse the message payload
                MessageBody mb = MessageBody.parseFrom(messagePayload);
                // A payload without a text body yields the protobuf default, an empty string,
                // which is then cached.
                this.cachedText = mb.getText().getText();
                this.changeMade();

            } else if (getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL) {

                // The control label depends on room type, sender name and user names at the time
                // it is built, and it stays cached until clearCachedText().
                this.cachedText = this.getControlMessageText();
                this.changeMade();

            } else if (getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_FILE) {

                this.cachedText = this.getFileMessageText();
                this.changeMade();

            }


        } catch (Exception e) {
            // Parse and lookup errors are only logged; the method then falls through and returns
            // an empty string when nothing was cached.
            Timber.e(e);
        }

        if (this.cachedText != null) {
            return this.cachedText;
        }

        Timber.w("Unable to get cached text, returning empty string");

        return "";

    }

    /**
     * Clears the cached text
     */
    @Override
    public void clearCachedText() {
        // Next call to getCachedText rebuilds the text from the payload.
        this.cachedText = null;
        this.changeMade();
    }


    @Override
    public File.ImageMeta getDimension() {
        // Null when the payload is missing or cannot be parsed; a file body without image metadata
        // gives the protobuf default ImageMeta.
        File fileTransferMessage = getSecureFileTransferMessage();
        if(fileTransferMessage != null)
            return fileTransferMessage.getImageMetadata();
        else
            return null;
    }

    @Override
    public File getSecureFileTransferMessage() {
        // Parsed once and cached. A protobuf message getter returns a default instance when the
        // field is unset, so a parsed non-file payload caches an empty File, not null. Only a null
        // or unreadable payload leaves it null, which is retried on the next call.
        if(secureFileTransferMessage == null){
            byte[] payload = this.getMessagePayload();
            if(payload != null) {
                try {
                    MessageBody msgData = MessageBody.parseFrom(payload);
                    secureFileTransferMessage = msgData.getFile();
                } catch (Exception e) {
                    secureFileTransferMessage = null;
                }
            } else {
                secureFileTransferMessage = null;
            }
        }
        return secureFileTransferMessage;
    }

    /**
     * fileGUID is set only when file metadata exists; otherwise it stays null and getFileGUID
     * repeats this lookup on every call.
     */
    private void loadFileGUID() {
        File fileTransferMessage = getSecureFileTransferMessage();
        if(fileTransferMessage != null && fileTransferMessage.hasFileMetadata())
            fileGUID = fileTransferMessage.getFileMetadata().getGuid();
    }

    @Override
    public String getFileGUID() {
        if(fileGUID == null)
            loadFileGUID();
        return fileGUID;
    }

    /**
     * Also replaces the cached secureFileTransferMessage with a fresh parse. Parse errors are
     * thrown to getDecryptKey, and a null payload leaves decryptKey null.
     */
    private void loadDecryptKey() throws Exception {
        byte[] payload = this.getMessagePayload();
        if(payload != null) {
            MessageBody msgData = MessageBody.parseFrom(payload);
            secureFileTransferMessage = msgData.getFile();
            decryptKey = secureFileTransferMessage.getFileMetadata().getKey().toByteArray();
        }
    }

    @Override
    public byte[] getDecryptKey() {
        // A loaded key is kept for later calls; on failure the error is logged, null is returned
        // and loading is tried again next time.
        if(decryptKey == null) {
            try {
                loadDecryptKey();
            } catch (Exception e) {
                Timber.e(e);
            }
        }
        return decryptKey;
    }

    @Override
    public String getControlMessageText() {

        // Builds the label shown for a control message: it parses the payload, drops actions that
        // ControlMessageUtil says not to display, picks the sender name, then chooses resource
        // strings by action type, room type and the one-line setting.
        Context context = SelrofenCore.coreContext.getContext();
        String controlMessageString;
        MessageBody.Control controlMessage;

        try {
            controlMessage = MessageBody.parseFrom(
                    this.getMessagePayload()).getControl();
        } catch (Exception e) {
            // An unparseable or missing payload gives the generic unknown-command label instead of
            // an exception.
            return context.getString(R.string.control_message_unknown_command);
        }

        // Fallback label naming the action case; it is returned for action cases the switch does
        // not handle and for updates whose changes match none of the handled identifiers.
        controlMessageString = String.format(context.getString(R.string.control_message_command),
                controlMessage.getActionCase().toString());

        // don't display the message if it's not one in the list
        if (!ControlMessageUtil.shouldBeDisplayed(controlMessage)) {
            return "";
        }

        String senderUI = null;

        // sender UI label

        if (this instanceof SelrofenInbox) {
            if (this.getSender() == null) {
                return "";
            }
            senderUI = this.getSender().getPrimaryName();
        } else if (this instanceof SelrofenOutbox) {
            senderUI = SelrofenUser.getSelfUser().getPrimaryName();
        }

        // Room type decides between conversation and room wording, and for TTL and BOR whether any
        // message is built at all.
        RoomType roomType = SelrofenConvo.getRoomTypeForVGroupID(this.vGroupID);

        // Collects names or setting labels; shared by the member and settings branches below.
        String changedMembers = "";

        // Set controlMessageString
        switch (controlMessage.getActionCase()) {

            // Group conversations say the user left the conversation; every other room type says
            // the user left the room.
            case LEAVE:
            {
                if (roomType == RoomType.GROUP_CONVERSATION) {
                    controlMessageString =
                            context.getString(R.string.user_left_the_conversation, senderUI);
                } else {
                    controlMessageString =
                            context.getString(R.string.user_left_the_room, senderUI);
                }
                break;
            }

            case DESTROY:
            {
                controlMessageString =
                        context.getString(R.string.control_message_room_was_deleted);
                break;
            }

            case UPDATE:
            {
                // get the update actions that we support (i.e. title, ttl, bor, etc...)
                MessageBody.Control.State update = controlMessage.getUpdate();

                // the room was just created
                if (update.getJustCreated()) {
                    if (roomType == RoomType.GROUP_CONVERSATION) {
                        controlMessageString =
                                context.getString(R.string.user_created_the_conversation, senderUI);
                    } else {
                        controlMessageString =
                                context.getString(R.string.user_created_the_room, senderUI);
                    }
                   // A just-created update stops here, so member lists and setting changes in the
                   // same update are not described.
                   break;
                } else if (update.getAddedMembersCount() > 0) {
                    // One-line mode replaces the list of names with a single generic label naming
                    // only the sender.
                    if(SelrofenCore.enableOneLineControlMessages){
                        controlMessageString =
                                context.getString(R.string.control_message_changed_room_members, senderUI);
                        break;
                    }
                    // get the members of the room that have been updated
                    List<String> changedMemberList = update.getAddedMembersList();

                    String andString = context.getString(R.string.and);
                    int i = 0;
                    // Joins names as "A, B and C": for three names, index 0 adds ", ", index 1
                    // (size minus 2) adds " and ", and index 2 adds nothing. Two names give "A and
                    // B", and one name gives just "A". Unknown hashes are shown with the
                    // unknown_user string.
                    for (String userIDHash : changedMemberList) {
                        SelrofenUser user = SelrofenUser.getUserWithServerIDHash(userIDHash);
                        changedMembers = changedMembers
                                + (user != null ? user.getPrimaryName() : context.getString(R.string.unknown_user));
                        // if it's the second to last one
                        if (i == changedMemberList.size() - 2) {
                            changedMembers = changedMembers + " " + andString + " ";
                            // it's neither the last
                        } else if (i != changedMemberList.size()
                                && i != changedMemberList.size() - 1) {
                            changedMembers = changedMembers + ", ";
                        }
                        i++;
                    }

                    // The re-added flag picks re-added wording over added wording, and a single
                    // name picks the singular string.
                    if (update.hasReAdded() && update.getReAdded()) {
                        if (changedMemberList.size() == 1) {
                            controlMessageString = context.getString(R.string.user_was_readded,
                                    changedMembers);
                        } else {
                            controlMessageString = context.getString(R.string.users_were_readded,
                                    changedMembers);
                        }
                    } else {
                        if (changedMemberList.size() == 1) {
                            controlMessageString = context.getString(R.string.user_was_added,
                                    changedMembers);
                        } else {
                            controlMessageString = context.getString(R.string.users_were_added,
                                    changedMembers);
                        }
                    }
                    break;
                } else if(update.getDeletedMembersCount() > 0) {
                    if(SelrofenCore.enableOneLineControlMessages){
                        controlMessageString =
                                context.getString(R.string.control_message_changed_room_members, senderUI);
                        break;
                    }
                    // get the members of the room that have been updated
                    List<String> changedMemberList = update.getDeletedMembersList();

                    String andString = context.getString(R.string.and);
                    int i = 0;
                    for (String userIDHash : changedMemberList) {
                        SelrofenUser user = SelrofenUser.getUserWithServerIDHash(userIDHash);
                        changedMembers = changedMembers
                                + (user != null ? user.getPrimaryName() : context.getString(R.string.unknown_user));
                        // if it's the second to last one
                        if (i == changedMemberList.size() - 2) {
                            changedMembers = changedMembers + " " + andString + " ";
                        } else if (i != changedMemberList.size()
                                && i != changedMemberList.size() - 1) {
                            changedMembers = changedMembers + ", ";
                        }
                        i++;
                    }


                    if (changedMemberList.size() == 1) {
                        controlMessageString = context.getString(R.string.user_was_removed,
                                changedMembers);
                    } else {
                        controlMessageString = context.getString(R.string.users_were_removed,
                                changedMembers);
                    }
                    break;
                }
                    // Lookup the ones that have changed
                    List<MessageBody.Control.Settings.Identifier> changes = update.getChangesList();
                    // Reached only for updates that were not just created and that add or remove
                    // no members. Each listed identifier overwrites controlMessageString, so with
                    // several changes the last handled one wins, while changedMembers keeps
                    // growing: TITLE then DESC gives the title label, ", " and the description
                    // label in the DESC message. Each break inside the inner switch leaves only
                    // that switch, so the loop goes on.
                    MessageBody.Control.Settings settings = update.getSettings();
                    for (MessageBody.Control.Settings.Identifier identifier : changes) {
                        switch (identifier) {
                            case TITLE: {
                                if(SelrofenCore.enableOneLineControlMessages){
                                    controlMessageString =
                                            context.getString(R.string.control_message_changed_room_settings, senderUI);
                                    // In one-line mode every settings change gives the same
                                    // generic label, so the order of identifiers does not matter
                                    // there.
                                    break;
                                }
                                // Add to the string
                                if (changedMembers.length() == 0) {
                                    changedMembers = context.getString(R.string.control_message_title);
                                } else {
                                    changedMembers = changedMembers + ", " +
                                            context.getString(R.string.control_message_title);
                                }
                                String name = settings.getTitle();

                                controlMessageString = context.getString(
                                        R.string.user_changed_the_params, senderUI, changedMembers,
                                        name);
                                break;

                            }
                            case TTL: {
                                if(SelrofenCore.enableOneLineControlMessages){
                                    controlMessageString =
                                        context.getString(R.string.control_message_changed_room_settings, senderUI);
                                    break;
                                }
                                // Add to the string
                                if (changedMembers.length() == 0) {
                                    changedMembers = context.getString(R.string.control_message_expiration);
                                } else {
                                    changedMembers = changedMembers + ", " +
                                            context.getString(R.string.control_message_expiration);
                                }
                                // The TTL value is formatted for the label before the room type is
                                // checked; 0 means the expiration was turned off.
                                long ttl = settings.getTtl();

                                String formattedTime = CoreUtils.formatTTLForLabel(context, ttl, true);

                                // Secure rooms and group conversations use their own strings; any
                                // other room type leaves controlMessageString as the previous
                                // identifier, or the fallback, left it.
                                if (roomType == RoomType.SECURE_ROOM) {
                                    if (ttl == 0) {
                                        controlMessageString = context.getString(
                                                R.string.user_turned_off_the_room_ttl, senderUI);
                                    } else {
                                        controlMessageString = context.getString(
                                                R.string.user_changed_the_params, senderUI,
                                                changedMembers,
                                                formattedTime);
                                    }
                                } else if (roomType == RoomType.GROUP_CONVERSATION) {
                                    if (ttl == 0) {
                                        // The group turned-off string takes no sender name, unlike
                                        // the room string.
                                        controlMessageString = context.getString(
                                                R.string.user_turned_off_the_group_ttl);
                                    } else {
                                        controlMessageString = context.getString(
                                                R.string.user_changed_the_params_group,
                                                changedMembers,
                                                formattedTime);
                                    }
                                }
                                break;
                            }
                            case BOR: {
                                if(SelrofenCore.enableOneLineControlMessages){
                                    controlMessageString =
                                            context.getString(R.string.control_message_changed_room_settings, senderUI);
                                    break;
                                }
                                // Add to the string
                                if (changedMembers.length() == 0) {
                                    changedMembers = context.getString(R.string.control_message_burn_on_read);
                                } else {
                                    changedMembers = changedMembers + ", " +
                                            context.getString(R.string.control_message_burn_on_read);
                                }
                                // Burn-on-read follows the same rules as TTL: 0 selects the
                                // turned-off string, and only secure rooms and group conversations
                                // get a message.
                                long bor = settings.getBor();

                                String formattedTime = CoreUtils.formatTTLForLabel(context, bor, true);

                                if (roomType == RoomType.SECURE_ROOM) {
                                    if (bor == 0) {
                                        controlMessageString = context.getString(
                                                R.string.user_turned_off_the_room_bor, senderUI);
                                    } else {
                                        controlMessageString = context.getString(
                                                R.string.user_changed_the_params, senderUI,
                                                changedMembers,
                                                formattedTime);
                                    }
                                } else if (roomType == RoomType.GROUP_CONVERSATION) {
                                    if (bor == 0) {
                                        controlMessageString = context.getString(
                                                R.string.user_turned_off_the_group_bor);
                                    } else {
                                        controlMessageString = context.getString(
                                                R.string.user_changed_the_params_group,
                                                changedMembers,
                                                formattedTime);
                                    }
                                }
                                break;
                            }
                            case DESC: {
                                if(SelrofenCore.enableOneLineControlMessages){
                                    controlMessageString =
                                            context.getString(R.string.control_message_changed_room_settings, senderUI);
                                    break;
                                }
                                // Add to the string
                                if (changedMembers.length() == 0) {
                                    changedMembers = context.getString(R.string.control_message_description);
                                } else {
                                    changedMembers = changedMembers + ", " +
                                            context.getString(R.string.control_message_description);
                                }
                                String desc = settings.getDesc();

                                // An empty description selects the string without a value
                                // placeholder, so no blank value is shown.
                                if (desc.isEmpty()) {
                                    controlMessageString = context.getString(
                                            R.string.user_changed_the_params_no_desc, senderUI,
                                            changedMembers);
                                } else {
                                    controlMessageString = context.getString(
                                            R.string.user_changed_the_params, senderUI,changedMembers,
                                            desc);
                                }

                                break;
                            }
                            case MASTERS: {
                                if(SelrofenCore.enableOneLineControlMessages){
                                    controlMessageString =
                                            context.getString(R.string.control_message_changed_room_moderators, senderUI);
                                    break;
                                }
                                // The moderator list is rebuilt from all active members flagged as
                                // master, not only the ones that changed. Hashes that do not
                                // resolve to a known user are left out, unlike the member lists,
                                // which show the unknown-user string.
                                List<MessageBody.Control.RoomMember> activeMembers = update.getActiveMembersList();

                                // get the masters of the room that have been updated
                                List<String> changedMasterList = new ArrayList<String>();

                                for (MessageBody.Control.RoomMember roomMember : activeMembers) {

                                    if (roomMember.getMaster()) {
                                        String userIDHash = roomMember.getIdhash();
                                        if (userIDHash != null) {
                                            SelrofenUser user = SelrofenUser
                                                    .getUserWithServerIDHash(userIDHash);
                                            if (user != null) {
                                                changedMasterList.add(user.getPrimaryName());
                                            }
                                        }
                                    }
                                }
                                changedMembers = CoreUtils.join(", ",
                                        changedMasterList.toArray(new String[changedMasterList
                                                .size()]));

                                controlMessageString = context.getString(
                                        R.string.user_changed_the_room_masters, senderUI,
                                        changedMembers);

                                break;
                            }
                            case FILEVAULT: {
                                if(SelrofenCore.enableOneLineControlMessages){
                                    controlMessageString =
                                            context.getString(R.string.control_message_changed_saved_items, senderUI);
                                    break;
                                }
                                // The saved-items label carries only the sender's name; the
                                // settings hold no value for it here.
                                controlMessageString = context.getString(
                                        R.string.user_changed_the_saved_items, senderUI);
                                break;
                            }
                            default:
                                break;

                        }
                    }
                    break;
            }

            default:
                break;
            }

        // Falls back to the command label built above when no case chose a string.
        return controlMessageString;
    }

    @Override
    public byte[] getControlMessageIdentifierKey() {
        MessageBody.Control controlMessage;
        try {
            controlMessage = MessageBody.parseFrom(this.getMessagePayload()).getControl();
        } catch (Exception e) {
            return null;
        }

        if (controlMessage.hasUpdate()) {
            // get the update actions that we support (i.e. title, ttl, bor, etc...)
            MessageBody.Control.State update = controlMessage.getUpdate();

            if(update.hasIdentifier())
                return update.getIdentifier().toByteArray();
            else
                return "0".getBytes();
        }
        return null;
    }

    @Override
    public String getFileMessageText() {
        // Gives the attached file's name from its metadata, or an empty string when there is none.
        File fileTransferMessage = this.getSecureFileTransferMessage();
        if(fileTransferMessage != null && fileTransferMessage.hasFileMetadata()) {
            return fileTransferMessage.getFileMetadata().getName();
        } else
            return "";
    }

    /**
     * Returns the cached key for this message.
     */
    @Override
    public byte[] getCachedKey() {
        // Returned as the field's array without copying; nothing in this class writes this field.
        return this.cachedKey;
    }

    /**
     * Determines if this message is an inbox message.
     */
    @Override
    public boolean isInbox() {
        // Goes by the resolved sender, not by the subclass, so it calls getSender(), which may
        // look up or create the sender user; a null sender makes this call throw.
        return !this.getSender().isSelf();
    }

    /**
     * Remove the messages older than the current time that need cleanup, optionally only for one convo.
     * @return Per convo counts of deleted, unread deleted and unread mentioning deleted messages.
     */
    public static HashMap<String, Integer[]> deleteExpiredMessages(final String activeVGroupID) {

        // With no active session, or with a clock reading of zero or less, nothing is deleted and
        // an empty map is returned.
        final Session session = SelrofenSession.getActiveSession();
        if (session == null) {
            Timber.e("Missing session");
            return new HashMap<String, Integer[]>();
        }

        // Get the current time in seconds
        long time = SelrofenCore.coreContext.getAppClock().getCurrentTime();
        if (time <= 0) {
            Timber.e("Time is <= 0");
            return new HashMap<String, Integer[]>();
        }

        // Search for all messages older than "time"
        Cursor cur = null;
        // An empty or null vGroupID scans every conversation; otherwise the query is limited to
        // that one. The query only narrows the candidates to past timestamps, and needsCleanup()
        // makes the final decision per message.
        if(TextUtils.isEmpty(activeVGroupID)){
            cur = SelrofenDBAdapter.getDatabase().query(
                    Schema.TABLE,
                    new String[]{
                            BaseColumns._ID,
                            Schema.KEY_messageClass,
                    },
                    String.format("%s < ?", Schema.KEY_timestamp),
                    new String[] {
                            Long.toString(time),
                    }, null, null, null);
        } else {
            cur = SelrofenDBAdapter.getDatabase().query(
                    Schema.TABLE,
                    new String[]{
                            BaseColumns._ID,
                            Schema.KEY_messageClass,
                    },
                    String.format("%s = ? AND %s < ?", Schema.KEY_vGroupID, Schema.KEY_timestamp),
                    new String[] {
                            activeVGroupID,
                            Long.toString(time),
                    }, null, null, null);
        }

        // Get the count of deleted messages
        int cnt = 0;
        // Maps vGroupID to {deleted, unread deleted, unread mentioning deleted}. Two expired
        // messages in one conversation, one read and one unread that mentions the user, give {2,
        // 1, 1}.
        HashMap<String, Integer[]> ttlMessages = new HashMap<String, Integer[]>();


        // Iterate over all the messages in the cursor and delete them
        SelrofenMessage msg = null;
        if (cur.moveToFirst() == true) {
            do {
                final int internalID = cur.getInt(cur.getColumnIndex(BaseColumns._ID));

                int msgClassInt = cur.getInt(cur.getColumnIndex(Schema.KEY_messageClass));
                // The messageClass column selects the subclass, and any value other than
                // SELROFEN_INBOX_MSG_CLASS is loaded as an outbox message.
                if (msgClassInt == SELROFEN_INBOX_MSG_CLASS) {
                    msg = new SelrofenInbox(internalID);
                } else {
                    msg = new SelrofenOutbox(internalID);
                }

                // Check if this message needs to be deleted.
                if (msg.needsCleanup()) {

                    Timber.d("Deleted expired message with type: " + msg.getMessageType().name());

                    // Counts are read before delete() runs, since they use the message's read
                    // state and mention flag; the array is stored back after the delete.
                    Integer[] convoCount = ttlMessages.get(msg.getVGroupId());
                    if(convoCount == null){
                        convoCount = new Integer[]{0,0,0};
                    }
                    // track this for observable
                    convoCount[0]++;
                    if(msg.getReadState() == ReadState.UNREAD){
                        convoCount[1]++;
                        if(msg.isUserMentioned()){
                            convoCount[2]++;
                        }
                    }
                    // If it does, then delete it.
                    msg.delete();
                    cnt++;
                    // The same array object is put back each time, so later messages of that
                    // conversation keep adding to it.
                    ttlMessages.put(msg.getVGroupId(),convoCount);
                }
            } while (cur.moveToNext() == true);
        }

        // Close the cursor
        cur.close();

        // Report if we found messages that need to be removed
        if (cnt > 0) {
            Timber.i("Deleted %d messages older than %d", cnt, time);

        }
        return ttlMessages;
    }

    /**
     * Each row is rebuilt as SelrofenInbox or SelrofenOutbox and removed through delete(), so
     * files are cleaned and one MessageDeleteEvent is posted per message. Unlike the typed
     * overload, unread counters on the conversation are not changed.
     */
    public static void deleteAllMessages(final String vGroupID) {


        Timber.i("Deleting all messages for vGroupID: %s", vGroupID);

        Cursor cur = SelrofenDBAdapter.getDatabase().query(
                Schema.TABLE,
                new String[]{
                        BaseColumns._ID,
                        Schema.KEY_messageClass,
                },
                String.format("%s = ?", Schema.KEY_vGroupID),
                new String[]{
                        vGroupID,
                }, null, null, null);

        // Logs only when the conversation has messages; the count comes from the cursor before
        // iteration.
        if (cur.getCount() > 0) {
            Timber.i("Deleting %s messages for convo: %s",cur.getCount(), vGroupID);
        }

        // Get the count of deleted messages
        int cnt = 0;

        // Iterate over all the messages in the cursor and delete them
        SelrofenMessageInterface msg = null;
        if (cur.moveToFirst() == true) {
            do {
                // Only _ID and messageClass are read from the cursor; the subclass constructor
                // loads the rest from the row id.
                final int internalID = cur.getInt(cur.getColumnIndex(BaseColumns._ID));

                int msgClassInt = cur.getInt(cur.getColumnIndex(Schema.KEY_messageClass));
                if (msgClassInt == SELROFEN_INBOX_MSG_CLASS) {
                    msg = new SelrofenInbox(internalID);
                } else {
                    msg = new SelrofenOutbox(internalID);
                }

                // Remove the message from the db
                msg.delete();
                cnt++;

            } while (cur.moveToNext() == true);
        }

        // Close the cursor
        cur.close();
        // Report if we found messages that need to be removed
        if (cnt > 0) {
            Timber.i("Deleted %s messages for convo: %s", cur.getCount(), vGroupID);

        }
    }

    /**
     * A single UPDATE with no per-row objects: no events are posted and objects already loaded in
     * memory keep their own pendingPayload.
     */
    public static void cleanAllMessagePendingActions() {

        Timber.i("Clearing out all pending actions from sent messages.");

        ContentValues contentValues = new ContentValues();
        contentValues.put(Schema.KEY_pendingPayload, (byte[]) null);

        // The sentState column is matched by enum ordinal, so only rows in SENT lose their pending
        // actions; inserting or reordering SentState constants changes which rows this matches.
        String[] whereArgs = {Integer.toString(SentState.SENT.ordinal())};

        int updateRet = SelrofenDBAdapter.getDatabase().update(Schema.TABLE, contentValues,
                String.format("%s IS NOT NULL AND %s = ?", Schema.KEY_pendingPayload, Schema.KEY_sentState),
                whereArgs);

        if (updateRet > 0) {
            Timber.d("Cleared a total of %d sent messages with pending actions", updateRet);
        } else {
            Timber.d("No sent messages with pending actions exists.");
        }

    }

    /**
     * Like the one-argument overload, but limited to one message type string, and it also keeps
     * the conversation's unread and unread-mention counters in step before each delete.
     */
    public static void deleteAllMessages(final String vGroupID, final SelrofenMsgType type) {

        Timber.i("Deleting all %s messages for vGroupID: %s", type.name(), vGroupID);

        Cursor cur = SelrofenDBAdapter.getDatabase().query(
                Schema.TABLE,
                new String[]{
                        BaseColumns._ID,
                        Schema.KEY_messageClass,
                },
                String.format("%s = ? AND %s = ?", Schema.KEY_vGroupID, Schema.KEY_messageType),
                new String[]{
                        vGroupID,
                        type.getMsgTypeString(),
                }, null, null, null);

        if (cur.getCount() > 0) {
            Timber.i("Deleting %d %s messages for convo: %s", cur.getCount(), vGroupID, type.name());
        }

        // Looked up once and shared by every row; when it is null, counters are skipped for all
        // rows.
        SelrofenConvoInterface convo = SelrofenCore.coreContext.getConvoRepository().get(vGroupID);

        // Get the count of deleted messages
        int cnt = 0;

        // Iterate over all the messages in the cursor and delete them
        SelrofenMessageInterface msg = null;
        if (cur.moveToFirst() == true) {
            do {
                final int internalID = cur.getInt(cur.getColumnIndex(BaseColumns._ID));

                int msgClassInt = cur.getInt(cur.getColumnIndex(Schema.KEY_messageClass));
                if (msgClassInt == SELROFEN_INBOX_MSG_CLASS) {
                    msg = new SelrofenInbox(internalID);
                } else {
                    msg = new SelrofenOutbox(internalID);
                }

                // Only unread inbox messages lower the counters, and the mention counter goes down
                // only together with the unread counter. This runs before delete() while the row
                // still exists.
                if(msg.isInbox() && msg.getReadState() == ReadState.UNREAD && convo != null){
                    convo.decrementUnreadMessageCount();
                    if(msg.isUserMentioned()){
                        convo.decrementUnreadMentionMessageCount();
                    }
                }

                // Remove the message from the db
                msg.delete();

                cnt++;

            } while (cur.moveToNext() == true);
        }

        // Close the cursor
        cur.close();
        // Report if we found messages that need to be removed
        if (cnt > 0) {
            Timber.i("Deleted %d %s messages for convo: %s", cur.getCount(), vGroupID, type.name());
            // The conversation is put back once after all deletes, and only when at least one row
            // was processed.
            SelrofenCore.coreContext.getConvoRepository().add(convo);
        }
    }


    /**
     * Returns an empty string when both messages fall on the same calendar day in the default time
     * zone. Otherwise it labels wm1's day: the today string, the yesterday string, or "MMMM d,
     * yyyy" in US English. Timestamps are seconds, so they are multiplied by 1000 to get
     * milliseconds.
     */
    public static String isDateChanged(Context context, SelrofenMessageInterface wm1, SelrofenMessageInterface wm2) {

        Date msg1Date = new Date(wm1.getMsgTimestamp() * 1000);
        Date msg2Date = new Date(wm2.getMsgTimestamp() * 1000);

        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();
        cal1.setTime(msg1Date);
        cal2.setTime(msg2Date);

        boolean dateEqual = (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR)) && (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));

        if(dateEqual) {
            return "";
        } else {
            Calendar cal3 = Calendar.getInstance();
            int nowYear = cal3.get(Calendar.YEAR);
            int nowDay = cal3.get(Calendar.DAY_OF_YEAR);
            boolean isToday = (cal1.get(Calendar.YEAR) == nowYear) && (cal1.get(Calendar.DAY_OF_YEAR) == nowDay);
            // Calendar.add rolls back across year boundaries, so on the first day of a year
            // "yesterday" is the last day of the previous year, and the year and day-of-year pair
            // still matches.
            cal3.add(Calendar.DAY_OF_YEAR, -1);
            boolean isYesterday = (cal1.get(Calendar.YEAR) == cal3.get(Calendar.YEAR)) && (cal1.get(Calendar.DAY_OF_YEAR) == cal3.get(Calendar.DAY_OF_YEAR));
            if(isToday) {
                return context.getResources().getString(R.string.today);
            } else if (isYesterday) {
                return context.getResources().getString(R.string.Yesterday);
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
                return sdf.format(msg1Date);
            }
        }
    }

    /**
     * isEditing turns off the today and yesterday labels, so the caller's pattern is always used;
     * that pattern is formatted with US English names.
     */
    public static String getDate(Context context, SelrofenMessageInterface selrofenMessageInterface, String dateFormat, boolean isEditing) {
        Date msg1Date = new Date(selrofenMessageInterface.getMsgTimestamp() * 1000);

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(msg1Date);

        Calendar cal3 = Calendar.getInstance();
        int nowYear = cal3.get(Calendar.YEAR);
        int nowDay = cal3.get(Calendar.DAY_OF_YEAR);
        boolean isToday = (cal1.get(Calendar.YEAR) == nowYear) && (cal1.get(Calendar.DAY_OF_YEAR) == nowDay);
        cal3.add(Calendar.DAY_OF_YEAR, -1);
        boolean isYesterday = (cal1.get(Calendar.YEAR) == cal3.get(Calendar.YEAR)) && (cal1.get(Calendar.DAY_OF_YEAR) == cal3.get(Calendar.DAY_OF_YEAR));
        if(isToday && !isEditing) {
            return context.getResources().getString(R.string.today);
        } else if (isYesterday && !isEditing) {
            return context.getResources().getString(R.string.Yesterday);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
            return sdf.format(msg1Date);
        }
    }

    /**
     * Labels the last message: today gives the time as "h:mm a", and yesterday gives the yesterday
     * string even when editing. Older dates use "MM/dd/yyyy" when editing and "MMMM d, yyyy"
     * otherwise.
     */
    public static String getDateForLastMessage(Context context, SelrofenMessageInterface selrofenMessageInterface, boolean isEditing) {

        Date msg1Date = new Date(selrofenMessageInterface.getMsgTimestamp() * 1000);

        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(msg1Date);

        Calendar cal3 = Calendar.getInstance();
        int nowYear = cal3.get(Calendar.YEAR);
        int nowDay = cal3.get(Calendar.DAY_OF_YEAR);
        boolean isToday = (cal1.get(Calendar.YEAR) == nowYear) && (cal1.get(Calendar.DAY_OF_YEAR) == nowDay);
        cal3.add(Calendar.DAY_OF_YEAR, -1);
        boolean isYesterday = (cal1.get(Calendar.YEAR) == cal3.get(Calendar.YEAR)) && (cal1.get(Calendar.DAY_OF_YEAR) == cal3.get(Calendar.DAY_OF_YEAR));
        if (isToday) {
            // Formats the same instant as msg1Date, taken from the message timestamp in seconds
            // times 1000.
            Calendar cal2 = Calendar.getInstance();
            cal2.setTimeInMillis(selrofenMessageInterface.getMsgTimestamp() * 1000);
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTimeInMillis(System.currentTimeMillis());

            SimpleDateFormat sdf = new SimpleDateFormat("h:mm a", Locale.US);
            return sdf.format(cal2.getTimeInMillis());
        } else if (isYesterday) {
            return context.getResources().getString(R.string.Yesterday);
        } else if (isEditing) {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
            return sdf.format(msg1Date);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("MMMM d, yyyy", Locale.US);
            return sdf.format(msg1Date);
        }
    }

    @Override
    public SentState getSentState() {
        return sentState;
    }

    @Override
    public void setSentState(SentState ss) {
        // Calls save() at once, so each state change is written without waiting for the caller.
        this.sentState = ss;
        this.changeMade();
        this.save();
    }

    @Override
    public ReadState getReadState() {
        return this.readState;
    }

    @Override
    public void setReadState(final ReadState rs) {
        // A breadcrumb records every change for bug reports; the new state is only marked with
        // changeMade() and not saved here.
        SelrofenBugReporter.addBreadcrumb("SelrofenMessage.setReadState: Setting read state to " + rs.name());
        this.readState = rs;
        this.changeMade();
    }

    @Override
    public boolean isRead() {
        return this.getReadState() == ReadState.READ;
    }

    @Override
    public long fullTimestampMillis() {
        // Whole seconds plus microseconds cut down to milliseconds: msgTimestamp 100 and usec 2500
        // give 100000 + 2 = 100002.
        return TimeUnit.SECONDS.toMillis(this.msgTimestamp) + TimeUnit.MICROSECONDS.toMillis(this.usec);
    }

    @Override
    public long fullTimestampMicros() {
        // No rounding here: msgTimestamp 100 and usec 2500 give 100000000 + 2500 = 100002500.
        return TimeUnit.SECONDS.toMicros(this.msgTimestamp) + this.usec;
    }

    @Override
    public long getLastEditTimestamp(){
        return lastEditTimestamp;
    }

    @Override
    public void setLastEditTimestamp(long lastEditTimestamp) {
        // changeMade() is called only when the value really differs, so setting the same timestamp
        // again marks nothing.
        if(lastEditTimestamp != this.lastEditTimestamp) {
            this.lastEditTimestamp = lastEditTimestamp;
            changeMade();
        }
    }

    @Override
    public long getReadtime() {
        return readtime;
    }

    @Override
    public boolean equals(Object o) {
        // Identity goes by server message id only. Two separate objects with null ids are never
        // equal, while a SelrofenInbox and a SelrofenOutbox with the same id are equal.
        if (this == o) return true;

        if(!(o instanceof SelrofenMessage)){
            return false;
        }

        SelrofenMessage message = (SelrofenMessage) o;

        return getSrvMsgID() != null && getSrvMsgID().equals(message.getSrvMsgID());
    }

    /**
     * Get the entire message payload blob and return it as a VideoVerificationMessage
     */
    @Override
    public VideoVerificationMessage getVideoVerificationMessage() {

        // Built from this message on first use and cached. While the payload is null or unreadable
        // it stays null and is retried on each call.
        if (videoVerificationMessage == null) {

            videoVerificationMessage = null;

            if (getMessagePayload() != null) {
                videoVerificationMessage = new VideoVerificationMessage(this);
                // The object is kept only if toKeyVerify() returns a value, so payloads of other
                // kinds give null here.
                if (videoVerificationMessage.toKeyVerify() == null) {
                    videoVerificationMessage = null;
                }
            }

        }

        return videoVerificationMessage;
    }

    /**
     * Get the entire message payload blob and return it as a Location
     */
    @Override
    public MessageProto.MessageBody.Location getLocation() {

        // Null for messages of any other class and for payloads that cannot be parsed; parse
        // errors are logged.
        if (getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_LOCATION) {

            try {

                MessageBody mb = MessageBody.parseFrom(getMessagePayload());
                return mb.getLocation();

            } catch (Exception e) {
                Timber.e(e);
            }

        }

        return null;
    }

    @Override
    public boolean isHidden() {
        return isHidden;
    }

    @Override
    public void setHidden(boolean hidden) {
        // Marks the change without saving, like the other flag setters.
        isHidden = hidden;
        changeMade();
    }

    // ====================
    /// DB Schema
    // ====================
    public static final class Schema implements BaseColumns {

        /**
         * Name of the table this class reads and deletes from; the static helpers and delete() all
         * use it.
         */
        public static final String TABLE = "Selrofen_Message";

        /// Columns
        public static final String KEY_vGroupID = "vGroupID";
        public static final String KEY_messageID = "messageID";
        public static final String KEY_messageIDTemp = "messageIDTemp";
        public static final String KEY_uploadMSN = "uploadMSN";
        public static final String KEY_senderUserIDHash = "senderUserIDHash";
        public static final String KEY_senderAppIDHash = "senderAppIDHash";
        /**
         * Holds SELROFEN_INBOX_MSG_CLASS or SELROFEN_OUTBOX_MSG_CLASS, which the static helpers
         * use to pick the subclass.
         */
        public static final String KEY_messageClass = "messageClass";
        /**
         * Matched against SelrofenMsgType.getMsgTypeString() by the typed deleteAllMessages.
         */
        public static final String KEY_messageType = "messageType";
        public static final String KEY_cachedKey = "cachedKey";
        public static final String KEY_messagePayload = "messagePayload";
        public static final String KEY_cachedText = "cachedText";
        public static final String KEY_ttl = "ttl";
        public static final String KEY_bor = "bor";
        public static final String KEY_ttlDestructTime = "ttlDestructTime";
        public static final String KEY_borDestructTime = "borDestructTime";
        public static final String KEY_ttlDestructTimeSecure = "ttlDestructTimeSecure";
        /**
         * Message time in seconds; deleteExpiredMessages compares it with the app clock, and the
         * composite index below includes it.
         */
        public static final String KEY_timestamp = "timestamp";
        public static final String KEY_timestampUsec = "timestampUsec";
        public static final String KEY_readTime = "readTimestamp";
        public static final String KEY_lastEditTimestamp = "lastEditTimestamp";
        /**
         * Compared with SentState ordinals in cleanAllMessagePendingActions.
         */
        public static final String KEY_sentState = "sentState";
        public static final String KEY_readState = "readState";
        public static final String KEY_isStarred = "isStarred";
        public static final String KEY_isUserMentioned = "isUserMentioned";
        public static final String KEY_callEventID = "callEventID";
        /**
         * Holds the marshalled Parcel written by setPendingActions; it is NULL when no actions are
         * pending.
         */
        public static final String KEY_pendingPayload = "pendingPayload";
        public static final String KEY_isHidden = "isHidden";

        /// Data definition with format string
        public static final String CREATE_TABLE = String.format("" +
                        "CREATE TABLE %s (" +
                        "%s INTEGER PRIMARY KEY, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s INTEGER DEFAULT -1, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s BLOB, " +
                        "%s BLOB, " +
                        "%s TEXT, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s BLOB, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s TEXT, " +
                        "%s BLOB, " +
                        /// *special foreign key ordering*
                        "FOREIGN KEY(%s) REFERENCES %s(%s), " +
                        "FOREIGN KEY(%s) REFERENCES %s(%s), " +
                        "FOREIGN KEY(%s) REFERENCES %s(%s));",

                TABLE,
                BaseColumns._ID,
                KEY_vGroupID,
                KEY_messageID,
                KEY_messageIDTemp,
                KEY_uploadMSN,
                KEY_senderUserIDHash,
                KEY_senderAppIDHash,
                KEY_messageClass,
                KEY_messageType,
                KEY_cachedKey,
                KEY_messagePayload,
                KEY_cachedText,
                KEY_ttl,
                KEY_bor,
                KEY_ttlDestructTime,
                KEY_borDestructTime,
                KEY_ttlDestructTimeSecure,
                KEY_timestamp,
                KEY_timestampUsec,
                KEY_readTime,
                KEY_lastEditTimestamp,
                KEY_sentState,
                KEY_readState,
                KEY_isStarred,
                KEY_isUserMentioned,
                KEY_isHidden,
                KEY_callEventID,
                KEY_pendingPayload,
                /// *special foreign key ordering*
                KEY_vGroupID, "Selrofen_Convo", "vGroupID",
                KEY_senderUserIDHash, "Selrofen_User", "userIDHash",
                KEY_senderAppIDHash, "Selrofen_App", "appIDHash");

        /// Indexes
        public static final String INDEX_messageID = String.format("index_%s_%s", TABLE, KEY_messageID);
        public static final String INDEX_vGroupID_timestamp_timestampUsec = String.
                format("index_%s_%s_%s_%S", TABLE, KEY_vGroupID, KEY_timestamp, KEY_timestampUsec);
        public static final String INDEX_uploadMSN = String.format("index_%s_%s",
                TABLE, KEY_uploadMSN);

        public static final String CREATE_INDEX_MESSAGEID = String.format(
                "CREATE INDEX %s ON %s (%s);", INDEX_messageID, TABLE, KEY_messageID);
        /**
         * Index on vGroupID, timestamp and timestampUsec, in that order; SQLite can use it when a
         * query filters by conversation and timestamp, as deleteExpiredMessages does with a
         * vGroupID.
         */
        public static final String
                CREATE_INDEX_CONVO_TIMESTAMP_TIMESTAMPUSEC = String.format(
                "CREATE INDEX %s ON %s (%s, %s, %s);", INDEX_vGroupID_timestamp_timestampUsec,
                TABLE, KEY_vGroupID, KEY_timestamp, KEY_timestampUsec);
        /**
         * Index on the uploadMSN column alone.
         */
        public static final String CREATE_INDEX_UPLOADMSN = String.format(
                "CREATE INDEX %s ON %s(%s);", INDEX_uploadMSN, TABLE, KEY_uploadMSN);

        /// * UPGRADE STATEMENTS *
        /// ----------------------------------------------------------------

        /// Add isUserMentioned column to Message table.
        public static final String ADD_USER_MENTION_COLUMN = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                SelrofenMessage.Schema.TABLE, SelrofenMessage.Schema.KEY_isUserMentioned);

        /**
         * Upgrade statement; with DEFAULT 0, existing rows read as not hidden.
         */
        public static final String ADD_IS_HIDDEN_COLUMN = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                SelrofenMessage.Schema.TABLE,
                SelrofenMessage.Schema.KEY_isHidden);

        // add the call eventId to the selrofen messages
        public static final String ADD_CALL_EVENTID_COLUMN = String.format("ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT 0",
                SelrofenMessage.Schema.TABLE,
                SelrofenMessage.Schema.KEY_callEventID);

        // Add the pending payload column
        public static final String ADD_PENDING_PAYLOAD_COLUMN = String.format("ALTER TABLE %s ADD COLUMN %s BLOB DEFAULT NULL",
                SelrofenMessage.Schema.TABLE, SelrofenMessage.Schema.KEY_pendingPayload);

    }

    /**
     * Read state of a message; setReadState switches between these, and isRead() checks for READ.
     */
    public enum ReadState {
        UNREAD,
        READ,
    }

    /**
     * Send state of a message. cleanAllMessagePendingActions matches rows by ordinal, so inserting
     * or reordering constants changes which rows it selects.
     */
    public enum SentState {
        UNKNOWN,
        SENT,
        UNSENT,
        SENDING,
        SAVED,
    }
}
