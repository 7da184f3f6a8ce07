/*
 * Turns room operations on secure rooms, group conversations and private chats into outgoing
 * control messages, and applies uploaded or received control messages to local conversation state.
 * Outgoing work enters through processRoomOperationEvent, which checks hasPermission for the self
 * user, builds a protobuf Control for the operation, chains state keys, picks recipients and hands
 * the result to UploadMessageService. Persistence work enters through processRoomPersistenceEvent,
 * which unpacks the payload, checks the sender's permission and any tombstone, runs a
 * per-operation step, then saves or removes the convo, may upload a convo backup and posts a
 * sticky Event. Recovery requests that arrive before the switchboard is synced wait in an
 * in-memory queue until processRoomRecoveryRequestQueue drains it. RoomOperation and its Builder
 * carry the parameters and results between these stages.
 */
package com.lanbetro.messaging;

import android.content.Context;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.lanbetro.R;
import com.lanbetro.SelrofenCore;
import com.lanbetro.interfaces.SelrofenConvoInterface;
import com.lanbetro.interfaces.SelrofenMessageInterface;
import com.lanbetro.interfaces.SelrofenUserInterface;
import com.lanbetro.messaging.pending.PendingRecoveryRequest;
import com.lanbetro.messaging.upload.UploadMessageParams;
import com.lanbetro.messaging.upload.UploadMessageService;
import com.lanbetro.networking.requests.SetConvoBackupService;
import com.lanbetro.repository.ConvoRepository;
import com.lanbetro.selrofen.SelrofenApp;
import com.lanbetro.selrofen.SelrofenConvo;
import com.lanbetro.selrofen.SelrofenConvoRecoveryInfo;
import com.lanbetro.selrofen.SelrofenConvoUser;
import com.lanbetro.selrofen.SelrofenInbox;
import com.lanbetro.selrofen.SelrofenMessage;
import com.lanbetro.selrofen.SelrofenMsgType;
import com.lanbetro.selrofen.SelrofenOutbox;
import com.lanbetro.selrofen.SelrofenStatus;
import com.lanbetro.selrofen.SelrofenSyncMsgInfo;
import com.lanbetro.selrofen.SelrofenTombstone;
import com.lanbetro.selrofen.SelrofenUser;
import com.lanbetro.selrofen.enterprise.control.ControlMessageUtil;
import com.selrofen.analytics.SelrofenAnalytics;
import com.selrofen.bugreporter.Severity;
import com.selrofen.bugreporter.SelrofenBugReporter;
import com.selrofen.files.FileVaultManager;
import com.selrofen.files.FileVaultPair;
import com.selrofen.proto.ConvoPrivatePropertiesProto;
import com.selrofen.proto.MessageProto;
import com.selrofen.repository.MessageRepository;
import com.selrofen.session.Session;
import com.selrofen.session.SessionManager;
import com.selrofen.util.Optional;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import timber.log.Timber;

/**
 * Apart from the collaborators passed to the constructor, the only state kept by an instance is
 * recoveryResponseQueue, which is filled by the persistence path and drained by
 * processRoomRecoveryRequestQueue.
 */
public class SecureRoomManager {
    /**
     * Passed to UploadMessageService when control messages are sent and to SetConvoBackupService
     * when a convo backup is uploaded.
     */
    private final Context context;
    /**
     * Supplies the current file vault for property, membership and role updates, and stores vault
     * info carried by incoming state updates; its calls are made with blockingGet, so they block
     * the calling thread.
     */
    private FileVaultManager fileVaultManager;
    private ConvoRepository convoRepository;
    /**
     * Used to look up messages by ID with blockingGet; an absent message comes back as an Optional
     * whose value is null.
     */
    private MessageRepository messageRepository;
    /**
     * Provides the active session, whose username hash is checked during membership validation and
     * whose download manager fetches recovery messages.
     */
    private SessionManager sessionManager;

    public SecureRoomManager(Context context, ConvoRepository convoRepository, MessageRepository messageRepository, FileVaultManager fileVaultManager, SessionManager sessionManager) {
        this.context = context;
        this.convoRepository = convoRepository;
        this.messageRepository = messageRepository;
        this.fileVaultManager = fileVaultManager;
        this.sessionManager = sessionManager;
    }

    /**
     * Returns true only when a control message was built and handed to UploadMessageService; a
     * false result means a failure Event has already been posted for the operation.
     */
    public boolean processRoomOperationEvent(RoomOperation operation) {
        return handleRoomOperationEvent(operation);
    }

    /**
     * Marks the operation as a persistence pass before applying it; the result is the success of
     * the per-operation step, and a sticky Event carrying that result is posted on every path
     * through the handler.
     */
    public boolean processRoomPersistenceEvent(RoomOperation operation) {
        operation.persistence = true;
        return handleRoomPersistenceEvent(operation);
    }

    /**
     * Walks every cached convo that is a secure room or a group conversation and, where the user
     * is a member, clears their stored transitive key when it no longer matches the signing key
     * given here. Each changed convo is written back through updateUser and convoRepository.add;
     * nothing is sent to other members.
     */
    public void removeTransitiveKeys(final String userIDHash, final byte[] userSigningKey) {
        Timber.i("Removing invalid transitive keys for user %s", userIDHash);
        // iterate over all secure rooms or group chat that the user is a part of and remove the transitive key
        for (SelrofenConvoInterface convoInterface : convoRepository.getCache()) {
            if (convoInterface.isSecureRoom() || convoInterface.isGroupConversation()) {
                SelrofenConvoUser convoUser = convoInterface.getUser(userIDHash);
                if (convoUser != null) {
                    byte[] currentTransitiveKey = convoUser.getTransitiveKey();
                    // A null stored key or a null signing key leaves the member untouched. For
                    // example, stored key A with signing key B is cleared, while stored key A with
                    // signing key A is kept.
                    if (currentTransitiveKey != null && userSigningKey != null && !Arrays.equals(currentTransitiveKey, userSigningKey)) {
                        Timber.i("Removing transitive key for user %s in convo %s", userIDHash, convoInterface.getVGroupID());
                        convoUser.setTransitiveKey(null);
                        convoInterface.updateUser(convoUser);
                        convoRepository.add(convoInterface);
                    }
                }
            }
        }
    }

    /**
     * Restores a user's transitive key in each cached secure room or group conversation where the
     * self user is a master, then sends a CHANGE_MEMBERSHIP operation that lists the user as
     * added, so the other members receive the new key. Convos where the user is not a member,
     * where their signing key is null or where the stored key already matches are skipped with a
     * log line.
     */
    public void reAddUserToRooms(final SelrofenUserInterface convoUserInterface) {
        Timber.i("Adding %s back to rooms/groups", convoUserInterface.getServerIdHash());
        // iterate over all secure rooms or group chat that the user is a part of and restore the transitive key
        for (SelrofenConvoInterface convoInterface : convoRepository.getCache()) {
            if (convoInterface.isSecureRoom() || convoInterface.isGroupConversation()) {
                // The re-add is only attempted where the self user is a master, for group
                // conversations as well as secure rooms.
                if (convoInterface.getSelfUser().isMaster()) {
                    SelrofenConvoUser convoUser = convoInterface.getUser(convoUserInterface.getServerIdHash());
                    if (convoUser == null) {
                        Timber.w("Skipping %s because the user is not in this convo", convoInterface.getVGroupID());
                        continue;
                    }
                    byte[] userSigningKey = convoUserInterface.getUserSigningKey();
                    byte[] currentTransitiveKey = convoUser.getTransitiveKey();
                    if (userSigningKey != null) {
                        if (currentTransitiveKey == null || !Arrays.equals(userSigningKey, currentTransitiveKey)) {
                            convoUser.setTransitiveKey(userSigningKey);
                            convoInterface.updateUser(convoUser);
                            // The convo is saved locally before the membership message is sent, so
                            // the stored transitive key holds the new signing key even if building
                            // or sending the control message fails afterwards.
                            convoRepository.add(convoInterface);
                            Timber.i("Adding %s back to room %s", convoUserInterface.getServerIdHash(), convoInterface.getVGroupID());
                            // A fresh convo user with the same role and the current signing key is
                            // passed as an added user; because that user's ID hash is already in
                            // the convo, processChangeMembershipOperation sets the re-added flag,
                            // and the missing-key check in handleRoomOperationEvent sees the key.
                            SelrofenConvoUser userToAdd = new SelrofenConvoUser(convoUserInterface.getServerIdHash(), convoInterface.getVGroupID(), convoUser.getRole(), convoUserInterface.getUserSigningKey());
                            processRoomOperationEvent(new RoomOperation.Builder()
                                    .setOperation(Operation.CHANGE_MEMBERSHIP)
                                    .setvGroupID(convoInterface.getVGroupID())
                                    .setAddedUsers(Collections.singletonList(userToAdd))
                                    .build());
                        } else {
                            Timber.w("Skipping %s because the transitive key is already correct", convoInterface.getVGroupID());
                        }
                    } else {
                        Timber.e("Skipping %s because the user's signing key is missing", convoInterface.getVGroupID());
                    }
                } else {
                    Timber.w("Skipping %s because we're not a master", convoInterface.getVGroupID());
                }
            }
        }
    }

    /**
     * Sends a CHANGE_PROPERTIES operation that carries only file vault info. Name and description
     * stay null and ttl and bor stay at -1, so processChangePropertiesOperation records FILEVAULT
     * as the single change and keeps every other setting. The boolean result of the send is not
     * returned to the caller.
     */
    public void sendSavedItemsControlMessage(String vGroupID, final FileVaultPair fileVaultPair) {
        processRoomOperationEvent(new RoomOperation.Builder()
                .setOperation(Operation.CHANGE_PROPERTIES)
                .setvGroupID(vGroupID)
                .setFileVaultInfo(fileVaultPair.getFileVaultInfo())
                .build());
    }

    /**
     * Recovery requests received while the switchboard was not synced, in arrival order.
     * processSyncRequestPersistence adds to it and skips a request already present by equality;
     * processRoomRecoveryRequestQueue empties it. It lives only in memory, so queued requests do
     * not outlive this instance.
     */
    private ArrayList<PendingRecoveryRequest> recoveryResponseQueue = new ArrayList<>();

