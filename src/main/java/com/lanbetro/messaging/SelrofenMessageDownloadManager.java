/*
 * Downloads, unlocks and processes incoming messages that arrive on the switchboard stream or
 * through recovery, and applies their effects to conversations, notifications and the account's
 * download sequence number. Each message goes through processInboxMessage. It fetches the payload
 * over HTTP when absent, validates the sender when unlock info is still needed, unlocks the blob,
 * runs generic processing and then class-specific handling, and finally saves or deletes the
 * message. A success or failure event is posted at the end of each pass, and the switchboard is
 * told that downloading finished. The entry points and processInboxMessage are synchronized, so
 * one instance handles one message at a time.
 */
package com.lanbetro.messaging;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lanbetro.SelrofenCore;
import com.lanbetro.config.VerificationMode;
import com.lanbetro.config.SelrofenConfig;
import com.lanbetro.interfaces.SelrofenConvoInterface;
import com.lanbetro.interfaces.SelrofenMessageInterface;
import com.lanbetro.interfaces.SelrofenUserInterface;
import com.lanbetro.networking.requests.SetConvoBackupService;
import com.lanbetro.repository.ConvoRepository;
import com.lanbetro.util.CoreUtils;
import com.lanbetro.selrofen.SelrofenAPICode;
import com.lanbetro.selrofen.SelrofenAccount;
import com.lanbetro.selrofen.SelrofenConvo;
import com.lanbetro.selrofen.SelrofenConvoRecoveryInfo;
import com.lanbetro.selrofen.SelrofenConvoUser;
import com.lanbetro.selrofen.SelrofenInbox;
import com.lanbetro.selrofen.SelrofenMessage;
import com.lanbetro.selrofen.SelrofenMsgClass;
import com.lanbetro.selrofen.SelrofenMsgType;
import com.lanbetro.selrofen.SelrofenSession;
import com.lanbetro.selrofen.SelrofenStatus;
import com.lanbetro.selrofen.SelrofenTombstone;
import com.lanbetro.selrofen.SelrofenUser;
import com.lanbetro.selrofen.SelrofenUserValidator;
import com.lanbetro.selrofen.SelrofenUserValidatorResult;
import com.lanbetro.selrofen.SelrofenUserVerificationStatus;
import com.lanbetro.selrofen.enterprise.control.ControlMessageUtil;
import com.lanbetro.selrofen.enterprise.control.VideoVerificationMessage;
import com.selrofen.bugreporter.Severity;
import com.selrofen.bugreporter.SelrofenBugReporter;
import com.selrofen.messaging.MessageDownloadDetails;
import com.selrofen.networking.NetworkClient;
import com.selrofen.networking.websockets.SwitchboardConnection;
import com.selrofen.proto.MessageProto;
import com.selrofen.proto.SwitchboardProto;
import com.selrofen.repository.MessageRepository;
import com.selrofen.session.Session;
import com.selrofen.util.ExtensionsKt;
import com.selrofen.util.FileUtilsKt;
import com.selrofen.util.SelrofenAppClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;

import timber.log.Timber;

/**
 * Holds the collaborators injected by the constructor plus two running counters for download
 * statistics, which downloadMessage updates and getMessageDownloadDetails reads.
 */
public class SelrofenMessageDownloadManager implements MessageDownloadManager {

    // A failed server call is tried again after a delay, up to this many calls in all.
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Blocking sleep between tries; with three attempts a single failing call spends about 4000 ms
     * sleeping in total (two delays).
     */
    private static final long RETRY_DELAY_MS = 2000;

    /**
     * Used only to start the convo backup upload when a new one-to-one convo appears.
     */
    private Context context;
    private SelrofenAppClock appClock;
    private NetworkClient networkClient;
    /**
     * Receives the download-finished acknowledgement for every processed message that has a
     * non-null message object.
     */
    private SwitchboardConnection switchboard;
    /**
     * In-memory convo cache. Convos are re-added after each change and scanned for unread counts.
     */
    private ConvoRepository convoRepository;
    private MessageRepository messageRepository;
    /**
     * Receives persistence events for incoming control messages and operation events (leave, sync
     * request) that this class starts itself.
     */
    private SecureRoomManager roomManager;
    /**
     * Supplies the account whose download sequence number is checked and advanced, and the call
     * manager for call messages.
     */
    private Session session;

    /**
     * Stream statistics only: recovery downloads are not counted, while dropped duplicates are.
     */
    private long messagesDownloaded = 0;
    private double totalProcessingTime = 0;

    public SelrofenMessageDownloadManager(Context context, SelrofenAppClock appClock, NetworkClient networkClient, SwitchboardConnection switchboard,
                                       ConvoRepository convoRepository, MessageRepository messageRepository, SecureRoomManager roomManager, Session session) {
        this.context = context;
        this.appClock = appClock;
        this.networkClient = networkClient;
        this.switchboard = switchboard;
        this.convoRepository = convoRepository;
        this.messageRepository = messageRepository;
        this.roomManager = roomManager;
        this.session = session;

        // If downloadMSN is 0, erase any leftover undownloaded messages
        if (session.getAccount().getDownloadMSN() == 0) {
            Timber.i("Sequence ID is 0, clearing undownloaded messages");
            // Inbox stubs that never finished downloading are deleted one by one when the stored
            // sequence number is zero. This runs on the constructing thread before any download
            // method can be called.
            ArrayList<SelrofenInbox> messages = SelrofenInbox.getUndownloadedMessages();
            for (SelrofenInbox message : messages)
                message.delete();
            Timber.i("Deleted %d leftover message stubs", messages.size());
        }
    }

    @Override
    public MessageDownloadDetails getMessageDownloadDetails() {
        // Average milliseconds per counted message, for example 120 ms over 4 messages gives 30.0.
        double averageTime = totalProcessingTime / messagesDownloaded;
        return new MessageDownloadDetails(messagesDownloaded, averageTime);
    }

    @Override
    public void clearMessageDownloadDetails() {
        // Both counters restart together so the next average covers only messages downloaded after
        // the reset.
        messagesDownloaded = 0;
        totalProcessingTime = 0;
    }

