/*
 * Static entry points that pass each kind of outgoing message (text, file, control, call, video
 * verification, location, edits, reactions, private chat deletion and resends) to the message
 * upload manager of the session that is active at call time, found through
 * SelrofenCore.coreContext on every call. UploadMessageParams carries the shared per-message
 * settings, while the content of each message kind travels as extra arguments. Event is a plain
 * holder for an upload's state, success flag, error text, group ID, outbox message and invalidated
 * users.
 */
package com.lanbetro.messaging.upload;

import android.content.Context;

import com.lanbetro.SelrofenCore;
import com.lanbetro.interfaces.SelrofenConvoInterface;
import com.lanbetro.interfaces.SelrofenMessageInterface;
import com.lanbetro.interfaces.SelrofenUserInterface;
import com.lanbetro.messaging.SecureRoomManager;
import com.lanbetro.selrofen.enterprise.control.VideoVerificationMessage;
import com.selrofen.proto.MessageProto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class UploadMessageService {

    //attempts to send a text message
    public static void sendTextMessage(Context context, UploadMessageParams uploadMessageParams, String message) {
        // Passes an empty mention list, so text without mentions takes the same path as the
        // mention-aware overload below.
        sendTextMessage(context, uploadMessageParams, message, Collections.emptyList());
    }

    public static void sendTextMessage(Context context, UploadMessageParams uploadMessageParams, String message, List<MessageProto.MessageBody.Text.MentionMsg> mentions) {
        //hands the upload to the active session's upload manager
        SelrofenCore.coreContext.getSessionManager().getActiveSession().getMessageUploadManager().sendTextMessage(uploadMessageParams, message, mentions);
    }

    //attempts to send a message with a file
    public static void sendFileMessage(Context context, UploadMessageParams uploadMessageParams) {
        SelrofenCore.coreContext.getSessionManager().getActiveSession().getMessageUploadManager().sendFileMessage(uploadMessageParams);
    }

    //sends a control message
    public static void sendControlMessage(Context context, UploadMessageParams uploadMessageParams, final MessageProto.MessageBody.Control control) {
        SelrofenCore.coreContext.getSessionManager().getActiveSession().getMessageUploadManager().sendControlMessage(uploadMessageParams, control);
    }

    //sends a call message
    public static void sendCallMessage(Context context, SelrofenConvoInterface convoInterface, UploadMessageParams uploadMessageParams, MessageProto.MessageBody.CallMessage call) {
        // The upload manager takes the conversation interface as its last argument, after the
        // params and the call body, unlike the order of this method's own parameters.
        SelrofenCore.coreContext.getSessionManager().getActiveSession().getMessageUploadManager().sendCallMessage(uploadMessageParams, call, convoInterface);

    }

    //sends a video verification message
    public static void sendVideoVerificationMessage(Context context, UploadMessageParams params, VideoVerificationMessage videoVerificationMessage) {
        SelrofenCore.coreContext.getSessionManager().getActiveSession().getMessageUploadManager().sendVerificationMessage(params, videoVerificationMessage);
    }

    //sends a location message
    public static void sendLocationMessage(Context context, UploadMessageParams uploadMessageParams, double latitude, double longitude, long expirationTime) {
        SelrofenCore.coreContext.getSessionManager().getActiveSession().getMessageUploadManager().sendLocationMessage(uploadMessageParams, latitude, longitude, expirationTime);
    }

    /**
     * The message to edit is named by its server ID, separate from the local messageID held in the
     * params.
     */
    public static void sendEditTextMessage(Context context, UploadMessageParams uploadMessageParams, final String originalMessageServerId, final MessageProto.MessageBody.Text text) {
        SelrofenCore.coreContext.getSessionManager().getActiveSession().getMessageUploadManager().sendEditTextMessage(uploadMessageParams, originalMessageServerId, text);
    }

    public static void sendEditLocationMessage(Context context, UploadMessageParams uploadMessageParams, final String originalMessageServerId, final MessageProto.MessageBody.Location location) {
        SelrofenCore.coreContext.getSessionManager().getActiveSession().getMessageUploadManager().sendEditLocationMessage(uploadMessageParams, originalMessageServerId, location);
    }

    /**
     * The reaction text and the isAdd flag are handed on unchanged together with the server ID of
     * the message they apply to.
     */
    public static void sendReactionMessage(Context context, UploadMessageParams uploadMessageParams, final String messageServerId, final String reaction, final boolean isAdd) {
        SelrofenCore.coreContext.getSessionManager().getActiveSession().getMessageUploadManager().sendReactionMessage(uploadMessageParams, messageServerId, reaction, isAdd);
    }

    /**
     * Needs only the group ID and builds no UploadMessageParams.
     */
    public static void sendDeletePrivateChatMessage(Context context, final String vGroupId) {
        SelrofenCore.coreContext.getSessionManager().getActiveSession().getMessageUploadManager().sendDeletePrivateChatMessage(vGroupId);
    }

    public static void resendMessage(Context context, String vGroupId, int outboxId) {
        // Resends with a null room operation event for callers that have none.
        resendMessage(context, vGroupId, outboxId, null);
    }

    public static void resendMessage(Context context, String vGroupId, int outboxId, SecureRoomManager.RoomOperation event) {
        // The outbox ID picks the stored message to send again, and the event, which may be null,
        // goes along with it.
        SelrofenCore.coreContext.getSessionManager().getActiveSession().getMessageUploadManager().resendMessage(vGroupId, outboxId, event);
    }

    /**
     * Every field is public and mutable, so receivers of an Event can change it after it is built.
     */
    public static final class Event {
        //state and result of an upload
        public String errorMessage = "";
        public UploadState state;
        public boolean success;
        public String vGroupID;
        /**
         * The initializer is always replaced, because every constructor ends in the six-argument
         * one, which sets this field.
         */
        public ArrayList<SelrofenUserInterface> invalidatedUsers = new ArrayList<>();
        public SelrofenMessageInterface outbox;

        public Event(UploadState state, final boolean success, String errorMessage, String vGroupID, SelrofenMessageInterface outbox) {
            // Supplies an empty invalidated-user list, so the field is never left null by this
            // path.
            this(state, success, errorMessage, vGroupID, outbox, new ArrayList<>());
        }

        public Event(UploadState state, final boolean success, String vGroupID, SelrofenMessageInterface outbox) {
            // Chains with an empty error message, so new Event(state, true, id, outbox) leaves
            // errorMessage as "" and invalidatedUsers empty.
            this(state, success, "", vGroupID, outbox);
        }

        public Event(UploadState state, final boolean success, String errorMessage, String vGroupID, SelrofenMessageInterface outbox, Collection<SelrofenUserInterface> invalidatedUsers) {
            this.state = state;
            this.success = success;
            this.errorMessage = errorMessage;
            this.vGroupID = vGroupID;
            this.outbox = outbox;
            // Copies the given collection, so later changes to the caller's collection do not
            // reach the event; a null collection makes the ArrayList constructor throw
            // NullPointerException.
            this.invalidatedUsers = new ArrayList<>(invalidatedUsers);
        }
    }
}
