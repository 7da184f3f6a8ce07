/*
 * Reads, searches and updates rows of the Selrofen_Message table, and decrypts the payload of an
 * incoming message. Each query method builds a WHERE clause with ? placeholders and a list of
 * arguments in the same order, then passes both to queryDatabase. That method turns every matching
 * row into an inbox or outbox object by _id and emits it on a Flowable, skipping rows whose
 * payload is empty. unlockMessage decrypts either with a stored key pair found by the packet's key
 * ID or with a key already cached on the inbox. markMessageRead combines these parts: it marks
 * older unread inbox messages read, recounts unread mentions, updates the conversation through
 * ConvoRepository and can send a read event.
 */
package com.selrofen.repository

import com.lanbetro.SelrofenCore
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenDBAdapter
import com.lanbetro.selrofen.SelrofenInbox
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.SelrofenOutbox
import com.selrofen.crypto.CipherKey
import com.selrofen.crypto.DecodeError
import com.selrofen.crypto.PacketSignatureStatus
import com.selrofen.crypto.Payload
import com.selrofen.proto.MessageProto
import com.selrofen.sdk.SelrofenCryptoExtensions
import com.selrofen.session.Session
import com.selrofen.util.Optional
import com.selrofen.util.generateIdentities
import com.selrofen.util.logKeyPairError

import io.reactivex.rxjava3.core.BackpressureStrategy
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single

import java.util.concurrent.TimeUnit

import kotlin.ranges.LongRange

import net.sqlcipher.database.SQLiteDatabase

import timber.log.Timber

/**
 * Repository for getting SelrofenMessages from the database.
 */
class SelrofenMessageRepository(private val convoRepository: ConvoRepository) : MessageRepository {
    /**
     * Fetched from SelrofenDBAdapter on every access rather than stored, so each query uses
     * whatever database the adapter returns when the Flowable or Single is subscribed.
     */
    private val database: SQLiteDatabase
        get() = SelrofenDBAdapter.getDatabase()