    /**
     * Entry point for stream messages. It filters out true duplicates, builds an inbox record,
     * runs the full pipeline and then advances the download sequence number whatever the outcome.
     */
    @Override
    public synchronized void downloadMessage(SwitchboardProto.SwitchboardMessage.DownloadMessage message) {

        // Incremented before the duplicate check, so dropped duplicates count toward the total and
        // the average.
        messagesDownloaded++;

        // Wall-clock start time. The elapsed time is added on both the early-return path and the
        // normal path.
        long start = System.currentTimeMillis();

        // Require a message with an MSN greater than the downloaded
        // sequence ID. We may receive duplicate messages on the stream.
        if (message.getSeqNumber() <= session.getAccount().getDownloadMSN()) {
            // Only messages at or below the stored sequence number are looked up by message id.
            // For example, with a stored value of 50, a message numbered 48 that is already in the
            // database is dropped, while an unknown one is processed as out of order.
            Timber.i("Checking if message %s with sequence ID %d is a duplicate", message.getMessageId(), message.getSeqNumber());

            if (SelrofenCore.enableDebugLogs) {
                SelrofenBugReporter.report(new Exception("Received out of order message from Switchboard. Current MSN: " + session.getAccount().getDownloadMSN()
                        + " Message MSN: " + message.getSeqNumber() + " MessageID: " + message.getMessageId()));
            }

            // If we receive a duplicate, drop immediately.
            if (SelrofenInbox.messageIsDuplicate(message.getMessageId())) {
                Timber.e("Ignoring duplicate message");

                if (SelrofenCore.enableDebugLogs) {
                    SelrofenBugReporter.report(new Exception("Discarding duplicate message from Switchboard: Already in database Current MSN: " +
                            session.getAccount().getDownloadMSN() + " Message MSN: " + message.getSeqNumber() + " MessageID: " + message.getMessageId()));
                }
                // Time spent rejecting the duplicate still counts toward totalProcessingTime.
                totalProcessingTime += (double) (System.currentTimeMillis() - start);
                return;
            }
            else
                Timber.e("Processing out of order message");
        }

        Timber.d("Downloading message %d", message.getSeqNumber());

        // Create the inbox object here so it can be acked
        SelrofenInbox inbox = new SelrofenInbox(message);

        // Acknowledgement to the switchboard and the success or failure event both happen inside
        // processInboxMessage.
        processInboxMessage(inbox);

        // Update the sequence ID whether or not processing succeeded
        Timber.d("Updating account sequence ID to %d", message.getSeqNumber());
        // Called even when processing failed, so a failed message is not offered again by number.
        // updateSequenceID ignores values that are not higher, so an out-of-order 48 leaves a
        // stored 50 unchanged.
        updateSequenceID(session.getAccount(), message.getSeqNumber());

        totalProcessingTime += (double) (System.currentTimeMillis() - start);
    }

    /**
     * Recovery inbox records already exist, so this skips the duplicate check, the statistics and
     * the sequence number update and runs only the pipeline.
     */
    @Override
    public synchronized void downloadRecoveryMessage(SelrofenInbox message) {

        Timber.d("Downloading recovery message %s", message.getSrvMsgID());

        processInboxMessage(message);
    }