    /**
     * Drains the queue from the front. Each request is checked again before it is answered,
     * because its message may have been deleted or its convo or sender may have changed since it
     * was queued. A request whose message, convo or sender membership is gone is logged and
     * dropped.
     */
    public void processRoomRecoveryRequestQueue() {
        Timber.i("Processing queue of %d recovery request", recoveryResponseQueue.size());
        if (recoveryResponseQueue.isEmpty()) {
            return;
        }
        // The do-while depends on the empty check above, since remove(0) on an empty list would
        // throw.
        do {
            try {
                // Taking the request off the queue before processing means one that throws is
                // reported and dropped rather than retried, so the loop cannot keep hitting the
                // same request.
                PendingRecoveryRequest request = recoveryResponseQueue.remove(0);
                //check we still have copy of the message because we may have already processed the request
                Optional<SelrofenMessageInterface> maybeMessage = messageRepository.getMessage(request.getMessageID()).blockingGet();
                SelrofenMessageInterface message = maybeMessage.getValue();
                if (message != null) {
                    final String vGroupID = message.getVGroupId();
                    final String senderUserIDHash = message.getSender().getServerIdHash();
                    SelrofenConvoInterface convo = convoRepository.get(vGroupID);

                    //confirm we are still in this convo
                    if (convo != null) {
                        // The requester must still be a member of the convo; getUser returns null
                        // once they are not.
                        if (convo.getUser(senderUserIDHash) != null) {
                            processPendingRecoveryRequest(request, convo, message);
                        } else {
                            Timber.e("Unable to process recovery request %s because the user is not in the convo", request);
                            // In a do-while, continue jumps to the loop condition, so the loop
                            // moves on to the next request, or ends if the queue is empty.
                            continue;
                        }
                    } else {
                        Timber.e("Unable to process recovery request %s because the convo does not exist", request);
                        continue;
                    }
                } else {
                    Timber.e("Unable to process recovery request %s because the message does not exist", request);
                    continue;
                }
            } catch (Exception e) {
                // Any exception, including one from the blocking message lookup, is reported as a
                // warning and the loop carries on with the remaining requests.
                SelrofenBugReporter.report(e, Severity.WARNING);
            }
        } while (!recoveryResponseQueue.isEmpty());
    }

    /**
     * Answers a recovery request by sending a SYNC_RESPONSE with the request message attached;
     * handleRoomOperationEvent uses that message to address the response to its sender and, for
     * ROOMWTF requests, to the sending app. The request message is deleted only when the response
     * was handed off, so a later drain of the queue finds no message and skips a request already
     * answered.
     */
    private void processPendingRecoveryRequest(final PendingRecoveryRequest request, final SelrofenConvoInterface convo, final SelrofenMessageInterface message) {
        Timber.i("Processing recovery request %s", request);
        // send a message with all the convo info to sync the device
        if (processRoomOperationEvent(new RoomOperation.Builder()
                .setvGroupID(convo.getVGroupID())
                .setOperation(Operation.SYNC_RESPONSE)
                .setMessage(message)
                .build())) {
            message.delete();
        }
    }

    /**
     * Orders recovery entries from oldest to newest by timestamp. Comparing with < and > rather
     * than subtracting avoids overflow, and equal timestamps compare as 0; Collections.sort is
     * stable, so ties keep their original order. For example, entries stamped 300, 100 and 200 are
     * sorted as 100, 200, 300.
     */
    private static final Comparator<MessageProto.MessageBody.Control.StateRecoveryResponse.MsgInfo> msgInfoComparator = (o1, o2) -> {
        if (o1.getTimestamp() < o2.getTimestamp()) {
            return -1;
        }
        if (o1.getTimestamp() > o2.getTimestamp()) {
            return 1;
        }
        return 0;
    };

    /**
     * Same ordering for stored recovery infos, applied before they are packed into a sync
     * response.
     */
    private static final Comparator<SelrofenConvoRecoveryInfo> recoveryInfoComparator = (o1, o2) -> {
        if (o1.getTimestamp() < o2.getTimestamp()) {
            return -1;
        }
        if (o1.getTimestamp() > o2.getTimestamp()) {
            return 1;
        }
        return 0;
    };

    /**
     * Posted as a sticky event after every operation attempt so listeners learn the outcome.
     * Outgoing failures carry success false and a null message; persistence results carry the
     * control message that was applied or rejected.
     */
    public static final class Event {
        public boolean success;
        public RoomOperation roomOperation;
        public SelrofenMessageInterface message;

        protected Event(boolean success, RoomOperation roomOperation, SelrofenMessageInterface message) {
            this.success = success;
            this.roomOperation = roomOperation;
            this.message = message;
        }
    }

