/*
 * Models a received message and its lifetime. It can be built from a stored Selrofen_Message row,
 * a switchboard download packet, a conversation backup entry or raw fields. processBlobDownload
 * unlocks the payload through the message repository and checks the sender's claimed username
 * against its server hash. It then derives the destruct time, collects the conversation users and
 * attaches the message to a convo, creating one when none exists. Self-sent messages are then
 * turned into outbox messages, and others are saved. destructTime, bor and readtime together
 * decide expiry, and setReadState starts the burn-on-read timer when a message first becomes read.
 */
package com.lanbetro.selrofen;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.lanbetro.SelrofenCore;
import com.lanbetro.interfaces.SelrofenConvoInterface;
import com.selrofen.bugreporter.SelrofenBugReporter;
import com.selrofen.crypto.CipherResult;
import com.selrofen.proto.ConvoBackupProto;
import com.selrofen.proto.MessageProto;
import com.selrofen.proto.SwitchboardProto;
import com.selrofen.repository.MessageRepository;
import com.selrofen.util.ExcludeFromJacocoGeneratedReport;
import com.selrofen.util.ExtensionsKt;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * Inbox-side message whose expiry comes from destructTime; the shared fields such as vGroupID,
 * payload and read state come from SelrofenMessage.
 */
public class SelrofenInbox extends SelrofenMessage
{
  /**
   * Encrypted destruct timer, set only by the raw-field constructor and decoded there by
   * activeSessionDecodeDestructTime.
   */
  private byte[]   destructSecure;
  /**
   * Absolute expiry in the same unit as msgTimestamp, which is msgTimestamp + plainTextTTL or
   * readtime + bor. A value of zero or below makes isIndestructible return true.
   */
  private long     destructTime;
  /**
   * Burn-on-read TTL added to the read time. The default of -1, or zero, never starts a burn timer
   * because both users test bor > 0.
   */
  protected long   bor;
  private String   msgIDSecure;
  /**
   * Set only when processBlobDownload had to create a new convo; determineWTFAction reads it
   * through createdConvo().
   */
  private boolean  createdConvo;
  /**
   * Raw message body taken from a download packet and handed to processBlobDownload() when that is
   * called with no argument.
   */
  private byte[]   unlockPayload;
  /**
   * Users collected by processBlobDownload; after collection the sender and the self user are both
   * present.
   */
  protected SelrofenUser[] groupUsers;

  /**
   * Set only by the download-packet constructor; the decryption-error branch of
   * processBlobDownload reads its message type.
   */
  private SwitchboardProto.SwitchboardMessage.DownloadMessage downloadPacket;

    /** Load a message from the provided DB id number */
    public SelrofenInbox(int id)
    {
        // Selects the single row with this _id. If no row matches, the loop below never runs and
        // only the four defaults are set.
        Cursor cur = SelrofenDBAdapter.getDatabase().query("Selrofen_Message",null,String.format("%s = ?", "_id"), new String[]{String.valueOf(id)}, null, null, null);

        destructTime = 0;
        bor = -1;
        createdConvo = false;
        unlockPayload = null;

        while(cur.moveToNext())
        {
          this.vGroupID         = cur.getString(cur.getColumnIndex("vGroupID"));
          this.srvMsgID         = cur.getString(cur.getColumnIndex("messageID"));
          this.msgTimestamp     = cur.getLong(cur.getColumnIndex("timestamp"));
          this.msgType          = cur.getString(cur.getColumnIndex("messageType"));
          this.msgTypeEnum      = SelrofenMsgType.getMsgType(this.msgType);
          this.senderAppID      = cur.getString(cur.getColumnIndex("senderAppIDHash"));
          this.senderUserID     = cur.getString(cur.getColumnIndex("senderUserIDHash"));
          this.messagePayload   = cur.getBlob(cur.getColumnIndex("messagePayload"));
          this.pendingPayload   = cur.getBlob(cur.getColumnIndex("pendingPayload"));
          this.destructTime     = cur.getLong(cur.getColumnIndex("ttlDestructTime"));
          this.cachedKey        = cur.getBlob(cur.getColumnIndex("cachedKey"));
          // A message loaded from the table is treated as already sent, whatever sentState column
          // holds.
          this.sentState        = SentState.SENT;
          // save stores readState as the enum ordinal, so reordering ReadState constants would
          // misread existing rows.
          this.readState        = ReadState.values()[cur.getInt(cur.getColumnIndex("readState"))];
          this.cachedText       = cur.getString(cur.getColumnIndex("cachedText"));
          this.plainTextTTL     = cur.getLong(cur.getColumnIndex("ttl"));
          this.usec             = cur.getLong(cur.getColumnIndex("timestampUsec"));
          this.bor              = cur.getLong(cur.getColumnIndex("bor"));
          this.readtime         = cur.getLong(cur.getColumnIndex("readTimestamp"));
          this.isStarred        = cur.getInt(cur.getColumnIndex("isStarred")) != 0;
          this.isUserMentioned  = cur.getInt(cur.getColumnIndex("isUserMentioned")) != 0;
          this.isHidden         = cur.getInt(cur.getColumnIndex("isHidden")) != 0;
          this.lastEditTimestamp= cur.getLong(cur.getColumnIndex("lastEditTimestamp"));

          this.id               = id;

          // A positive borDestructTime overrides ttlDestructTime, and burnOnReadDestructTime is
          // reset to -1 and flagged as changed. The next save therefore merges the value into
          // ttlDestructTime, e.g. ttl 5000 and bor 4200 give destructTime 4200 and store -1 in
          // borDestructTime.
          long borDestructTime = cur.getLong(cur.getColumnIndex("borDestructTime"));
          if (borDestructTime > 0)
          {
            this.destructTime = borDestructTime;
            this.burnOnReadDestructTime = -1;
            changeMade();
          }
        }

        cur.close();
    }