    /**
     * Runs the download, validate, unlock and process steps in order. The success flag gates each
     * step, so the first failure skips the rest and goes straight to the failure acknowledgement
     * at the end.
     */
    private synchronized void processInboxMessage(SelrofenInbox inbox) {

        boolean success = true;

        // Download the unlock payload if we don't have it yet
        if (inbox.getUnlockPayload() == null) {
            // A recovery or retried inbox may already carry its unlock payload, in which case no
            // network call is made.
            Timber.d("Downloading message payload from server");
            // The inbox overload fetches and saves the payload, retrying failed HTTP calls.
            if (!downloadMessage(inbox)) {
                Timber.e("Unable to download message payload from server");
                success = false;
            }
        }

        // Validate the sender if the message needs unlock info
        if (success && inbox.needsUnlockInfo()) {
            // Validation replaces the inbox's sender with the server's result. It fails unless the
            // refreshed sender removes the need for unlock info.
            Timber.d("Message needs unlock info, validating sender");
            if (!validateMessageSender(inbox)) {
                Timber.d("Failed to validate sender");
                success = false;
            }
        }

        // Unlock the message payload & save as an inbox message
        if (success) {
            Timber.d("Unlocking message");
            // unlockMessage may itself delete the inbox, for discarded, key-not-found, expired or
            // blocked cases, and returns false then.
            success = unlockMessage(inbox);
        }

        // If we failed to unlock then we can't process the message.
        // Notify the switchboard that we are finished downloading the message.
        if (success) {
            Timber.d("Processing unlocked message");

            SelrofenMessageInterface message = null;
            SelrofenConvoInterface convo = null;
            boolean processed = false;

            // Incoming messages are processed as the inbox object itself. A message this user sent
            // from elsewhere is processed as the existing stored message, looked up by server id.
            if (!inbox.getSender().isSelf()) {
                message = inbox;
            } else {
                // When no stored message matches, message stays null. The switchboard then gets no
                // acknowledgement and failure is posted with null.
                message = messageRepository.getMessage(inbox.getSrvMsgID()).blockingGet().getValue();
            }

            // A convo created by this message is not cached yet, so it is read with
            // getSelrofenConvoWithVGroupID and added to the cache below.
            if (!inbox.createdConvo()) {
                // Existing convos come from the cache. A convo created by this message is read
                // from storage and added to the cache in the block below.
                convo = convoRepository.get(inbox.getVGroupId());
            } else {
                convo = SelrofenConvo.getSelrofenConvoWithVGroupID(inbox.getVGroupId());
            }

            // If either object is missing, processed stays false. The message is neither saved nor
            // deleted here, and a failure event follows.
            if (message != null && convo != null) {
                if (inbox.createdConvo()) {
                    Timber.d("Adding newly created convo to the cache");
                    // Added before any class handler runs, so handlers and room persistence events
                    // can find the new convo in the cache.
                    convoRepository.add(convo);

                    // We need to backup this new 1:1 convo
                    if (convo.isPrivateChat()) {
                        Timber.d("Uploading convo backup because a new 1:1 was created");
                        SetConvoBackupService.uploadConvoBackup(context);
                    }
                }

                // Make sure the sender is in the convo
                boolean found = false;
                // The sender is matched against convo members by server id hash.
                for (SelrofenConvoUser user : convo.getAllUsers()) {
                    if (user.getServerIDHash().equals(message.getSender().getServerIdHash())) {
                        found = true;
                        break;
                    }
                }
                // An unknown sender fails only in one-to-one chats or in group convos that are not
                // syncing. During a group sync, messages from members not yet known are accepted.
                if (!found && (convo.isPrivateChat() || !convo.isSyncing())) {
                    Timber.e("Convo does not have user, failed to process");
                    success = false;
                }

                // Generic processing (read state, expiration, convo TTL) runs before the class
                // handler. Class handlers can delete the message or report failure, which sends it
                // to the delete branch below.
                if (success) {
                    // Run generic business logic tied to all messages.
                    processGenericMessage(message, convo);

                    // Run specific business logic based on message class
                    switch (message.getMsgClass()) {
                        case SELROFEN_MSGCLASS_TXT:
                            success = processTextMessage(message, convo);
                            break;

                        case SELROFEN_MSGCLASS_FILE:
                            success = processFileMessage(message, convo);
                            break;

                        case SELROFEN_MSGCLASS_LOCATION:
                            success = processLocationMessage(message, convo);
                            break;

                        case SELROFEN_MSGCLASS_CONTROL:
                            success = processControlMessage(message, convo);
                            break;

                        case SELROFEN_MSGCLASS_CALL:
                            success = processCallMessage(message, convo);
                            break;

                        case SELROFEN_MSGCLASS_KEYVALIDATION:
                            success = processKeyValidationMessage(message, convo);
                            break;

                        case SELROFEN_MSGCLASS_DECRYPTION_ERROR:
                            success = processDecryptionErrorMessage(message, convo);
                            break;

                        case SELROFEN_MSGCLASS_EDIT:
                            success = processEditMessage(message, convo);
                            break;

                        case SELROFEN_MSGCLASS_REACTION:
                            success = processReactionMessage(message, convo);
                            break;

                        // Any class without a handler, for example one added to the enum later,
                        // fails and so the message is deleted.
                        default:
                            success = false;
                            break;
                    }
                }

                // If processing was successful save the message,
                // update the convo and emit a notification
                if (success) {
                    // Handlers for edits, reactions and some control cases delete the message
                    // themselves. Those messages skip counters, convo updates and the save.
                    if (!message.isDeleted()) {

                        // These four classes never become the convo's last visible message.
                        boolean isControlMessage = message.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL ||
                                message.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_DECRYPTION_ERROR ||
                                message.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT ||
                                message.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_REACTION;

                        // Update the unread message count
                        if (message.getReadState() == SelrofenMessage.ReadState.UNREAD) {
                            // The counters are driven by read state after adjustMessageReadTime
                            // has run, so a message already covered by the convo's read timestamp
                            // is not counted.
                            convo.incrementUnreadMessageCount();
                            if (message.isUserMentioned()) {
                                convo.incrementUnreadMentionMessageCount();
                            }
                        }

                        // Update the last user visible message unless the message is unread
                        // in a convo without burn on read while unlocking messages is enabled
                        if (!isControlMessage && (message.getReadState() != SelrofenMessage.ReadState.UNREAD
                                || convo.getBurnOnRead() > 0
                                || SelrofenSession.getActiveSession() == null
                                || !SelrofenSession.getActiveSession().getSettings().isUnlockMessagesEnabled())) {
                            // An unread text message becomes the last visible one only if the
                            // convo burns on read, there is no active session, or unlocking
                            // messages is disabled. A read message always qualifies when it is not
                            // one of the four classes above.
                            convo.setLastUserVisibleMessage(message);
                        }

                        // Only the CONTROL class is excluded here, so decryption error, edit and
                        // reaction messages still move the convo's update timestamp.
                        if (message.getMsgClass() != SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL) {
                            convo.setLastUpdateTimestamp(message.getMsgTimestamp());
                            if (message.getSender().isSelf()) {
                                convo.setLastOutgoingMessageTimestamp(message.getMsgTimestamp());
                            }
                        }

                        // The save happens after all convo counters and timestamps are set, so the
                        // stored message reflects the read state and TTLs applied above.
                        message.save();
                    }

                    // Re-insert into cache
                    if (!((SelrofenConvo) convo).isDeleted()) {
                        // The convo is re-cached after its counters changed unless it was deleted,
                        // for example by a control message handled above.
                        convoRepository.add(convo);
                    }

                    // Checked again because the save step above does not cover the notification
                    // path for deleted messages.
                    if (!message.isDeleted()) {

                        // May or may not emit a notification
                        if (message.isInbox()) {

                            // Don't display notification for messages whose convos are syncing
                            if (!convo.isSyncing()) {
                                // Notifications are raised only for unread incoming non-call
                                // messages in convos that are not syncing. Call messages are
                                // marked READ during generic processing anyway.
                                if (message.getReadState() == SelrofenMessage.ReadState.UNREAD &&
                                        (message.getMsgClass() != SelrofenMsgClass.SELROFEN_MSGCLASS_CALL)) {
                                    SelrofenCore.getNotificationManager().notifyNewMessage(convo, message);
                                }
                            }
                        } else {
                            // Clean up any relevant notifications
                            SelrofenCore.getNotificationManager().cancelNewMessages(convo, message.fullTimestampMicros());
                        }

                    }
                }
                // Otherwise, delete the message
                else {
                    // Failed messages are deleted so that an unprocessable message does not stay
                    // stored.
                    Timber.e("Deleting message because it failed processing");
                    message.delete();
                }

                // Step 5.1: look if any convo has unread messages
                boolean hasUnreadMessage = false;
                // Every cached convo is scanned after each message, not only the one just changed.
                for (SelrofenConvoInterface c: convoRepository.getCache() ) {
                    if (c.getUnreadMessageCount() > 0) hasUnreadMessage = true;
                }

                // Step 5.2: cancel any existing notifications if needed
                if (!hasUnreadMessage) {
                    // If no unread messages cancel any notification just in case
                    Timber.i("Cancelling new messages because no unread messages");
                    // Clears any notification left over once no cached convo reports unread
                    // messages, for example after a read state synced from another device.
                    SelrofenCore.getNotificationManager().cancelNewMessages();
                }

                // A message counts as processed only if it got this far and every check and
                // handler succeeded.
                processed = success;
            }

            // Notify the switchboard that we are done with this message even if it's not a successful ack.
            if (message != null) {
                // The acknowledgement carries the outcome, and a failed message is still reported
                // as finished.
                switchboard.ackMessageDownloadFinished(message, processed);
            }

            // Send out a success or failure event for each download
            if (processed) {
                // Each pass that had an unlocked inbox posts exactly one event, success or
                // failure.
                success(message);
            }
            else {
                failure(message);
            }
        } else {
            // Download, validation or unlock failed. The inbox itself is acknowledged and reported
            // because no processed message object exists.
            Timber.e("Failed because message could not be unlocked");
            switchboard.ackMessageDownloadFinished(inbox, false);

            // Send out a success or failure event for each download
            failure(inbox);
        }
    }

