package com.selrofen.messaging

import com.google.protobuf.InvalidProtocolBufferException
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.upload.UploadMessageParams
import com.lanbetro.selrofen.enterprise.control.VideoVerificationMessage
import com.selrofen.proto.MessageProto
import com.selrofen.proto.SwitchboardProto
import java.util.regex.Pattern

/**
 * Sends each kind of outgoing message and handles the switchboard's logon and send-confirmation
 * responses.
 */
interface MessageUploadManager {

    /**
     * Patterns for implementations to use; internal limits them to this module.
     */
    companion object {
        internal val ESCAPE_SECURE_LINK_REGEX = Pattern.compile("(?<!\\{)https://[a-zA-Z0-9+=!,?&%#@:\\._/()-✓]*[a-zA-Z0-9/]")
        /**
         * Matches https links only; plain http never matches, and the scheme is case sensitive.
         */
        internal val SECURE_LINK_REGEX = Pattern.compile("https://[a-zA-Z0-9+=!,?&%#@:\\._/()-✓]*[a-zA-Z0-9/]")
        /**
         * Accepts a whole string of the form /command@name. Each part starts with a letter or mark
         * followed by 2 to 126 letters, marks, digits, '-', '_' or '.', so each is 3 to 127
         * characters: "/help@bot1" matches, "/hi@bot" does not.
         */
        internal val BOT_COMMAND_REGEX = Pattern.compile("^/[\\p{L}\\p{M}][\\p{L}\\p{M}\\p{N}\\-_.]{2,126}@[\\p{L}\\p{M}][\\p{L}\\p{M}\\p{N}\\-_.]{2,126}$")
    }

    /**
     * Called on logon packet response
     *
     * @param logon logon packet
     */
    fun onReceiveLogonPacket(logon: SwitchboardProto.SwitchboardMessage.Logon)

    /**
     * Sends verificationMessage with the given upload parameters.
     */
    fun sendVerificationMessage(params: UploadMessageParams, verificationMessage: VideoVerificationMessage)

    /**
     * Handles a received [SwitchboardProto.SwitchboardMessage.SendMessageConfirmation] packet.
     *
     * @param sendConfirmation the confirmation packet
     */
    @Throws(InvalidProtocolBufferException::class)
    fun onReceiveSendConfirmationPacket(sendConfirmation: SwitchboardProto.SwitchboardMessage.SendMessageConfirmation)

    /**
     * Sends a text message.
     *
     * @param params [UploadMessageParams]
     * @param message The text to send.
     * @param userMentions The users mentioned in the message.
     */
    fun sendTextMessage(
        params: UploadMessageParams,
        message: String,
        userMentions: List<MessageProto.MessageBody.Text.MentionMsg> = emptyList()
    )

    /**
     * Sends a file message.
     *
     * @param params [UploadMessageParams]
     */
    fun sendFileMessage(params: UploadMessageParams)

    /**
     * Sends a [MessageProto.MessageBody.Control] message.
     *
     * @param params [UploadMessageParams]
     * @param controlMessage The [MessageProto.MessageBody.Control] message.
     */
    fun sendControlMessage(
        params: UploadMessageParams,
        controlMessage: MessageProto.MessageBody.Control
    )

    /**
     * Unlike the other senders, this also takes the conversation, as a SelrofenConvoInterface.
     */
    fun sendCallMessage(
        params: UploadMessageParams,
        callMessage: MessageProto.MessageBody.CallMessage,
        convo: SelrofenConvoInterface
    )

    /**
     * Sends a location message.
     *
     * @param params [UploadMessageParams]
     * @param latitude The latitude for the location.
     * @param longitude The longitude for the location.
     * @param expiration The expiration for the location.
     */
    fun sendLocationMessage(params: UploadMessageParams, latitude: Double, longitude: Double, expiration: Long)

    /**
     * Sends an edit of a text message that has already been sent.
     *
     * @param params [UploadMessageParams]
     * @param messageID The ID of the message that is being edited.
     * @param text The [MessageProto.MessageBody.Text] for the new text.
     */
    fun sendEditTextMessage(
        params: UploadMessageParams,
        messageID: String,
        text: MessageProto.MessageBody.Text
    )

    /**
     * Sends a link preview message, either as a new message or as an edit of an existing one.
     *
     * @param params [UploadMessageParams]
     * @param messageID The ID of the message that is being edited
     * @param text The [MessageProto.MessageBody.Text] for the new text
     * @param isContentEdited True if message is being edited, false otherwise
     */
    fun sendLinkPreviewMessage(
        params: UploadMessageParams,
        messageID: String,
        text: MessageProto.MessageBody.Text,
        isContentEdited: Boolean
    )

    /**
     * Adds or removes a reaction on a message that has been sent
     *
     * @param params [UploadMessageParams]
     * @param messageID The ID of the message that is being reacted to
     * @param identifier Identifier of the reaction
     * @param add True to add the reaction, false to remove it
     */
    fun sendReactionMessage(
        params: UploadMessageParams,
        messageID: String,
        identifier: String,
        add: Boolean
    )

    /**
     * Sends an edit of a location that has already been sent.
     *
     * @param params [UploadMessageParams]
     * @param messageID The ID of the message that is being edited.
     * @param location The [MessageProto.MessageBody.Location] to edit.
     */
    fun sendEditLocationMessage(
        params: UploadMessageParams,
        messageID: String,
        location: MessageProto.MessageBody.Location
    )

    /**
     * Attempts to resend a message that failed to send.
     *
     * @param vGroupID the virtual group id in which the message was sent
     * @param messageID the primary database identifier for this message
     * @param roomOperation the expected room operation, or null
     */
    fun resendMessage(
        vGroupID: String,
        messageID: Int,
        roomOperation: SecureRoomManager.RoomOperation? = null
    )

    /**
     * Sends the deletion of a private chat to its members
     *
     * @param vGroupID group id of this chat
     */
    fun sendDeletePrivateChatMessage(vGroupID: String)
}