    public SelrofenInbox(SwitchboardProto.SwitchboardMessage.DownloadMessage dlMsg)
    {
        destructTime = 0;
        bor = -1;
        createdConvo = false;
        unlockPayload = null;

        Timber.i("Creating new SelrofenInbox from Switchboard message with ID %s and type %d", dlMsg.getMessageId(), dlMsg.getMessageType());
        this.vGroupID     = dlMsg.getVgroupId();
        this.srvMsgID     = dlMsg.getMessageId();
        this.msgIDSecure  = activeSessionGetObscureMsgID(new SelrofenStatus(1));
        this.senderUserID = dlMsg.getFromUname();
        this.senderAppID  = dlMsg.getFromAppid();
        this.msgTimestamp = dlMsg.getTimestamp();
        this.usec         = dlMsg.getMicroSecs();
        // A packet without a read timestamp leaves readtime at 0, so processBlobDownload will not
        // start burn-on-read for it.
        this.readtime     = (dlMsg.hasReadTimestamp() ? dlMsg.getReadTimestamp() : 0l);

        // The numeric packet type is mapped to the enum first; msgType keeps its string form
        // because save persists that string.
        this.msgTypeEnum  = SelrofenMsgType.getMsgType(dlMsg.getMessageType());
        this.msgType      = this.msgTypeEnum.getMsgTypeString();

        // The body stays in unlockPayload and messagePayload remains null until
        // processBlobDownload decodes it, so until then the null payload also keeps
        // isIndestructible true.
        this.unlockPayload= dlMsg.getMessageBody().toByteArray();
        this.downloadPacket = dlMsg;
        sentState = SentState.SENT;

        destructTime = -1;  // Keep message indestructible until it is unlocked
    }

    /**
     * Rebuilds a message from a backup entry; readToTime is compared against
     * fullTimestampMicros(), so it is a microsecond timestamp.
     */
    public SelrofenInbox(final String vGroupID, final ConvoBackupProto.ConvoBackup.Message pbMessage, final long readToTime)
    {
        destructTime = 0;
        bor = -1;
        createdConvo = false;
        unlockPayload = null;

        // The backup timestamp is in microseconds and is split into whole seconds and the
        // remainder, e.g. 1700000000123456 gives msgTimestamp 1700000000 and usec 123456.
        long msgTimestamp = TimeUnit.MICROSECONDS.toSeconds(pbMessage.getTimestamp());
        long usec = (pbMessage.getTimestamp() - TimeUnit.SECONDS.toMicros(msgTimestamp));

        this.vGroupID = vGroupID;
        this.srvMsgID = pbMessage.getIdentifier();
        this.senderUserID = pbMessage.getUserSender().toStringUtf8();
        this.msgTimestamp = msgTimestamp;
        this.usec = usec;
        this.plainTextTTL = 0;
        this.bor = pbMessage.getBor();
        this.msgTypeEnum = SelrofenMsgType.getMsgType(pbMessage.getMessageType());
        this.msgType = msgTypeEnum.getMsgTypeString();
        this.messagePayload = pbMessage.getContent().toByteArray();
        this.destructTime = pbMessage.getExpiration();
        // The backup expiration is copied into both destructTime and burnOnReadDestructTime, so
        // either column restores the same expiry after save.
        this.burnOnReadDestructTime = pbMessage.getExpiration();
        this.sentState = SentState.SENT;
        this.isUserMentioned = ExtensionsKt.hasAllMention(this) || ExtensionsKt.hasUserMention(this);
        this.isStarred = pbMessage.getIsStarred();

        // The TTL is reconstructed as expiration minus send time, e.g. expiration 1700003600 with
        // timestamp 1700000000 gives plainTextTTL 3600; without expiration it stays 0.
        if (pbMessage.getExpiration() > 0) {
            this.plainTextTTL = pbMessage.getExpiration() - msgTimestamp;
        }

        // The message counts as read if it can never expire, lies at or before the backup's read
        // marker, or is a call. Otherwise readState keeps its inherited value.
        if (isIndestructible() || (fullTimestampMicros() <= readToTime) ||
            (getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_CALL))
        {
            this.readState = ReadState.READ;
        }

        // The sender app and message key come only from control info; without it both stay null.
        if (pbMessage.hasControlInfo()) {
            this.senderAppID = pbMessage.getControlInfo().getAppSenderId().toStringUtf8();
            this.cachedKey = pbMessage.getControlInfo().getMessageKey().toByteArray();
        }
    }