    /**
     * Asks the server to validate the single sender. It returns true only when the first result is
     * not an error and the saved, refreshed sender no longer leaves the inbox needing unlock info.
     */
    private boolean validateMessageSender(SelrofenInbox inbox) {
        SelrofenUser[] users = new SelrofenUser[]{ inbox.getSender() };
        // The validator is built for one user with the flags shown. makeServerCall(0) is the only
        // request made per attempt.
        SelrofenUserValidator validator = new SelrofenUserValidator(users, null, true, true, true);

        boolean success = false;
        int attempts = 0;
        // Exceptions and non-2xx codes are retried after a delay, up to MAX_ATTEMPTS calls, and
        // then the method returns false. A 2xx carrying an error result or no results ends the
        // loop, and the method returns false.
        do {
            try {
                // Exceptions from the call or from parsing are caught per attempt, so they are
                // retried like non-2xx responses.
                Response response = validator.makeServerCall(0);
                if (response.isSuccessful()) {
                    success = true;
                    // success is set before parsing, so any 2xx response ends the loop even when
                    // the body holds no results or an error result.
                    SelrofenUserValidatorResult[] results = validator.processServerResponse(response.body().bytes());
                    Timber.d("Processed %d user validation results", results != null ? results.length : 0);
                    if (results != null && results.length > 0) {
                        SelrofenUserValidatorResult firstResult = results[0];
                        if (!firstResult.getAPICode().isError()) {
                            SelrofenUserInterface user = firstResult.getUser();
                            user.save();
                            inbox.setSender((SelrofenUser)user);
                            // The sender is saved and swapped in before the check, so later steps
                            // see the server's version of the user.
                            return !inbox.needsUnlockInfo();
                        } else {
                            Timber.e("User validation returned an error for %s: %d", inbox.getSender().getServerIdHash(), firstResult.getAPICode().getValue());
                        }
                    }
                } else {
                    Timber.i("User validation server call was unsuccessful: %d", response.code());
                    // Only non-2xx responses are closed here. Successful bodies are consumed by
                    // bytes().
                    try { response.close(); } catch (Exception e) { /* no-op */ }
                }
            } catch (Exception e) {
                Timber.e("Unable to validate message sender %s: %s", inbox.getSender().getServerIdHash(), e.getMessage());
                // After logging, the loop condition decides whether another attempt is made.
                ExtensionsKt.logNetworkError(e);
            }
        } while (!success && retryAfterDelay(++attempts));

        // Reached after an error result, an empty result list or three failed attempts.
        return false;
    }

    /**
     * Fetches the encrypted payload over HTTP and stores it on the inbox. It returns true only
     * when the body does not decode to an API error.
     */
    private boolean downloadMessage(SelrofenInbox inbox) {

        try {
            // Get our downloadMessage.php secure request string
            String secureString = inbox.getSecureDownloadString();
            // The active session is read before the empty check. An exception thrown here is
            // caught below and yields false.
            String appID = SelrofenSession.getActiveSession().getAppID();

            // Perform our server request
            if (!TextUtils.isEmpty(secureString)) {
                boolean success = false;
                int attempts = 0;
                // A 2xx with an API error code ends the loop and returns false. Non-2xx responses
                // are retried after a delay, up to MAX_ATTEMPTS calls. Any exception leaves the
                // loop, because the try surrounds it.
                do {
                    // The request is repeated after a non-2xx response. An exception on any
                    // attempt leaves the loop at once through the outer catch, with no further
                    // retries.
                    Response response = networkClient.performRequest("downloadMessage.php", appID, secureString, null);
                    if (response.isSuccessful()) {
                        byte[] contents = response.body().bytes();
                        // A 2xx body may still carry an API error, so the bytes are checked before
                        // being kept as the payload.
                        SelrofenAPICode apiCode = SelrofenInbox.checkForDownloadError(contents);
                        if (!apiCode.isError()) {
                            // The inbox is saved with its payload, so a later pass over the same
                            // inbox skips this download.
                            inbox.setUnlockPayload(contents);
                            inbox.save();
                            return true;
                        } else {
                            Timber.e("Server returned error %d for downloadMessage", apiCode.getValue());
                            // An API error ends the loop without retrying, because the server
                            // answered.
                            success = true;
                        }
                    } else {
                        // Non-2xx responses are closed before the next attempt.
                        try { response.close(); } catch (Exception e) { /* no-op */ }
                    }
                } while (!success && retryAfterDelay(++attempts));
            }
        } catch (Exception e) {
            ExtensionsKt.logNetworkError(e);
        }

        // Reached on an empty secure string, an API error, three non-2xx responses or any
        // exception.
        return false;
    }

    /**
     * Waits before the next try and returns true, or returns false once MAX_ATTEMPTS calls were made.
     */
    private static boolean retryAfterDelay(int attempts) {
        // attempts counts calls already made. After call 1 or 2 it sleeps and returns true, and
        // after call 3 it returns false, giving three calls in all.
        if (attempts >= MAX_ATTEMPTS) {
            return false;
        }
        // SystemClock.sleep blocks the calling thread and ignores interrupts, so the synchronized
        // download holds its lock during the wait.
        SystemClock.sleep(RETRY_DELAY_MS);
        return true;
    }

    /**
     * Decrypts the downloaded blob and then applies the deletion rules below. It returns false and
     * deletes the inbox for discarded, missing-key, expired and blocked one-to-one messages.
     */
    private boolean unlockMessage(SelrofenInbox inbox) {

        SelrofenStatus status = inbox.processBlobDownload();
        // Status -1000 is an error status that is still treated as a successful unlock. It also
        // triggers the room recovery request further down.
        boolean success = !status.isError() || status.getValue() == -1000;

        // These two statuses return before the success checks, whatever the success flag says.
        switch (status.getValue()) {
            case -1001:
                Timber.d("Deleting message for status SELROFEN_STATUS_DISCARD_MESSAGE");
                inbox.delete();
                return false;
            case -16:
                Timber.d("Deleting message for status SELROFEN_STATUS_KEY_NOT_FOUND");
                // Before deletion, the key pair factory checks that its fallback exists.
                SelrofenSession.getActiveSession().getKeyPairFactory().checkFallbackExistence();
                inbox.delete();
                return false;
        }

        if (success) {
            // Check for expiration on recently downloaded messages
            if (!inbox.isIndestructible() && inbox.getMsgClass() != SelrofenMsgClass.SELROFEN_MSGCLASS_DECRYPTION_ERROR && inbox.needsCleanup()) {
                // Indestructible and decryption error messages are kept even if needsCleanup
                // reports them.
                Timber.d("Message is already expired");
                inbox.delete();
                return false;
            }

            // Delete messages from blocked users
            if (inbox.getSender().isBlocked() && SelrofenConvo.getRoomTypeForVGroupID(inbox.getVGroupId()) == SelrofenConvo.RoomType.PRIVATE_CHAT) {
                // In a one-to-one room with a blocked sender the message is deleted outright. In
                // other rooms only control messages are inspected below.
                Timber.d("Message is from a blocked user");
                inbox.delete();
                return false;
            }

            // Leave group convos from blocked users
            if (inbox.getSender().isBlocked() &&
                SelrofenConvo.getRoomTypeForVGroupID(inbox.getVGroupId()) != SelrofenConvo.RoomType.PRIVATE_CHAT &&
                inbox.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL) {
                try {
                    // The control payload is parsed only to decide on leaving. A parse failure is
                    // reported, and the message still counts as unlocked.
                    MessageProto.MessageBody body = MessageProto.MessageBody.parseFrom(inbox.getMessagePayload());
                    MessageProto.MessageBody.Control control = body.getControl();

                    if (control.hasUpdate()) {
                        String userHash = SelrofenUser.getSelfUser().getServerIdHash();
                        MessageProto.MessageBody.Control.State state = control.getUpdate();
                        // Evaluated as justCreated OR (members added AND self among them). So a
                        // blocked user creating a room with us, or adding us to one, makes this
                        // device leave.
                        if (state.getJustCreated() || state.getAddedMembersCount() > 0 && state.getAddedMembersList().contains(userHash)) {
                            sendRoomLeaveMessage(inbox);
                        }
                    }
                } catch (Exception e) {
                    Timber.e(e);
                    SelrofenBugReporter.report(new Exception("Unable to check message from blocked user", e), Severity.ERROR);
                }
            }

            // Send room recovery to let other devices know we want in
            if (status.getValue() == -1000 &&
                    (inbox.getMessageType() != SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF) &&
                    (inbox.getMessageType() != SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF)) {


                // A tombstone for the room stops recovery and deletes the message.
                if (SelrofenTombstone.doesTombstoneExist(inbox.getVGroupId())) {
                    Timber.d("Deleting message because Tombstone exists");
                    inbox.delete();
                    return false;
                }

                // Step 4: check if this is the first message from a brand new convo
                // If so save the new convo so that it is available when sending the recovery message
                if (inbox.createdConvo()) {

                    // The convo must be cached before the sync request so the room manager can
                    // resolve the room. A missing convo is only logged, and the request is still
                    // sent.
                    SelrofenConvoInterface convo = SelrofenConvo.getSelrofenConvoWithVGroupID(inbox.getVGroupId());
                    if (convo != null) {
                        Timber.i("Saving convo before sending recovery message");
                        convoRepository.add(convo);
                    } else {
                        Timber.e("Unable to find newly created convo before sending recovery message");
                    }
                }

                Timber.d("Sending recovery message for room %s", inbox.getVGroupId());
                // The sync request is skipped for the two control types excluded above, which
                // belong to the recovery exchange itself.
                sendRoomRecoveryMessage(inbox);
            }
        }

        // For -1000 this still returns true, so the message continues through processing after
        // recovery was requested.
        return success;
    }

