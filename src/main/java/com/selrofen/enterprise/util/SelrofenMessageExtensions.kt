/*
 * Provides extension helpers over Selrofen message objects: list merging for message lists,
 * mapping library send and read states onto app states, and accessors that parse the raw protobuf
 * payload into typed sub-messages. Higher-level builders combine these accessors with string
 * resources to produce the conversation preview text (getPublicVisibleText), the copy or share
 * text (toFormattedString), the verification notices and a redacted debug dump. The debug dump
 * works top-down: the message-level toDebugString prints envelope fields and then delegates to the
 * MessageBody toDebugString. That method picks one body variant and hands an indent string to that
 * variant's formatter. The payload is parsed afresh by every accessor, so no state is cached
 * between calls; the only shared value is the timestamp formatter.
 */
package com.selrofen.enterprise.util

import android.content.Context
import com.lanbetro.config.VerificationMode
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.messages.model.ReadState
import com.selrofen.enterprise.messages.model.SendState
import com.selrofen.proto.MessageProto.MessageBody
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Shared formatter for the debug timestamps; the fixed English locale keeps the output the same
 * whatever the device language.
 */
private val debugDateFormatter = SimpleDateFormat("HH:mm:ss.SSS MM/dd/yyyy", Locale.ENGLISH)

/**
 * Replace a list that contains [SelrofenMessageInterface] in it.
 */
fun MutableList<SelrofenMessageInterface>.replace(items: List<SelrofenMessageInterface>): MutableList<SelrofenMessageInterface> {
    // Clearing first means the list ends up holding exactly the given items, in their order; an
    // empty argument leaves it empty.
    clear()
    addAll(items)
    return this
}

/**
 * Update or add new [SelrofenMessageInterface] to a list.
 */
fun MutableList<SelrofenMessageInterface>.update(items: List<SelrofenMessageInterface>): MutableList<SelrofenMessageInterface> {
    // Matching uses the items' equals via contains and indexOf, so a known message is overwritten
    // in place at its first match and an unknown one is appended at the end. If the argument holds
    // two equal items, the second overwrites the first. Each item costs a linear scan.
    items.forEach { item ->
        when {
            // indexOf returns the first equal element, so only that slot is replaced even if the
            // list already holds duplicates.
            this.contains(item) -> this[indexOf(item)] = item
            else -> add(item)
        }
    }
    return this
}

/**
 * Update or add a new [SelrofenMessageInterface] to the top of a list.
 */
fun MutableList<SelrofenMessageInterface>.update(item: SelrofenMessageInterface): MutableList<SelrofenMessageInterface> {
    // Unlike the list overload, a new message goes to index 0 rather than the end; an existing one
    // keeps its position.
    when {
        this.contains(item) -> this[indexOf(item)] = item
        else -> add(0, item)
    }
    return this
}

/**
 * The room type that the vGroupId represents.
 */
val String.roomType: SelrofenConvo.RoomType
    get() = SelrofenConvo.getRoomTypeForVGroupID(this)

/**
 * The expiration time of the current message based off its timeRemaining.
 */
val SelrofenMessageInterface.expirationTime: Long
    get() = App.appContext.appClock.currentTime + timeRemaining

/**
 * The [SendState] of the current message.
 */
val SelrofenMessage.SentState.sendState: SendState
    get() = when (this) {
        // UNSENT and UNKNOWN further down both collapse into SendState.FAILED, so callers cannot
        // tell them apart after mapping.
        SelrofenMessage.SentState.SENT -> SendState.SENT
        SelrofenMessage.SentState.SENDING -> SendState.SENDING
        SelrofenMessage.SentState.SAVED -> SendState.SAVED
        SelrofenMessage.SentState.UNSENT -> SendState.FAILED
        SelrofenMessage.SentState.UNKNOWN -> SendState.FAILED
    }

/**
 * The [ReadState] of the current message.
 */
val SelrofenMessage.ReadState.readState: ReadState
    get() = when (this) {
        // The mapping is one-to-one; adding a library read state would make this when
        // non-exhaustive and stop it compiling.
        SelrofenMessage.ReadState.READ -> ReadState.READ
        SelrofenMessage.ReadState.UNREAD -> ReadState.UNREAD
    }

/**
 * The message object associated with the message payload.
 */