    /**
     * Every early failure returns a result whose decode context is null, so callers must check
     * that first field before using the payload; the later fields carry the key ID and flags
     * describing how the key-pair path failed.
     */
    override fun unlockMessage(session: Session, inbox: SelrofenInbox): MessageRepository.MessageUnlockResult {
        Timber.d("Attempting to unlock message: ${inbox.srvMsgID}")

        val startTime = System.currentTimeMillis()
        // The `!= true` comparison rejects both a null payload and an empty one in one test.
        if (inbox.unlockPayload?.isNotEmpty() != true) {
            Timber.e("Unable to decrypt message, missing unlock payload")
            return MessageRepository.MessageUnlockResult(null, false, 0, false, false, null)
        }

        if (inbox.sender == null || inbox.senderApp == null) {
            Timber.e("Unable to decrypt message, missing sender data")
            return MessageRepository.MessageUnlockResult(null, false, 0, false, false, null)
        }

        // The identity chain built from sender and senderApp is needed by both parse calls below;
        // a null chain stops the unlock before any parsing.
        val messageChain = session.cryptoContext.generateIdentities(inbox.sender!!, inbox.senderApp!!)
            ?: run {
                Timber.e("Unable to decrypt message, could not generate identity chain")
                return MessageRepository.MessageUnlockResult(null, false, 0, false, false, null)
            }

        // With no cached key the packet is fully parsed so its key exchange can be read; with a
        // cached key only the encrypted payload is needed later, so the no-decode parse is used.
        val addTags = inbox.cachedKey == null
        val rv = if (addTags) {
            session.cryptoContext.parsePacket(inbox.unlockPayload, messageChain)
        } else {
            session.cryptoContext.parsePacketNoDecode(inbox.unlockPayload, messageChain)
        }

        // A null result, any error other than E_SUCCESS, or a signature that is not
        // PACKET_SIGNATURE_VALID all reject the message; this check applies to both the key-pair
        // path and the cached-key path.
        if (rv?.parseResult == null
            || rv.parseResult!!.err != DecodeError.E_SUCCESS
            || rv.parseResult!!.signatureStatus != PacketSignatureStatus.PACKET_SIGNATURE_VALID) {
            Timber.e("Unable to parse message payload: Err: ${rv?.parseResult?.err}")
            return MessageRepository.MessageUnlockResult(null, false, 0, false, false, null)
        }

        if (addTags) {
            val seshKeyIdentifierCandidate = rv.parseResult!!.keyExchange.keyId
            // A negative key ID cannot name a stored key pair; the ID is still returned so the
            // caller can see which value was rejected.
            if (seshKeyIdentifierCandidate < 0) {
                Timber.e("Unable to decrypt message, invalid key ID: $seshKeyIdentifierCandidate")
                return MessageRepository.MessageUnlockResult(null, true, seshKeyIdentifierCandidate, true, false, null)
            }

            // Looks up the local key pair whose identifier matches the key ID the sender used in
            // the key exchange.
            val kpe = session.keyPairRepository.getKeyPairWithIdentifier(seshKeyIdentifierCandidate)
            var kpeLogMsg: String? = null
            // A missing key pair is logged through logKeyPairError and its message is returned
            // with the result; no key pair is consumed because none exists.
            if (kpe == null) {
                kpeLogMsg = logKeyPairError(
                    session,
                    inbox.srvMsgID,
                    inbox.sender!!,
                    inbox.senderApp!!,
                    addTags,
                    seshKeyIdentifierCandidate,
                    kpe,
                    true,
                    false,
                    false)
                return MessageRepository.MessageUnlockResult(null, true, seshKeyIdentifierCandidate, true, false, kpeLogMsg)
            }

            // An expired key that is not a fallback only produces a log message; decryption still
            // goes ahead. That message is returned only if decoding later fails, because the
            // success path returns null in its place.
            if (kpe.isExpired && !kpe.fallback) {
                kpeLogMsg = logKeyPairError(
                    session,
                    inbox.srvMsgID,
                    inbox.sender!!,
                    inbox.senderApp!!,
                    addTags,
                    seshKeyIdentifierCandidate,
                    kpe,
                    false,
                    true,
                    false)
            }

            // The private key is stored encrypted and is first deciphered with the session's
            // crypto context; if that fails, the key pair is consumed with true before returning.
            val keyData = SelrofenCryptoExtensions.decipherLocal(session.cryptoContext, kpe.privateKeyEncrypted!!)
                ?: run {
                    Timber.e("Unable to decrypt message, could not decrypt key data")
                    session.keyPairFactory.consumeKeyPair(kpe, true)
                    kpeLogMsg = logKeyPairError(
                        session,
                        inbox.srvMsgID,
                        inbox.sender!!,
                        inbox.senderApp!!,
                        addTags,
                        seshKeyIdentifierCandidate,
                        kpe,
                        false,
                        false,
                        true)
                    return MessageRepository.MessageUnlockResult(null, true, seshKeyIdentifierCandidate, true, false, kpeLogMsg)
                }

            // Builds the EC key object from the deciphered values; a null key takes the same
            // consume-and-log exit as a failed decipher.
            val key = SelrofenCryptoExtensions.ecKeyFromValues(keyData, true)
                ?: run {
                    Timber.e("Unable to decrypt message, could not generate key data")
                    session.keyPairFactory.consumeKeyPair(kpe, true)
                    kpeLogMsg = logKeyPairError(
                        session,
                        inbox.srvMsgID,
                        inbox.sender!!,
                        inbox.senderApp!!,
                        addTags,
                        seshKeyIdentifierCandidate,
                        kpe,
                        false,
                        false,
                        true)
                    return MessageRepository.MessageUnlockResult(null, true, seshKeyIdentifierCandidate, true, false, kpeLogMsg)
                }

            // Decode the packet with the private key from the key pair entry
            val result = session.cryptoContext.decodePacket(rv, key)

            // On success the key pair is consumed with false, and the decode context is built from
            // the serialized payload key, the channel tag bytes turned into a String, the content
            // type, the TTL and bor settings, and the body.
            if (result != null && result.err == DecodeError.E_SUCCESS) {
                session.keyPairFactory.consumeKeyPair(kpe, false)

                val dc = MessageRepository.DecodeContext(
                    result.payloadKey.serialize(),
                    String(result.decryptedPayload.meta.channelTag),
                    result.decryptedPayload.meta.contentType,
                    result.decryptedPayload.meta.ephemeralitySettings.ttl,
                    result.decryptedPayload.meta.ephemeralitySettings.bor,
                    result.decryptedPayload.body
                )

                Timber.d("Unlocked message in ${System.currentTimeMillis() - startTime}ms")
                return MessageRepository.MessageUnlockResult(dc, false, 0, false, false, null)
            }

            // Reached on any decode failure: the key pair is consumed with true whether the result
            // is null or carries an error code.
            session.keyPairFactory.consumeKeyPair(kpe, true)

            // Only a null result writes a new log message; a non-null result with an error code
            // keeps any message already set by the expiry check above.
            if (result == null) {
                kpeLogMsg = logKeyPairError(
                    session,
                    inbox.srvMsgID,
                    inbox.sender!!,
                    inbox.senderApp!!,
                    addTags,
                    seshKeyIdentifierCandidate,
                    kpe,
                    false,
                    false,
                    true)
            }

            // swigValue gives the numeric error code; when result is null the safe calls print
            // "null".
            Timber.e("Unable to decrypt payload. Err: ${result?.err?.swigValue()}")
            // Unlike the earlier key-pair exits, this one passes kpe.fallback as the fifth field.
            return MessageRepository.MessageUnlockResult(null, true, seshKeyIdentifierCandidate, false, kpe.fallback, kpeLogMsg)
        } else {
            //check cached key

            val key = CipherKey.fromBuffer(inbox.cachedKey)
            // The cached key is rebuilt from its stored bytes; if it cannot be rebuilt the message
            // is rejected without touching any key pair.
            if (key == null) {
                Timber.e("Unable to decrypt message, could not generate outbox key data")
                return MessageRepository.MessageUnlockResult(null, false, 0, true, false, null)
            }

            // Decrypts the parsed encrypted payload directly with the cached key; here the
            // serialized cached key itself becomes the payload key in the decode context.
            val payload = Payload.fromCiphertext(rv.parseResult!!.encPayload, key)?.let{ payload ->
                MessageRepository.DecodeContext(
                    key.serialize(),
                    String(payload.meta.channelTag),
                    payload.meta.contentType,
                    payload.meta.ephemeralitySettings.ttl,
                    payload.meta.ephemeralitySettings.bor,
                    payload.body
                )
            } ?: run {
                Timber.e("Unable to decrypt message, could not decrypt payload")
                // Cached-key failures report key ID 0 because no key exchange was read on this
                // path.
                return MessageRepository.MessageUnlockResult(null, true, 0, false, false, null)
            }

            // Timing covers the whole method, including the identity chain and the packet parse.
            Timber.d("Unlocked message in ${System.currentTimeMillis() - startTime}ms")
            return MessageRepository.MessageUnlockResult(payload, false, 0, false, false, null)
        }
    }