    /** Create a new message object from the information passed in */
    public SelrofenInbox(String msgID, String msgIDSecure, String vGroupID, String type, long timestamp, long msec, String senderAppID, String senderUserID, byte[] destructSecure, byte[] cachedKey, long readTime)
    {
        destructTime  = 0;
        bor           = -1;
        createdConvo  = false;
        unlockPayload = null;

        Timber.d("Creating new SelrofenInbox with data: msgID: %s, vGroupID: %s, type: %s, timestamp: %d, msec: %d", msgID, vGroupID, type, timestamp, msec);
        Timber.d("Creating new SelrofenInbox with data: senderAppID: %s, senderUserID: %s, readTime: %d", senderAppID, senderUserID, readTime);
        // The message type string is stored as given, and msgTypeEnum is not derived from it here.
        this.srvMsgID         = msgID;
        this.msgIDSecure      = msgIDSecure;
        this.vGroupID         = vGroupID;
        this.msgType          = type;
        this.msgTimestamp     = timestamp;
        this.usec             = msec;
        this.senderAppID      = senderAppID;
        this.senderUserID     = senderUserID;
        this.destructSecure   = destructSecure;
        this.cachedKey        = cachedKey;

        // The sender is resolved from the user ID hash; senderApp is looked up only when that user
        // exists and otherwise stays null.
        sender = SelrofenUser.getUserWithUserIDHash(this.senderUserID);
        if (sender != null)
        {
            senderApp = sender.getAppWithID(this.senderAppID);
        }

        this.readtime         = readTime;

        // Without an encrypted timer destructTime stays 0, which means indestructible. A decode
        // failure yields -1, which is also indestructible.
        if (destructSecure != null)
            this.destructTime = activeSessionDecodeDestructTime(new SelrofenStatus(1));
    }

    /**
     * Reports true at the first missing piece, checked in this order: user signing key, app, app
     * public key, app signature, failed key verification. The sender from getSender() is
     * dereferenced directly, so it must resolve.
     */
    public boolean needsUnlockInfo()
    {
        SelrofenUser   user = getSender();
        SelrofenApp    app  = getSenderApp();

        if (user.getUserSigningKey() == null)
        {
            Timber.i("Message still needs unlock info: sender user signing key is missing");
            return true;
        }

        if (app == null)
        {
            Timber.i("Message still needs unlock info: sender app is missing");
            return true;
        }
        else if (app.getPublicKey2Secure() == null)
        {
            Timber.i("Message still needs unlock info: sender app publicKey2Secure is missing");
            return true;
        }
        else if (app.getUserSigningKeySig() == null)
        {
            Timber.i("Message still needs unlock info: user app userSigningKeySig is missing");
            return true;
        }
        else if (app.getKeyVerificationStatusInt() == SelrofenKeyVerificationStatus.KEY_VERIFICATION_FAILED.getValue()) {
          Timber.i("Message still needs unlock info: user app is failed");
          return true;
        }

        return false;
    }

    /**
     * Acts only on messages already classed as decryption errors, for example after
     * processBlobDownload's failure branch.
     */
    public void updateDefaultExpiration(long defaultTTL, long defaultBOR)
    {
        // Set defaults for messages that couldnt be decrypted
        if (msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_DECRYPTION_ERROR) {
            return;
        }

        // setPlaintextTTL recomputes destructTime from msgTimestamp, and setBurnOnReadTTL stores
        // bor before setReadState runs, so marking read can apply it. For example, defaultTTL
        // 86400 and defaultBOR 30 read at R give destructTime min(R + 30, msgTimestamp + 86400).
        setPlaintextTTL(defaultTTL);
        setBurnOnReadTTL(defaultBOR);
        setReadState(ReadState.READ);

        changeMade();
    }

    public boolean createdConvo()
    {
        return createdConvo;
    }

    public byte[] getUnlockPayload() {
        return unlockPayload;
    }

    /**
     * Only marks the object changed; the new payload reaches storage on the next save.
     */
    public void setUnlockPayload(byte[] pendingMessage) {
        this.unlockPayload = pendingMessage;
        changeMade();
    }