val SelrofenMessageInterface.message: MessageBody
    get() = MessageBody.parseFrom(messagePayload)

/**
 * The reaction message object associated with the message payload.
 */
val SelrofenMessageInterface.reactionMessage: MessageBody.ReactionMessage
    get() = message.reactionMessage

/**
 * The error message object associated with the message payload.
 */
val SelrofenMessageInterface.decryptionError: MessageBody.DecryptionError
    get() = message.decryptionError

/**
 * The text object associated with the message payload.
 */
val SelrofenMessageInterface.text: MessageBody.Text
    get() = message.text

/**
 * The list of buttons that are associated with the message.
 */
val SelrofenMessageInterface.textButtons: List<MessageBody.Text.ButtonMsg.Button>
    get() = message.text.buttons.buttonList

/**
 * The control object associated with the message payload.
 */
val SelrofenMessageInterface.control: MessageBody.Control
    get() = message.control

/**
 * The file object associated with the message payload.
 */
val SelrofenMessageInterface.file: MessageBody.File
    get() = message.file

/**
 * The file metadata object associated with the message payload.
 */
val SelrofenMessageInterface.fileMeta: MessageBody.File.Metadata
    get() = message.file.fileMetadata

/**
 * The image metadata object associated with the message payload.
 */
val SelrofenMessageInterface.imageMeta: MessageBody.File.ImageMeta
    get() = message.file.imageMetadata

/**
 * The audio metadata object associated with the message payload.
 */
val SelrofenMessageInterface.audioMeta: MessageBody.File.AudioMeta
    get() = message.file.audioMetadata

/**
 * The payload is parsed again on every access; for a message that carries no call, protobuf
 * returns the default CallMessage, so the has-checks below report false instead of throwing.
 */
val SelrofenMessageInterface.call: MessageBody.CallMessage
    get() = message.callmessage

val SelrofenMessageInterface.verification: MessageBody.KeyVerify
    get() = message.keyVerify

/**
 * Yields the call's event ID, or null when the call carries none.
 */
val SelrofenMessageInterface.callEventId: String?
    get() {
        // Binding call once means the payload is parsed a single time for all the checks below.
        with(call) {
            return when {
                // Start info takes precedence: when it has an event ID, any summary event ID is
                // ignored.
                this.hasStartInfo() && this.startInfo.hasEventID() -> this.startInfo.eventID
                // Falls back to the summary only if start info is missing or has no event ID; if
                // neither has one, the result is null.
                this.hasSummary() && this.summary.hasEventID() -> this.summary.eventID
                else -> null
            }
        }
    }

/**
 * Builds the verification notice for a key-validation message from the flags in
 * videoVerificationMessage, naming the sender and the other party with string resources.
 */
fun SelrofenMessageInterface.getVerificationMessage(context: Context): String {
    // The sender is shown with the self label when we sent the message, otherwise with the
    // sender's primary name.
    val senderAlias = if (sender.isSelf) context.getString(R.string.verification_text_displayed_as_self) else sender.primaryName
    // Name of the other party: the one-to-one partner when we sent it, otherwise ourselves.
    val name: String?
    if (sender.isSelf) {
        // When we are the sender, the other party is looked up as the one-to-one user of this
        // conversation; in a conversation without one, null is passed on to the user lookup.
        val oneToOneUser = SelrofenConvo.getSelrofenConvoWithVGroupID(vGroupId)?.oneToOneUser
        val participant: SelrofenUser = SelrofenUser.getUserWithServerIDHash(oneToOneUser?.serverIDHash)
        name = participant.primaryName
    } else {
        // For a received message the other party is us, so the self label is used in lowercase for
        // the device locale.
        name = context.getString(R.string.verification_text_displayed_as_self).lowercase(Locale.getDefault())
    }
    // Branch order matters: a postponed verification (non-empty postponed hash) wins over every
    // reply and accept flag. It then splits on the manual-unverify flag.
    if (!this.videoVerificationMessage.postponedUserIDHash.isNullOrEmpty() && !this.videoVerificationMessage.isManuallyUnverified) {
        return context.getString(R.string.verification_unverified_message_text, name, name)
    } else if (!this.videoVerificationMessage.postponedUserIDHash.isNullOrEmpty() && this.videoVerificationMessage.isManuallyUnverified) {
        return context.getString(R.string.verification_manually_unverified_message_text, name)
    } else if (this.videoVerificationMessage.isInbox && this.videoVerificationMessage.isReply && !this.videoVerificationMessage.isAccept) {
        // An inbox reply that is not accepted reads as a received request, an outbox one as a sent
        // request. A non-reply without accept reads as a denial.
        return context.getString(R.string.verification_request_received, context.getString(R.string.verification_text_displayed_as_self))
    } else if (!this.videoVerificationMessage.isInbox && this.videoVerificationMessage.isReply && !this.videoVerificationMessage.isAccept) {
        return context.getString(R.string.verification_request_sent, context.getString(R.string.verification_text_displayed_as_self))
    } else if (!this.videoVerificationMessage.isReply && !this.videoVerificationMessage.isAccept) {
        return context.getString(R.string.verification_video_denied_message_text, senderAlias)
    } else if (this.videoVerificationMessage.isAccept && this.sender.isSelf) {
        // An accepted verification uses the "you verified" text when we sent it and the general
        // verified text otherwise; both take the sender alias and the other party's name.
        return context.getString(R.string.verification_you_verified_message_text, senderAlias, name)
    } else if (this.videoVerificationMessage.isAccept) {
        return context.getString(R.string.verification_verified_message_text, senderAlias, name)
    } else {
        return null.toString()
    }
}