    /**
     * Looks up by the row's _id; when no row matches or its payload is empty, first(Optional())
     * emits an empty Optional instead of an error.
     */
    override fun getMessage(id: Int): Single<Optional<SelrofenMessageInterface>> {
        return queryDatabase("_id = ?", arrayOf(id.toString()))
            .map { message -> Optional(message) }
            .first(Optional())
    }

    /**
     * Same lookup as above but by the messageID column; if several rows matched, the newest under
     * the default sort would win.
     */
    override fun getMessage(id: String): Single<Optional<SelrofenMessageInterface>> {
        return queryDatabase("messageID = ?", arrayOf(id))
            .map { message -> Optional(message) }
            .first(Optional())
    }

    /**
     * Clause fragments and arguments are appended in matching order. For example, vGroupID "g",
     * query "hi", includeFiles false and starredOnly true give the arguments g, %hi%, the text
     * type, the location type and "1".
     */
    override fun searchMessages(
        vGroupID: String?,
        query: String,
        starredOnly: Boolean,
        includeFiles: Boolean): Flowable<SelrofenMessageInterface> {
        // Add SQL clause
        val clause = StringBuilder()

        // A null or empty vGroupID drops the conversation filter, so every conversation is
        // searched.
        if (!vGroupID.isNullOrEmpty()) {
            clause.append("vGroupID = ? AND ")
        }

        // An empty query drops the text filter entirely rather than matching the empty string.
        if (query.isNotEmpty()) {
            clause.append("cachedText LIKE ? AND ")
        }

        clause.append("messagePayload IS NOT NULL")

        // Text Search and file search
        clause.append(" AND (")
            .append("messageType = ?")

        // The file-share type joins the OR group of allowed types only when includeFiles is set;
        // text and location are always allowed.
        if (includeFiles) {
            clause.append("OR messageType = ?")
        }

        // Location Search
        clause.append("OR messageType = ?")
            .append(")")

        // The starred flag is matched against the argument "1" added below.
        if (starredOnly) {
            clause.append(" AND isStarred = ?")
        }

        // Add SQL args
        val argsList = ArrayList<String>()
        if (!vGroupID.isNullOrEmpty()) {
            argsList.add(vGroupID)
        }
        if (query.isNotEmpty()) {
            // Wrapping the query in % makes LIKE a substring match; a % or _ typed by the user
            // also acts as a LIKE wildcard.
            argsList.add("%$query%")
        }
        argsList.add(SelrofenMsgType.SELROFEN_MSGTYPE_TXT.msgTypeString)
        if (includeFiles) {
            argsList.add(SelrofenMsgType.SELROFEN_MSGTYPE_FILESHAREMESSAGE.msgTypeString)
        }
        argsList.add(SelrofenMsgType.SELROFEN_MSGTYPE_LOCATION_MESSAGE.msgTypeString)
        if (starredOnly) {
            argsList.add(1.toString())
        }

        return queryDatabase(clause.toString(), argsList.toTypedArray())
    }