    /**
     * Unlocks using the body stored from the download packet.
     */
    public SelrofenStatus processBlobDownload()
    {
        byte[] downloadPayload = getUnlockPayload();
        return processBlobDownload(downloadPayload);
    }
    /**
     * The order is unlock, sender check, TTL and burn-on-read timing, user list, convo lookup or
     * creation, WTF decision, then save or conversion to outbox. Returns 1 unless an early exit or
     * determineWTFAction sets another value.
     */
    public SelrofenStatus processBlobDownload(byte[] downloadPayload)
    {
        SelrofenStatus status = new SelrofenStatus(1);
        // The repository decrypts this message with the active session; a null context means
        // decryption failed and selects the error branch below.
        final MessageRepository.MessageUnlockResult result = SelrofenCore.coreContext.getMessageRepository().unlockMessage(SelrofenSession.getActiveSession(), this);
        MessageRepository.DecodeContext context = result.getContext();

        try {
            if (context != null) {

                // Fill out fields returned during unlock
                messagePayload = context.getPayload();

                // Check that the username in the message when is hashed matches with the message sender
                MessageProto.MessageBody body = MessageProto.MessageBody.parseFrom(messagePayload);
                // The sender check runs only when the decrypted body carries a username.
                if (!TextUtils.isEmpty(body.getSenderUserName())) {
                    // The claimed name is hashed and must equal the sender's server ID hash; a
                    // null hash also fails the check.
                    String aliasHash = SelrofenHashHelper.getServerHash(body.getSenderUserName());
                    boolean isValid = false;
                    if (aliasHash != null && aliasHash.equals(sender.getServerIdHash())) {
                        isValid = true;
                    }

                    if (!isValid) {
                        Timber.e("Unable to verify sender username, discarding message");
                        // The forged sender record is deleted only if it has no alias yet, so a
                        // known user is kept.
                        if (TextUtils.isEmpty(sender.getUserAlias())) {
                            Timber.w("Deleting invalid user %s because they forged their username", sender.getServerIdHash());
                            sender.delete();
                        }

                        // This exits before changeMade and save, so the message is not persisted
                        // on this path.
                        return new SelrofenStatus(-1001);
                    }

                    // Update user alias on receipt of a message
                    sender.updateUserAlias(body.getSenderUserName());

                    // Update the sender object to reflect the new alias
                    SelrofenUser newSender = SelrofenUser.createNewUserWithAlias(body.getSenderUserName());
                    // The forced setSender replaces the sender even when its unlock info is
                    // complete, and it also saves this message.
                    if (newSender != null) {
                        setSender(newSender, true);
                    }
                } else {
                    // A missing username is only reported; processing continues with the current
                    // sender.
                    SelrofenBugReporter.report(new Exception("Message received with missing senderUserName. MsgID: " + getSrvMsgID() + ", MsgType: " + getMessageType().name()));
                }

                // Values from the decrypted context replace the packet-derived ones.
                // setBurnOnReadTTL saves immediately, while setPlaintextTTL only recomputes
                // destructTime.
                vGroupID = context.getVGroupID();
                setPlaintextTTL(context.getTtl());
                setBurnOnReadTTL(context.getBor());
                msgTypeEnum = SelrofenMsgType.getMsgType(context.getType());
                msgType = msgTypeEnum.getMsgTypeString();
                cachedKey = context.getKey();
            }
            else
            {
                Timber.e("Could not decrypt message, updating to DecryptionError type");

                // This branch reads downloadPacket, which only the download-packet constructor
                // sets.
                MessageProto.MessageBody.DecryptionError.Builder decryptError = MessageProto.MessageBody.DecryptionError.newBuilder()
                        .setAppid(SelrofenSession.getActiveSession().getAppID())
                        .setMessageType(downloadPacket.getMessageType())
                        .setSourceDevice(1);

                if (!TextUtils.isEmpty(result.getDebugMessage())) {
                    decryptError.setDebugMessage(result.getDebugMessage());
                }

                // Key details are added only when the repository flags a decryption error; hasKey
                // is the inverse of missingKey.
                if (result.getDecryptionError()) {
                    decryptError.setHasKey(!result.getMissingKey());
                    decryptError.setKeyEccid(result.getKeyID());
                    decryptError.setKeyIsFallback(result.getKeyIsFallback());
                }

                // A synthesized body replaces the payload, so the parse below still succeeds and
                // the message is classed as a decryption error.
                messagePayload = MessageProto.MessageBody.newBuilder()
                        .setSenderUserName(sender.getUserAlias())
                        .setDecryptionError(decryptError)
                        .build().toByteArray();

                msgTypeEnum = SelrofenMsgType.SELROFEN_MSGTYPE_DECRYPTION_ERROR;
                msgType = SelrofenMsgType.SELROFEN_MSGTYPE_DECRYPTION_ERROR.getMsgTypeString();
                msgClass = SelrofenMsgClass.SELROFEN_MSGCLASS_DECRYPTION_ERROR;
            }

            changeMade(); // Mark message as changed before continuing
            // Both branches leave a parseable payload at this point; a parse failure here falls
            // through to the catch and returns -19.
            MessageProto.MessageBody msgBody = MessageProto.MessageBody.parseFrom(messagePayload);
            boolean isSelfMessage = getSender().isSelf();

            // Compute the destruct time from the TTL
            if (plainTextTTL > 0)
                destructTime = msgTimestamp + plainTextTTL;
            else
                destructTime = 0;

            /* Test if burn on read had started */
            if (readtime > 0 && bor > 0)
            {
                // The TTL step gives msgTimestamp + TTL, or 0. A prior read with positive bor then
                // overrides it outright, e.g. timestamp 1000 and TTL 600 give 1600, and readtime
                // 1200 with bor 30 changes it to 1230.
                Timber.d("Starting burn on previously read message");
                destructTime = readtime + bor;
            }

            // Build the list of users for this message
            ArrayList<SelrofenUser> userList = new ArrayList<>();
            // TODO: do we want group username updates coming in to count toward unread?
            if (SelrofenConvo.getRoomTypeForVGroupID(vGroupID) != SelrofenConvo.RoomType.PRIVATE_CHAT) {
                // In non-private rooms only control update messages contribute users, namely the
                // active member list.
                if (msgBody.hasControl() && msgBody.getControl().hasUpdate()) {
                    for (MessageProto.MessageBody.Control.RoomMember mem : msgBody.getControl().getUpdate().getActiveMembersList()) {
                      userList.add(SelrofenUser.createNewUserWithAlias(mem.getName()));
                    }
                }
            }
            else if (isSelfMessage)
            {
                //  This is my own message, just set to all target users
                if (!msgBody.getTargetUsersv2List().isEmpty())
                {
                    // V2 targets are matched by server ID hash, created when unknown, and get
                    // their alias refreshed when it differs.
                    Timber.i("Processing target users V2");
                    for (MessageProto.MessageBody.User targetUser : msgBody.getTargetUsersv2List())
                    {
                        SelrofenUser existingUser = SelrofenUser.getUserWithServerIDHash(targetUser.getUserid());
                        if (existingUser == null) {
                            Timber.i("Existing target user does not exist, creating with serverIDHash: %s", targetUser.getUserid());
                            Timber.d("Existing target user does not exist, creating with serverIDHash: %s and alias: %s", targetUser.getUserid(), targetUser.getUsername());
                            SelrofenUser user = SelrofenUser.createUserFromInfo(targetUser.getUserid(), targetUser.getUsername());
                            userList.add(user);
                        } else {
                            // Check if we need to update the user info
                            if (!targetUser.getUsername().equals(existingUser.getUserAlias())) {
                                SelrofenUser.updateUserAlias(existingUser, targetUser.getUsername());
                            }

                            userList.add(existingUser);
                        }
                    }
                }
                else
                {
                    // Processing old style target users, can potentially contain duplicates
                    Timber.i("Processing target users V1");
                    // V1 targets carry only aliases; empty entries are skipped.
                    for (String s : msgBody.getTargetUsersList())
                    {
                        if (!TextUtils.isEmpty(s)) {
                            userList.add(SelrofenUser.createNewUserWithAlias(s));
                        }
                    }
                }
            }
            else
            {
                // Other private-chat messages start with just the sender.
                userList.add(sender);
            }

            // Add the sender and self to the user list
            if (!userList.contains(sender))
                userList.add(sender);
            // The self user is appended unless already present, so a private message from user B
            // yields [B, self].
            SelrofenUser selfUser = SelrofenUser.getSelfUser();
            if (!userList.contains(selfUser))
                userList.add(selfUser);

            // groupUsers is filled before the convo is constructed from this message below.
            this.groupUsers = userList.toArray(new SelrofenUser[userList.size()]);

            // Finally, attach this message to a convo. This will create a new convo if necessary
            SelrofenConvoInterface convo = SelrofenConvo.getSelrofenConvoWithVGroupID(vGroupID);
            // A convo is created and saved only when none exists for this vGroupID. Setting
            // createdConvo then makes determineWTFAction return -1000 for text, file and call
            // messages in non-private rooms.
            if (convo == null) {
                Timber.i("Creating new convo for message %s with vGroupID %s", srvMsgID, vGroupID);
                SelrofenBugReporter.addBreadcrumb("Group users before convo creation: " + groupUsers.length);
                convo = new SelrofenConvo(this);

                SelrofenBugReporter.addBreadcrumb("Convo users after creation: " + (convo.getAllUsers().size()));
                convo.save();
                this.createdConvo = true;
            }

            // If the convo has no users, add the sender and return an error so a WTF message is generated
            if (convo.getAllUsers().size() == 0 && !convo.isPrivateChat()) {
                Timber.i("No users in convo with vGroupID %s, generating WTF message", vGroupID);
                // In group conversations the sender is added as MASTER with its signing key,
                // otherwise as MEMBER with no key. The early return skips saving the message.
                convo.addUser(new SelrofenConvoUser(sender.getServerIdHash(), convo.getVGroupID(), convo.isGroupConversation() ? SelrofenConvoUser.Role.MASTER : SelrofenConvoUser.Role.MEMBER, convo.isGroupConversation() ? sender.getUserSigningKey() : null));
                return new SelrofenStatus(-1000);
            }

            // need to double check it is not private chat; otherwise it will go into WTF for any message
            if (!convo.isPrivateChat()) {
                // Only -1000 and -1001 are copied into status, and any other result leaves 1.
                // Either way processing continues and the message is still saved or converted
                // below.
                SelrofenStatus msgHandlerStatus = determineWTFAction(convo);

                if (msgHandlerStatus.getValue() == -1000) {
                    Timber.i("Generating WTF message");
                    status = msgHandlerStatus;
                } else if (msgHandlerStatus.getValue() == -1001) {
                    Timber.i("Discarding message with ID: %s", srvMsgID);
                    status = msgHandlerStatus;
                }
            }

            /* Self messages become outbox messages, others are saved with the updated information */
            if (isSelfMessage) {
                Timber.d("processBlobDownload: generating outbox from inbox");

                // A self-sent message is stored as an outbox message and its inbox row is deleted,
                // so callers must not reuse this object as an inbox row.
                SelrofenOutbox outbox = new SelrofenOutbox(this);
                outbox.changeMade();
                outbox.save();
                this.delete();
            } else {
                this.changeMade();
                this.save();
            }

            Timber.i("Returning unlock status %d", status.getValue());
        } catch (Exception e) {
            Timber.e(e);
            SelrofenBugReporter.report(e);
            return new SelrofenStatus(-19);
        }

        return status;
    }