/**
 * These three checks use protobuf has-methods; an unset message yields the default instance, so
 * they report false rather than failing. Note that hasScreenshotMeta asks the image metadata,
 * which is a default instance when no image metadata is set.
 */
val SelrofenMessageInterface.hasAudioMeta: Boolean
    get() = this.message.file.hasAudioMetadata()

val SelrofenMessageInterface.hasScreenshotMeta: Boolean
    get() = this.message.file.imageMetadata.hasScreenshotMeta()

val SelrofenMessageInterface.hasImageMeta: Boolean
    get() = this.message.file.hasImageMetadata()

/**
 * Joins whole seconds with the microsecond part. For example, msgTimestamp 10 and usec 250000 give
 * 10000 + 250 = 10250 ms before formatting.
 */
val SelrofenMessageInterface.formattedTimestamp: String
    get() = debugDateFormatter.format(Date(TimeUnit.SECONDS.toMillis(this.msgTimestamp) + TimeUnit.MICROSECONDS.toMillis(this.usec)))

/**
 * Only whole seconds are used here; there is no sub-second part.
 */
val SelrofenMessageInterface.formattedReadTimestamp: String
    get() = debugDateFormatter.format(Date(TimeUnit.SECONDS.toMillis(this.readtime)))

/**
 * Convert the info of the message to a formatted string.
 *
 * For example:
 * ```
 *  User 1 at 12:00 PM:
 *  <null>
 * ```
 *
 * @param context The context to load string resources with.
 * @return A formatted [String].
 */
fun SelrofenMessageInterface.toFormattedString(context: Context): String {
    // Picks the body text by message class; classes not listed, location among them, produce an
    // empty body line.
    val text = when (this.msgClass) {
        SelrofenMsgClass.SELROFEN_MSGCLASS_TXT -> this.cachedText
        SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION -> this.getVerificationMessage(context)
        SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL -> this.controlMessageText
        // For a file message, the file's name stands in for the text.
        SelrofenMsgClass.SELROFEN_MSGCLASS_FILE -> this.fileMeta.name
        SelrofenMsgClass.SELROFEN_MSGCLASS_CALL -> context.getString(R.string.msg_call_message)
        else -> ""
    }
    return buildString {
        // The header uses the sender alias and the send time, passed as seconds with the "h:mm a"
        // pattern; the body and a trailing newline follow.
        append("${this@toFormattedString.sender.userAlias} at ${SelrofenEnterpriseUtil.formatTimestamp(this@toFormattedString.msgTimestamp, TimeUnit.SECONDS, "h:mm a")}:\n")
        append(text)
        append("\n")
    }
}

/**
 * Convert the [MessageBody] to a debug"ish" string.
 *
 * @param indent the current level of indentation to add in front of all the fields.
 * @return A debug"ish" string.
 */