    /**
     * Adjusts TTLs only for the five content classes listed, passing each current value and the
     * configured maximum to getAdjustedTTL. Control, edit, reaction and key validation messages
     * keep their TTLs.
     */
    private void adjustMessageExpiration(SelrofenMessageInterface message, long maxTTL, long maxBurnTTL) {

        switch (message.getMsgClass()) {
            case SELROFEN_MSGCLASS_DECRYPTION_ERROR:
            case SELROFEN_MSGCLASS_TXT:
            case SELROFEN_MSGCLASS_FILE:
            case SELROFEN_MSGCLASS_CALL:
            case SELROFEN_MSGCLASS_LOCATION:
                // Adjust the expiration TTL
                long messageTTL = message.getPlaintextTTL();
                // The plaintext TTL is replaced with the adjusted value. Call messages get this
                // step too.
                message.setPlaintextTTL(CoreUtils.getAdjustedTTL(messageTTL, maxTTL));

                // Call messages skip the burn-on-read adjustment and keep their own burn TTL.
                if (message.getMsgClass() != SelrofenMsgClass.SELROFEN_MSGCLASS_CALL) {
                    // Adjust the Burn on Read TTL
                    long messageBORTTL = message.getBurnOnReadTTL();
                    message.setBurnOnReadTTL(CoreUtils.getAdjustedTTL(messageBORTTL, maxBurnTTL));
                }
                break;
        }
    }

    /**
     * Marks an unread message as read when it carries a read time or is not newer than the convo's
     * last read message. Messages already READ are left alone.
     */
    private void adjustMessageReadTime(SelrofenMessageInterface message, SelrofenConvoInterface convo) {

        if (message.getReadState() == SelrofenMessage.ReadState.READ) {
            // Don't process a message that has been read already
            return;
        }

        Timber.d("Adjusting message read state with vgroupid: " + message.getVGroupId());
        long messageReadTime = message.getReadtime();

        if (messageReadTime > 0) {
            // If the message already has a read time, update it in the local database.
            Timber.d("Message has a time set already, updating it to " + messageReadTime);
            // A read time carried by the message wins over the convo's timestamps.
            message.setReadState(SelrofenMessage.ReadState.READ, messageReadTime);
        } else {
            // Despite its name, this holds microseconds: timestamp 100 s with usec 250 gives
            // 100000250.
            long msgTimeInSec = TimeUnit.SECONDS.toMicros(message.getMsgTimestamp()) + message.getUsec();
            long userLastReadTimeMicros = convo.getLastMessageReadTimestamp();
            long userLastReadTimeSec = TimeUnit.MICROSECONDS.toSeconds(convo.getLastConvoReadTimestamp());

            Timber.d("Message has timestamp (usec): " + msgTimeInSec);
            Timber.d("Convo has message timestamp (usec): " + userLastReadTimeMicros);
            Timber.d("Convo has read timestamp (sec): " + userLastReadTimeSec);

            // Microseconds are compared with microseconds. A convo last read at 100000300 marks
            // this message read, and one at 100000200 leaves it unread.
            if (userLastReadTimeMicros >= msgTimeInSec) {
                Timber.d("Setting inbox read time to " + userLastReadTimeSec);
                // The stored read time is the convo's read timestamp converted to seconds, not the
                // message's own time.
                message.setReadState(SelrofenMessage.ReadState.READ, userLastReadTimeSec);
            }
        }
    }

    /**
     * Applies rules shared by all classes: forced read state, expiration limits and read time, and
     * for one-to-one or group convos the sender's last-messaged mark or the convo's default TTLs.
     */
    private void processGenericMessage(SelrofenMessageInterface message, SelrofenConvoInterface convo) {
        Timber.d("Processing generic message");

        // An invalid protobuf is only logged, and processing continues.
        if (!ExtensionsKt.isValid(message)) {
            Timber.e("Outgoing %s message has invalid protobuf", message.getMessageType().getMsgTypeString());
        }

        // By default the read state should not be UNREAD for outgoing messages
        // Set it to READ so that it's not included in the unread message count
        if (!message.isInbox()
                || message.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL
                || message.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_CALL) {
            Timber.d("Setting outbox message as read");
            // Outgoing, control and call messages never add to unread counts or notifications.
            message.setReadState(SelrofenMessage.ReadState.READ);
        }

        // For decryption error message, update default field according to convo default field
        if (message.isInbox() && message.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_DECRYPTION_ERROR) {
            ((SelrofenInbox)message).updateDefaultExpiration(convo.getTTL(), convo.getBurnOnRead());
        }

        // Adjust the message expiration
        Timber.d("Adjusting message expiration and read time");
        // Runs before the convo TTL copy below, so the convo receives the adjusted values.
        adjustMessageExpiration(message, SelrofenConfig.INSTANCE.getMaxEnvelopeTTL(), SelrofenConfig.INSTANCE.getMaxBurnOnReadTTL());
        adjustMessageReadTime(message, convo);

        // Update convo's ttl field with new value of a good message
        // i.e. ignore control message & message with screenshot disable flag
        if (convo.isPrivateChat() || convo.isGroupConversation()) {
            // Incoming messages only mark the sender as having messaged and never change convo
            // TTLs.
            if (message.isInbox()) {
                // Record that the sender has messaged
                message.getSender().setLastMessaged();
            }
            // outgoing message, current device is the sender
            else {
                // Stays true if parsing throws, so a payload that does not parse still updates the
                // convo TTLs.
                boolean updateConvoExpiration = true;

                try {
                    // Screenshot file messages and control messages carry TTLs that should not
                    // become the convo default, so they are excluded.
                    MessageProto.MessageBody body = MessageProto.MessageBody.parseFrom(message.getMessagePayload());

                    if (message.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_FILE) {
                        MessageProto.MessageBody.File file = body.getFile();
                        if (file.hasImageMetadata() && file.getImageMetadata().hasScreenshotMeta()) {
                            updateConvoExpiration = false;
                        }
                    }
                    else if (message.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL) {
                        updateConvoExpiration = false;
                    }
                }
                catch (Exception e) {
                    Timber.e(e);
                    SelrofenBugReporter.report(new Exception("Error parsing message", e), Severity.ERROR);
                }

                if (updateConvoExpiration) {
                    Timber.d("Updating convo ttl and bor");
                    // The convo takes both TTLs from this outgoing message, so the next message
                    // sent uses the same settings.
                    convo.setTTL(message.getPlaintextTTL());
                    convo.setBurnOnRead(message.getBurnOnReadTTL());
                }
            }
        }
    }

