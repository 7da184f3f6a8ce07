/*
 * Converts stored chat messages, newest first, into display models for a conversation screen.
 * toModels passes its arguments to toMessageModels, which drops unsupported, sender-less, orphaned
 * and hidden messages. For each remaining message it works out the date header, sender visibility,
 * fail state, reply preview, sorted reactions, bot buttons and table data, then picks a model
 * subtype from the message class. Small private converters turn proto mention, text-cut and table
 * data into model types. Neighbour checks use each message's position in the unfiltered input
 * list, so callers must pass that list in order.
 */
package com.selrofen.enterprise.messages.model

import android.content.Context
import android.text.SpannableString
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.messaging.pending.PendingAction
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.R
import com.selrofen.enterprise.settings.MapRenderStyle
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.asText
import com.selrofen.enterprise.util.call
import com.selrofen.enterprise.util.fileMeta
import com.selrofen.enterprise.util.getAudioMeta
import com.selrofen.enterprise.util.getCallEventId
import com.selrofen.enterprise.util.getControl
import com.selrofen.enterprise.util.getDecryptionError
import com.selrofen.enterprise.util.getImageMeta
import com.selrofen.enterprise.util.getReadState
import com.selrofen.enterprise.util.getSendState
import com.selrofen.enterprise.util.getTextButtons
import com.selrofen.enterprise.util.getVerificationMessage
import com.selrofen.enterprise.util.hasAudioMeta
import com.selrofen.enterprise.util.hasImageMeta
import com.selrofen.enterprise.util.hasScreenshotMeta
import com.selrofen.enterprise.util.message
import com.selrofen.enterprise.util.text
import com.selrofen.markdown.MarkdownRenderer
import com.selrofen.proto.MessageProto
import com.selrofen.proto.MessageProto.MessageBody
import com.selrofen.proto.MessageProto.MessageBody.Text.ButtonMsg
import com.selrofen.proto.MessageProto.MessageBody.Text.MentionMsg
import com.selrofen.proto.MessageProto.MessageBody.Text.TableItem
import com.selrofen.proto.MessageProto.MessageBody.Text.TableMeta
import com.selrofen.proto.MessageProto.MessageBody.Text.TextCut as TextCutMeta
import com.selrofen.repository.MessageRepository
import com.selrofen.session.SessionManager
import com.selrofen.util.SelrofenAppClock
import timber.log.Timber
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Public entry point. With the defaults, reply previews use raw cachedText without markdown, date
 * headers appear only where isDateChanged yields text, and sender names appear only where the
 * sender grouping changes. messages must be newest first, because the button-activity and
 * sender-grouping logic in toMessageModels reads neighbours by index.
 */
fun toModels(
    context: Context,
    convoRepository: ConvoRepository,
    messageRepository: MessageRepository,
    appClock: SelrofenAppClock,
    messages: List<SelrofenMessageInterface>,
    renderer: MarkdownRenderer? = null,
    alwaysShowDate: Boolean = false,
    numbersOnly: Boolean = false,
    alwaysShowSender: Boolean = false,
    sessionManager: SessionManager? = null
): List<MessageModel> {
    // The arguments are passed by position. Keep both parameter lists in the same order.
    return toMessageModels(
        messages,
        context,
        convoRepository,
        messageRepository,
        appClock,
        renderer,
        alwaysShowDate,
        numbersOnly,
        alwaysShowSender,
        sessionManager
    )
}

/**
 * Resolves proto mention ranges against the conversation's members, keeping the input order.
 * Without a conversation nothing can be resolved, so the result is empty. Broadcast mentions keep
 * their raw userid as both id and display name. A user mention whose hash matches no member
 * becomes null and is removed by filterNotNull, so no Mention exists for that range.
 */
private fun toMentions(
    mentions: List<MentionMsg>,
    convo: SelrofenConvoInterface? = null
): List<Mention> =
    if (convo == null)
        listOf()
    else {
        mentions.map {
            when (it.userid) {
                "all", "@all" -> {
                    Mention(it.userid, it.userid, it.startIndex.toInt(), it.endIndex.toInt())
                }
                else -> {
                    // Matches on serverIDHash; if several members share a hash, the first one in
                    // allUsers wins.
                    val user = convo.allUsers.firstOrNull { user -> user.serverIDHash == it.userid }
                    if (user != null) {
                        Mention(
                            user.serverIDHash,
                            user.user.primaryName,
                            it.startIndex.toInt(),
                            it.endIndex.toInt()
                        )
                    } else {
                        null
                    }
                }
            }
        }.filterNotNull()
    }

/**
 * Copies each cut's start and end index into a TextCut in proto order; an empty list gives an
 * empty list.
 */
private fun toTextCuts(cuts: List<TextCutMeta>): List<TextCut> =
    cuts.map { TextCut(it.startIndex.toInt(), it.endIndex.toInt()) }

private fun toTableRows(items: List<TableItem>): List<TableRow> =
    items.map { TableRow(it.firstColumnValue, it.secondColumnValue, it.response) }

/**
 * The model TableMeta is written fully qualified because the proto TableMeta is imported under the
 * same simple name in this file. Rows keep proto order and column names are copied unchanged.
 */
private fun toTableMeta(tableMeta: TableMeta): com.selrofen.enterprise.messages.model.TableMeta {
    return com.selrofen.enterprise.messages.model.TableMeta(
        tableMeta.name,
        toTableRows(tableMeta.itemsList),
        tableMeta.firstColumnName,
        tableMeta.secondColumnName,
        tableMeta.actionColumnName
    )
}