fun MessageBody.toDebugString(indent: String = ""): String {
    // Only one body variant is printed, the first present in this order: text, file, call,
    // control, key verify. A body with none of them prints just the braces.
    val builder = StringBuilder()

    // The opening brace carries no indent because it follows a label on the caller's line; the
    // closing brace is indented to line up with that label's fields.
    builder.appendLine("{")
    when {
        this.hasText() -> builder.append(this.text.toDebugString(indent))
        this.hasFile() -> builder.append(this.file.toDebugString(indent))
        this.hasCallmessage() -> builder.append(this.callmessage.toDebugString(indent))
        this.hasControl() -> builder.append(this.control.toDebugString(indent))
        this.hasKeyVerify() -> builder.append(this.keyVerify.toDebugString(indent))
    }
    builder.append("$indent}")

    return builder.toString()
}

/**
 * Convert the [Text] to a debug"ish" string. The message text is redacted out.
 *
 * @param indent the current level of indentation to add in front of all the fields.
 * @return A debug"ish" string.
 */
fun MessageBody.Text.toDebugString(indent: String = ""): String {
    // Only a fixed placeholder is written, so message content never reaches the debug output.
    return "${indent}text message: <redacted>\n"
}

/**
 * Convert the [File] to a debug"ish" string.
 *
 * @param indent the current level of indentation to add in front of all the fields.
 * @return A debug"ish" string.
 */
fun MessageBody.File.toDebugString(indent: String = ""): String {
    val builder = java.lang.StringBuilder()
    if (this.hasFileMetadata()) {
        // Fields print only for the metadata blocks present, and each block is independent, so an
        // image file can show both file and image lines.
        builder.appendLine("${indent}file guid: ${this.fileMetadata.guid},")
        builder.appendLine("${indent}file name: ${this.fileMetadata.name},")
        builder.appendLine("${indent}file mimeType: ${this.fileMetadata.mimetype},")
        builder.appendLine("${indent}file size: ${this.fileMetadata.size},")
        // Only whether a hash exists is printed, not its value.
        builder.appendLine("${indent}file hash: ${this.fileMetadata.hasFileHash()},")
        // An absent comment prints as an empty value.
        builder.appendLine("${indent}file comment: ${if(this.fileMetadata.hasComment()) this.fileMetadata.comment else ""}")
    }
    if (this.hasImageMetadata()) {
        builder.appendLine("${indent}image width: ${this.imageMetadata.width},")
        builder.appendLine("${indent}image height: ${this.imageMetadata.height},")
    }
    if (this.hasAudioMetadata()) {
        builder.appendLine("${indent}audio duration: ${this.audioMetadata.duration}")
    }
    return builder.toString()
}

/**
 * Convert the [CallMessage] to a debug"ish" string.
 *
 * @param indent the current level of indentation to add in front of all the fields.
 * @return A debug"ish" string.
 */
fun MessageBody.CallMessage.toDebugString(indent: String = ""): String {
    val builder = java.lang.StringBuilder()
    // At most one block prints: start info wins over summary, and summary wins over sync.
    if (this.hasStartInfo()) {
        builder.appendLine("${indent}call start event ID: ${this.startInfo.eventID},")
        builder.appendLine("${indent}call start host IPv4: ${this.startInfo.hostIP},")
        builder.appendLine("${indent}call start host IPv6: ${this.startInfo.hostipvSix},")
        // For the meeting key, only its presence is printed.
        builder.appendLine("${indent}call start meeting key: ${this.startInfo.hasMeetingKey()},")
        builder.appendLine("${indent}call start version: ${this.startInfo.version},")
        builder.appendLine("${indent}call start duration: ${this.startInfo.callDuration},")
        builder.appendLine("${indent}call start invite message ID: ${this.startInfo.inviteMsgId},")
        builder.appendLine("${indent}call start status: ${this.startInfo.status.name}")
    } else if (this.hasSummary()) {
        builder.appendLine("${indent}call summary message ID: ${this.summary.msgID},")
        builder.appendLine("${indent}call summary message status: ${this.summary.status.name},")
        builder.appendLine("${indent}call summary message duration: ${this.summary.callDuration}")
    } else if (this.hasSyncCall()) {
        builder.appendLine("${indent}call sync message ID: ${this.syncCall.msgID}")
    }
    return builder.toString()
}