    /**
     * Control messages whose payload fails to parse get -1001. The protobuf getter returns a
     * default instance rather than null, so ctrlMsg stays null only when parsing throws.
     */
    private SelrofenStatus determineWTFAction(SelrofenConvoInterface convo) {
        SelrofenStatus status = new SelrofenStatus(1);

        // Control messages are discarded if their control body can't be read
        if (SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL == getMsgClass()) {
            MessageProto.MessageBody.Control ctrlMsg = null;
            try {
                MessageProto.MessageBody msgBody = MessageProto.MessageBody.parseFrom(getMessagePayload());
                ctrlMsg = msgBody.getControl();
            } catch (Exception e) {
                Timber.e(e);
            }

            if (ctrlMsg == null) {
                status.updateValue(-1001);
                return status;
            }
        }

        if (!convo.isPrivateChat()) {
            switch (getMsgClass()) {
                case SELROFEN_MSGCLASS_TXT:
                case SELROFEN_MSGCLASS_FILE:
                case SELROFEN_MSGCLASS_CALL:
                    // Text, file and call messages in non-private rooms get -1000 when the convo
                    // was just created or is syncing; other classes keep 1.
                    if (createdConvo() || convo.isSyncing()) {
                        status.updateValue(-1000);
                    }
                    break;
                default:
                    break;
            }
        }

        return status;
    }