    /**
     * Unlike searchMessages, the text filter is always applied here; an empty query becomes "%%",
     * which matches any non-null cachedText.
     */
    override fun searchFileMessages(
        vGroupID: String?,
        query: String,
        starredOnly: Boolean): Flowable<SelrofenMessageInterface> {
        // Add SQL clause
        val clause = StringBuilder()

        // As elsewhere, a null or empty vGroupID searches all conversations.
        if (!vGroupID.isNullOrEmpty()) {
            clause.append("vGroupID = ? AND ")
        }

        clause.append("cachedText LIKE ?")
            .append(" AND messagePayload IS NOT NULL")
            .append(" AND messageType = ?")

        if (starredOnly) {
            clause.append(" AND isStarred = ?")
        }

        // Add SQL args
        val argsList = ArrayList<String>()
        if (!vGroupID.isNullOrEmpty()) {
            argsList.add(vGroupID)
        }
        argsList.add("%$query%")
        argsList.add(SelrofenMsgType.SELROFEN_MSGTYPE_FILESHAREMESSAGE.msgTypeString)
        if (starredOnly) {
            argsList.add(1.toString())
        }

        return queryDatabase(clause.toString(), argsList.toTypedArray())
    }

    /**
     * Only null means all messages here; an empty string is still used as a vGroupID filter,
     * unlike the methods that test isNullOrEmpty.
     */
    override fun getMessages(vGroupID: String?): Flowable<SelrofenMessageInterface> {
        return vGroupID?.let {
            queryDatabase("vGroupID = ?", arrayOf(vGroupID))
        } ?: queryDatabase()
    }

    /**
     * Filters to one message type, optionally within one conversation, newest first under the
     * default sort.
     */
    override fun getMessages(vGroupID: String?, type: SelrofenMsgType): Flowable<SelrofenMessageInterface> {
        val clause = StringBuilder()

        if (!vGroupID.isNullOrEmpty()) {
            clause.append("vGroupID = ? AND ")
        }

        clause.append("messageType = ?")
            .append(" AND messagePayload IS NOT NULL")

        val argsList = ArrayList<String>()
        if (!vGroupID.isNullOrEmpty()) {
            argsList.add(vGroupID)
        }
        argsList.add(type.msgTypeString)

        return queryDatabase(clause.toString(), argsList.toTypedArray())
    }

    /**
     * Paging is done by appending LIMIT and OFFSET to the sort string, which queryDatabase passes
     * as the ORDER BY argument. For example, count 20 and offset 40 return rows 41 to 60, newest
     * first. Rows with an empty payload are then skipped, so a page can hold fewer than count
     * messages.
     */
    override fun getMessages(vGroupID: String?, count: Int, offset: Int): Flowable<SelrofenMessageInterface> {
        val clause = StringBuilder()

        if (!vGroupID.isNullOrEmpty()) {
            clause.append("vGroupID = ? AND ")
        }

        // Six types are excluded, and their six arguments are added below in the same order as
        // these six placeholders.
        clause.append("messageType != ?")
            .append(" AND messageType != ?")
            .append(" AND messageType != ?")
            .append(" AND messageType != ?")
            .append(" AND messageType != ?")
            .append(" AND messageType != ?")
            .append(" AND messagePayload IS NOT NULL")

        val argsList = ArrayList<String>()
        if (!vGroupID.isNullOrEmpty()) {
            argsList.add(vGroupID)
        }
        argsList.add(SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF.msgTypeString)
        argsList.add(SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF.msgTypeString)
        argsList.add(SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_SYNCDELETEMESSAGE.msgTypeString)
        argsList.add(SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MESSAGEATTRIBUTEMESSAGE.msgTypeString)
        argsList.add(SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE.msgTypeString)
        argsList.add(SelrofenMsgType.SELROFEN_MSGTYPE_REACTION_MESSAGE.msgTypeString)

        return queryDatabase(clause.toString(), argsList.toTypedArray(), sort = "timestamp DESC, timestampUsec DESC LIMIT $count OFFSET $offset")
    }