/**
 * Convert the [Control] to a debug"ish" string.
 *
 * @param indent the current level of indentation to add in front of all the fields.
 * @return A debug"ish" string.
 */
fun MessageBody.Control.toDebugString(indent: String = ""): String {
    val builder = java.lang.StringBuilder()
    // The action case is always printed, even when neither branch below adds detail.
    builder.appendLine("${indent}control type: ${this.actionCase},")
    // An update prints creation, member changes, optional settings and one line per active member;
    // a delete request prints the target message ID and the recall flag.
    if (this.hasUpdate()) {
        builder.appendLine("${indent}state created: ${this.update.justCreated},")
        builder.appendLine("${indent}state added members: ${this.update.addedMembersList.toList()},")
        builder.appendLine("${indent}state removed members: ${this.update.deletedMembersList.toList()},")
        builder.appendLine("${indent}state changes: ${this.update.changesList.map { it.name }},")
        if (this.update.hasSettings()) {
            builder.appendLine("${indent}settings title: ${this.update.settings.title},")
            builder.appendLine("${indent}settings desc: ${this.update.settings.desc},")
            builder.appendLine("${indent}settings ttl: ${this.update.settings.ttl},")
            builder.appendLine("${indent}settings bor: ${this.update.settings.bor},")
        }
        this.update.activeMembersList.forEach { activeMember ->
            builder.appendLine("${indent}member alias: ${activeMember.name} master: ${activeMember.master}, hasKey: ${activeMember.hasPubkey()},")
        }
    } else if (this.hasDeleteMsgRequest()) {
        builder.appendLine("${indent}delete request msgID: ${this.deleteMsgRequest.msgID},")
        builder.appendLine("${indent}delete request isRecall: ${this.deleteMsgRequest.isRecallMsg}")
    }
    return builder.toString()
}

/**
 * Convert the [KeyVerify] to a debug"ish" string.
 *
 * @param indent the current level of indentation to add in front of all the fields.
 * @return A debug"ish" string.
 */
fun MessageBody.KeyVerify.toDebugString(indent: String = ""): String {
    // Absent optional fields are shown as "empty" for the hashes and "false" for the flags, so the
    // output always has six lines.
    var videoHash = ""
    if (this.hasVideoHash()) {
        videoHash = this.videoHash
    } else {videoHash = "empty"}

    var postponedUserIDHash = ""
    if (this.hasPostponedIDHash()) {
        postponedUserIDHash = this.postponedIDHash
    } else {
        postponedUserIDHash = "empty"
    }
    var accept = ""
    if (this.hasAccept()) {
        accept = this.accept.toString()
    } else {
        accept = "false"
    }
    var reply = ""
    if (this.hasReply()) {
        reply = this.reply.toString()
    } else {
        reply = "false"
    }

    return "${indent}keyVerify accept: ${accept},\n" +
            "${indent}keyVerify reply: ${reply},\n" +
            "${indent}keyVerify key: ${this.hasKey()},\n" +
            "${indent}keyVerify verified key: ${this.hasVerifiedKey()},\n" +
            "${indent}keyVerify postpone hash: ${videoHash},\n" +
            "${indent}keyVerify postpone hash: ${postponedUserIDHash}\n"
}

/**
 * Convert the [SelrofenMessageInterface] to a debug"ish" string.
 *
 * @return A debug"ish" string.
 */