    @Override
    public String getVGroupId()
    {
        return this.vGroupID;
    }

    /**
     * Cleanup needs an expiring message whose timer has reached 0. Without an active session
     * getTimeRemaining returns -1, so nothing qualifies then.
     */
    @Override
    public boolean needsCleanup()
    {
        return (!isIndestructible() && getTimeRemaining() == 0);
    }

    /**
     * Any one condition is enough, including the -1 set while a download is locked and the 0 used
     * when no TTL applies.
     */
    @Override
    public boolean isIndestructible()
    {
        return (getMessagePayload() == null || this.vGroupID == null ||
                getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL ||
                getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION ||
                getExpirationTime() <= 0);
    }

    /** Return the time left until this message should be destructed */
    @Override public long getTimeRemaining()
    {
        if (SelrofenSession.getActiveSession() == null)
        {
            return -1;
        }

        // The result is in the clock's unit and clamped at 0, e.g. destructTime 1600 gives 100 at
        // time 1500 and 0 at time 1650.
        long diff = getExpirationTime() - SelrofenCore.coreContext.getAppClock().getCurrentTime();

        if (diff < 0)
        {
            return 0;
        }

        return diff;
    }

    @Override
    public long getExpirationTime()
    {
        return this.destructTime;
    }

    @ExcludeFromJacocoGeneratedReport
    public String getSecureDownloadString()
    {
        // A null return means either that the payload is already present or that the download
        // failed, in which case the message has been deleted.
        if (getMessagePayload() == null)
        {
            /* Message lacks payload, download it */
            SelrofenStatus status = new SelrofenStatus(0);
            String blob = activeSessionDownloadMsgString(srvMsgID, status);

            /*
             * Purge the message if there was any error during its download.
             * There is nothing else we can do with this message.
             */
            if (blob == null || status.isError())
                delete();

            return blob;
        }

        /* Message already has payload, let caller know */
        return null;
    }