    override fun getMessagesByType(vGroupID: String, vararg types: SelrofenMsgType): Flowable<SelrofenMessageInterface> {
        // With no types the OR group would have an opening parenthesis missing, so an empty
        // Flowable is returned without querying.
        if (types.isEmpty()) return Flowable.empty()

        // Add SQL clause
        val clause = StringBuilder().apply {
            append("vGroupID = ?")

            // Only the index is used: it decides whether a placeholder opens the group or joins it
            // with OR. For two types the clause reads "vGroupID = ? AND (messageType = ? OR
            // messageType = ?) AND messagePayload IS NOT NULL".
            for ((index) in types.withIndex()) {
                if (index == 0) {
                    append(" AND (messageType = ?")
                } else {
                    append(" OR messageType = ?")
                }
            }

            append(")")

            append(" AND messagePayload IS NOT NULL")
        }

        // Add SQL args
        val argsList = ArrayList<String>().apply {
            add(vGroupID)
            // One argument per type, in the same order as the placeholders built above.
            addAll(types.map { it.msgTypeString })
        }

        return queryDatabase(clause.toString(), argsList.toTypedArray(), sort = "timestamp DESC, timestampUsec DESC")
    }

    /**
     * Only text messages flagged with isUserMentioned = 1 count as mentions; LIMIT and OFFSET are
     * carried in the sort string as in the paged getMessages.
     */
    override fun getMentionMessages(vGroupID: String?, count: Int, offset: Int, unreadOnly: Boolean): Flowable<SelrofenMessageInterface> {
        val clause = StringBuilder()

        if (!vGroupID.isNullOrEmpty()) {
            clause.append("vGroupID = ? AND ")
        }

        if (unreadOnly) {
            clause.append("readState == ? AND ")
        }

        clause.append("messageType == ?")
            .append(" AND isUserMentioned = 1")

        val argsList = ArrayList<String>()
        if (!vGroupID.isNullOrEmpty()) {
            argsList.add(vGroupID)
        }
        if (unreadOnly) {
            // readState is stored as the enum ordinal, so UNREAD is passed as its ordinal number
            // in text form.
            argsList.add(SelrofenMessage.ReadState.UNREAD.ordinal.toString())
        }
        argsList.add(SelrofenMsgType.SELROFEN_MSGTYPE_TXT.msgTypeString)

        return queryDatabase(clause.toString(), argsList.toTypedArray(), sort = "timestamp DESC, timestampUsec DESC LIMIT $count OFFSET $offset")
    }

    /**
     * Uses the same clause and arguments as getMentionMessages without paging. It counts raw rows
     * and never checks the payload, so it can exceed the number of messages that
     * getMentionMessages would emit.
     */
    override fun getMentionMessagesCount(vGroupID: String?, unreadOnly: Boolean): Single<Int> {
        val clause = StringBuilder()

        if (!vGroupID.isNullOrEmpty()) {
            clause.append("vGroupID = ? AND ")
        }

        if (unreadOnly) {
            clause.append("readState == ? AND ")
        }

        clause.append("messageType == ?")
            .append(" AND isUserMentioned = 1")

        val argsList = ArrayList<String>()
        if (!vGroupID.isNullOrEmpty()) {
            argsList.add(vGroupID)
        }
        if (unreadOnly) {
            argsList.add(SelrofenMessage.ReadState.UNREAD.ordinal.toString())
        }
        argsList.add(SelrofenMsgType.SELROFEN_MSGTYPE_TXT.msgTypeString)

        return countQueryDatabase(clause.toString(), argsList.toTypedArray(), sort = "timestamp DESC, timestampUsec DESC")
    }