fun SelrofenMessageInterface.toDebugString(): String {
    // Inside apply, this@apply is the message, while appendLine still goes to the outer
    // buildString builder.
    return buildString {
        this@toDebugString.apply {
            // The header names the direction, inbox or outbox, from isInbox.
            if (this@apply.isInbox) {
                appendLine("SelrofenInbox {")
            } else {
                appendLine("SelrofenOutbox {")
            }

            // Add info about the sender
            appendLine("\tsender userIDHash: ${this@apply.sender.serverIdHash},")
            // A null sender app prints as "null" through the safe call, not as an exception.
            appendLine("\tsender appIDHash: ${this@apply.senderApp?.serverAppID},")
            appendLine("\tsender name: ${this@apply.sender.primaryName},")

            appendLine("\tmessageID: ${this@apply.srvMsgID},")
            appendLine("\tvGroupID: ${this@apply.vGroupId},")
            appendLine("\tisInbox: ${this@apply.isInbox},")
            // Both timestamps use the fixed debug formatter above.
            appendLine("\tsend timestamp: ${this@apply.formattedTimestamp},")
            appendLine("\tread timestamp: ${this@apply.formattedReadTimestamp},")
            appendLine("\tmessage class: ${this@apply.msgClass.name},")
            appendLine("\tmessage type: ${this@apply.messageType.name},")
            appendLine("\tsend state: ${this@apply.sentState.name},")
            appendLine("\tread state: ${this@apply.readState.name},")
            appendLine("\texpiration: ${this@apply.plaintextTTL},")
            appendLine("\tburn on read: ${this@apply.burnOnReadTTL},")
            appendLine("\ttime remaining: ${this@apply.timeRemaining},")
            appendLine("\tisStarred: ${this@apply.isStarred},")
            // The body gets a double-tab indent so its fields nest under this block, and its
            // closing brace lines up with them.
            appendLine("\tprotobuf: ${this@apply.message.toDebugString("\t\t")}")

            appendLine("}")
        }
    }
}

/**
 * Builds the one-line public preview of a message: sender's first name with text, or a resource
 * string chosen by message class and, for calls, by room type, call state and direction.
 */
fun SelrofenMessageInterface.getPublicVisibleText(context: Context): String {
    val senderName = this.sender.primaryName
    // Splitting on spaces makes this[0] the first word of the sender name; for example, "Ana Lee"
    // shows as "Ana". A name with no space is used whole.
    with(senderName.split(" ")) {
        return when (msgClass) {
            SelrofenMsgClass.SELROFEN_MSGCLASS_TXT -> {
                val textDisplay = String.format("%s: %s", this[0], this@getPublicVisibleText.cachedText)
                // In a private chat with verification set to REQUIRED, an unverified sender's text
                // is hidden behind the verification placeholder; otherwise the normal "name: text"
                // is shown.
                if (SelrofenConvo.getRoomTypeForVGroupID(this@getPublicVisibleText.vGroupId) == SelrofenConvo.RoomType.PRIVATE_CHAT
                    && SelrofenConfig.getVerificationMode() == VerificationMode.REQUIRED
                ) {
                    if (!this@getPublicVisibleText.sender.isVerified) {
                        return String.format("%s: %s", this[0], context.getString(R.string.verification_video_id))
                    }
                }
                textDisplay
            }
            SelrofenMsgClass.SELROFEN_MSGCLASS_FILE -> {
                // Any MIME type containing "image" (e.g. "image/png") counts as an image;
                // everything else is reported as a file.
                if (this@getPublicVisibleText.fileMeta.mimetype.contains("image")) {
                    context.getString(R.string.file_sent_an_image, this[0])
                } else {
                    context.getString(R.string.file_sent_a_file, this[0])
                }
            }
            SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION -> this@getPublicVisibleText.getVerificationMessage(context)
            // Control messages show their cached text with no sender prefix.
            SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL -> this@getPublicVisibleText.cachedText
            SelrofenMsgClass.SELROFEN_MSGCLASS_CALL -> {
                // Start info is checked before the summary; a call message with neither falls back
                // to the first name plus the cached text.
                if (this@getPublicVisibleText.call.hasStartInfo()) {
                    when (SelrofenConvo.getRoomTypeForVGroupID(this@getPublicVisibleText.vGroupId)) {
                        SelrofenConvo.RoomType.PRIVATE_CHAT -> {
                            when {
                                // In a private chat, a non-blank invite message ID marks a meeting
                                // invitation, shown with the full sender name rather than the
                                // first word. Without one, the direction chooses the started-call
                                // text.
                                this@getPublicVisibleText.call.startInfo.hasInviteMsgId() && this@getPublicVisibleText.call.startInfo.inviteMsgId.isNotBlank() -> {
                                    when {
                                        else -> {
                                            context.getString(R.string.call_message_meeting_invitation_from, senderName)
                                        }
                                    }
                                }
                                this@getPublicVisibleText.isInbox -> {
                                    context.getString(R.string.call_message_inbox_start)
                                }
                                else -> {
                                    context.getString(R.string.call_message_outbox_start)
                                }
                            }
                        }
                        else -> {
                            // Every room type other than private chat shows the generic
                            // meeting-started text.
                            context.getString(R.string.call_message_meeting_started)
                        }
                    }
                } else if (this@getPublicVisibleText.call.hasSummary()) {
                    when (this@getPublicVisibleText.call.summary.status) {
                        // A missed call reads as missed on the receiving side and as not answered
                        // on the sending side.
                        MessageBody.CallMessage.CallStatus.MISSED -> {
                            when {
                                this@getPublicVisibleText.isInbox -> {
                                    context.getString(R.string.call_message_missed)
                                }
                                else -> {
                                    context.getString(R.string.call_message_not_answered)
                                }
                            }
                        }
                        MessageBody.CallMessage.CallStatus.CANCELED -> {
                            context.getString(R.string.call_message_declined)
                        }
                        MessageBody.CallMessage.CallStatus.COMPLETED -> {
                            val totalCallDuration = this@getPublicVisibleText.call.summary.callDuration
                            // Splits seconds into hours, minutes and seconds by taking off whole
                            // larger units. For example, 3725 s gives 1 h; 62 − 60 = 2 min; 3725 −
                            // 3720 = 5 s; result "01:02:05".
                            val callDurationString = String.format(
                                Locale.getDefault(),
                                "%02d:%02d:%02d",
                                TimeUnit.SECONDS.toHours(totalCallDuration),
                                TimeUnit.SECONDS.toMinutes(totalCallDuration) - TimeUnit.HOURS.toMinutes(
                                    TimeUnit.SECONDS.toHours(totalCallDuration)
                                ),
                                TimeUnit.SECONDS.toSeconds(totalCallDuration) - TimeUnit.MINUTES.toSeconds(
                                    TimeUnit.SECONDS.toMinutes(totalCallDuration)
                                )
                            )
                            // A completed summary with zero duration is shown as canceled, and the
                            // formatted duration goes unused.
                            if (totalCallDuration == 0L) {
                                context.getString(R.string.call_message_canceled)
                            } else {
                                context.getString(R.string.call_message_call_ended, callDurationString)
                            }
                        }
                        else -> {
                            // Summary statuses not handled above fall back to the first name plus
                            // the cached text.
                            String.format("%s: %s", this[0], this@getPublicVisibleText.cachedText)
                        }
                    }
                } else {
                    String.format("%s: %s", this[0], this@getPublicVisibleText.cachedText)
                }
            }
            SelrofenMsgClass.SELROFEN_MSGCLASS_LOCATION -> {
                context.getString(R.string.last_message_text_location)
            }
            else -> {
                // Any class not covered above shows the error dialog title as its preview.
                context.getString(R.string.dialog_title_error)
            }
        }
    }
}