    /**
     * Flags mentions of everyone or of the user and saves the flag. Errors are reported at warning
     * level.
     */
    private boolean processTextMessage(SelrofenMessageInterface message, SelrofenConvoInterface convo) {
        try {
            message.setIsUserMentioned(ExtensionsKt.hasAllMention(message) || ExtensionsKt.hasUserMention(message));
            message.save();
        } catch (Exception e) {
            Timber.e(e);
            SelrofenBugReporter.report(e, Severity.WARNING);
        }

        // Always succeeds, so a failed mention check never deletes a text message.
        return true;
    }

    /**
     * Rewrites the payload with a sanitized file name. Protobuf messages are immutable, so
     * metadata, file and body are rebuilt from the inside out.
     */
    private boolean processFileMessage(SelrofenMessageInterface message, SelrofenConvoInterface convo) {

        try {
            final MessageProto.MessageBody body = MessageProto.MessageBody.parseFrom(message.getMessagePayload());
            final MessageProto.MessageBody.File file = body.getFile();

            // Sanitize the filename
            MessageProto.MessageBody.File.Metadata fileMetadata = file.getFileMetadata();
            String sanitizedFileName = FileUtilsKt.sanitize(fileMetadata.getName());

            MessageProto.MessageBody.File.Metadata newMetadata = fileMetadata.toBuilder()
                .setName(sanitizedFileName)
                .build();

            MessageProto.MessageBody.File newFile = file.toBuilder()
                .setFileMetadata(newMetadata)
                .build();

            MessageProto.MessageBody bodyWithSanitizedFile = body.toBuilder()
                .setFile(newFile)
                .build();

            // Only the name changes. All other body fields are carried over by the builders.
            message.setMessagePayload(bodyWithSanitizedFile.toByteArray());

            message.save();
        } catch (Exception e) {
            Timber.e(e);
            SelrofenBugReporter.report(e, Severity.WARNING);
        }

        // Returns true even when parsing failed, keeping the original payload unchanged.
        return true;
    }

    /**
     * Applies a key verification message to the other user of a one-to-one convo. Outgoing copies
     * set the status directly, and incoming ones can only lower it to UNVERIFIED.
     */
    private boolean processKeyValidationMessage(SelrofenMessageInterface message, SelrofenConvoInterface convo) {

        if (SelrofenConfig.INSTANCE.getVerificationMode() == VerificationMode.NONE) {
            Timber.e("Ignoring key verification message because we're set to Mode == NONE");
            // True lets the message be saved normally while verification is disabled.
            return true;
        }

        VideoVerificationMessage verificationMessage = message.getVideoVerificationMessage();

        if (verificationMessage == null) {
            Timber.e("Unable to parse VVM from message %s", message.getSrvMsgID());
            return false;
        }

        // Verification is tied to the convo's one-to-one user, so the convo must be one-to-one.
        SelrofenUserInterface user = convo.getOneToOneUser().getUser();

        if (user.isSelf()) {
            Timber.e("Verification user is self - unable to continue");
            return false;
        }

        // Reset means a refused reply that carries a decryption key, for example accept=false,
        // reply=true with a key.
        boolean resetVerification = !verificationMessage.isAccept() &&
                                    verificationMessage.isReply() &&
                                    verificationMessage.getDecryptionKey() != null;
        boolean postponeVerification = verificationMessage.getPostponedUserIDHash() != null &&
                !verificationMessage.getPostponedUserIDHash().isEmpty();
        // Deny means neither accepted nor a reply, an initial refusal.
        boolean denyVerification = !verificationMessage.isAccept() && !verificationMessage.isReply();
        // Verify needs acceptance plus a verified key. Acceptance without a key falls through to
        // no change.
        boolean verifyUser = verificationMessage.isAccept() && verificationMessage.getVerifiedKey() != null;

        // Checked in this order: postpone, verify, deny, reset. So a message naming a postponed
        // user is treated as a postpone even if it is also accepted.
        if (!message.isInbox()) {
            if (postponeVerification) {
                Timber.w("Marking user as unverified because we received a postpone verification message");
                user.setUserVerificationStatus(SelrofenUserVerificationStatus.UNVERIFIED);

                if (verificationMessage.getVerifiedKey() != null) {
                    Timber.w("Applying new user signing key to %s", user.getServerIdHash());
                    user.setUserSigningKey(verificationMessage.getVerifiedKey());
                } else {
                    Timber.e("Verification key is missing!");
                }

                // Refreshed because a status change can alter how the last visible message is
                // shown.
                convo.refreshLastUserVisibleMessage();
            } else if (verifyUser) {
                Timber.w("Marking user as verified because we received an approval verification message");
                user.setUserVerificationStatus(SelrofenUserVerificationStatus.VERIFIED);

                if (verificationMessage.getVerifiedKey() != null) {
                    Timber.w("Applying new user signing key to %s", user.getServerIdHash());
                    user.setUserSigningKey(verificationMessage.getVerifiedKey());
                } else {
                    Timber.e("Verification key is missing!");
                }
            } else if (denyVerification) {
                Timber.w("Marking user as failed because we received a denial verification message");
                user.setUserVerificationStatus(SelrofenUserVerificationStatus.FAILED);
            } else if (resetVerification) {
                Timber.w("Marking user as unverified because we received a reset verification message");
                user.setUserVerificationStatus(SelrofenUserVerificationStatus.UNVERIFIED);
            }
        } else {
            Timber.i("Processing inbox verification message");
            // Incoming deny or reset only downgrades users that are not already FAILED, and never
            // sets VERIFIED or FAILED.
            if ((denyVerification || resetVerification) && !user.isFailed()) {
                Timber.w("Marking user as unverified because we received a denial (%b) or reset (%b) verification message", denyVerification, resetVerification);
                user.setUserVerificationStatus(SelrofenUserVerificationStatus.UNVERIFIED);
            }
        }

        // Reached on every path that changed or may have changed a status, so the contact backup
        // can record it.
        SelrofenSession.getActiveSession().getContactManager().postBackupIfNeeded();

        return true;
    }