    public void setSender(SelrofenUser user)
    {
        setSender(user, false);
    }

    /**
     * The sender is replaced only when none is set, unlock info is missing, or force is true. The
     * change is saved immediately.
     */
    private void setSender(SelrofenUser user, boolean force)
    {
        // Short-circuiting calls needsUnlockInfo only when a sender exists, which matters because
        // that method dereferences the sender.
        if (this.sender == null || needsUnlockInfo() || force)
        {
            this.sender = user;
            this.senderUserID = sender.getServerIdHash();
            if (!TextUtils.isEmpty(senderAppID))
                this.senderApp = getSender().getAppWithServerIDHash(senderAppID);
            changeMade();
            save();
        }
    }

    public static SelrofenAPICode checkForDownloadError(byte[] response)
    {
        return selrofenMsgDownloadErrorCheck(response);
    }

    /**
     * Any row with the same server message ID counts as a duplicate, regardless of its message
     * class.
     */
    public static boolean messageIsDuplicate(String msgID)
    {
        Cursor cur = SelrofenDBAdapter.getDatabase().query("Selrofen_Message", new String[]{"_id"},String.format("%s = ?", "messageID"), new String[]{msgID}, null, null, null);

        boolean result = false;
        if (cur.getCount() > 0)
            result = true;

        cur.close();

        return result;
    }

    public static ArrayList<SelrofenInbox> getUndownloadedMessages()
    {
        // Selects rows of message class 1 that still have no payload, and loads each one through
        // the id constructor.
        Cursor cur = SelrofenDBAdapter.getDatabase().query("Selrofen_Message",new String[]{"_id"}, String.format("%s IS NULL AND %s = 1", "messagePayload", "messageClass"), null, null, null, null);

        ArrayList<SelrofenInbox> convoList = new ArrayList<>();

        if (cur.getCount() > 0)
        {
            while(cur.moveToNext())
            {
                SelrofenInbox msg = new SelrofenInbox(cur.getInt(0));

                if (msg.needsCleanup()) {
                    msg.delete();
                }

                convoList.add(msg);
            }
        }
        cur.close();

        return convoList;
    }

    @Override
    public boolean save()
    {
        // The superclass save must succeed first; if it fails nothing is written to the table.
        if (!super.save()) {
            return false;
        }

        ContentValues values = new ContentValues();

        values.put("vGroupID", this.vGroupID);
        values.put("messageID", this.srvMsgID);
        values.put("messageClass", SELROFEN_INBOX_MSG_CLASS);
        values.put("timestamp", this.msgTimestamp);
        values.put("messageType", this.msgType);
        values.put("senderAppIDHash", this.senderAppID);
        values.put("senderUserIDHash", this.senderUserID);
        values.put("messagePayload", this.messagePayload);
        values.put("ttlDestructTime", this.destructTime);
        values.put("cachedKey", this.cachedKey);
        values.put("sentState", this.sentState.ordinal());
        values.put("readState", this.readState.ordinal());
        values.put("timestampUsec", this.usec);
        values.put("bor", this.bor);
        values.put("borDestructTime", this.burnOnReadDestructTime);
        values.put("readTimestamp", this.readtime);
        values.put("lastEditTimestamp", this.lastEditTimestamp);
        values.put("ttl", this.plainTextTTL);
        values.put("isStarred", this.isStarred);
        values.put("isHidden", this.isHidden);
        values.put("isUserMentioned", this.isUserMentioned);

        // Both columns are cleared first and refilled only when applicable, so an update never
        // keeps stale call or pending data.
        values.put("callEventID", (String) null);
        values.put("pendingPayload", (byte[]) null);

        // For call messages with a payload, the call event ID comes from the start info; parse
        // failures are only logged and the column stays null.
        if (getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_CALL && messagePayload != null && this.messagePayload.length != 0) {
            try {
                MessageProto.MessageBody msgBody = MessageProto.MessageBody.parseFrom(this.messagePayload);

                if (msgBody.hasCallmessage()) {
                    MessageProto.MessageBody.CallMessage callmessage = msgBody.getCallmessage();
                    if (callmessage.hasStartInfo()) {
                        Timber.d("Saving call eventID %s from call start info", callmessage.getStartInfo().getEventID());
                        values.put("callEventID", callmessage.getStartInfo().getEventID());
                    }
                }
            } catch (Exception e) {
                Timber.e(e);
            }
        }

        if (pendingPayload != null && pendingPayload.length > 0) {
            values.put("pendingPayload", this.pendingPayload);
        }

        // Only read messages get their cached text generated before cachedText is written.
        if (getReadState() == ReadState.READ) {
            /* Generate the cached text to avoid recalculating each time we display the message */
            this.getCachedText();
        }
        values.put("cachedText", this.cachedText);

        // An id of -1 means the row was never stored; an update reports success only if a row
        // changed.
        if (this.id != -1)
            return (SelrofenDBAdapter.getDatabase().update("Selrofen_Message", values, "_id=?", new String[]{String.valueOf(this.id)}) > 0);
        else
        {
            // replace inserts or overwrites by constraint and returns the new row id, or -1 on
            // error, which makes this return false.
            this.id = (int)SelrofenDBAdapter.getDatabase().replace("Selrofen_Message", null, values);
            return (this.id > -1);
        }
    }