fun SelrofenMessageInterface.hasAllMention(): Boolean {
    if (msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_TXT){
        return false
    }
    var hasAll = false
    val payload = this@hasAllMention.messagePayload
    // A null or empty payload is not parsed and counts as no mention.
    if (payload != null && payload.isNotEmpty()) {
        try {
            // The payload is parsed here directly rather than via the message accessor, so that a
            // parse failure can be caught.
            hasAll = MessageBody.parseFrom(this@hasAllMention.messagePayload).text.let {
                if(it.mentionListCount>0){
                    it.mentionListList.any { it.userid == "@all" || it.userid == "@All" || it.userid.equals("all") }
                } else {
                    false
                }
            }
        }  catch (exception: Exception) {}
    }
    return hasAll
}

/**
 * Returns true only for a text message that mentions the current user, matched by comparing
 * mention user IDs with the self user's server ID hash.
 */
fun SelrofenMessageInterface.hasUserMention(): Boolean {
    if (msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_TXT){
        return false
    }
    var hasMention = false
    val payload = this@hasUserMention.messagePayload
    if (payload != null && payload.isNotEmpty()) {
        try {
                hasMention = MessageBody.parseFrom(this@hasUserMention.messagePayload).text.let {
                    if (it.mentionListCount > 0) {
                        // The self user is fetched only when there is at least one mention to
                        // check.
                        val selfUser: SelrofenUser = SelrofenUser.getSelfUser()
                        it.mentionListList.any { it.userid == selfUser.serverIdHash }
                    } else {
                        false
                    }
                }
        }  catch (exception: Exception) {
        }
    }
    return hasMention
}