    /**
     * Builds and sends the control message for an outgoing operation. The convo comes from the
     * repository cache, then from the database, and may be null only for CREATE_ROOM. A null
     * Control from a builder, a missing transitive key or any exception leads to a failure Event
     * and false; a true result means the message was handed to UploadMessageService.
     */
    private boolean handleRoomOperationEvent(RoomOperation eventOperation) {
        try {
            Timber.d("handleRoomOperationEvent: processing operation: " + eventOperation.operation.name());
            SelrofenConvoInterface convo = convoRepository.get(eventOperation.vGroupID);
            if (convo == null) {
                convo = SelrofenConvo.getSelrofenConvoWithVGroupID(eventOperation.vGroupID);
            }

            SelrofenUserInterface currentUser = SelrofenUser.getSelfUser();

            MessageProto.MessageBody.Control control = MessageProto.MessageBody.Control.newBuilder().build();

            // hasPermission grants CREATE_ROOM without a convo, and grants every operation while
            // the convo is syncing.
            boolean permission = hasPermission(convo, currentUser, eventOperation);
            Timber.d("handleRoomOperationEvent: app user has permission: " + permission);

            if (permission) {
                switch (eventOperation.operation) {
                    case CREATE_ROOM:
                        // processCreateRoomOperation returns null when the convo already exists,
                        // which sends this call down the failure path at the end.
                        control = processCreateRoomOperation(convo, eventOperation);
                        // the room will have been created so we need to get the convo instance from teh database once more
                        convo = SelrofenConvo.getSelrofenConvoWithVGroupID(eventOperation.vGroupID);
                        break;
                    case CHANGE_PROPERTIES:
                        control = processChangePropertiesOperation(convo, eventOperation);
                        break;
                    case CHANGE_MEMBERSHIP:
                        control = processChangeMembershipOperation(convo, eventOperation);
                        break;
                    case CHANGE_ROLES:
                        control = processChangeRolesOperation(convo, eventOperation);
                        break;
                    case LEAVE_ROOM:
                        control = processLeaveRoomOperation();
                        break;
                    case DELETE_ROOM:
                        control = processDeleteRoomOperation();
                        break;
                    case SYNC_REQUEST:
                        Timber.d("handleRoomOperationEvent: processing sync request");
                        control = processSyncRequestOperation(convo, eventOperation);
                        break;
                    case SYNC_RESPONSE:
                        control = processSyncResponseOperation(convo, eventOperation);
                        break;
                    case DELETE_MESSAGE:
                        control = processDeleteMessageOperation(eventOperation);
                        break;
                    case RECALL_MESSAGE:
                        control = processRecallMessageOperation(eventOperation);
                        break;
                    case MESSAGE_ATTRIBUTE_MESSAGE:
                        control = processMessageAttributeOperation(eventOperation);
                        break;
                    case CHANGE_PRIVATE_PROPERTIES:
                        control = processChangePrivatePropertiesOperation(convo, eventOperation);
                        break;
                    default:
                        Timber.d("handleRoomOperationEvent: unknown operation");
                        break;
                }
                // A null Control means the operation builder failed; control then skips straight
                // to the failure Event after this block.
                if (control != null) {
                    Timber.d("handleRoomOperationEvent: creating message");
                    // State updates are chained: when the convo has stored recovery info for its
                    // last state control message, the new state takes that message's identifier
                    // key as its parent and gets a fresh identifier from the convo. Receivers
                    // check this pair with testIdentifierStateKey. Without stored recovery info
                    // the update is sent as built, with no parent or identifier added here.
                    if (control.hasUpdate()) {
                        SelrofenConvoRecoveryInfo convoRecoveryInfo = SelrofenConvo.getLastStateControlMessageInfo(convo.getVGroupID());
                        if (convoRecoveryInfo != null) {
                            byte[] parentStateKey = convoRecoveryInfo.getIdentifierStateKey();

                            // A zero-length stored key is sent as ByteString.EMPTY; any other key
                            // is copied into a new ByteString.
                            MessageProto.MessageBody.Control.State newState = control.getUpdate().toBuilder()
                                    .setParent((parentStateKey.length == 0) ? ByteString.EMPTY : ByteString.copyFrom(parentStateKey))
                                    .setIdentifier(ByteString.copyFrom(convo.generateNewIdentifierStateKey()))
                                    .build();

                            control = control.toBuilder().setUpdate(newState).build();
                        }
                    }
                    // For room creation and for membership changes that add users, every active
                    // member must carry a public key. If any member lacks one, nothing is sent and
                    // false is returned. An exception during this check is only logged, and the
                    // send continues.
                    if (eventOperation.operation == Operation.CREATE_ROOM ||
                            (eventOperation.operation == Operation.CHANGE_MEMBERSHIP && !eventOperation.addedUsers.isEmpty())) {
                        try {
                            if (control.hasUpdate()) {
                                MessageProto.MessageBody.Control.State state = control.getUpdate();
                                boolean missingKey = false;
                                for (MessageProto.MessageBody.Control.RoomMember member : state.getActiveMembersList()) {
                                    if (!member.hasPubkey()) {
                                        Timber.e("Member %s is missing their transitive key", member.getIdhash());
                                        missingKey = true;
                                    }
                                }

                                if (missingKey) {
                                    SelrofenCore.postStickyEvent(new Event(false, eventOperation, null));
                                    // Returning here skips the shared failure path below, so only
                                    // one failure Event is posted for this case.
                                    return false;
                                }
                            }
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    }

                    // CHANGE_ROLES shares its message type with CHANGE_PROPERTIES, and
                    // RECALL_MESSAGE shares its type with DELETE_MESSAGE; receivers tell them
                    // apart from the payload in operationForControl.
                    SelrofenMsgType type = messageTypeForOperation(eventOperation.operation);
                    // Recipients are worked out only when the caller supplied none. By default
                    // they are all convo users plus the added users, with an added user replacing
                    // an equal entry and moving to the end. For example, convo users [A, B] with
                    // added [B, C] become [A, B, C].
                    if (eventOperation.recipients.isEmpty()) {
                        ArrayList<SelrofenConvoUser> recipients = convo.getAllUsers();
                        for (SelrofenConvoUser user : eventOperation.addedUsers) {
                            if (recipients.contains(user)) {
                                recipients.remove(user);
                            }
                            recipients.add(user);
                        }
                        // A sync response goes only to the member who sent the request, found from
                        // the attached message's sender.
                        if (eventOperation.operation == Operation.SYNC_RESPONSE) {
                            recipients.clear();
                            recipients.add(convo.getUser(eventOperation.message.getSender().getServerIdHash()));
                        } else if (eventOperation.operation == Operation.DELETE_MESSAGE || eventOperation.operation == Operation.MESSAGE_ATTRIBUTE_MESSAGE) {
                            //if the operation is a message deletion, only send to our devices
                            recipients.clear();
                            recipients.add(convo.getUser(currentUser.getServerIdHash()));
                        }
                        // Written back into the operation so that the upload parameters and the
                        // later persistence pass see the same list.
                        eventOperation.recipients.addAll(recipients);
                    }

                    // TTL comes from the convo, while bor is fixed at 0 for every control message
                    // sent here, whatever the convo's own setting.
                    UploadMessageParams.Builder paramsBuilder = new UploadMessageParams.Builder()
                            .setvGroupID(convo.getVGroupID())
                            .setMessageType(type)
                            .setRecipients(eventOperation.recipients)
                            .setRoomOperationEvent(eventOperation)
                            .setTtl(convo.getTTL())
                            .setBor(0);

                    //if only sending to our devices, target the other users of the convo
                    if (eventOperation.recipients.size() == 1 && eventOperation.recipients.get(0).getServerIDHash().equals(currentUser.getServerIdHash())) {
                        ArrayList<SelrofenConvoUser> targets = new ArrayList<>();
                        for (SelrofenConvoUser convoUser : convo.getAllUsers()) {
                            if (!convoUser.getUser().isSelf()) {
                                targets.add(convoUser);
                            }
                        }

                        paramsBuilder.setTargetUsers(targets);
                    }
                    // For a response to a ROOMWTF request, the requesting app's server app ID is
                    // passed to the upload parameters along with the recipient user.
                    if (eventOperation.operation == Operation.SYNC_RESPONSE && eventOperation.message != null && eventOperation.message.getMessageType() == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF) {
                        SelrofenApp app = eventOperation.message.getSenderApp();
                        paramsBuilder.setRecoveryResponseAppIDHash(app.getServerAppID());
                    }
                    Timber.d("handleRoomOperationEvent: generated " + type.name() + " control message");

                    // A true result below means the message was handed off for upload, not that it
                    // was delivered; the upload's outcome comes back later through
                    // processRoomPersistenceEvent.
                    UploadMessageService.sendControlMessage(context, paramsBuilder.build(), control);

                    return true;
                }
            }
        } catch (Exception e) {
            // Any exception here, including one from a null convo, falls through to the failure
            // Event and a false result.
            Timber.e(e);
        }

        Timber.d("handleRoomOperationEvent: failed to generate control message");

        // we couldn't process the operation event, so send a notification so the original sender knows
        SelrofenCore.postStickyEvent(new Event(false, eventOperation, null));

        //return false because the operation was not handled
        return false;
    }

    /**
     * Creates the room locally before anything is sent. The convo must not exist yet; each user's
     * transitive key is set to their signing key, and a hidden convo is saved and cached. The
     * first state has justCreated set, which operationForControl maps back to CREATE_ROOM, and
     * lists members followed by masters as active members. An existing convo or any error is
     * logged and yields null.
     */
    private MessageProto.MessageBody.Control processCreateRoomOperation(SelrofenConvoInterface convo, RoomOperation operation) {
        try {
            if (convo == null) {
                // create convo
                for (SelrofenConvoUser user : operation.users) {
                    user.setTransitiveKey(user.getUser().getUserSigningKey());
                }

                // create an invisible convo while we wait for the completion handler
                convo = new SelrofenConvo.Builder()
                        .setvGroupID(operation.vGroupID)
                        .setRoomType(operation.roomType)
                        .setName(operation.name)
                        .setDescription(operation.description)
                        .setTTL(operation.ttl)
                        .setBOR(operation.bor)
                        .setUsers(operation.users)
                        .setHidden(true)
                        .build();

                // Saved here so that handleRoomOperationEvent can reload it from the database
                // straight after this returns.
                convo.save();

                // set any missing data from server
                operation.vGroupID = convo.getVGroupID();

                // Cached so that later lookups through convoRepository.get find the new room
                // without going to the database.
                convoRepository.add(convo);

                //build the firsy state control message
                ArrayList<MessageProto.MessageBody.Control.RoomMember> array = new ArrayList<>();
                array.addAll(convo.getControlMessageMembers());
                array.addAll(convo.getControlMessageMasters());

                MessageProto.MessageBody.Control.Settings settings = convo.getControlMessageSettings();

                // The added, deleted and changes lists are left empty; operationForControl checks
                // justCreated before member counts, so this state still maps to CREATE_ROOM.
                MessageProto.MessageBody.Control.State data = MessageProto.MessageBody.Control.State.newBuilder()
                        .setJustCreated(true).setSettings(settings).addAllActiveMembers(array).addAllAddedMembers(new ArrayList<>()).addAllDeletedMembers(new ArrayList<>()).addAllChanges(new ArrayList<>()).build();
                return MessageProto.MessageBody.Control.newBuilder().setUpdate(data).build();
            } else {
                throw new IllegalArgumentException("You cannot create a room that already exists. vGroupID: " + convo.getVGroupID());
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        return null;
    }

    /**
     * Wraps the requested private properties unchanged. Protobuf setters reject null, so a missing
     * value throws, is logged and yields null, which handleRoomOperationEvent treats as failure.
     */
    private MessageProto.MessageBody.Control processChangePrivatePropertiesOperation(SelrofenConvoInterface convoInterface, RoomOperation operation) {
        try {
            return MessageProto.MessageBody.Control.newBuilder()
                    .setPrivateProperties(operation.privateProperties)
                    .build();
        } catch (Exception e) {
            Timber.e(e);
        }
        return null;
    }

    /**
     * Starts from the convo's current settings, overrides only the fields the operation asks for
     * and records each of them as a change identifier. For example, name "X" with ttl 5 and
     * everything else unset gives changes [TITLE, TTL] and keeps the old description and bor. The
     * full member list and, when known, the file vault info are attached so the update carries a
     * complete state.
     */
    private MessageProto.MessageBody.Control processChangePropertiesOperation(SelrofenConvoInterface convo, RoomOperation operation) {
        try {
            //build the control message
            MessageProto.MessageBody.Control.Settings currentSettings = convo.getControlMessageSettings();

            MessageProto.MessageBody.Control.Settings.Builder builder = MessageProto.MessageBody.Control.Settings.newBuilder()
                    .setTitle(currentSettings.getTitle())
                    .setDesc(currentSettings.getDesc())
                    .setTtl(currentSettings.getTtl())
                    .setBor(currentSettings.getBor());
            ArrayList<MessageProto.MessageBody.Control.Settings.Identifier> changes = new ArrayList<>();
            // An empty or null name leaves the title unchanged.
            if (!TextUtils.isEmpty(operation.name)) {
                changes.add(MessageProto.MessageBody.Control.Settings.Identifier.TITLE);
                builder.setTitle(operation.name);
            }
            // Description is checked only for null, so an empty string is a real change that
            // clears the description, unlike the name.
            if (operation.description != null) {
                changes.add(MessageProto.MessageBody.Control.Settings.Identifier.DESC);
                builder.setDesc(operation.description);
            }
            // The default of -1 means "not requested"; 0 or any larger value is applied and
            // recorded as a change. The same rule holds for bor below.
            if (operation.ttl > -1) {
                changes.add(MessageProto.MessageBody.Control.Settings.Identifier.TTL);
                builder.setTtl(operation.ttl);
            }
            if (operation.bor > -1) {
                changes.add(MessageProto.MessageBody.Control.Settings.Identifier.BOR);
                builder.setBor(operation.bor);
            }
            // Explicit file vault info is flagged as a change, while vault info found through the
            // lookup below is attached without a FILEVAULT change.
            if (operation.fileVaultInfo != null) {
                changes.add(MessageProto.MessageBody.Control.Settings.Identifier.FILEVAULT);
            }

            ArrayList<MessageProto.MessageBody.Control.RoomMember> members = new ArrayList<>();
            members.addAll(convo.getControlMessageMembers());
            members.addAll(convo.getControlMessageMasters());

            MessageProto.MessageBody.Control.State.Builder stateBuilder = MessageProto.MessageBody.Control.State.newBuilder()
                    .setSettings(builder.build())
                    .addAllActiveMembers(members)
                    .addAllAddedMembers(new ArrayList<>())
                    .addAllDeletedMembers(new ArrayList<>())
                    .addAllChanges(changes);

            FileVaultPair fileVaultPair = null;

            if (operation.fileVaultInfo != null) {
                stateBuilder.setFileVaultInfo(operation.fileVaultInfo);
            } else {
                try {
                    // A failed lookup is logged and the update is sent without vault info.
                    fileVaultPair = fileVaultManager.getFileVault(operation.vGroupID).blockingGet();
                } catch (Exception e) {
                    Timber.e(e);
                }
                // Vault info is attached only when the pair, its vault and its info are all
                // present.
                if (fileVaultPair != null && fileVaultPair.getFileVault() != null && fileVaultPair.getFileVaultInfo() != null) {
                    stateBuilder.setFileVaultInfo(fileVaultPair.getFileVaultInfo());
                }
            }

            MessageProto.MessageBody.Control.State state = stateBuilder.build();
            return MessageProto.MessageBody.Control.newBuilder().setUpdate(state).build();
        } catch (Exception e) {
            Timber.e(e);
        }
        return null;
    }

    /**
     * Computes the new member list from the convo's users, adding or replacing each added user and
     * dropping each removed one, and records both sets as ID hashes. For example, convo [A, B]
     * with added [C] and removed [B] gives active members [A, C], added ["C"] and deleted ["B"].
     * Current settings and, when available, file vault info are carried along unchanged.
     */
    private MessageProto.MessageBody.Control processChangeMembershipOperation(SelrofenConvoInterface convo, RoomOperation operation) {
        try {
            ArrayList<SelrofenConvoUser> members = convo.getAllUsers();

            ArrayList<String> addedMembers = new ArrayList<>();
            ArrayList<String> deletedMembers = new ArrayList<>();

            for (SelrofenConvoUser user : operation.addedUsers) {
                if (members.contains(user)) {
                    members.remove(user);
                }
                members.add(user);
                addedMembers.add(user.getUser().getServerIdHash());
            }
            for (SelrofenConvoUser user : operation.removedUsers) {
                members.remove(user);
                deletedMembers.add(user.getUser().getServerIdHash());
            }

            ArrayList<MessageProto.MessageBody.Control.RoomMember> data = new ArrayList<>();
            for (SelrofenConvoUser member : members) {
                MessageProto.MessageBody.Control.RoomMember roomMember = member.toRoomMember();
                data.add(roomMember);
            }

            // Re-added is set when any added user's ID hash already belongs to a member of the
            // convo, as in reAddUserToRooms.
            boolean readded = false;
            for (SelrofenConvoUser member : convo.getAllUsers()) {
                if (addedMembers.contains(member.getServerIDHash())) {
                    readded = true;
                    break;
                }
            }

            MessageProto.MessageBody.Control.State.Builder stateBuilder = MessageProto.MessageBody.Control.State.newBuilder()
                    .setSettings(convo.getControlMessageSettings())
                    .addAllActiveMembers(data)
                    .addAllAddedMembers(addedMembers)
                    .addAllDeletedMembers(deletedMembers)
                    .addAllChanges(new ArrayList<>())
                    .setReAdded(readded);

            FileVaultPair fileVaultPair = null;
            try {
                fileVaultPair = fileVaultManager.getFileVault(operation.vGroupID).blockingGet();
            } catch (Exception e) {
                Timber.e(e);
            }
            if (fileVaultPair != null && fileVaultPair.getFileVault() != null && fileVaultPair.getFileVaultInfo() != null) {
                stateBuilder.setFileVaultInfo(fileVaultPair.getFileVaultInfo());
            }

            MessageProto.MessageBody.Control.State state = stateBuilder.build();
            return MessageProto.MessageBody.Control.newBuilder().setUpdate(state).build();
        } catch (Exception e) {
            Timber.e(e);
        }

        return null;
    }

    /**
     * Sends the whole member list with one master flag per member. A member named in
     * operation.users gets master set to true when the listed role is not MASTER and false when it
     * is; members not named keep the flag from toRoomMember. For example, listing B with role
     * MASTER sends B as a non-master. MASTERS is recorded as the only change.
     */
    private MessageProto.MessageBody.Control processChangeRolesOperation(SelrofenConvoInterface convo, RoomOperation operation) {
        try {
            ArrayList<MessageProto.MessageBody.Control.Settings.Identifier> changes = new ArrayList<>();
            changes.add(MessageProto.MessageBody.Control.Settings.Identifier.MASTERS);

            ArrayList<SelrofenConvoUser> allUsers = convo.getAllUsers();
            ArrayList<MessageProto.MessageBody.Control.RoomMember> data = new ArrayList<>();

            for (SelrofenConvoUser member : allUsers) {
                MessageProto.MessageBody.Control.RoomMember.Builder builder = member.toRoomMember().toBuilder();
                // Members are matched by server ID hash, so the listed user objects need not be
                // the same instances as the convo's users.
                for (SelrofenConvoUser user : operation.users) {
                    if (user.getUser().getServerIdHash().equals(member.getUser().getServerIdHash())) {
                        //Note: this switches master and member roles.
                        builder.setMaster(user.getRole() != SelrofenConvoUser.Role.MASTER);
                    }
                }
                data.add(builder.build());
            }

            MessageProto.MessageBody.Control.State.Builder stateBuilder = MessageProto.MessageBody.Control.State.newBuilder()
                    .setSettings(convo.getControlMessageSettings())
                    .addAllActiveMembers(data)
                    .addAllAddedMembers(new ArrayList<>())
                    .addAllDeletedMembers(new ArrayList<>())
                    .addAllChanges(changes);

            FileVaultPair fileVaultPair = null;
            try {
                fileVaultPair = fileVaultManager.getFileVault(operation.vGroupID).blockingGet();
            } catch (Exception e) {
                Timber.e(e);
            }
            if (fileVaultPair != null && fileVaultPair.getFileVault() != null && fileVaultPair.getFileVaultInfo() != null) {
                stateBuilder.setFileVaultInfo(fileVaultPair.getFileVaultInfo());
            }

            MessageProto.MessageBody.Control.State state = stateBuilder.build();
            return MessageProto.MessageBody.Control.newBuilder().setUpdate(state).build();
        } catch (Exception e) {
            Timber.e(e);
        }

        return null;
    }

    /**
     * The Leave message carries no fields; receivers take the leaving user from the message
     * sender.
     */
    private MessageProto.MessageBody.Control processLeaveRoomOperation() {
        MessageProto.MessageBody.Control.Leave leave = MessageProto.MessageBody.Control.Leave.newBuilder().build();
        return MessageProto.MessageBody.Control.newBuilder().setLeave(leave).build();
    }

    /**
     * The Destroy message carries no fields; receivers act on the room named by the message's
     * vGroupID.
     */
    private MessageProto.MessageBody.Control processDeleteRoomOperation() {
        MessageProto.MessageBody.Control.Destroy destroy = MessageProto.MessageBody.Control.Destroy.newBuilder().build();
        return MessageProto.MessageBody.Control.newBuilder().setDestroy(destroy).build();
    }

    /**
     * Members answer this request on their side through processSyncRequestPersistence, which
     * replies with a SYNC_RESPONSE addressed to the sender.
     */
    private MessageProto.MessageBody.Control processSyncRequestOperation(SelrofenConvoInterface convo, RoomOperation operation) {
        MessageProto.MessageBody.Control.StateRecoveryRequest recoveryRequest = MessageProto.MessageBody.Control.StateRecoveryRequest.newBuilder().setRefid("").build();
        return MessageProto.MessageBody.Control.newBuilder().setRecoveryRequest(recoveryRequest).build();
    }

    /**
     * Packs every stored recovery info for the convo, oldest first, into a recovery response. With
     * no stored infos, or on any error, it returns null, so no response is sent and the operation
     * fails.
     */
    private MessageProto.MessageBody.Control processSyncResponseOperation(SelrofenConvoInterface convo, RoomOperation operation) {
        try {
            ArrayList<SelrofenConvoRecoveryInfo> messages = new ArrayList<>(SelrofenConvo.getRecoveryInfos(convo.getVGroupID()));
            if (!messages.isEmpty()) {
                Collections.sort(messages, recoveryInfoComparator);
                Timber.i("Processing control messages for recovery of room %s", convo.getVGroupID());
                ArrayList<MessageProto.MessageBody.Control.StateRecoveryResponse.MsgInfo> responses = new ArrayList<>();
                for (SelrofenConvoRecoveryInfo recoveryInfo : messages) {
                    Timber.d("Adding recovery message to protobuf: %s with type %d", recoveryInfo.getMessageID(), recoveryInfo.getMsgType());
                    responses.add(createMsgInfoFromConvoRecoveryInfo(recoveryInfo));
                }
                MessageProto.MessageBody.Control.StateRecoveryResponse recoveryResponse = MessageProto.MessageBody.Control.StateRecoveryResponse.newBuilder().addAllResponses(responses).build();
                return MessageProto.MessageBody.Control.newBuilder().setRecoveryResponse(recoveryResponse).build();
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        return null;
    }

    /**
     * Names the message to delete by server ID; handleRoomOperationEvent sends it only to the self
     * user's devices.
     */
    private MessageProto.MessageBody.Control processDeleteMessageOperation(RoomOperation operation) {
        MessageProto.MessageBody.Control.DeleteMsgRequest deleteRequest = MessageProto.MessageBody.Control.DeleteMsgRequest.newBuilder()
                .setMsgID(operation.messageServerID)
                .build();
        return MessageProto.MessageBody.Control.newBuilder().setDeleteMsgRequest(deleteRequest).build();
    }

    /**
     * Same request as a deletion with the recall flag set; unlike a deletion it goes to all convo
     * users, and operationForControl maps it back to RECALL_MESSAGE.
     */
    private MessageProto.MessageBody.Control processRecallMessageOperation(RoomOperation operation) {
        MessageProto.MessageBody.Control.DeleteMsgRequest recallRequest = MessageProto.MessageBody.Control.DeleteMsgRequest.newBuilder()
                .setMsgID(operation.messageServerID)
                .setIsRecallMsg(true)
                .build();
        return MessageProto.MessageBody.Control.newBuilder().setDeleteMsgRequest(recallRequest).build();
    }

    private MessageProto.MessageBody.Control processMessageAttributeOperation(RoomOperation operation) {
        MessageProto.MessageBody.Control.MessageAttributesMsg attributesMsg = MessageProto.MessageBody.Control.MessageAttributesMsg.newBuilder()
                .addAllAttributes(operation.messageAttributes)
                .build();
        return MessageProto.MessageBody.Control.newBuilder()
                .setMessageAttributesMsg(attributesMsg)
                .build();
    }

    /**
     * Applies a control message that was uploaded by this device or received from another member.
     * The sender's permission is checked, a state-key mismatch is only reported, a tombstone
     * blocks everything except creation or re-adding self, and then a per-operation step runs and
     * sets whether the convo is saved or removed. On success the self user's membership is checked
     * again and a convo backup may be uploaded; on failure the control message is deleted.
     */
    private boolean handleRoomPersistenceEvent(RoomOperation event) {
        boolean success = false;
        boolean shouldPersist = false;
        boolean shouldDelete = false;
        SelrofenConvoInterface convo = convoRepository.get(event.vGroupID);
        if (convo == null) {
            convo = SelrofenConvo.getSelrofenConvoWithVGroupID(event.vGroupID);
        }

        // For membership changes this fills addedUsers and removedUsers from the payload; other
        // operations come back unchanged.
        event = unpackInboxMessage(event, convo, event.message);

        // A false flag from the caller skips every per-operation step below, so it can only end in
        // failure.
        success = event.success;

        // Captured before processing so the backup decision at the end can tell whether this
        // message ended a sync.
        boolean wasSyncing = convo != null && convo.isSyncing();
        // Creation is let through without a local convo, because hasPermission grants CREATE_ROOM
        // unconditionally.
        if (convo != null || event.operation == Operation.CREATE_ROOM) {
            //make sure user who is trying to change the convo settings has permission
            if (hasPermission(convo, event.message.getSender(), event)) {
                Timber.d("Processing control message");

                //report a mismatch in the state key chain of the update
                MessageProto.MessageBody.Control.State state = ControlMessageUtil.parseMessageBody(event.message.getMessagePayload()).getControl().getUpdate();
                // A mismatch is only reported to the bug reporter and analytics; processing
                // continues regardless.
                if (convo != null && !convo.testIdentifierStateKey(event.message.getMessageType(), state.getParent(), state.getIdentifier())) {
                    String message = SelrofenCore.coreContext.getContext().getResources().getString(R.string.countly_room_state_key_mismatch);
                    SelrofenBugReporter.report(new IllegalStateException(message));
                    SelrofenAnalytics.logEvent(message);
                }

                // if tombstone exists, don't process any operations on this convo
                if (SelrofenTombstone.doesTombstoneExist(event.vGroupID) && event.operation != Operation.CREATE_ROOM) {
                    //if the tombstone exists, but we're being added to the convo again, remove the tombstone and continue processing
                    if (event.operation == Operation.CHANGE_MEMBERSHIP) {
                        // An exception here is logged and leaves success as it was.
                        try {
                            if (state.getAddedMembersList().contains(SelrofenUser.getSelfUser().getServerIdHash())) {
                                SelrofenTombstone.removeTombstone(event.vGroupID);
                            } else {
                                success = false;
                            }
                        } catch (Exception e) {
                            Timber.e(e);
                        }
                    } else {
                        success = false;
                    }
                }

                if (success) {
                    Timber.d("Applying control message %s", event.operation.name());
                    switch (event.operation) {
                        case CREATE_ROOM:
                            //uploaded messages complete our own room creation, others sync the room
                            if (event.isUpload) {
                                // For this device's own upload, convo is the hidden convo created
                                // by processCreateRoomOperation.
                                success = processCreateRoomPersistence(convo, event);
                                shouldPersist = true;
                            } else {
                                success = processSyncRoomPersistence(convo, event);
                                shouldPersist = true;
                            }
                            break;
                        case CHANGE_PROPERTIES:
                            success = processSyncRoomPersistence(convo, event);
                            shouldPersist = true;
                            break;
                        case CHANGE_MEMBERSHIP:
                            Timber.i("Processing change membership control message");
                            try {
                                // When the update removes the self user, the room is deleted
                                // locally, with a tombstone unless it is a private chat, instead
                                // of being synced.
                                if (state.getDeletedMembersList().contains(SelrofenUser.getSelfUser().getServerIdHash())) {
                                    Timber.i("Self user was removed, deleting the room");
                                    success = processDeleteRoomPersistence(convo, event);
                                    if (success) {
                                        shouldDelete = true;
                                    }
                                } else {
                                    success = processSyncRoomPersistence(convo, event);
                                    Timber.i("Successfully synced convo: %b", success);
                                    shouldPersist = true;
                                }
                            } catch (Exception e) {
                                Timber.e(e);
                                success = false;
                            }
                            break;
                        case CHANGE_ROLES:
                            success = processSyncRoomPersistence(convo, event);
                            shouldPersist = true;
                            break;
                        case LEAVE_ROOM:
                            // If the self user left, the room is deleted; when another member
                            // left, that user is dropped and the convo is saved.
                            success = processLeaveRoomPersistence(convo, event);
                            if (success && event.message.getSender().isSelf()) {
                                shouldDelete = true;
                            } else {
                                shouldPersist = true;
                            }
                            break;
                        case DELETE_ROOM:
                            success = processDeleteRoomPersistence(convo, event);
                            // The delete flag only matters when success stays true, because
                            // removal happens only in the success branch.
                            shouldDelete = true;
                            break;
                        case SYNC_REQUEST:
                            success = processSyncRequestPersistence(convo, event);
                            shouldPersist = true;
                            break;
                        case SYNC_RESPONSE:
                            success = processSyncResponsePersistence(convo, event);
                            shouldPersist = true;
                            break;
                        case DELETE_MESSAGE:
                            success = processDeleteMessagePersistence(convo, event);
                            shouldPersist = true;
                            break;
                        case RECALL_MESSAGE:
                            success = processRecallMessagePersistence(convo, event);
                            shouldPersist = true;
                            break;
                        case MESSAGE_ATTRIBUTE_MESSAGE:
                            success = processMessageAttributePersistence(event);
                            shouldPersist = true;
                            break;
                        case CHANGE_PRIVATE_PROPERTIES:
                            success = processSyncPrivatePropertiesPersistence(convo, event);
                            shouldPersist = true;
                            break;
                    }
                }
            } else {
                success = false;
            }
        } else {
            Timber.e("Unable to process message because convo is null");
            success = false;
        }

        Timber.i("handleRoomPersistenceEvent: success : " + success);

        // Every update-bearing message that succeeded is checked again: the active session's user
        // must appear among the active members or the added members. If they do not, the convo is
        // deleted instead of saved and the case is reported. For example, active [A, B] with added
        // [] and session user C deletes the convo.
        if (success) {
            if (event.message != null) {
                try {
                    MessageProto.MessageBody body = MessageProto.MessageBody.parseFrom(event.message.getMessagePayload());
                    if (body.hasControl() && body.getControl().hasUpdate()) {
                        Timber.i("Validating convo membership");
                        // A null active session throws here; the catch reports it and leaves the
                        // save and delete flags as they were.
                        String currentUserHash = sessionManager.getActiveSession().getUsernameHash();

                        boolean isInConvo = false;

                        MessageProto.MessageBody.Control.State state = body.getControl().getUpdate();

                        for (MessageProto.MessageBody.Control.RoomMember convoUser : state.getActiveMembersList()) {
                            if (convoUser.getIdhash().contentEquals(currentUserHash)) {
                                isInConvo = true;
                                break;
                            }
                        }

                        if (!isInConvo) {
                            for (String addedMerged : state.getAddedMembersList()) {
                                if (addedMerged.contentEquals(currentUserHash)) {
                                    isInConvo = true;
                                    break;
                                }
                            }
                        }

                        if (!isInConvo) {
                            SelrofenBugReporter.report(new Exception("Deleting convo that user is not supposed to be in"));
                            shouldDelete = true;
                            shouldPersist = false;
                        }
                    }
                } catch (Exception e) {
                    Timber.e("Unable to validate convo membership");
                    SelrofenBugReporter.report(e);
                }
            }
            Timber.i("handleRoomPersistenceEvent: shouldPersist: %b, wasSyncing: %b, shouldDelete: %b", shouldPersist, wasSyncing, shouldDelete);
            if (shouldPersist) {
                // processing was successful so now we need to save the items
                if (event.operation != Operation.SYNC_REQUEST &&
                        event.operation != Operation.SYNC_RESPONSE &&
                        event.operation != Operation.DELETE_MESSAGE &&
                        event.operation != Operation.RECALL_MESSAGE &&
                        event.operation != Operation.MESSAGE_ATTRIBUTE_MESSAGE &&
                        event.operation != Operation.LEAVE_ROOM &&
                        event.operation != Operation.CHANGE_PRIVATE_PROPERTIES) {
                    Timber.i("handleRoomPersistenceEvent: saving convo");
                    // The timestamp is taken only while syncing, so this check has to run before
                    // syncing is cleared below.
                    if (convo.isSyncing()) {
                        convo.setLastUpdateTimestamp(event.message.getMsgTimestamp());
                    }
                    convo.setLastUserVisibleMessage(event.message);
                    // Clearing syncing ends the period in which hasPermission accepted every
                    // operation on this convo.
                    convo.setSyncing(false);

                    // group conversations only keep room state changes as their last control message
                    boolean isControlMessage = true;
                    // Secure rooms record every state change from the four operations above as
                    // their last control message; group conversations skip CHANGE_ROLES.
                    if (convo.isGroupConversation() && event.operation != Operation.CREATE_ROOM && event.operation != Operation.CHANGE_MEMBERSHIP && event.operation != Operation.CHANGE_PROPERTIES) {
                        isControlMessage = false;
                    }

                    if (isControlMessage) {
                        // the message has been processed so record it as the last control message
                        Timber.i("Setting control message %s as last authoritative control message", event.message.getSrvMsgID());
                        SelrofenConvo.setLastControlMessage(event.message);
                    }
                }

                // deletedMessage is set by the delete and recall steps; an unread deleted message
                // lowers the unread count, and also the mention count when it mentioned the user.
                if (event.operation == Operation.DELETE_MESSAGE || event.operation == Operation.RECALL_MESSAGE) {
                    //update last convo message and the unread message count
                    Timber.i("Updating message and read counts after processing a deletion");
                    convo.refreshLastUserVisibleMessage();
                    if (event.deletedMessage.getReadState() == SelrofenMessage.ReadState.UNREAD) {
                        convo.decrementUnreadMessageCount();
                        if (event.deletedMessage.isUserMentioned()) {
                            convo.decrementUnreadMentionMessageCount();
                        }
                    }
                }

                Timber.i("handleRoomPersistenceEvent: persisting room %s", convo.getVGroupID());
                // Writing the convo back through the repository makes every change made above
                // visible to later lookups.
                convoRepository.add(convo);
            } else if (shouldDelete) {
                Timber.i("Deleting room %s", convo.getVGroupID());
                convoRepository.remove(convo);
            }

            // A backup is uploaded for creation, for any state or membership change on a convo
            // that was not syncing, and when this message ended a sync. Sync requests, sync
            // responses, deletions and recalls never trigger one. For example, a CHANGE_ROLES
            // message that completes a sync sets recoveredRoom and uploads, while a LEAVE_ROOM by
            // another member during a sync does not.
            boolean recoveredRoom = (wasSyncing && !convo.isSyncing());
            if (event.operation != Operation.SYNC_REQUEST
                    && event.operation != Operation.SYNC_RESPONSE
                    && event.operation != Operation.DELETE_MESSAGE
                    && event.operation != Operation.RECALL_MESSAGE
                    && (event.operation == Operation.CREATE_ROOM || !wasSyncing || recoveredRoom)) {
                Timber.i("Posting new convo backup because a change was made or the room recovered");
                SetConvoBackupService.uploadConvoBackup(context);
            }
        } else {
            // if the room was unsuccessful then we need to cleanup, delete the control message and remove any cached convo state
            if (SelrofenTombstone.doesTombstoneExist(event.vGroupID)) {
                Timber.i("Tombstone exists for this convo, deleting convo %s", convo.getVGroupID());
                convoRepository.remove(convo);

                event.message.delete();
            } else {
                Timber.i("Deleting message");
                event.message.delete(); // make sure the dangling message is deleted from the database
            }
        }

        // all operations should generate a sticky event indicating success or failure.
        SelrofenCore.postStickyEvent(new Event(success, event, event.message));

        // return true if the operation completed successfully otherwise false
        return success;
    }

    /**
     * Completes this device's own room creation. On success the hidden convo is shown, each
     * member's transitive key is set from their signing key and any tombstone is cleared. On
     * failure the local room is deleted, which writes a tombstone for non-private rooms, and that
     * tombstone is then removed again.
     */
    private boolean processCreateRoomPersistence(final SelrofenConvoInterface convo, final RoomOperation operation) {
        boolean returnSuccess = operation.success;
        if (operation.success) {
            // display the convo
            convo.setHidden(false);
            for (SelrofenConvoUser convoUser : convo.getAllUsers()) {
                convoUser.setTransitiveKey(convoUser.getUser().getUserSigningKey());
            }

            //make sure to remove the tombstone if one exists
            SelrofenTombstone.removeTombstone(operation.vGroupID);
        } else {
            // we couldn't create the convo server side, so delete local copy.
            returnSuccess = processDeleteRoomPersistence(convo, operation);
            if (returnSuccess) {
                //if we delete the room completely we need to remove the tombstone
                SelrofenTombstone.removeTombstone(operation.vGroupID);
            }
        }

        return returnSuccess;
    }

    /**
     * A successful leave by the self user deletes the whole room; a leave by another member
     * removes only that member and records a leave message.
     */
    private boolean processLeaveRoomPersistence(final SelrofenConvoInterface convo, final RoomOperation operation) {
        boolean returnSuccess = operation.success;
        if (operation.success) {
            SelrofenUserInterface convoUserInterface = operation.message.getSender();
            if (convoUserInterface.isSelf()) {
                returnSuccess = processDeleteRoomPersistence(convo, operation);
            } else {
                convo.removeUser(convoUserInterface.getServerIdHash());
                SelrofenConvo.addLeaveMessage(operation.message);
            }
        }

        return returnSuccess;
    }

    /**
     * Applies the star flag from each attribute entry to the message it names. Entries without a
     * message ID or naming a message that is not found are skipped. The result is true only when
     * the operation succeeded and the control message itself was deleted.
     */
    private boolean processMessageAttributePersistence(final RoomOperation operation) {
        if (operation.success) {
            for (MessageProto.MessageBody.Control.MessageAttributesMsg.MessageAttributes attributes : operation.messageAttributes) {
                if (attributes.hasMessageID()) {
                    String messageID = attributes.getMessageID();
                    Optional<SelrofenMessageInterface> maybeMessage = messageRepository.getMessage(messageID).blockingGet();
                    SelrofenMessageInterface message = maybeMessage.getValue();
                    if (message != null) {
                        message.setIsStarred(attributes.getIsStarred());
                        message.save();
                    }
                }
            }
        }
        // The && short-circuits, so a failed operation does not delete the control message here;
        // the caller's failure path deletes it.
        return operation.success && operation.message.delete();
    }

    /**
     * Stores the private properties from the control message on the convo. The first payload is
     * stored as it is; after that the new properties are merged into the stored ones with protobuf
     * mergeFrom, where set singular fields overwrite and repeated fields are appended. The control
     * message is deleted on success, and a missing payload or a parse error returns false.
     */
    private boolean processSyncPrivatePropertiesPersistence(SelrofenConvoInterface convo, RoomOperation operation) {
        boolean returnSuccess = operation.success;
        if (operation.success && operation.message.getMessagePayload() != null) {
            try {
                MessageProto.MessageBody body = ControlMessageUtil.parseMessageBody(operation.message.getMessagePayload());
                ConvoPrivatePropertiesProto.ConvoPrivateProperties messageProperties = body.getControl().getPrivateProperties();
                ConvoPrivatePropertiesProto.ConvoPrivateProperties convoProperties;
                if (convo.getPrivatePropertiesPayload() == null) {
                    convo.setPrivatePropertiesPayload(messageProperties.toByteArray());
                } else {
                    convoProperties = ConvoPrivatePropertiesProto.ConvoPrivateProperties.parseFrom(convo.getPrivatePropertiesPayload());
                    convo.setPrivatePropertiesPayload(convoProperties.toBuilder().mergeFrom(messageProperties).build().toByteArray());
                }
                returnSuccess = operation.message.delete();
            } catch (Exception e) {
                returnSuccess = false;
            }
        } else {
            returnSuccess = false;
        }
        return returnSuccess;
    }

    /**
     * Deletes the convo, cancels its notifications and writes a tombstone unless it is a private
     * chat. The result is the convo deletion's result, so a failed delete writes no tombstone.
     */
    private boolean processDeleteRoomPersistence(final SelrofenConvoInterface convo, final RoomOperation operation) {
        boolean returnSuccess = operation.success;
        if (operation.success) {
            returnSuccess = convo.delete();
            if (returnSuccess) {
                // cancel notifications for deleted room.
                SelrofenCore.getNotificationManager().cancelNewMessages(convo, -1);
                // private chats are not tombstoned
                if (!convo.isPrivateChat()) {
                    SelrofenTombstone.writeTombstone(convo.getVGroupID());
                }
            }
        }

        return returnSuccess;
    }

    /**
     * Handles a recovery request. This device's own uploads need no work here. A received request
     * from a member is answered at once when the switchboard is synced and queued otherwise,
     * unless an equal request is already waiting. A sender who is not a member is only logged and
     * still counts as success; an exception gives false.
     */
    private boolean processSyncRequestPersistence(final SelrofenConvoInterface convo, final RoomOperation operation) {
        boolean success = operation.success;
        if (operation.success) {
            if (!operation.isUpload) {
                SelrofenConvoUser recipient = convo.getUser(operation.message.getSender().getServerIdHash());
                if (recipient != null) {
                    try {
                        SelrofenUserInterface senderUser = operation.message.getSender();
                        SelrofenApp senderApp = operation.message.getSenderApp();
                        final PendingRecoveryRequest request = new PendingRecoveryRequest(convo.getVGroupID(), operation.message.getSrvMsgID(), senderUser.getServerIdHash(), senderApp.getServerAppID());
                        // When synced, the response is sent now, and the request message is
                        // deleted if the send was handed off.
                        if (SelrofenCore.coreContext.getSwitchboard().isSynced()) {
                            processPendingRecoveryRequest(request, convo, operation.message);
                        } else if (!recoveryResponseQueue.contains(request)) {
                            Timber.i("Queueing recovery request %s", request);
                            recoveryResponseQueue.add(request);
                        } else {
                            // this is a duplicate request
                            Timber.i("Ignoring duplicate recovery request %s", request);
                        }
                    } catch (Exception e) {
                        success = false;
                        SelrofenBugReporter.report(e);
                    }
                } else {
                    Timber.e("Unable to process WTF message because convo user is null");
                }
            }
        }
        return success;
    }


    /**
     * Imports message recovery stubs from a sync response. Own uploads succeed at once. A received
     * response is imported only when the convo has no stored recovery info; entries are sorted
     * oldest first, turned into inbox messages, saved unless already present, and downloaded
     * through the active session. Nothing is imported when recovery info already exists, and that
     * still counts as success; a parse error gives false.
     */
    private boolean processSyncResponsePersistence(final SelrofenConvoInterface convo, final RoomOperation operation) {
        boolean result = false;
        if (operation.success) {
            if (operation.isUpload) {
                result = true;
            } else {
                // only import the message recovery stubs if we have not previously imported any
                List<SelrofenConvoRecoveryInfo> convoRecoveryInfos = SelrofenConvo.getRecoveryInfos(convo.getVGroupID());
                if (convoRecoveryInfos.isEmpty()) {
                    try {
                        MessageProto.MessageBody body = ControlMessageUtil.parseMessageBody(operation.message.getMessagePayload());
                        MessageProto.MessageBody.Control.StateRecoveryResponse responses = body.getControl().getRecoveryResponse();
                        // Sort the list of response from oldest message to newest.
                        ArrayList<MessageProto.MessageBody.Control.StateRecoveryResponse.MsgInfo> recoveryResponses = new ArrayList<>(responses.getResponsesList());
                        Collections.sort(recoveryResponses, msgInfoComparator);
                        for (MessageProto.MessageBody.Control.StateRecoveryResponse.MsgInfo response : recoveryResponses) {
                            SelrofenSyncMsgInfo message = new SelrofenSyncMsgInfo(response.getMsgid(), response.getKey().toByteArray(), response.getSenderUser(), response.getSenderApp(), SelrofenMsgType.getMsgType(response.getType()), response.getTimestamp());
                            SelrofenStatus status = new SelrofenStatus(1);
                            // toInbox fills the status; a null inbox or an error status skips that
                            // entry without failing the whole import.
                            SelrofenInbox inbox = message.toInbox(convo.getVGroupID(), status);
                            if (inbox != null && !status.isError()) {

                                // A duplicate is not saved again, but the download below still
                                // runs for it.
                                if (!SelrofenInbox.messageIsDuplicate(inbox.getSrvMsgID())) {
                                    inbox.save();
                                } else {
                                    Timber.w("Message is a duplicate, not saving new one");
                                }

                                // Only synchronous download is handled; any other download type is
                                // logged and the entry is left saved but not downloaded.
                                if (SelrofenCore.downloadType == DownloadType.SYNCHRONOUS) {
                                    Session session = sessionManager.getActiveSession();
                                    if (session != null) {
                                        session.getMessageDownloadManager().downloadRecoveryMessage(inbox);
                                    } else {
                                        Timber.e("Session is null, cannot download recovery message");
                                    }
                                } else {
                                    Timber.e("Unknown download type, cannot queue recovery message");
                                }
                            }
                        }
                        result = true;
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                } else {
                    Timber.i("Ignoring room recovery message because we have stored recovery info already");
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Applies the state in the control message through syncConvoState. After a successful sync,
     * seeing the self user in the added list clears any tombstone, and complete file vault info
     * (guid, key and file hash) is stored. The vault result decides success only when FILEVAULT is
     * among the changes; otherwise success is forced true. For example, a failed vault update with
     * no FILEVAULT change still returns true.
     */
    private boolean processSyncRoomPersistence(final SelrofenConvoInterface convo, final RoomOperation operation) {
        Timber.i("Syncing convo with control message %s", operation.message.getSrvMsgID());
        boolean success = operation.success;
        if (operation.success) {
            success = convo.syncConvoState(operation.message);
            if (success) {
                MessageProto.MessageBody messageBody = ControlMessageUtil.parseMessageBody(operation.message.getMessagePayload());
                MessageProto.MessageBody.Control.State state = messageBody.getControl().getUpdate();

                //if we can find ourselves in the "added" members list, delete the tombstone as we're being added again
                if (state.getAddedMembersList().contains(SelrofenUser.getSelfUser().getServerIdHash())) {
                    Timber.i("Self user was just added to this room, removing any tombstones");
                    SelrofenTombstone.removeTombstone(convo.getVGroupID());
                }

                if (state.hasFileVaultInfo()) {
                    Timber.i("Checking file vault info");
                    MessageProto.MessageBody.Control.FileVaultInfo fileVaultInfo = state.getFileVaultInfo();
                    if (fileVaultInfo.hasGuid() && fileVaultInfo.hasKey() && fileVaultInfo.hasFileHash()) {
                        Timber.i("Processing file vault info");
                        try {
                            success = fileVaultManager.updateFileVaultInfo(convo.getVGroupID(), fileVaultInfo).blockingGet();
                            if (!state.getChangesList().contains(MessageProto.MessageBody.Control.Settings.Identifier.FILEVAULT)) {
                                success = true;
                            }
                        } catch(Exception e) {
                            Timber.e(e);
                            if (state.getChangesList().contains(MessageProto.MessageBody.Control.Settings.Identifier.FILEVAULT)) {
                                success = false;
                            } else {
                                success = true;
                            }
                        }
                    }
                    // The vault info is recorded on the operation even when it was incomplete and
                    // not stored.
                    operation.fileVaultInfo = fileVaultInfo;
                    Timber.i("File vault update success: %b", success);
                    return success;
                }
            }
        } else {
            // previous processing failed, so don't update our convo
            success = false;
            Timber.e("Unable to sync convo state, previous processing failed");
            return success;
        }
        Timber.i("Convo sync success: %b", success);

        return success;
    }

    /**
     * Deletes a message on the self user's own request. The control message must come from the
     * self user, the target must exist and be deleted, and then the control message is deleted;
     * the && chain stops at the first failure, which leaves the control message for the caller's
     * failure path. On success the notification is cancelled and the deleted message is kept for
     * the unread-count update.
     */
    private boolean processDeleteMessagePersistence(final SelrofenConvoInterface convo, final RoomOperation operation) {
        Optional<SelrofenMessageInterface> maybeMessage = messageRepository.getMessage(operation.messageServerID).blockingGet();
        SelrofenMessageInterface message = maybeMessage.getValue();
        boolean success = message != null && operation.message.getSender().isSelf() && message.delete() && operation.message.delete();
        if (success) {
            SelrofenCore.getNotificationManager().cancelNewMessage(convo, message);
            operation.deletedMessage = message;
        }
        return success;
    }

    private boolean processRecallMessagePersistence(final SelrofenConvoInterface convo, final RoomOperation operation) {
        Optional<SelrofenMessageInterface> maybeMessage = messageRepository.getMessage(operation.messageServerID).blockingGet();
        SelrofenMessageInterface message = maybeMessage.getValue();
        // A recall succeeds only when the control message's sender has the same server ID hash as
        // the original message's sender.
        boolean success = message != null && operation.message.getSender().getServerIdHash().equals(message.getSender().getServerIdHash()) && message.delete() && operation.message.delete();
        if (success) {
            SelrofenCore.getNotificationManager().cancelNewMessage(convo, message);
            operation.deletedMessage = message;
        }
        return success;
    }

    /**
     * Converts a stored recovery info into a wire entry; processSyncResponsePersistence reads
     * these fields back into SelrofenSyncMsgInfo on the receiving side.
     */
    private MessageProto.MessageBody.Control.StateRecoveryResponse.MsgInfo createMsgInfoFromConvoRecoveryInfo(SelrofenConvoRecoveryInfo recoveryInfo) {
        return MessageProto.MessageBody.Control.StateRecoveryResponse.MsgInfo.newBuilder()
                .setMsgid(recoveryInfo.getMessageID())
                .setTimestamp(recoveryInfo.getTimestamp())
                .setType(recoveryInfo.getMsgType())
                .setKey(ByteString.copyFrom(recoveryInfo.getMessageKey()))
                .setSenderUser(recoveryInfo.getSenderUserIDHash())
                .setSenderApp(recoveryInfo.getSenderAppIDHash()).build();
    }

    // For a membership change, fill in the added and removed convo users from the message payload.
    private RoomOperation unpackInboxMessage(final RoomOperation event, final SelrofenConvoInterface convo, final SelrofenMessageInterface message) {
        // Runs before syncConvoState, so only users already in the local convo are kept; a user
        // who is new to the convo is left out of addedUsers. A parse error, or a null convo during
        // a membership change, is logged and the event keeps the lists it already had.
        try {
            MessageProto.MessageBody messageBody = ControlMessageUtil.parseMessageBody(message.getMessagePayload());
            MessageProto.MessageBody.Control.State state = messageBody.getControl().getUpdate();
            if (event.operation == Operation.CHANGE_MEMBERSHIP) {
                // validate users that were added
                ArrayList<SelrofenConvoUser> addedUsers = new ArrayList<>();
                for (String addedMergedUserIDHash : state.getAddedMembersList()) {
                    SelrofenConvoUser user = convo.getUser(addedMergedUserIDHash);
                    if (user != null) {
                        addedUsers.add(user);
                    }
                }
                event.addedUsers = addedUsers;

                // validate users that were removed
                ArrayList<SelrofenConvoUser> removedUsers = new ArrayList<>();
                for (String removedMergedUserIDHash : state.getDeletedMembersList()) {
                    SelrofenConvoUser user = convo.getUser(removedMergedUserIDHash);
                    if (user != null) {
                        removedUsers.add(user);
                    }
                }
                event.removedUsers = removedUsers;
            }
        } catch (Exception e) {
            Timber.e(e);
        }

        return event;
    }

    /**
     * messageTypeForOperation maps these to message types for sending, and operationForControl
     * recovers them from a received payload.
     */
    public enum Operation {
        CREATE_ROOM,
        CHANGE_PROPERTIES,
        CHANGE_MEMBERSHIP,
        CHANGE_ROLES,
        LEAVE_ROOM,
        DELETE_ROOM,
        SYNC_REQUEST,
        SYNC_RESPONSE,
        DELETE_MESSAGE,
        RECALL_MESSAGE,
        MESSAGE_ATTRIBUTE_MESSAGE,
        CHANGE_PRIVATE_PROPERTIES
    }

    /**
     * A mutable carrier shared by the sending and persistence paths. Processing writes back into
     * it: vGroupID on creation, recipients when sending, addedUsers and removedUsers when
     * unpacking, fileVaultInfo during a sync and deletedMessage for deletions and recalls.
     */
    public static class RoomOperation {
        public boolean success;
        /**
         * True for control messages that this device uploaded, false for ones received from
         * others; creation and sync steps branch on it.
         */
        public boolean isUpload = true;
        public Operation operation;
        public String vGroupID;
        public SelrofenMessageInterface message;
        public SelrofenConvo.RoomType roomType;
        public ArrayList<SelrofenConvoUser> users = new ArrayList<>();
        public ArrayList<SelrofenConvoUser> addedUsers = new ArrayList<>();
        public ArrayList<SelrofenConvoUser> removedUsers = new ArrayList<>();
        public ArrayList<SelrofenConvoUser> recipients = new ArrayList<>();
        public String name;
        public String description;
        /**
         * -1 means "not requested", for bor as well; processChangePropertiesOperation applies only
         * values of 0 or more.
         */
        public long ttl = -1;
        public long bor = -1;
        public String messageServerID;
        public SelrofenMessageInterface deletedMessage;
        public List<MessageProto.MessageBody.Control.MessageAttributesMsg.MessageAttributes> messageAttributes;
        public MessageProto.MessageBody.Control.FileVaultInfo fileVaultInfo;
        public ConvoPrivatePropertiesProto.ConvoPrivateProperties privateProperties;

        private boolean persistence = false;

        /**
         * Lists are taken from the builder by reference; the builder's setters already copy the
         * collections they are given.
         */
        protected RoomOperation(RoomOperation.Builder builder) {
            success = builder.success;
            isUpload = builder.isUpload;
            operation = builder.operation;
            vGroupID = builder.vGroupID;
            message = builder.message;
            this.roomType = builder.roomType;
            users = builder.users;
            addedUsers = builder.addedUsers;
            removedUsers = builder.removedUsers;
            recipients = builder.recipients;
            this.name = builder.name;
            this.description = builder.description;
            this.ttl = builder.ttl;
            this.bor = builder.bor;
            this.messageServerID = builder.messageServerID;
            this.messageAttributes = builder.messageAttributes;
            fileVaultInfo = builder.fileVaultInfo;
            privateProperties = builder.privateProperties;
        }

        static public class Builder {
            public boolean success;
            public boolean isUpload = true;
            public Operation operation;
            public String vGroupID;
            public SelrofenMessageInterface message;
            public SelrofenConvo.RoomType roomType;
            public ArrayList<SelrofenConvoUser> users = new ArrayList<>();
            public ArrayList<SelrofenConvoUser> addedUsers = new ArrayList<>();
            public ArrayList<SelrofenConvoUser> removedUsers = new ArrayList<>();
            public ArrayList<SelrofenConvoUser> recipients = new ArrayList<>();
            public String name;
            public String description;
            public long ttl = -1;
            public long bor = -1;
            public String messageServerID;
            public List<MessageProto.MessageBody.Control.MessageAttributesMsg.MessageAttributes> messageAttributes;
            public MessageProto.MessageBody.Control.FileVaultInfo fileVaultInfo;
            public ConvoPrivatePropertiesProto.ConvoPrivateProperties privateProperties;

            public Builder() {
            }

            /**
             * Copies the operation's parameters but not success, isUpload, message or
             * deletedMessage, so a rebuilt operation starts with success false and isUpload true.
             */
            public Builder(RoomOperation roomOperation) {
                this.roomType = roomOperation.roomType;
                this.vGroupID = roomOperation.vGroupID;
                this.operation = roomOperation.operation;
                this.users = roomOperation.users;
                this.addedUsers = roomOperation.addedUsers;
                this.removedUsers = roomOperation.removedUsers;
                this.recipients = roomOperation.recipients;
                this.name = roomOperation.name;
                this.description = roomOperation.description;
                this.ttl = roomOperation.ttl;
                this.bor = roomOperation.bor;
                this.messageServerID = roomOperation.messageServerID;
                this.messageAttributes = roomOperation.messageAttributes;
                this.fileVaultInfo = roomOperation.fileVaultInfo;
                this.privateProperties = roomOperation.privateProperties;
            }

            /**
             * Rebuilds an operation from an uploaded outbox message. The operation is derived from
             * the payload, fields specific to the message type are filled in, and update controls
             * also copy their settings and vault info. success stays false until setSuccess is
             * called.
             */
            public Builder(final SelrofenOutbox message) {
                this.vGroupID = message.getVGroupId();
                this.roomType = SelrofenConvo.getRoomTypeForVGroupID(message.getVGroupId());
                this.message = message;
                this.isUpload = true;

                MessageProto.MessageBody body = ControlMessageUtil.parseMessageBody(message.getMessagePayload());
                MessageProto.MessageBody.Control control = body.getControl();
                this.operation = operationForControl(control);

                // The switch is on the stored message type, not on the derived operation; only
                // creation, sync deletion and attribute messages fill extra fields.
                switch (this.message.getMessageType()) {
                    case SELROFEN_MSGTYPE_CTRL_CREATEROOM:
                        ArrayList<SelrofenConvoUser> users = new ArrayList<>();
                        for (MessageProto.MessageBody.Control.RoomMember roomMember : control.getUpdate().getActiveMembersList()) {
                            SelrofenConvoUser convoUser = SelrofenConvoUser.fromRoomMember(this.vGroupID, roomMember);
                            users.add(convoUser);
                        }
                        this.users = users;
                        break;
                    case SELROFEN_MSGTYPE_CTRL_SYNCDELETEMESSAGE:
                        this.messageServerID = control.getDeleteMsgRequest().getMsgID();
                        break;
                    case SELROFEN_MSGTYPE_CTRL_MESSAGEATTRIBUTEMESSAGE:
                        this.messageAttributes = control.getMessageAttributesMsg().getAttributesList();
                        break;
                    default:
                        break;
                }
                // For an update without vault info, protobuf returns an empty FileVaultInfo, so
                // fileVaultInfo is never null here.
                if (control.hasUpdate()) {
                    this.ttl = control.getUpdate().getSettings().getTtl();
                    this.bor = control.getUpdate().getSettings().getBor();
                    this.name = control.getUpdate().getSettings().getTitle();
                    this.description = control.getUpdate().getSettings().getDesc();
                    this.fileVaultInfo = control.getUpdate().getFileVaultInfo();
                }
            }

            public Builder setSuccess(boolean success) {
                this.success = success;
                return this;
            }

            public Builder setUpload(boolean upload) {
                isUpload = upload;
                return this;
            }

            public Builder setMessage(SelrofenMessageInterface message) {
                this.message = message;
                return this;
            }

            public Builder setOperation(Operation operation) {
                this.operation = operation;
                return this;
            }

            public Builder setvGroupID(String vGroupID) {
                this.vGroupID = vGroupID;
                return this;
            }

            public Builder setRoomType(SelrofenConvo.RoomType roomType) {
                this.roomType = roomType;
                return this;
            }

            /**
             * This and the other collection setters copy into a new ArrayList, so later changes to
             * the caller's collection do not reach the operation; a null argument throws.
             */
            public Builder setUsers(Collection<SelrofenConvoUser> users) {
                this.users = new ArrayList<>(users);
                return this;
            }

            public Builder setAddedUsers(Collection<SelrofenConvoUser> addedUsers) {
                this.addedUsers = new ArrayList<>(addedUsers);
                return this;
            }

            public Builder setRemovedUsers(Collection<SelrofenConvoUser> removedUsers) {
                this.removedUsers = new ArrayList<>(removedUsers);
                return this;
            }

            public Builder setRecipients(Collection<SelrofenConvoUser> recipients) {
                this.recipients = new ArrayList<>(recipients);
                return this;
            }

            public Builder setFileVaultInfo(MessageProto.MessageBody.Control.FileVaultInfo fileVaultInfo) {
                this.fileVaultInfo = fileVaultInfo;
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

            public Builder setTtl(long ttl) {
                this.ttl = ttl;
                return this;
            }

            public Builder setBor(long bor) {
                this.bor = bor;
                return this;
            }

            public Builder setMessageServerID(String messageServerID) {
                this.messageServerID = messageServerID;
                return this;
            }

            public Builder setMessageAttributes(List<MessageProto.MessageBody.Control.MessageAttributesMsg.MessageAttributes> messageAttributes) {
                this.messageAttributes = new ArrayList<>(messageAttributes);
                return this;
            }

            public Builder setPrivateProperties(ConvoPrivatePropertiesProto.ConvoPrivateProperties properties) {
                this.privateProperties = properties;
                return this;
            }

            public RoomOperation build() {
                return new RoomOperation(this);
            }
        }
    }

    /**
     * Operations without a mapping keep SELROFEN_MSGTYPE_UNSUPPORTED.
     */
    public static SelrofenMsgType messageTypeForOperation(Operation operation) {
        SelrofenMsgType type = SelrofenMsgType.SELROFEN_MSGTYPE_UNSUPPORTED;
        switch (operation) {
            case CREATE_ROOM:
                type = SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_CREATEROOM;
                break;
            case CHANGE_PROPERTIES:
                type = SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMPARAMS;
                break;
            case CHANGE_MEMBERSHIP:
                type = SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMMEMBERS;
                break;
            case CHANGE_ROLES:
                type = SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYROOMPARAMS;
                break;
            case LEAVE_ROOM:
                type = SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_LEAVEROOM;
                break;
            case DELETE_ROOM:
                type = SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_DELETEROOM;
                break;
            case SYNC_REQUEST:
                type = SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF;
                break;
            case SYNC_RESPONSE:
                type = SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF;
                break;
            case DELETE_MESSAGE:
                type = SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_SYNCDELETEMESSAGE;
                break;
            case RECALL_MESSAGE:
                type = SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_SYNCDELETEMESSAGE;
                break;
            case MESSAGE_ATTRIBUTE_MESSAGE:
                type = SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MESSAGEATTRIBUTEMESSAGE;
                break;
            case CHANGE_PRIVATE_PROPERTIES:
                type = SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MODIFYPRIVATEPROPERTY;
                break;
        }

        return type;
    }

    /**
     * Recovers the operation from a control payload, defaulting to CHANGE_PROPERTIES when no
     * action is set. An update is CREATE_ROOM when justCreated is set, CHANGE_MEMBERSHIP when it
     * adds or deletes members, and CHANGE_PROPERTIES otherwise, so a role update from
     * processChangeRolesOperation comes back as CHANGE_PROPERTIES. For example, an update with one
     * added member and justCreated false maps to CHANGE_MEMBERSHIP.
     */
    public static Operation operationForControl(MessageProto.MessageBody.Control control) {
        Operation operation = Operation.CHANGE_PROPERTIES;
        switch (control.getActionCase()) {
            case UPDATE:
                MessageProto.MessageBody.Control.State state = control.getUpdate();
                if (state.getJustCreated()) {
                    operation = Operation.CREATE_ROOM;
                } else if (state.getAddedMembersCount() > 0 || state.getDeletedMembersCount() > 0) {
                    operation = Operation.CHANGE_MEMBERSHIP;
                } else {
                    operation = Operation.CHANGE_PROPERTIES;
                }
                break;
            case LEAVE:
                operation = Operation.LEAVE_ROOM;
                break;
            case DESTROY:
                operation = Operation.DELETE_ROOM;
                break;
            case RECOVERYREQUEST:
                operation = Operation.SYNC_REQUEST;
                break;
            case RECOVERYRESPONSE:
                operation = Operation.SYNC_RESPONSE;
                break;
            case MESSAGEATTRIBUTESMSG:
                operation = Operation.MESSAGE_ATTRIBUTE_MESSAGE;
                break;
            case DELETEMSGREQUEST:
                if (control.getDeleteMsgRequest().getIsRecallMsg()) {
                    operation = Operation.RECALL_MESSAGE;
                } else {
                    operation = Operation.DELETE_MESSAGE;
                }
                break;
            case PRIVATEPROPERTIES:
                operation = Operation.CHANGE_PRIVATE_PROPERTIES;
                break;
        }

        return operation;
    }

    /**
     * Used both for the self user before sending and for the sender when applying a message. The
     * checks run in order: creation is always allowed, a null convo denies, a syncing convo
     * allows, and a user who is not a member denies. After that each operation has its own rule.
     */
    public static boolean hasPermission(SelrofenConvoInterface convo, SelrofenUserInterface user, RoomOperation operation) {
        if (operation.operation == Operation.CREATE_ROOM) {
            return true;
        }
        if (convo == null) {
            Timber.d("hasPermission: null convo");
            return false;
        }
        if (convo.isSyncing()) {
            Timber.d("hasPermission: convo is syncing");
            return true;
        }
        SelrofenConvoUser currentUser = convo.getUser(user.getServerIdHash());

        if (currentUser == null) {
            Timber.d("hasPermission: null user");
            return false;
        }

        switch (operation.operation) {
            case CHANGE_PROPERTIES:
                // Must be a master of a secure room or group conversation to change properties.
                return convo.isSecureRoom() || convo.isGroupConversation() ? currentUser.isMaster() : false;
            case CHANGE_MEMBERSHIP:
                // In group conversations any member may add users, but a change that removes
                // anyone is refused; in secure rooms only masters may change membership; private
                // chats never may.
                if (convo.isGroupConversation()) {
                    // Do not allow removal of users.
                    return operation.removedUsers.size() == 0;
                } else {
                    // Must be master to add, remove, change users.
                    return convo.isSecureRoom() ? currentUser.isMaster() : false;
                }
            case CHANGE_ROLES:
                // Must be master to change roles of users.
                return convo.isSecureRoom() ? currentUser.isMaster() : false;
            case LEAVE_ROOM:
                // A Secure Room can be left if the user is not a master or has more than 1 master.
                return (convo.isSecureRoom() && currentUser.isMaster() && convo.getMasters().size() <= 1) ? false : true;
            case DELETE_ROOM:
                // Either side of a private chat may delete it, only masters may delete a secure
                // room, and every other room type is refused.
                switch (convo.getRoomType()) {
                    case PRIVATE_CHAT:
                        return true;
                    case SECURE_ROOM:
                        return currentUser.isMaster();
                    default:
                        return false;
                }
            case SYNC_REQUEST:
                return true;
            case SYNC_RESPONSE:
                return true;
            case DELETE_MESSAGE:
                return true;
            case RECALL_MESSAGE:
                return true;
            case MESSAGE_ATTRIBUTE_MESSAGE:
                // Attribute and private property messages are accepted only when they come from
                // the self user's own devices.
                return currentUser.getUser().isSelf();
            case CHANGE_PRIVATE_PROPERTIES:
                return currentUser.getUser().isSelf();
            default:
                break;
        }
        return false;
    }

}