    /**
     * The timestamp bound is inclusive, and the same six types as in the paged getMessages are
     * excluded.
     */
    override fun getNewMessages(vGroupID: String?, timestamp: Long): Flowable<SelrofenMessageInterface> {
        val clause = StringBuilder()

        if (!vGroupID.isNullOrEmpty()) {
            clause.append("vGroupID = ? AND ")
        }

        clause.append("timestamp >= ?")
            .append(" AND messageType != ?")
            .append(" AND messageType != ?")
            .append(" AND messageType != ?")
            .append(" AND messageType != ?")
            .append(" AND messageType != ?")
            .append(" AND messageType != ?")
            .append(" AND messagePayload IS NOT NULL")

        val argsList = ArrayList<String>()
        if (!vGroupID.isNullOrEmpty()) {
            argsList.add(vGroupID)
        }
        argsList.add(timestamp.toString())
        argsList.add(SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF.msgTypeString)
        argsList.add(SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF.msgTypeString)
        argsList.add(SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_SYNCDELETEMESSAGE.msgTypeString)
        argsList.add(SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_MESSAGEATTRIBUTEMESSAGE.msgTypeString)
        argsList.add(SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE.msgTypeString)
        argsList.add(SelrofenMsgType.SELROFEN_MSGTYPE_REACTION_MESSAGE.msgTypeString)

        return queryDatabase(clause.toString(), argsList.toTypedArray())
    }

    /**
     * SQL narrows the rows to unsent file-share messages, oldest first; whether a row is a
     * screenshot can only be learned by parsing its payload, which the filter below does.
     */
    override fun getUnsentScreenshotMessages(): Flowable<SelrofenMessageInterface> {
        // Add SQL clause
        val clause = StringBuilder()

        // Screenshot Messages
        clause.append("messageType = ?")

        clause.append(" AND sentState == ?")
            .append(" AND messagePayload IS NOT NULL")

        // Add SQL args
        val argsList = ArrayList<String>().apply {
            add(SelrofenMsgType.SELROFEN_MSGTYPE_FILESHAREMESSAGE.msgTypeString)
            add(SelrofenMessage.SentState.UNSENT.ordinal.toString())
        }

        return queryDatabase(clause.toString(), argsList.toTypedArray(), sort = "timestamp ASC, timestampUsec")
            .filter {
                var isScreenShot = false
                // A payload that fails to parse, or a file with no image or screenshot metadata,
                // leaves isScreenShot false, so that message is dropped rather than failing the
                // stream.
                try {
                    val body = MessageProto.MessageBody.parseFrom(it.messagePayload)
                    body?.file
                        ?.takeIf { it.hasImageMetadata() }
                        ?.let {
                            isScreenShot = it.imageMetadata?.hasScreenshotMeta() == true
                        }
                } catch (ignore: Exception) {}

                isScreenShot
            }
    }

    /**
     * Only call messages with a callEventID are returned; vGroupID and eventID each add a filter
     * only when non-empty.
     */
    override fun getActiveCallMessages(
        vGroupID: String?,
        eventID: String?,
        allMessages: Boolean): Flowable<SelrofenMessageInterface> {
        // Add SQL clause
        val clause = StringBuilder()

        // Call Message
        clause.append("messageType = ?")


        clause.append(" AND callEventID IS NOT NULL")
            .append(" AND messagePayload IS NOT NULL")

        if (!vGroupID.isNullOrEmpty()) {
            clause.append(" AND vGroupID == ?")
        }

        if (!eventID.isNullOrEmpty()) {
            clause.append(" AND callEventID == ?")
        }

        // Add SQL args
        val argsList = mutableListOf(SelrofenMsgType.SELROFEN_MSGTYPE_CALL_MESSAGE.msgTypeString)

        // The call type is already the first argument, so these optional arguments follow in the
        // same order as their clauses.
        if (!vGroupID.isNullOrEmpty()) {
            argsList.add(vGroupID)
        }
        if (!eventID.isNullOrEmpty()) {
            argsList.add(eventID)
        }

        return queryDatabase(clause.toString(), argsList.toTypedArray())
    }