/**
 * The number of recorded upload attempts a failed outgoing message may have before getFailState
 * reports it as offline rather than retryable.
 */
const val MAX_RETRY_ON_ERROR = 2

/**
 * Returns null unless the message is outgoing and its send state maps to FAILED. Otherwise it
 * counts ATTEMPTED_UPLOAD entries among the message's pending actions. With 2 attempts the count
 * is not above MAX_RETRY_ON_ERROR and the result is RetryError; with 3 it is OfflineError.
 */
private fun SelrofenMessageInterface.getFailState(): FailState? {
    val sentState = this.sentState.getSendState()
    val isFailedState = sentState == SendState.FAILED
    val isOutbox = !this.isInbox
    val isFail = isFailedState && isOutbox
    if (!isFail) return null

    val uploadAttempts = pendingActions.count { it.type == PendingAction.ActionType.ATTEMPTED_UPLOAD }

    return when {
        uploadAttempts > MAX_RETRY_ON_ERROR -> FailState.OfflineError
        else -> FailState.RetryError
    }
}

/**
 * Does all the work behind toModels. Messages that fail the filter produce no model, so the output
 * can be shorter than the input.
 */
private fun toMessageModels(
    messages: List<SelrofenMessageInterface>,
    context: Context,
    convoRepository: ConvoRepository,
    messageRepository: MessageRepository,
    appClock: SelrofenAppClock,
    markdown: MarkdownRenderer?,
    alwaysShowDate: Boolean,
    numbersOnly: Boolean,
    alwaysShowSender: Boolean,
    sessionManager: SessionManager?
): List<MessageModel> = messages
    .filter {
        // The map step depends on each of these conditions: it dereferences sender and the
        // looked-up convo with !! and without any further null checks.
        it.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_UNSUPPORTED && // We don't support unknown message classes, so ignore them
                it.sender != null && // Sender must not be null
                convoRepository[it.vGroupId] != null && // Convo must exist
                !it.isHidden // Hidden messages are never shown
    }
    .map { message ->
        val convo = convoRepository[message.vGroupId]!!
        // The position is looked up in the original, unfiltered list. The neighbours used for
        // dates, sender grouping and button activity can therefore be messages that the filter
        // dropped.
        val messageIndex = messages.indexOf(message)
        // The list is newest first, so index + 1 is the next older message. The oldest message, at
        // the last index, has no older neighbour.
        val prevMessage = if (messageIndex < messages.size - 1) {
            messages[messageIndex + 1]
        } else {
            null
        }
        // The date string is empty when no date header should be shown; isDatePresent is derived
        // from that. A forced date uses the short "MMM d" pattern. The oldest entry gets the full
        // "MMMM d, yyyy" pattern and ignores numbersOnly.
        val date = when {
            // The forced branch wins even for the oldest message. With alwaysShowDate, every entry
            // gets a short date and none uses the long pattern.
            alwaysShowDate -> {
                SelrofenMessage.getDate(context, message, "MMM d", numbersOnly)
            }
            prevMessage != null -> {
                // Compares this message with its older neighbour. The returned string becomes
                // sendDateString, and whether it is empty decides dateVisible.
                SelrofenMessage.isDateChanged(context, message, prevMessage)
            }
            else -> {
                // This is first message
                SelrofenMessage.getDate(context, message, "MMMM d, yyyy", false)
            }
        }
        // The name shows when forced, on the oldest message, or when the older neighbour has a
        // different sender hash or is a control or key validation message. A run of messages from
        // one sender therefore shows the name only on its oldest entry, and a control message in
        // the middle starts a new group.
        val showSender = when {
            alwaysShowSender -> true
            messageIndex == messages.size - 1 -> true
            prevMessage == null -> false
            else -> {
                prevMessage.sender.serverIdHash != message.sender.serverIdHash ||
                        prevMessage.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL ||
                        prevMessage.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION
            }
        }

        val sender = message.sender.primaryName
        val convoName = convo.name

        val vGroupId = message.vGroupId
        val msgType = message.messageType
        val msgClass = message.msgClass
        val isInbox = message.isInbox
        val isStarred = message.isStarred
        // Taken from the conversation's own user, not from the sender. It reflects the viewer's
        // role and is the same for every message in one conversation.
        val isMaster = convo.selfUser.isMaster
        // Always false here, because the filter above already removed every message with isHidden
        // set. Text, verification, control, decryption error and call models use it as
        // isRestricted.
        val isHidden = false
        val serverIdHash = message.sender.serverIdHash
        // Presence is evaluated at the clock's current time during conversion, so each model holds
        // the status as of that moment.
        val presenceStatus = message.sender.getPresenceStatus(appClock.currentTime)
        // The verified badge is suppressed on the user's own messages even when that account is
        // verified.
        val showVerification = message.sender.isVerified && !message.sender.isSelf
        val isSenderBot = message.sender.isBot
        val isDatePresent = date.isNotEmpty()
        val timestamp = message.msgTimestamp
        val expirationTime = message.expirationTime
        val lastEditTimestamp = message.lastEditTimestamp
        val isContentEdited = message.message.isContentEdited
        // Comes from the same sentState that getFailState reads, so failState is non-null only
        // when this is FAILED on an outgoing message.
        val sendState = message.sentState.getSendState()
        val readState = message.readState.getReadState()
        // Passed into the models unchanged; getUploadErrorDeviceType later reads these entries to
        // name the reporting device.
        val errors = message.message.uploadErrorsList
        val failState = message.getFailState()

        // A null result means no reply section at all. This covers a payload with no inReplyTo,
        // and also any exception from parsing or lookup. ReplyData(isAvailable = false) is different:
        // the payload names a reply target, but the repository returned no message for it.
        val replyData = try {
            // The payload is parsed here only to read inReplyTo. An unparsable payload throws and
            // lands in the catch below, giving no reply section.
            val payloadProto = MessageBody.parseFrom(message.messagePayload)
            val msgId = payloadProto.inReplyTo
            if (msgId.isNullOrEmpty()) {
                null
            } else {

                // blockingGet waits on the calling thread for the repository result. This happens
                // once for every message that names a reply target, so the whole conversion runs
                // at the pace of these lookups.
                val replyMessageResource = messageRepository.getMessage(msgId).blockingGet()
                val replyMessage = replyMessageResource.value
                if (replyMessage != null) {
                    // The shape of the preview depends on the replied-to message's class, not on
                    // this message's class.
                    val replyMessageType = replyMessage.msgClass
                    val sender = replyMessage.sender.primaryName
                    when (replyMessageType) {
                        SelrofenMsgClass.SELROFEN_MSGCLASS_LOCATION -> {
                            // Location replies carry the location itself next to the text. The
                            // text is markdown formatted when a renderer was given, and raw
                            // cachedText otherwise.
                            ReplyData(
                                isAvailable = true,
                                messageID = msgId,
                                senderName = sender,
                                contentText = markdown?.format(
                                    SpannableString.valueOf(
                                        replyMessage.cachedText
                                    )
                                ) ?: replyMessage.cachedText,
                                location = replyMessage.location
                            )
                        }
                        SelrofenMsgClass.SELROFEN_MSGCLASS_FILE -> {
                            // Audio metadata is checked before image metadata, so a file carrying
                            // both is previewed as audio. A file with neither keeps only the
                            // generic file metadata.
                            val metaData = when {
                                replyMessage.hasAudioMeta -> {
                                    AttachmentMetaData(
                                        replyMessage.fileMeta,
                                        replyMessage.getAudioMeta()
                                    )
                                }
                                replyMessage.hasImageMeta -> {
                                    AttachmentMetaData(
                                        replyMessage.fileMeta,
                                        replyMessage.getImageMeta()
                                    )
                                }
                                else -> {
                                    AttachmentMetaData(replyMessage.fileMeta)
                                }
                            }
                            // For files the preview text is the attachment name from the metadata
                            // instead of cachedText.
                            ReplyData(
                                isAvailable = true,
                                messageID = msgId,
                                senderName = sender,
                                contentText = metaData.name,
                                attachmentMetaData = metaData
                            )
                        }
                        else -> {
                            // Every other class, text included, gets a text-only preview built the
                            // same way as the location case, minus the location.
                            ReplyData(
                                isAvailable = true,
                                messageID = msgId,
                                senderName = sender,
                                contentText = markdown?.format(
                                    SpannableString.valueOf(
                                        replyMessage.cachedText
                                    )
                                ) ?: replyMessage.cachedText
                            )
                        }
                    }
                } else {
                    // Message may have been deleted
                    ReplyData(isAvailable = false)
                }
            }
        } catch (_: Exception) {
            // Any exception from parsing, the repository lookup or building the preview is
            // swallowed without logging, and the message is shown without a reply section.
            null
        }

        // Sort message reactions into the same order as our reaction list
        val reactionOrder = context.resources.getStringArray(R.array.message_reaction_emojis)
            .withIndex()
            .associate { it.value to it.index }
        // The resource array decides both which reactions are accepted and the order they are
        // shown in. With an array of A, B, C, reactions C and A sort as A (index 0) before C
        // (index 2). An identifier missing from the map gets -1.
        val reactionComparator = Comparator<ReactionData> { a, b ->
            val aPos = reactionOrder[a.identifier] ?: -1
            val bPos = reactionOrder[b.identifier] ?: -1
            when {
                // An unknown a goes after b, and an unknown b goes after a known a, so unknown
                // identifiers end up last. Reactions built below are limited to identifiers in
                // reactionOrder, so these branches only apply if that limit is removed.
                aPos < 0 -> 1
                bPos < 0 -> -1
                else -> aPos.compareTo(bPos)
            }
        }
        // Only reaction add and remove actions are collected. Any such action whose targetId
        // equals a reaction identifier marks that reaction as loading.
        val pendingReactionActions =
            message.pendingActions.filter { it.type == PendingAction.ActionType.ADD_REACTION || it.type == PendingAction.ActionType.REMOVE_REACTION }
        val reactions: MutableList<ReactionData> = mutableListOf()
        // Reactions whose identifier is blank or missing from the resource array are dropped. Each
        // kept reaction maps every reacting user hash to that user's primary name through a static
        // lookup.
        message.message.reactionsList.forEach { reaction ->
            if (reaction.identifier.isNullOrBlank()) return@forEach
            if (reactionOrder.containsKey(reaction.identifier)) {
                val pendingActionForIdentifier =
                    pendingReactionActions.any { it.targetId == reaction.identifier }
                reactions.add(
                    ReactionData(
                        reaction.identifier,
                        reaction.userIDsList.associateWith {
                            SelrofenUser.getUserWithServerIDHash(it).primaryName
                        },
                        loading = pendingActionForIdentifier
                    )
                )
            }
        }
        // A pending action for a reaction that nobody has yet gets a placeholder with no users and
        // loading true, so it appears while the action is pending. The none check keeps two
        // pending actions for one identifier from creating two entries. The in check rejects a
        // null targetId because the map's keys are non-null strings, which is what makes the !!
        // below hold.
        pendingReactionActions.forEach { action ->
            val pendingActionTargetId = action.targetId
            if (pendingActionTargetId in reactionOrder && reactions.none {
                    it.identifier == pendingActionTargetId
                }) {
                reactions.add(
                    ReactionData(
                        pendingActionTargetId!!,
                        emptyMap(),
                        true
                    )
                )
            }
        }
        // Sorting runs after the placeholders are added, so pending reactions take their place in
        // resource order instead of sitting at the end.
        val sortedReactions = reactions.sortedWith(reactionComparator)

        // These stay empty or null unless the branch below fills them. Text messages outside that
        // branch get no buttons, no table and an empty cut list.
        var buttons = mutableListOf<ButtonMsg.Button>()
        var tableMeta: com.selrofen.enterprise.messages.model.TableMeta? = null
        var textCuts: List<TextCut>? = null

        if (msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_TXT) {
            // Buttons, tables and cuts are only read for text sent by a bot in a private chat.
            // Group bot messages and human messages never get them.
            if (message.sender.isBot && convo.isPrivateChat) {

                // Only live buttons on the first portion of privateConvo
                // (everything before the textual message that proceeds the buttons)
                val mayHaveActiveButtons = if (messageIndex == 0) {
                    // This is the most recent message, so its buttons are still active
                    true
                } else {
                    // Since messages are in reverse chronological order, we look at all messages after this one.
                    // Current message has buttons but as long as there are no textual, file or location messages,
                    // the buttons are still active.
                    messages.subList(0, messageIndex).none {
                        // Any newer text, file or location message retires the buttons; newer
                        // control, call or other classes do not. Example: at index 2, with a newer
                        // call at 0 and a control message at 1, the buttons stay active, but a
                        // newer text at 0 would retire them. Hidden messages in the list count
                        // too, since this scans the unfiltered list.
                        it.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_TXT ||
                                it.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_FILE ||
                                it.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_LOCATION
                    }
                }

                // Table data passes through the same activity check as buttons. An older bot
                // message loses its table once a newer text, file or location message exists.
                if (mayHaveActiveButtons) {
                    sessionManager?.activeSession?.usernameHash
                    message.getTextButtons().forEach {
                        if (it.asText(context)
                                .isNullOrBlank()
                        ) return@forEach // Displaying no buttons is better than displaying a button with no text.
                        // Only plain message buttons and current-location buttons are kept; every
                        // other content case is dropped without notice.
                        when (it.contentCase) {
                            ButtonMsg.Button.ContentCase.MSGBUTTON -> {
                                buttons.add(it)
                            }
                            ButtonMsg.Button.ContentCase.LOCATIONBUTTON -> {
                                // Location buttons are dropped entirely when location is disabled
                                // in config. Even when it is enabled, only the CURRENT_LOCATION
                                // type is kept.
                                if (SelrofenConfig.isLocationEnabled) {
                                    val type = it.locationButton.type
                                    when (type) {
                                        ButtonMsg.ButtonLocationType.CURRENT_LOCATION -> {
                                            buttons.add(it)
                                        }
                                        else -> {}
                                    }
                                }
                            }
                            else -> {}
                        }
                    }
                    // Put preferred buttons first so they show above the other buttons
                    if (buttons.size > 1) {
                        // The sort key is false for buttons explicitly marked preferred and true
                        // for the rest, and false sorts first. sortBy is stable, so with buttons
                        // [X, P, Y] where only P is preferred, the result is [P, X, Y].
                        buttons.sortBy { !it.hasPreferred() || !it.preferred }
                    }

                    val tableMetaProto = message.text.tableMeta
                    // A table is only built when it has a name and at least one item. An unset
                    // tableMeta proto reads as an empty default and fails this check.
                    if (tableMetaProto.hasName() && tableMetaProto.itemsList.isNotEmpty()) {
                        tableMeta = toTableMeta(tableMetaProto)
                    }
                }

                // always show text cuts even if buttons are no longer active
                textCuts = toTextCuts(message.text.textCutList)
            }
        }

        // Log the ID of the message carrying table meta data
        if (tableMeta != null) {
            // Debug log only; it has no effect on the model.
            Timber.d("Table Meta Added To: ${message.srvMsgID}")
        }

        // Chooses the model subtype from the message class. All branches pass the same shared
        // fields and differ in isRestricted, in senderVisible for screenshots, and in their
        // class-specific payload. Text, screenshot, photo, voice, file and location models receive
        // reactions; verification, control, decryption error and call models do not.
        when (msgClass) {
            SelrofenMsgClass.SELROFEN_MSGCLASS_TXT -> {
                // Mentions are resolved against the convo. textCutList falls back to an empty list
                // when no cuts were read because the message did not come from a bot in a private
                // chat.
                TextMessageModel(
                    id = message.id,
                    messageID = message.srvMsgID,
                    vGroupID = vGroupId,
                    convoName = convoName,
                    messageType = msgType,
                    messageClass = msgClass,
                    inbox = isInbox,
                    isStarred = isStarred,
                    isModerator = isMaster,
                    isRestricted = isHidden,
                    senderVisible = showSender,
                    senderIDHash = serverIdHash,
                    senderName = sender,
                    senderPresenceStatus = presenceStatus,
                    senderIsVerified = showVerification,
                    senderIsBot = isSenderBot,
                    dateVisible = isDatePresent,
                    sendDateString = date,
                    timestamp = timestamp,
                    expirationTimestamp = expirationTime,
                    lastEditTimestamp = lastEditTimestamp,
                    isContentEdited = isContentEdited,
                    sendState = sendState,
                    readState = readState,
                    errors = errors,
                    failState = failState,
                    text = message.text.text,
                    mentions = toMentions(message.text.mentionListList, convo),
                    links = message.text.linksList,
                    linkImageMeta = message.text.linkImageMeta,
                    buttons = buttons,
                    tableMeta = tableMeta,
                    textCutList = textCuts ?: listOf(),
                    replyData = replyData,
                    reactionData = sortedReactions,
                    isUserMention = message.isUserMentioned
                )
            }
            SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION -> {
                // Key validation messages get a verification text built from the message and the
                // context, with no reply or reactions.
                VerificationMessageModel(
                    id = message.id,
                    messageID = message.srvMsgID,
                    vGroupID = vGroupId,
                    convoName = convoName,
                    messageType = msgType,
                    messageClass = msgClass,
                    inbox = isInbox,
                    isStarred = isStarred,
                    isModerator = isMaster,
                    isRestricted = isHidden,
                    senderVisible = showSender,
                    senderIDHash = serverIdHash,
                    senderName = sender,
                    senderPresenceStatus = presenceStatus,
                    senderIsVerified = showVerification,
                    senderIsBot = isSenderBot,
                    dateVisible = isDatePresent,
                    sendDateString = date,
                    timestamp = timestamp,
                    expirationTimestamp = expirationTime,
                    lastEditTimestamp = lastEditTimestamp,
                    isContentEdited = isContentEdited,
                    sendState = sendState,
                    readState = readState,
                    errors = errors,
                    failState = failState,
                    verificationMessage = message.getVerificationMessage(context)
                )
            }
            SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL -> {
                // Control messages carry both the stored control text and the parsed control
                // proto.
                ControlMessageModel(
                    id = message.id,
                    messageID = message.srvMsgID,
                    vGroupID = vGroupId,
                    convoName = convoName,
                    messageType = msgType,
                    messageClass = msgClass,
                    inbox = isInbox,
                    isStarred = isStarred,
                    isModerator = isMaster,
                    isRestricted = isHidden,
                    senderVisible = showSender,
                    senderIDHash = serverIdHash,
                    senderName = sender,
                    senderPresenceStatus = presenceStatus,
                    senderIsVerified = showVerification,
                    senderIsBot = isSenderBot,
                    dateVisible = isDatePresent,
                    sendDateString = date,
                    timestamp = timestamp,
                    expirationTimestamp = expirationTime,
                    lastEditTimestamp = lastEditTimestamp,
                    isContentEdited = isContentEdited,
                    sendState = sendState,
                    readState = readState,
                    errors = errors,
                    failState = failState,
                    controlMessage = message.controlMessageText,
                    controlProto = message.getControl()
                )
            }
            SelrofenMsgClass.SELROFEN_MSGCLASS_FILE -> {
                // The order of these checks decides the subtype: screenshot metadata first, then
                // small images, then audio, then a generic file.
                when {
                    message.hasScreenshotMeta -> {
                        // Screenshots always show the sender and ignore the grouping worked out
                        // above. Every file-class model is restricted when files are disabled in
                        // config.
                        ScreenshotMessageModel(
                            id = message.id,
                            messageID = message.srvMsgID,
                            vGroupID = vGroupId,
                            convoName = convoName,
                            messageType = msgType,
                            messageClass = msgClass,
                            inbox = isInbox,
                            isStarred = isStarred,
                            isModerator = isMaster,
                            isRestricted = !com.lanbetro.config.SelrofenConfig.areFilesEnabled(),
                            senderVisible = true,
                            senderIDHash = serverIdHash,
                            senderName = sender,
                            senderPresenceStatus = presenceStatus,
                            senderIsVerified = showVerification,
                            senderIsBot = isSenderBot,
                            dateVisible = isDatePresent,
                            sendDateString = date,
                            timestamp = timestamp,
                            expirationTimestamp = expirationTime,
                            lastEditTimestamp = lastEditTimestamp,
                            isContentEdited = isContentEdited,
                            sendState = sendState,
                            readState = readState,
                            errors = errors,
                            failState = failState,
                            reactionData = sortedReactions,
                            metaData = AttachmentMetaData(
                                message.fileMeta,
                                message.getImageMeta()
                            )
                        )
                    }
                    // Images are shown inline only when they are not larger than the auto-download size
                    message.fileMeta.mimetype.startsWith("image") && message.fileMeta.size <= SelrofenConfig.maxAutoDownloadSize -> {
                        // An image larger than maxAutoDownloadSize skips this branch. It becomes a
                        // voice memo if it has audio metadata, and a generic file otherwise.
                        // Example: with a limit of 1000 bytes, a 1000-byte image is a photo and a
                        // 1001-byte image is a file.
                        PhotoMessageModel(
                            id = message.id,
                            messageID = message.srvMsgID,
                            vGroupID = vGroupId,
                            convoName = convoName,
                            messageType = msgType,
                            messageClass = msgClass,
                            inbox = isInbox,
                            isStarred = isStarred,
                            isModerator = isMaster,
                            isRestricted = !com.lanbetro.config.SelrofenConfig.areFilesEnabled(),
                            senderVisible = showSender,
                            senderIDHash = serverIdHash,
                            senderName = sender,
                            senderPresenceStatus = presenceStatus,
                            senderIsVerified = showVerification,
                            senderIsBot = isSenderBot,
                            dateVisible = isDatePresent,
                            sendDateString = date,
                            timestamp = timestamp,
                            expirationTimestamp = expirationTime,
                            lastEditTimestamp = lastEditTimestamp,
                            isContentEdited = isContentEdited,
                            sendState = sendState,
                            readState = readState,
                            errors = errors,
                            failState = failState,
                            reactionData = sortedReactions,
                            metaData = AttachmentMetaData(
                                message.fileMeta,
                                message.getImageMeta()
                            )
                        )
                    }
                    message.hasAudioMeta -> {
                        // Reached only for files that are neither screenshots nor small images;
                        // audio metadata then selects the voice memo model.
                        VoiceMemoModel(
                            id = message.id,
                            messageID = message.srvMsgID,
                            vGroupID = vGroupId,
                            convoName = convoName,
                            messageType = msgType,
                            messageClass = msgClass,
                            inbox = isInbox,
                            isStarred = isStarred,
                            isModerator = isMaster,
                            isRestricted = !com.lanbetro.config.SelrofenConfig.areFilesEnabled(),
                            senderVisible = showSender,
                            senderIDHash = serverIdHash,
                            senderName = sender,
                            senderPresenceStatus = presenceStatus,
                            senderIsVerified = showVerification,
                            senderIsBot = isSenderBot,
                            dateVisible = isDatePresent,
                            sendDateString = date,
                            timestamp = timestamp,
                            expirationTimestamp = expirationTime,
                            lastEditTimestamp = lastEditTimestamp,
                            isContentEdited = isContentEdited,
                            sendState = sendState,
                            readState = readState,
                            errors = errors,
                            failState = failState,
                            reactionData = sortedReactions,
                            metaData = AttachmentMetaData(
                                message.fileMeta,
                                message.getAudioMeta()
                            )
                        )
                    }
                    else -> {
                        // Fallback for all remaining files, carrying only the basic file metadata.
                        FileMessageModel(
                            id = message.id,
                            messageID = message.srvMsgID,
                            vGroupID = vGroupId,
                            convoName = convoName,
                            messageType = msgType,
                            messageClass = msgClass,
                            inbox = isInbox,
                            isStarred = isStarred,
                            isModerator = isMaster,
                            isRestricted = !com.lanbetro.config.SelrofenConfig.areFilesEnabled(),
                            senderVisible = showSender,
                            senderIDHash = serverIdHash,
                            senderName = sender,
                            senderPresenceStatus = presenceStatus,
                            senderIsVerified = showVerification,
                            senderIsBot = isSenderBot,
                            dateVisible = isDatePresent,
                            sendDateString = date,
                            timestamp = timestamp,
                            expirationTimestamp = expirationTime,
                            lastEditTimestamp = lastEditTimestamp,
                            isContentEdited = isContentEdited,
                            sendState = sendState,
                            readState = readState,
                            errors = errors,
                            failState = failState,
                            reactionData = sortedReactions,
                            metaData = AttachmentMetaData(
                                message.fileMeta
                            )
                        )
                    }
                }
            }
            SelrofenMsgClass.SELROFEN_MSGCLASS_DECRYPTION_ERROR -> {
                // The decryption error records the type of the message that could not be
                // decrypted. messageType and messageClass come from that recorded type, not from
                // this message. This is the only model built without errors.
                val originalType = SelrofenMsgType.getMsgType(message.getDecryptionError().messageType.toInt())
                DecryptionErrorMessageModel(
                    id = message.id,
                    messageID = message.srvMsgID,
                    vGroupID = vGroupId,
                    convoName = convoName,
                    messageType = originalType,
                    messageClass = originalType.msgClass,
                    inbox = isInbox,
                    isStarred = isStarred,
                    isModerator = isMaster,
                    isRestricted = isHidden,
                    senderVisible = showSender,
                    senderIDHash = serverIdHash,
                    senderName = sender,
                    senderPresenceStatus = presenceStatus,
                    senderIsVerified = showVerification,
                    senderIsBot = isSenderBot,
                    dateVisible = isDatePresent,
                    sendDateString = date,
                    timestamp = timestamp,
                    expirationTimestamp = expirationTime,
                    lastEditTimestamp = lastEditTimestamp,
                    isContentEdited = isContentEdited,
                    sendState = sendState,
                    readState = readState,
                    failState = failState,
                    decryptionError = message.getDecryptionError()
                )
            }
            SelrofenMsgClass.SELROFEN_MSGCLASS_CALL -> {
                // The state is STARTED whenever start info is present, even if a summary exists
                // too. The status text below, by contrast, switches to the summary as soon as one
                // exists.
                val metaData = CallMetaData(
                    state = when {
                        message.call.hasStartInfo() -> CallState.STARTED
                        else -> CallState.ENDED
                    },
                    title = when {
                        // In a private chat the title names the other party: the sender for
                        // incoming calls and the one-to-one contact for outgoing calls. In group
                        // chats it names the sender.
                        convo.isPrivateChat && message.isInbox -> context.getString(
                            R.string.call_message_from,
                            message.sender.primaryName
                        )
                        convo.isPrivateChat && !message.isInbox -> context.getString(
                            R.string.call_message_to,
                            convo.oneToOneUser.user.primaryName
                        )
                        else -> context.getString(
                            R.string.call_message_by,
                            message.sender.primaryName
                        )
                    },
                    status = when {
                        // Start-time texts are used only while there is no summary. A private call
                        // whose start info holds a non-blank invite message id is labelled a
                        // meeting invitation before the inbox and outbox checks are reached.
                        !message.call.hasSummary() && message.call.hasStartInfo() -> {
                            when {
                                convo.isPrivateChat && message.call.startInfo.hasInviteMsgId() && !message.call.startInfo.inviteMsgId.isNullOrBlank() -> context.getString(R.string.call_message_meeting_invitation) + when {
                                    // Alpha builds append the call event id up to its first
                                    // hyphen, so "ab12-cd34" adds " ab12". An id with no hyphen is
                                    // appended whole.
                                    BuildUtils.isAlphaVariant() -> " ${message.getCallEventId()?.substringBefore("-")}"
                                    else -> ""
                                }
                                convo.isPrivateChat && message.isInbox -> context.getString(R.string.call_message_inbox_start) + when {
                                    BuildUtils.isAlphaVariant() -> " ${message.getCallEventId()?.substringBefore("-")}"
                                    else -> ""
                                }
                                convo.isPrivateChat && !message.isInbox -> context.getString(R.string.call_message_outbox_start) + when {
                                    BuildUtils.isAlphaVariant() -> " ${message.getCallEventId()?.substringBefore("-")}"
                                    else -> ""
                                }
                                !convo.isPrivateChat -> context.getString(R.string.call_message_meeting_started) + when {
                                    BuildUtils.isAlphaVariant() -> " ${message.getCallEventId()?.substringBefore("-")}"
                                    else -> ""
                                }
                                else -> context.getString(R.string.call_message_meeting_ended) + when {
                                    BuildUtils.isAlphaVariant() -> " ${message.getCallEventId()?.substringBefore("-")}"
                                    else -> ""
                                }
                            }
                        }
                        else -> {
                            when {
                                // Checks run in order. A private call with COMPLETED status and a
                                // duration of zero or less reads as canceled before any other
                                // status is tried. A call with neither start info nor a summary
                                // also reaches this branch and reads the summary's default values.
                                convo.isPrivateChat && message.call.summary.status == MessageProto.MessageBody.CallMessage.CallStatus.COMPLETED && message.call.summary.callDuration <= 0 -> context.getString(
                                    R.string.call_message_canceled
                                ) + when {
                                    BuildUtils.isAlphaVariant() -> " ${message.getCallEventId()?.substringBefore("-")}"
                                    else -> ""
                                }
                                // Status CANCELED is shown as declined in private chats, while the
                                // zero-duration COMPLETED case above is shown as canceled.
                                convo.isPrivateChat && message.call.summary.status == MessageProto.MessageBody.CallMessage.CallStatus.CANCELED -> context.getString(
                                    R.string.call_message_declined
                                ) + when {
                                    BuildUtils.isAlphaVariant() -> " ${message.getCallEventId()?.substringBefore("-")}"
                                    else -> ""
                                }
                                // MISSED depends on direction: the receiver sees missed and the
                                // caller sees not answered.
                                convo.isPrivateChat && message.call.summary.status == MessageProto.MessageBody.CallMessage.CallStatus.MISSED && message.isInbox -> context.getString(
                                    R.string.call_message_missed
                                ) + when {
                                    BuildUtils.isAlphaVariant() -> " ${message.getCallEventId()?.substringBefore("-")}"
                                    else -> ""
                                }
                                convo.isPrivateChat && message.call.summary.status == MessageProto.MessageBody.CallMessage.CallStatus.MISSED && !message.isInbox -> context.getString(
                                    R.string.call_message_not_answered
                                ) + when {
                                    BuildUtils.isAlphaVariant() -> " ${message.getCallEventId()?.substringBefore("-")}"
                                    else -> ""
                                }
                                // Any other private-chat status, including COMPLETED with a
                                // positive duration, falls back to call ended. Group calls always
                                // read as meeting ended here.
                                convo.isPrivateChat -> context.getString(R.string.call_message_status_call_ended) + when {
                                    BuildUtils.isAlphaVariant() -> " ${message.getCallEventId()?.substringBefore("-")}"
                                    else -> ""
                                }
                                !convo.isPrivateChat -> context.getString(R.string.call_message_meeting_ended) + when {
                                    BuildUtils.isAlphaVariant() -> " ${message.getCallEventId()?.substringBefore("-")}"
                                    else -> ""
                                }
                                else -> context.getString(R.string.call_message_meeting_ended) + when {
                                    BuildUtils.isAlphaVariant() -> " ${message.getCallEventId()?.substringBefore("-")}"
                                    else -> ""
                                }
                            }
                        }
                    },
                    summary = when {
                        // The join action wins whenever start info exists, even next to a summary.
                        // Otherwise a positive duration gives a duration line and anything else
                        // gives an empty string.
                        message.call.hasStartInfo() -> {
                            when {
                                convo.isPrivateChat -> context.getString(R.string.call_message_join)
                                else -> context.getString(R.string.call_message_join_meeting)
                            }
                        }
                        message.call.hasSummary() -> {
                            when {
                                message.call.summary.callDuration > 0 -> {
                                    // Splits the total seconds into hours, the minutes left after
                                    // whole hours, and the seconds left after whole minutes.
                                    // Example: 3725 seconds gives 1 hour, 62 - 60 = 2 minutes and
                                    // 3725 - 3720 = 5 seconds, shown as 01:02:05. Hours are not
                                    // capped, so 90000 seconds shows 25:00:00.
                                    val hms = String.format(
                                        Locale.getDefault(),
                                        "%02d:%02d:%02d",
                                        TimeUnit.SECONDS.toHours(message.call.summary.callDuration),
                                        TimeUnit.SECONDS.toMinutes(message.call.summary.callDuration) - TimeUnit.HOURS.toMinutes(
                                            TimeUnit.SECONDS.toHours(message.call.summary.callDuration)
                                        ),
                                        TimeUnit.SECONDS.toSeconds(message.call.summary.callDuration) - TimeUnit.MINUTES.toSeconds(
                                            TimeUnit.SECONDS.toMinutes(message.call.summary.callDuration)
                                        )
                                    )
                                    context.getString(R.string.call_message_duration, hms)
                                }
                                else -> ""
                            }
                        }
                        else -> ""
                    },
                    meetingID = when (message.call.hasStartInfo() && message.call.startInfo.hasEventID()) {
                        // Each meeting field is null unless start info exists and that particular
                        // field is set. A call with only a summary therefore has no meeting id,
                        // key or addresses.
                        true -> message.call.startInfo.eventID
                        else -> null
                    },
                    meetingKey = when (message.call.hasStartInfo() && message.call.startInfo.hasMeetingKey()) {
                        true -> message.call.startInfo.meetingKey.toByteArray()
                        else -> null
                    },
                    meetingAddress = when (message.call.hasStartInfo() && message.call.startInfo.hasHostIP()) {
                        true -> message.call.startInfo.hostIP
                        else -> null
                    },
                    ipvSixAddress = when (message.call.hasStartInfo() && message.call.startInfo.hasHostipvSix()) {
                        true -> message.call.startInfo.hostipvSix
                        else -> null
                    }
                )
                CallMessageModel(
                    id = message.id,
                    messageID = message.srvMsgID,
                    vGroupID = vGroupId,
                    convoName = convoName,
                    messageType = msgType,
                    messageClass = msgClass,
                    inbox = isInbox,
                    isStarred = isStarred,
                    isModerator = isMaster,
                    isRestricted = isHidden,
                    senderVisible = showSender,
                    senderIDHash = serverIdHash,
                    senderName = sender,
                    senderPresenceStatus = presenceStatus,
                    senderIsVerified = showVerification,
                    senderIsBot = isSenderBot,
                    dateVisible = isDatePresent,
                    sendDateString = date,
                    timestamp = timestamp,
                    expirationTimestamp = expirationTime,
                    lastEditTimestamp = lastEditTimestamp,
                    isContentEdited = isContentEdited,
                    sendState = sendState,
                    readState = readState,
                    errors = errors,
                    failState = failState,
                    metaData = metaData
                )
            }
            SelrofenMsgClass.SELROFEN_MSGCLASS_LOCATION -> {
                // Location models are restricted when location is disabled in config. The location
                // is asserted non-null, so a location-class message without one throws and aborts
                // the conversion of the whole list.
                LocationMessageModel(
                    id = message.id,
                    messageID = message.srvMsgID,
                    vGroupID = vGroupId,
                    convoName = convoName,
                    messageType = msgType,
                    messageClass = msgClass,
                    inbox = isInbox,
                    isStarred = isStarred,
                    isModerator = isMaster,
                    isRestricted = !com.lanbetro.config.SelrofenConfig.isLocationEnabled,
                    senderVisible = showSender,
                    senderIDHash = serverIdHash,
                    senderName = sender,
                    senderPresenceStatus = presenceStatus,
                    senderIsVerified = showVerification,
                    senderIsBot = isSenderBot,
                    dateVisible = isDatePresent,
                    sendDateString = date,
                    timestamp = timestamp,
                    expirationTimestamp = expirationTime,
                    lastEditTimestamp = lastEditTimestamp,
                    isContentEdited = isContentEdited,
                    sendState = sendState,
                    readState = readState,
                    errors = errors,
                    failState = failState,
                    reactionData = sortedReactions,
                    location = message.location!!,
                    renderStyle = if (com.lanbetro.config.SelrofenConfig.areLocationMapsEnabled()) {
                        // The user's preferred map style is used only when maps are enabled in
                        // config; otherwise locations render as links.
                        PreferenceUtil.getMapRenderStyle(context)
                    } else MapRenderStyle.LINKS
                )
            }
            else -> {
                // The classes handled above are text, key validation, control, file, decryption
                // error, call and location. Any other class that got past the filter throws here
                // with its name and aborts the whole list.
                throw UnsupportedOperationException("Unknown message type: ${msgClass.name}")
            }
        }
    }

/**
 * Takes the first upload error that has a source device set to a non-negative value and maps codes
 * 0 to 4 to a localized device name. Example: errors with source devices -1 and then 3 skip the
 * first and return the Linux name. A code of 5, or no qualifying error, returns null.
 */
fun MessageModel.getUploadErrorDeviceType(context: Context): String? {
    val sourceDeviceType =
        this.errors.firstOrNull { it.hasSourceDevice() && it.sourceDevice >= 0 }?.sourceDevice
    return when (sourceDeviceType) {
        0L -> context.getString(R.string.device_source_name_ios)
        1L -> context.getString(R.string.device_source_name_Android)
        2L -> context.getString(R.string.device_source_name_Mac)
        3L -> context.getString(R.string.device_source_name_Linux)
        4L -> context.getString(R.string.device_source_name_Windows)
        else -> null
    }
}