    /**
     * The current app clock time becomes the read time, so burn-on-read counts from this moment.
     */
    @Override
    public void setReadState(ReadState state)
    {
        // Fetch current time and pass through to new method
        setReadState(state, SelrofenCore.coreContext.getAppClock().getCurrentTime());
    }

    @Override
    public void setReadState(ReadState state, final long readTime)
    {
        // The previous state must be captured before super.setReadState changes readState.
        ReadState prevState = readState;

        SelrofenBugReporter.addBreadcrumb("setReadState(long): Marking message read with time: " + readTime);

        super.setReadState(state);

        /* Update the destruct time for burn on read, except for control and call messages */
        if (getMsgClass() != SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL &&
            getMsgClass() != SelrofenMsgClass.SELROFEN_MSGCLASS_CALL &&
            prevState != ReadState.READ &&
            readState == ReadState.READ)
        {
            // Burn-on-read applies only on the first transition to READ with positive bor, and it
            // keeps the earlier expiry. For example, destructTime 1600 with a read at 1200 becomes
            // 1230 for bor 30 but stays 1600 for bor 600.
            if (bor > 0)
            {
                long newDestructTime = readTime + bor;
                destructTime = newDestructTime < destructTime ? newDestructTime : destructTime;
                SelrofenBugReporter.addBreadcrumb("setReadState(long): Set burn-on-read destruct time to: " + destructTime);
            }
        }
    }

    @Override
    public long getBurnOnReadTTL()
    {
        return this.bor;
    }

    /**
     * Unlike setPlaintextTTL this saves immediately, and it does not recompute destructTime.
     */
    @Override
    public void setBurnOnReadTTL(long bor)
    {
        this.bor = bor;
        changeMade();
        save();
    }

    @Override
    public void setPlaintextTTL(long ttl)
    {
        // For example, ttl 600 with msgTimestamp 1000 gives destructTime 1600, while a ttl of 0 or
        // below gives 0, which is indestructible.
        plainTextTTL = ttl;

        if (plainTextTTL > 0)
            this.destructTime = ttl + msgTimestamp;
        else
            this.destructTime = 0;

        changeMade();
    }

    @Override
    public String toString()
    {
      return "MessageID: " + this.srvMsgID + " Timestamp: " + this.msgTimestamp + " Type: " + this.msgType + " Sender User: " + this.senderUserID + " Sender App " + this.senderAppID + " Destruct time: " + getExpirationTime();
    }

    /**
     * Parse an error from the contents of an attempted message download
     *
     * @param result Result from the download message task
     * @return Error code from download
     */
    private static SelrofenAPICode selrofenMsgDownloadErrorCheck(byte[] result)
    {
        // A null response maps to -1, and any response longer than two bytes maps to 0.
        if (result == null)
            return new SelrofenAPICode(-1);

        // Short responses carry an error code instead of a message
        if (result.length <= 2)
        {
            try {
                // A response of at most two bytes is read as a decimal code, e.g. "42" gives 42;
                // non-numeric bytes fall to the catch and give -1.
                int code = Integer.parseInt(new String(result));
                return new SelrofenAPICode(code);
            } catch (Exception e) {
                Timber.e(e);
                return new SelrofenAPICode(-1);
            }
        }

        return new SelrofenAPICode(0);
    }

    /** Decode the destruction timer obtained for this message from the server with the current active session */
    private long activeSessionDecodeDestructTime(SelrofenStatus status)
    {
        try {
            // The encrypted timer is decrypted with the session's local crypto context and parsed
            // as a decimal string. Any failure returns -1 and sets status to -1.
            CipherResult cipherResult = CipherResult.fromBuffer(destructSecure);
            byte[] decoded = SelrofenSession.getActiveSession().getCryptoContext().decipherLocal(cipherResult);
            return Long.parseLong(new String(decoded));
        } catch (Exception e) {
            Timber.e(e);
            status.updateValue(-1);
            return -1;
        }
    }

    /** Download the contents of a message with the passed in messageId using the current active session */
    private native String activeSessionDownloadMsgString(String messageId, SelrofenStatus status);

}