    /**
     * Handles message-attribute and sync-delete controls directly, limits room-title-info controls
     * to syncing convos, and passes other controls that are not older than the last one to the
     * room manager.
     */
    private boolean processControlMessage(SelrofenMessageInterface message, SelrofenConvoInterface convo) {

        // Handle some control messages prior to checking for newer ones
        Timber.d("Processing control message with class %s and type %s", message.getMsgClass().name(), message.getMessageType().name());
        // These cases run before the age check, so attribute and delete requests are applied even
        // if older than the latest control message.
        switch (message.getMessageType()) {
            //handle message attribute here
            case SELROFEN_MSGTYPE_CTRL_MESSAGEATTRIBUTEMESSAGE:
                try {
                    MessageProto.MessageBody messageBody = ControlMessageUtil.parseMessageBody(message.getMessagePayload());
                    MessageProto.MessageBody.Control control = messageBody.getControl();
                    List<MessageProto.MessageBody.Control.MessageAttributesMsg.MessageAttributes> attributesList =
                            control.getMessageAttributesMsg().getAttributesList();
                    SecureRoomManager.RoomOperation roomEvent = new SecureRoomManager.RoomOperation.Builder()
                            .setSuccess(true)
                            .setUpload(false)
                            .setMessageAttributes(attributesList)
                            .setMessage(message)
                            .setvGroupID(convo.getVGroupID())
                            .setOperation(SecureRoomManager.Operation.MESSAGE_ATTRIBUTE_MESSAGE)
                            .build();
                    // The room manager's result becomes the message's success. A false result
                    // causes the caller to delete the message.
                    return roomManager.processRoomPersistenceEvent(roomEvent);
                } catch (Exception e) {
                    Timber.e(e);
                    return false;
                }
            case SELROFEN_MSGTYPE_CTRL_SYNCDELETEMESSAGE:
                try {
                    MessageProto.MessageBody messageBody = ControlMessageUtil.parseMessageBody(message.getMessagePayload());
                    MessageProto.MessageBody.Control control = messageBody.getControl();
                    MessageProto.MessageBody.Control.DeleteMsgRequest request = control.getDeleteMsgRequest();

                    // A delete request without a message id does nothing and returns true, so the
                    // control message is kept.
                    if (request.hasMsgID()) {
                        SecureRoomManager.Operation deleteOperation = request.getIsRecallMsg() ?
                                SecureRoomManager.Operation.RECALL_MESSAGE :
                                SecureRoomManager.Operation.DELETE_MESSAGE;

                        SecureRoomManager.RoomOperation roomEvent = new SecureRoomManager.RoomOperation.Builder()
                                .setSuccess(true)
                                .setUpload(false)
                                .setMessageServerID(request.getMsgID())
                                .setMessage(message)
                                .setvGroupID(convo.getVGroupID())
                                .setOperation(deleteOperation)
                                .build();

                        return roomManager.processRoomPersistenceEvent(roomEvent);
                    }

                    // Parse errors below return false, so the caller deletes the message.
                    return true;
                } catch (Exception e) {
                    Timber.e(e);
                    return false;
                }

            // Only process this message while the convo is syncing
            case SELROFEN_MSGTYPE_CTRL_ROOMTITF:
                // Outside a sync this control type is discarded here, and the caller's delete is a
                // second delete on the same message.
                if (!convo.isSyncing()) {
                    Timber.e("Deleting message because convo is not syncing");
                    message.delete();
                    return false;
                }
                // While syncing, the message continues to the age check and the generic room
                // manager path.
                break;
        }

        // Skip control messages older than the most recent control message
        SelrofenConvoRecoveryInfo info = null;
        try {
            info = SelrofenConvo.getLastControlMessageInfo(convo.getVGroupID());
            // Only a strictly newer stored control message causes rejection. Equal timestamps
            // pass.
            if (info != null && info.getTimestamp() > message.getMsgTimestamp()) {
                Timber.e("Deleting incoming control message because it's older than the most recent control message");
                message.delete();
                return false;
            }

            MessageProto.MessageBody messageBody = ControlMessageUtil.parseMessageBody(message.getMessagePayload());
            MessageProto.MessageBody.Control control = messageBody.getControl();

            Timber.d("Submitting control message to secure room manager");
            // The operation is chosen from the control's contents, and the message is passed so
            // the room manager can record it.
            SecureRoomManager.Operation type = SecureRoomManager.operationForControl(control);
            SecureRoomManager.RoomOperation roomEvent = new SecureRoomManager.RoomOperation.Builder()
                    .setUpload(false)
                    .setSuccess(true)
                    .setvGroupID(convo.getVGroupID())
                    .setMessage(message)
                    .setOperation(type)
                    .build();

            return roomManager.processRoomPersistenceEvent(roomEvent);
        } catch (Exception e) {
            Timber.e(e);
        }
        // Reached only when parsing or the room manager threw.
        return false;
    }

    /**
     * Forwards a call payload to the call manager. It fails, which leads the caller to delete the
     * message, when the body does not parse or has no call message.
     */
    private boolean processCallMessage(SelrofenMessageInterface message, SelrofenConvoInterface convo) {

        // The null check below handles a body that could not be parsed.
        MessageProto.MessageBody messageBody = ControlMessageUtil.parseMessageBody(message.getMessagePayload());
        MessageProto.MessageBody.CallMessage callMessage = messageBody == null ? null :
                messageBody.hasCallmessage() ? messageBody.getCallmessage() : null;

        if (callMessage == null) {
            return false;
        }

        // Processing happens once the call payload is present. A non-null body without a call
        // message already returned false above.
        session.getCallManager().processIncomingCallMessage(convo, message, callMessage);

        return true;
    }

    /**
     * Decryption errors need only the generic processing that has already run.
     */
    private boolean processDecryptionErrorMessage(SelrofenMessageInterface message, SelrofenConvoInterface convo) {

        return true;
    }

    /**
     * Location messages also rely only on generic processing.
     */
    private boolean processLocationMessage(SelrofenMessageInterface message, SelrofenConvoInterface convo) {

        return true;
    }