    /**
     * Returns how many inbox messages were newly marked read. It returns 0 without changes when
     * the conversation is unknown, or when this message is already read and the conversation has
     * no unread messages.
     */
    override fun markMessageRead(
        message: SelrofenMessageInterface,
        readTime: Long,
        isLatest: Boolean,
        sendSyncEvent: Boolean
    ): Int {
        val convo = convoRepository.get(message.vGroupId) ?: return 0

        if (message.readState == SelrofenMessage.ReadState.READ && convo.unreadMessageCount == 0) {
            return 0
        }

        Timber.d("Marking message ${message.srvMsgID} as read with readTime $readTime and isLatest $isLatest")

        // Mark all previous messages as read
        val messageCount = markAllMessagesRead(
            vGroupID = convo.vGroupID,
            readTime = readTime,
            timestamp = message.msgTimestamp,
            usec = message.usec).blockingGet()

        // The mention count is taken after marking, so mentions that were just marked read are no
        // longer counted.
        val unreadMentionCount = getMentionMessagesCount(convo.vGroupID, true).blockingGet()

        Timber.d("Marked $messageCount messages as read")

        // Set last sent/read timestamp if needed
        convo.lastConvoReadTimestamp = TimeUnit.SECONDS.toMicros(readTime)
        convo.lastMessageReadTimestamp = message.fullTimestampMicros()

        convo.unreadMentionMessageCount = unreadMentionCount
        // Subtracting only the number of newly marked rows keeps unread messages newer than this
        // one counted; when isLatest is set, the clear below overrides this.
        convo.unreadMessageCount -= messageCount
        convo.refreshLastUserVisibleMessage()

        // Clear unread counter
        if (isLatest) {
            Timber.d("Clearing unread message count because we read the latest message")
            convo.clearUnreadMessageCount()
        }
        // Send convo in case someone else is waiting for an update
        convoRepository.add(convo)

        // Send a switchboard event for other clients
        if (sendSyncEvent && messageCount > 0) {
            // Other clients are told only when sendSyncEvent is set and at least one message
            // actually changed.
            Timber.i("Sending switchboard message read event")
            SelrofenCore.coreContext.switchboard.sendReadEvent(message.vGroupId, readTime, message.msgTimestamp, message.usec)
        }

        return messageCount
    }

    /**
     * The SQL bound timestamp <= ? is coarse. The filter below refines it with microseconds: for a
     * target of timestamp 100 and usec 500, a row at 100/400 or at 99 with any usec is marked, but
     * 100/600 is not. Unsupported and control message classes are never marked.
     */
    override fun markAllMessagesRead(
        vGroupID: String,
        readTime: Long,
        timestamp: Long,
        usec: Long): Single<Int> {
        // Add SQL clause
        val clause = StringBuilder()

        clause.append("vGroupID = ?")
            .append(" AND messageClass = ?")
            .append(" AND readState = ?")
            .append(" AND timestamp <= ?")

        // Add SQL args
        val argsList = ArrayList<String>().apply {
            add(vGroupID)
            // Message class 1 marks inbox messages
            add(SelrofenMessage.SELROFEN_INBOX_MSG_CLASS.toString())
            add(SelrofenMessage.ReadState.UNREAD.ordinal.toString())
            add(timestamp.toString())
        }

        return queryDatabase(clause.toString(), argsList.toTypedArray())
            .filter {
                (it.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_UNSUPPORTED
                    && it.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL)
                    && (it.msgTimestamp < timestamp
                    || (it.msgTimestamp == timestamp && it.usec <= usec))
            }
            .doOnEach {
                // doOnEach also receives the completion notification, whose value is null, so the
                // safe calls skip it; each message is saved one at a time.
                it.value?.setReadState(SelrofenMessage.ReadState.READ, readTime)
                it.value?.save()
            }
            .toList()
            .map { messages ->
                messages.size
            }
    }

    /**
     * Only conversations that are not syncing, not hidden and have unread messages or mentions are
     * handled; each has its latest message marked read with isLatest and sync events enabled.
     */
    override fun markAllConvosRead(readTime: Long): Completable {
        val convosToMark = convoRepository.getCache()
            .filter {
                !it.isSyncing
                        && !it.isHidden
                        && (it.unreadMessageCount > 0 || it.unreadMentionMessageCount > 0)
            }

        val singles = convosToMark
            .map { convo ->
                getLatestMessage(convo.vGroupID)
                    .map { message ->
                        if (message.value != null) {
                            // markMessageRead blocks inside this map, so the work for each
                            // conversation runs when its Single is subscribed.
                            markMessageRead(message.value, readTime, true, true)
                        } else {
                            0
                        }
                    }
            }

        // concat subscribes to the Singles one after another, so conversations are marked in order
        // and nothing runs until the Completable is subscribed; the per-conversation counts are
        // discarded.
        return Single.concat(singles)
            .ignoreElements()
    }

    override fun getLatestMessage(vGroupID: String): Single<Optional<SelrofenMessageInterface>> {
        // limit 1 with the default newest-first sort yields the newest message with a non-empty
        // payload, of any type, including control types.
        return queryDatabase("vGroupID = ?", arrayOf(vGroupID), limit = 1)
            .map { message -> Optional(message) }
            .first(Optional())
    }

    override fun getSentMessage(uploadMSN: Long): Single<Optional<SelrofenMessageInterface>> {
        // uploadMSN is matched as text through the argument array.
        return queryDatabase("uploadMSN = ?", arrayOf(uploadMSN.toString()))
            .map { message -> Optional(message) }
            .first(Optional())
    }

    /**
     * Both ends of the range are inclusive; an empty range whose first is above its last matches
     * no rows. Results are ordered by uploadMSN, not by time.
     */
    override fun getSentMessages(uploadMSNRange: LongRange): Flowable<SelrofenMessageInterface> {
        val clause = StringBuilder()
            .append("uploadMSN >= ?")
            .append(" AND uploadMSN <= ?")

        val argsList = ArrayList<String>().apply {
            add(uploadMSNRange.first.toString())
            add(uploadMSNRange.last.toString())
        }

        return queryDatabase(clause.toString(), argsList.toTypedArray(), sort = "uploadMSN ASC")
    }

    /* *** Private *** */

    private fun queryDatabase(
        clause: String? = null,
        args: Array<String>? = null,
        sort: String? = "timestamp DESC, timestampUsec DESC",
        limit: Int = -1): Flowable<SelrofenMessageInterface> {
        // Builds a cold Flowable: the query runs on each subscription, on the subscribing thread.
        // The clause and args must hold the same number of placeholders and values, and sort is
        // passed to SQLite as the ORDER BY argument, which is why callers can append LIMIT to it.
        Timber.d("Querying database with claus: $clause")
        Timber.d("Querying database with args: ${args?.joinToString()}")
        Timber.d("Querying database with sort: $sort")
        Timber.d("Querying database with limit: $limit")

        // Only _id and messageClass are read here. Each row is turned into a SelrofenInbox or
        // SelrofenOutbox by _id, and messageClass 1 selects the inbox type.
        return Flowable.create<SelrofenMessageInterface>({ subscriber ->
            val cursor = database.query(
                "Selrofen_Message",
                arrayOf("_id", "messageClass"),
                clause,
                args,
                null,
                null,
                sort
            )
            // This count includes rows that will be skipped below for an empty payload.
            Timber.d("Found ${cursor.count} messages")

            // With no rows the loop is skipped and the Flowable completes empty.
            if (cursor.moveToFirst()) {
                var count = 0
                do {
                    // Message class 1 is an inbox message, anything else an outbox message
                    val message: SelrofenMessage = if (cursor.getInt(cursor.getColumnIndexOrThrow("messageClass")) == SelrofenMessage.SELROFEN_INBOX_MSG_CLASS) {
                        SelrofenInbox(cursor.getInt(cursor.getColumnIndexOrThrow("_id")))
                    } else {
                        SelrofenOutbox(cursor.getInt(cursor.getColumnIndexOrThrow("_id")))
                    }

                    // Rows with a null or empty payload are neither emitted nor counted toward
                    // limit.
                    if (message.messagePayload?.isNotEmpty() == true) {
                        subscriber.onNext(message)
                        count++
                    } else {
                        Timber.e("Skipping message because it has no message payload")
                    }

                    // A limit of 0 or below, including the default -1, means no limit. The loop
                    // stops once limit messages have been emitted, when the cursor has no next
                    // row, or when the subscriber has cancelled; with limit 1 it stops right after
                    // the first emitted message.
                    if ((limit > 0 && count == limit)
                        || (!cursor.moveToNext() || subscriber.isCancelled)) {
                        break
                    }
                } while (true)
            }
            cursor.close()

            // The BUFFER strategy queues every emitted message if the downstream requests fewer
            // than are produced.
            subscriber.onComplete()
        }, BackpressureStrategy.BUFFER)
    }

    /**
     * Only the row count of the cursor is used, so sort has no effect on the result, and payloads
     * are not checked the way queryDatabase checks them.
     */
    private fun countQueryDatabase(
        clause: String? = null,
        args: Array<String>? = null,
        sort: String? = "timestamp DESC, timestampUsec DESC"): Single<Int> {
        Timber.d("Querying database with claus: $clause")
        Timber.d("Querying database with args: ${args?.joinToString()}")
        Timber.d("Querying database with sort: $sort")

        return Single.create<Int> { emitter ->
            val cursor = database.query(
                "Selrofen_Message",
                arrayOf("_id", "messageClass"),
                clause,
                args,
                null,
                null,
                sort
            )
            // The count is read before closing the cursor because it cannot be read afterwards.
            val size: Int = cursor.count
            cursor.close()
            Timber.d("Found $size messages")
            emitter.onSuccess(size)
        }
    }

}