    /**
     * Applies an edit to the original message's payload and deletes the edit message. The original
     * must exist and have the same sender.
     */
    private boolean processEditMessage(SelrofenMessageInterface message, SelrofenConvoInterface convo) {
        try {
            MessageProto.MessageBody body = MessageProto.MessageBody.parseFrom(message.getMessagePayload());
            MessageProto.MessageBody.Edit edit = null;
            MessageProto.MessageBody.EditContent editContent = null;

            SelrofenMessageInterface oldMessage = null;

            // Two payload forms exist: Edit can carry a link preview or location, and EditContent
            // carries plain text. Neither present leaves oldMessage null and fails.
            if (body.hasEdit()) {
                edit = body.getEdit();
                oldMessage = messageRepository.getMessage(edit.getMessageID()).blockingGet().getValue();
            } else if (body.hasEditContent()) {
                editContent = body.getEditContent();
                oldMessage = messageRepository.getMessage(editContent.getMessageID()).blockingGet().getValue();
            }

            // Returns false without deleting here. The caller then deletes the edit message.
            if (oldMessage == null ) {
                Timber.e("Old message does not exist");
                return false;
            }

            // Edits from anyone other than the original sender are deleted and reported.
            if (message.getSender() != oldMessage.getSender()) {
                Timber.e("Edit Message is not from original sender");
                message.delete();
                SelrofenBugReporter.report(new Exception("Edit Message is not from original sender"), Severity.ERROR);
                return false;
            }

            // The content-edited flag comes from the edit message's own body.
            boolean isTextEdit = body.getIsContentEdited();

            // The original body is rebuilt, so fields the edit does not touch are kept.
            MessageProto.MessageBody.Builder newBody = MessageProto.MessageBody.parseFrom(oldMessage.getMessagePayload()).toBuilder();

            if (oldMessage.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_TXT) {
                if (edit != null) {
                    // For an Edit payload, the text field is set from its link preview. For
                    // EditContent, the new text is used.
                    newBody.setText(edit.getLinkPreview());
                } else {
                    newBody.setText(editContent.getText());
                }
                if (isTextEdit) {
                    newBody.setIsContentEdited(true);
                    newBody.setEditTimestamp(message.getMsgTimestamp());
                    oldMessage.clearCachedText();
                    oldMessage.setLastEditTimestamp(message.getMsgTimestamp());
                }
            } else if (oldMessage.getMsgClass() == SelrofenMsgClass.SELROFEN_MSGCLASS_LOCATION) {
                // Only the Edit form can change a location. EditContent on a location message
                // rewrites the payload unchanged.
                if (edit != null) {
                    newBody.setLocation(edit.getLocation());
                    newBody.setEditTimestamp(message.getMsgTimestamp());
                    oldMessage.setLastEditTimestamp(message.getMsgTimestamp());
                }
            }

            // The rewritten payload is saved on the original message, and the cached text is
            // cleared above so the edited text is shown.
            oldMessage.setMessagePayload(newBody.build().toByteArray());

            oldMessage.save();

            if (isTextEdit == true) {
                // Refresh the last user visible message in case the edited one is shown
                convo.refreshLastUserVisibleMessage();
            }

            // The edit message itself isn't stored once applied
            message.delete();
        } catch (Exception e) {
            // Parse or lookup errors fail the edit, and the caller deletes the edit message.
            Timber.e(e);
            return false;
        }
        return true;
    }

    /**
     * Adds or removes the sender's reaction on the target message and then deletes the reaction
     * message itself.
     */
    private boolean processReactionMessage(SelrofenMessageInterface message, SelrofenConvoInterface convo) {
        try {
            MessageProto.MessageBody body = MessageProto.MessageBody.parseFrom(message.getMessagePayload());

            MessageProto.MessageBody.ReactionMessage reactionMessage = body.getReactionMessage();
            SelrofenMessageInterface oldMessage = messageRepository.getMessage(reactionMessage.getMessageID()).blockingGet().getValue();

            if (oldMessage == null) {
                Timber.e("Old message does not exist");
                return false;
            }

            Timber.d("Updating existing message with reaction change");

            MessageProto.MessageBody.Builder builder = MessageProto.MessageBody.parseFrom(oldMessage.getMessagePayload()).toBuilder();

            String reactionId = reactionMessage.getIdentifier();

            // A missing added field counts as a removal.
            boolean isAdd = reactionMessage.hasAdded() && reactionMessage.getAdded();
            // Reactions are keyed by identifier and sender hash, so each sender toggles only their
            // own entry.
            List<MessageProto.MessageBody.Reaction> newReactionList =
                ExtensionsKt.addOrRemove(builder.getReactionsList(), reactionId, message.getSender().getServerIdHash(), isAdd);

            // The whole reaction list is replaced with the returned one, because builders do not
            // update lists in place.
            builder.clearReactions();
            builder.addAllReactions(newReactionList);

            oldMessage.setMessagePayload(builder.build().toByteArray());

            oldMessage.save();

            // Only the updated target message is kept, as with edits.
            message.delete();
        } catch (Exception e) {
            Timber.e(e);
            return false;
        }
        return true;
    }

    /**
     * Uses the operation path, not the persistence path, so the room manager acts on the room by
     * leaving it.
     */
    private void sendRoomLeaveMessage(SelrofenMessageInterface message) {
        SecureRoomManager.RoomOperation roomEvent = new SecureRoomManager.RoomOperation.Builder()
            .setvGroupID(message.getVGroupId())
            .setOperation(SecureRoomManager.Operation.LEAVE_ROOM)
            .build();
        roomManager.processRoomOperationEvent(roomEvent);
    }

    /**
     * Requests a room sync for the message's room through the same operation path.
     */
    private void sendRoomRecoveryMessage(SelrofenMessageInterface message) {
        SecureRoomManager.RoomOperation roomEvent = new SecureRoomManager.RoomOperation.Builder()
            .setvGroupID(message.getVGroupId())
            .setOperation(SecureRoomManager.Operation.SYNC_REQUEST)
            .build();
        roomManager.processRoomOperationEvent(roomEvent);
    }

    /**
     * Only moves the stored sequence number forward. Equal or lower values are logged and ignored,
     * for example 50 stays when 48 arrives.
     */
    private void updateSequenceID(SelrofenAccount account, long seqID) {

        if (seqID > account.getDownloadMSN()) {
            // Update our downloadMSN if this
            // seqID is greater than our current value
            Timber.d("Updating account sequence ID to %d", seqID);
            // Relies on the account setter to persist the value. The next duplicate check compares
            // against it.
            account.setDownloadMSN(seqID);
        } else {
            Timber.e("Unable to update sequence ID. Existing: %d, updated: %d", account.getDownloadMSN(), seqID);
        }
    }

    /**
     * Posts a success event with the processed message, which may be the stored self-sent copy.
     */
    private void success(SelrofenMessageInterface message) {
        Timber.d("Posting success event for message %s", message.getSrvMsgID());
        SelrofenCore.postEvent(new MessageDownloadManager.Event(true, message));
    }

    /**
     * Posts a failure event. The message may be the inbox or null when no stored self-sent copy
     * was found.
     */
    private void failure(SelrofenMessageInterface message) {
        Timber.d("Posting failure event");
        SelrofenCore.postEvent(new MessageDownloadManager.Event(false, message));
    }
}
