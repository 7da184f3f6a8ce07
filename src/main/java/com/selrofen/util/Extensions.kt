/*
 * Gathers helpers used across the client: logging and bug reports for network and key-pair
 * failures, structural checks on protobuf message payloads, mention detection, zlib compression of
 * byte arrays, chaining Rx disposables into a CompositeDisposable, building crypto identities for
 * a user and an app, updating reaction lists, and small string conversions for certificates and
 * domains. The functions keep no state of their own. The message checks parse messagePayload with
 * MessageBody.parseFrom on every call. The identity helpers read the active session's crypto
 * context from SelrofenCore, and generateIdentities builds the user identity before the app
 * identity.
 */
package com.selrofen.util

import com.lanbetro.SelrofenCore
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenApp
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenKeyPair
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.crypto.Context
import com.selrofen.crypto.Identity
import com.selrofen.crypto.IdentityChain
import com.selrofen.crypto.IdentityType
import com.selrofen.networking.model.SelrofenResponse
import com.selrofen.proto.MessageProto.MessageBody
import com.selrofen.sdk.SelrofenCryptoExtensions
import com.selrofen.session.Session
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.zip.Deflater
import java.util.zip.DeflaterOutputStream
import java.util.zip.Inflater
import java.util.zip.InflaterOutputStream
import timber.log.Timber

/**
 * Logs in two levels: the error line carries only the throwable's simple class name, while the
 * full throwable and its stack trace go out only at debug level.
 */
fun logNetworkError(e: Throwable) {
    Timber.e("Received network error: ${e::class.java.simpleName}")
    Timber.d(e)
}

/**
 * [logNetworkError] for callers that write it on the throwable.
 */
@JvmName("logNetworkErrorOf")
fun Throwable.logNetworkError() = logNetworkError(this)

/**
 * Builds one summary line for a key-pair problem, logs it at debug level, files it as a bug report
 * and returns it. The prefix is picked in the order missing, expired, failed, but the report route
 * is picked in the order failed, missing, other. With keyPairMissing and keyPairFailed both true,
 * the text starts "KeyPair was missing" yet goes through reportDecryptionError. With
 * keyPairExpired alone, or with no flag set, it goes through reportKeyPairError, and a call with
 * no flag gets no prefix. A null keyPair prints "null" for the fallback and expiration fields.
 */
fun logKeyPairError(session: Session, messageID: String, sender: SelrofenUserInterface, app: SelrofenApp, isInbox: Boolean, eccID: Long, keyPair: SelrofenKeyPair? = null, keyPairMissing: Boolean = false, keyPairExpired: Boolean = false, keyPairFailed: Boolean = false): String {
    val logMessage = StringBuilder()
    if (keyPairMissing) {
        logMessage.append("KeyPair was missing from the database. ")
    } else if (keyPairExpired) {
        logMessage.append("Previously expired key was used. ")
    } else if (keyPairFailed) {
        logMessage.append("Failed to decrypt message. ")
    }
    // Everything from here on is written for every call whatever the flags, so the sender and
    // receiver ids and the key-pair id are always in the report.
    logMessage.append("Inbox: $isInbox, ")
    logMessage.append("Message ID: $messageID, ")
    logMessage.append("Sender userID: ${sender.serverIdHash}, ")
    logMessage.append("Sender appID: ${app.serverAppID}, ")
    logMessage.append("Receiver userID: ${session.usernameHash}, ")
    logMessage.append("Receiver appID: ${session.appID}, ")
    logMessage.append("KeyPair ID: $eccID, ")
    logMessage.append("KeyPair isFallback: ${keyPair?.fallback}, ")
    logMessage.append("KeyPair expiration: ${keyPair?.expiration}")

    val logString = logMessage.toString()
    Timber.d(logString)
    // All three report helpers below wrap the text in a plain Exception and pass it to
    // SelrofenBugReporter. Only the named route differs.
    when {
        keyPairFailed -> reportDecryptionError(logString)
        keyPairMissing -> reportKeyPairMissingError(logString)
        else -> reportKeyPairError(logString)
    }
    return logString.toString()
}

private fun reportKeyPairError(logMessage: String) {
    SelrofenBugReporter.report(Exception(logMessage))
}

private fun reportKeyPairMissingError(logMessage: String) {
    SelrofenBugReporter.report(Exception(logMessage))
}

private fun reportDecryptionError(logMessage: String) {
    SelrofenBugReporter.report(Exception(logMessage))
}

/**
 * Wraps the response's numeric apiCode in a SelrofenAPICode. The generic bound lets this work on
 * any SelrofenResponse subtype without a cast.
 */
internal fun <T : SelrofenResponse> T.toSelrofenAPICode(): SelrofenAPICode {
    return SelrofenAPICode(apiCode)
}

/**
 * Returns false only for payloads that cannot be used: a null payload, bytes that fail to parse,
 * an unset or null content case, or a required field missing for the content kind. Fields treated
 * as optional are logged with Timber.w and the check goes on. Content cases not listed in the when
 * fall into the empty else and count as valid.
 */
internal fun SelrofenMessageInterface.isValid(): Boolean {
    if (messagePayload == null) {
        Timber.e("Missing message payload")
        return false
    }
    // Any parse exception is logged and ends the check with false, so callers never see the
    // exception.
    val messageBody = try {
        MessageBody.parseFrom(messagePayload)
    } catch (e: Exception) {
        Timber.e(e)
        return false
    }
    // A missing sender name or an empty target list (neither the old nor the v2 target field has
    // entries) only logs a warning. Such a message can still pass.
    if (!messageBody.hasSenderUserName()) {
        Timber.w("Message with type %s is missing its sender username: %s",
                 messageType.msgTypeString,
                 srvMsgID)
    }
    if (messageBody.targetUsersCount == 0 && messageBody.targetUsersv2Count == 0) {
        Timber.w("Message with type %s is missing its target users: %s", messageType.msgTypeString, srvMsgID)
    }
    // The elvis branch covers a null contentCase. CONTENT_NOT_SET is handled as its own case
    // further down, with the same outcome.
    when (messageBody.contentCase ?: run {
        Timber.e("Invalid contentCase on message protobuf for message %s", srvMsgID)
        return false
    }) {
        MessageBody.ContentCase.TEXT -> {
            if (!messageBody.hasText()) {
                Timber.e("Text message is missing its content: %s", srvMsgID)
                return false
            }
            if (!messageBody.text.hasText()) {
                Timber.e("Text message is missing its content text: %s", srvMsgID)
                return false
            }
        }
        MessageBody.ContentCase.LOCATION -> {
            if (!messageBody.hasLocation()) {
                Timber.e("Location message is missing its content: %s", srvMsgID)
                return false
            }
            if (!messageBody.location.hasLongitude()) {
                Timber.e("Location message is missing its longitude: %s", srvMsgID)
                return false
            }
            if (!messageBody.location.hasLatitude()) {
                Timber.e("Location message is missing its latitude: %s", srvMsgID)
                return false
            }
        }
        MessageBody.ContentCase.FILE -> {
            if (!messageBody.hasFile()) {
                Timber.e("File message is missing its content: %s", srvMsgID)
                return false
            }
            // A file message needs metadata with a guid, hash, mimetype and key. Name, comment and
            // any image or audio details only log warnings.
            if (!messageBody.file.hasFileMetadata()) {
                Timber.e("File message is missing its file metadata: %s", srvMsgID)
                return false
            }
            if (!messageBody.file.fileMetadata.hasGuid()) {
                Timber.e("File message is missing its file guid: %s", srvMsgID)
                return false
            }
            if (!messageBody.file.fileMetadata.hasFileHash()) {
                Timber.e("File message is missing its file hash: %s", srvMsgID)
                return false
            }
            if (!messageBody.file.fileMetadata.hasMimetype()) {
                Timber.e("File message is missing its file mimetype: %s", srvMsgID)
                return false
            }
            if (!messageBody.file.fileMetadata.hasKey()) {
                Timber.e("File message is missing its file key: %s", srvMsgID)
                return false
            }
            if (!messageBody.file.fileMetadata.hasName()) {
                Timber.w("File message is missing its file name: %s", srvMsgID)
            }
            if (!messageBody.file.fileMetadata.hasComment()) {
                Timber.w("File message is missing its file comment: %s", srvMsgID)
            }
            if (messageBody.file.hasImageMetadata()) {
                if (!messageBody.file.imageMetadata.hasWidth()) {
                    Timber.w("File message is missing its image width: %s", srvMsgID)
                }
                if (!messageBody.file.imageMetadata.hasHeight()) {
                    Timber.w("File message is missing its image height: %s", srvMsgID)
                }
                messageBody.file.imageMetadata.hasScreenshotMeta()
            }
            if (messageBody.file.hasAudioMetadata()) {
                if (!messageBody.file.audioMetadata.hasDuration()) {
                    Timber.w("File message is missing its audio duration: %s", srvMsgID)
                }
            }
        }
        MessageBody.ContentCase.KEYVERIFY -> {
            if (!messageBody.hasKeyVerify()) {
                Timber.e("KeyVerify message is missing its content: %s", srvMsgID)
                return false
            }
            // In a KeyVerify body the sub-fields are logged at error level but none of them
            // returns false. Once the keyVerify part itself is present, the message passes.
            if (!messageBody.keyVerify.hasAccept()) {
                Timber.e("KeyVerify message is missing its accept: %s", srvMsgID)
            }
            if (!messageBody.keyVerify.hasReply()) {
                Timber.e("KeyVerify message is missing its reply: %s", srvMsgID)
            }
            if (!messageBody.keyVerify.hasKey()) {
                Timber.e("KeyVerify message is missing its key: %s", srvMsgID)
            }
            if (!messageBody.keyVerify.hasVerifiedKey()) {
                Timber.e("KeyVerify message is missing its verified key: %s", srvMsgID)
            }
            if (!messageBody.keyVerify.hasVideoHash()) {
                Timber.e("KeyVerify message is missing its video hash: %s", srvMsgID)
            }
            if (!messageBody.keyVerify.hasPostponedIDHash()) {
                Timber.e("KeyVerify message is missing its postponed ID hash: %s", srvMsgID)
            }
        }
        MessageBody.ContentCase.CONTROL -> {
            if (!messageBody.hasControl()) {
                Timber.e("Control message is missing its content: %s", srvMsgID)
                return false
            }
            when {
                messageBody.control.hasUpdate() -> {
                    if (!messageBody.control.update.hasJustCreated()) {
                        Timber.w("Control message is missing its update just created flag: %s", srvMsgID)
                    }
                    // Empty added, deleted or changes lists are normal for many updates, so they
                    // only warn. The active member list, by contrast, must have at least one
                    // entry.
                    if (messageBody.control.update.addedMembersCount == 0) {
                        Timber.w("Control message is missing its update added members: %s", srvMsgID)
                    }
                    if (messageBody.control.update.deletedMembersCount == 0) {
                        Timber.w("Control message is missing its update deleted members: %s", srvMsgID)
                    }
                    if (messageBody.control.update.changesCount == 0) {
                        Timber.w("Control message is missing its changes")
                    }
                    if (messageBody.control.update.activeMembersCount == 0) {
                        Timber.e("Control message is missing its update active members: %s", srvMsgID)
                        return false
                    }
                    // Each active member must carry an id hash, and the first member without one
                    // fails the whole message. The index i is logged because there is no hash to
                    // name that member by. Name, public key and master flag only warn.
                    for ((i, member) in messageBody.control.update.activeMembersList.withIndex()) {
                        if (!member.hasIdhash()) {
                            Timber.e("Control message active member %d is missing its id hash: %s", i, srvMsgID)
                            return false
                        }
                        if (!member.hasName()) {
                            Timber.w("Control message active member %s is missing its name: %s", member.idhash, srvMsgID)
                        }
                        if (!member.hasPubkey()) {
                            Timber.w("Control message active member %s is missing its pub key: %s", member.idhash, srvMsgID)
                        }
                        if (!member.hasMaster()) {
                            Timber.w("Control message active member %s is missing its master flag: %s", member.idhash, srvMsgID)
                        }
                    }
                    // Update settings are required and must hold a title and a ttl. Description
                    // and bor are optional.
                    if (!messageBody.control.update.hasSettings()) {
                        Timber.e("Control message is missing its settings: %s", srvMsgID)
                        return false
                    }
                    if (!messageBody.control.update.settings.hasTitle()) {
                        Timber.e("Control message is missing its settings name: %s", srvMsgID)
                        return false
                    }
                    if (!messageBody.control.update.settings.hasDesc()) {
                        Timber.w("Control message is missing its settings description: %s", srvMsgID)
                    }
                    if (!messageBody.control.update.settings.hasTtl()) {
                        Timber.e("Control message is missing its settings ttl: %s", srvMsgID)
                        return false
                    }
                    if (!messageBody.control.update.settings.hasBor()) {
                        Timber.w("Control message is missing its settings bor: %s", srvMsgID)
                    }
                }
                messageBody.control.hasDeleteMsgRequest() -> {
                    if (!messageBody.control.deleteMsgRequest.hasMsgID()) {
                        Timber.e("Control message is missing its delete request msg ID: %s", srvMsgID)
                        return false
                    }
                    if (!messageBody.control.deleteMsgRequest.hasIsRecallMsg()) {
                        Timber.w("Control message is missing its delete request recall msg flag: %s", srvMsgID)
                    }
                }
                messageBody.control.hasRecoveryRequest() -> {
                    if (!messageBody.control.recoveryRequest.hasRefid()) {
                        Timber.w("Control message is missing its recovery request ref ID: %s", srvMsgID)
                    }
                }
                messageBody.control.hasRecoveryResponse() -> {
                    // An empty responses list only logs an error and does not fail, because the
                    // loop below then has nothing to check. Each entry that is present must have
                    // msgid, sender user, sender app, timestamp, type and key.
                    if (messageBody.control.recoveryResponse.responsesCount == 0) {
                        Timber.e("Control message is missing its recovery request responses: %s", srvMsgID)
                    }
                    if (!messageBody.control.recoveryResponse.hasRefResponse()) {
                        Timber.w("Control message is missing its recovery response ref response: %s", srvMsgID)
                    }
                    for (info in messageBody.control.recoveryResponse.responsesList) {
                        if (!info.hasMsgid()) {
                            Timber.e("Control message is missing its recovery response msginfo msg id: %s", srvMsgID)
                            return false
                        }
                        if (!info.hasSenderUser()) {
                            Timber.e("Control message is missing its recovery response msginfo sender user: %s", srvMsgID)
                            return false
                        }
                        if (!info.hasSenderApp()) {
                            Timber.e("Control message is missing its recovery response msginfo sender app: %s", srvMsgID)
                            return false
                        }
                        if (!info.hasTimestamp()) {
                            Timber.e("Control message is missing its recovery response msginfo timestamp: %s", srvMsgID)
                            return false
                        }
                        if (!info.hasType()) {
                            Timber.e("Control message is missing its recovery response msginfo type: %s", srvMsgID)
                            return false
                        }
                        if (!info.hasKey()) {
                            Timber.e("Control message is missing its recovery response key: %s", srvMsgID)
                            return false
                        }
                    }
                }
                messageBody.control.hasMessageAttributesMsg() -> {
                    if (messageBody.control.messageAttributesMsg.attributesCount == 0) {
                        Timber.w("Control message is missing its message attributes")
                    }
                }
                // These control kinds are accepted with no field checks, so they fall through to
                // true.
                messageBody.control.hasMessageAttributesSyncRequest() || messageBody.control.hasLeave() || messageBody.control.hasDestroy() || messageBody.control.hasPrivateProperties() -> {
                }
                else -> {
                    Timber.e("Control message is missing its control content")
                    return false
                }
            }
        }
        MessageBody.ContentCase.CALLMESSAGE -> {
            if (!messageBody.hasCallmessage()) {
                Timber.e("Call message is missing its content: %s", srvMsgID)
                return false
            }
            when {
                messageBody.callmessage.hasStartInfo() -> {
                    if (!messageBody.callmessage.startInfo.hasEventID()) {
                        Timber.w("Call message is missing its start event ID: %s", srvMsgID)
                    }
                    if (!messageBody.callmessage.startInfo.hasHostIP()) {
                        Timber.w("Call message is missing its start host IP: %s", srvMsgID)
                    }
                    if (!messageBody.callmessage.startInfo.hasHostipvSix()) {
                        Timber.w("Call message is missing its start host IPv6: %s", srvMsgID)
                    }
                    if (!messageBody.callmessage.startInfo.hasCallDuration()) {
                        Timber.w("Call message is missing its start call duration: %s", srvMsgID)
                    }
                    if (!messageBody.callmessage.startInfo.hasInviteMsgId()) {
                        Timber.w("Call message is missing its start invite msg ID: %s", srvMsgID)
                    }
                    if (!messageBody.callmessage.startInfo.hasMeetingKey()) {
                        Timber.w("Call message is missing its start meeting key: %s", srvMsgID)
                    }
                    if (!messageBody.callmessage.startInfo.hasStatus()) {
                        Timber.w("Call message is missing its start status: %s", srvMsgID)
                    }
                    if (!messageBody.callmessage.startInfo.hasVersion()) {
                        Timber.w("Call message is missing its start version: %s", srvMsgID)
                    }
                }
                messageBody.callmessage.hasSummary() -> {
                    if (!messageBody.callmessage.summary.hasMsgID()) {
                        Timber.w("Call message is missing its summary msg ID: %s", srvMsgID)
                    }
                    if (!messageBody.callmessage.summary.hasCallDuration()) {
                        Timber.w("Call message is missing its summary duration: %s", srvMsgID)
                    }
                    if (!messageBody.callmessage.summary.hasStatus()) {
                        Timber.w("Call message is missing its status: %s", srvMsgID)
                    }
                }
                messageBody.callmessage.hasSyncCall() -> {
                    if (!messageBody.callmessage.syncCall.hasMsgID()) {
                        Timber.w("Call message is missing its sync msg ID: %s", srvMsgID)
                    }
                }
                else -> {
                    Timber.e("Call message is missing its call content")
                    return false
                }
            }
        }
        MessageBody.ContentCase.CONTENT_NOT_SET -> {
            Timber.e("Invalid contentCase on message protobuf for message %s", srvMsgID)
            return false
        }
        else -> {
        }
    }
    return true
}

fun SelrofenMessageInterface.hasAllMention(): Boolean {
    if (msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_TXT) {
        return false
    }
    if (messagePayload == null || messagePayload.isEmpty()) {
        return false
    }
    return try {
        val messageBody = MessageBody.parseFrom(messagePayload)
        // If the body has no text part, the protobuf getter returns a default instance with zero
        // mentions, so the result is false rather than an exception.
        messageBody.text.run {
            mentionListCount > 0 && mentionListList.any { it.userid == "@all" || it.userid == "@All" || it.userid == "all" }
        }
    } catch (e: Exception) {
        false
    }
}

/**
 * True when a text message mentions the current user. Mention userids are compared with the self
 * user's serverIdHash, and the self user is looked up only when at least one mention exists. A
 * non-text class, an empty or null payload, or a parse failure returns false.
 */
fun SelrofenMessageInterface.hasUserMention(): Boolean {
    if (msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_TXT) {
        return false
    }
    if (messagePayload == null || messagePayload.isEmpty()) {
        return false
    }
    return try {
        val messageBody = MessageBody.parseFrom(messagePayload)
        messageBody.text.run {
            if (mentionListCount > 0) {
                val user = SelrofenUser.getSelfUser()
                mentionListList.any { it.userid == user.serverIdHash }
            } else {
                false
            }
        }
    } catch (e: Exception) {
        false
    }
}

/**
 * Deflates the whole array in the zlib format at the default level and logs the input size, output
 * size and elapsed milliseconds. The output is complete only after finish(), which writes the
 * trailing compressed block. Data from compress() is read back by decompress().
 */
@Throws(IOException::class)
fun ByteArray.compress(): ByteArray {
    val start = System.currentTimeMillis()
    val out = ByteArrayOutputStream()
    val deflater = Deflater(Deflater.DEFAULT_COMPRESSION)
    val deflaterOutputStream = DeflaterOutputStream(out, deflater)
    // The stream was handed its own Deflater, so closing it through use does not release the
    // Deflater's native memory. The finally block does that, even when write throws.
    try {
        deflaterOutputStream.use {
            deflaterOutputStream.write(this, 0, size)
            deflaterOutputStream.flush()
            deflaterOutputStream.finish()
        }
    } finally {
        deflater.end()
    }
    val compressedByteArray = out.toByteArray()
    Timber.d("Compressed " + size + " bytes into " + compressedByteArray.size + " bytes in " + (System.currentTimeMillis() - start) + "ms")
    return compressedByteArray
}

/**
 * Inverse of compress: the compressed bytes are written into an InflaterOutputStream, and the
 * inflated bytes collect in out. Input that is not valid zlib data makes the write throw, and that
 * exception goes to the caller.
 */
@Throws(IOException::class)
fun ByteArray.decompress(): ByteArray {
    val start = System.currentTimeMillis()
    val out = ByteArrayOutputStream()
    val inflater = Inflater()
    val inflaterOutputStream = InflaterOutputStream(out, inflater)
    // As in compress, the explicitly supplied Inflater is not ended by closing the stream, so
    // end() runs in finally to free its native memory.
    try {
        inflaterOutputStream.use {
            inflaterOutputStream.write(this, 0, size)
            inflaterOutputStream.flush()
            inflaterOutputStream.finish()
        }
    } finally {
        inflater.end()
    }
    val decompressedByteArray = out.toByteArray()
    Timber.d("Decompressed " + size + " bytes into " + decompressedByteArray.size + " bytes in " + (System.currentTimeMillis() - start) + "ms")
    return decompressedByteArray
}

/**
 * Registers this disposable with the composite and returns the same instance, so a subscribe call
 * can be chained into it. Disposing or clearing the composite then disposes this one too.
 */
fun Disposable.disposeBy(disposer: CompositeDisposable): Disposable {
    disposer.add(this)
    return this
}

/**
 * Builds a root-type identity from the user's server id hash and signing key. Any exception from
 * identityFromValues is swallowed and becomes null, which generateIdentities treats as failure.
 */
internal fun SelrofenUserInterface.identity(): Identity? {
    return try {
        SelrofenCryptoExtensions.identityFromValues(IdentityType.IDENTITY_TYPE_ROOT, serverIdHash, userSigningKey)
    } catch (e: Exception) {
        null
    }
}

/**
 * Builds a node-type identity keyed by the app's server id. The app's stored key is first
 * decrypted with the active session's crypto context. With no active session, checkNotNull throws
 * IllegalStateException, and that is caught here like any other failure, so the result is null.
 */
internal fun SelrofenApp.identity(): Identity? {
    return try {
        val cryptoContext = checkNotNull(SelrofenCore.coreContext.sessionManager.activeSession).cryptoContext
        val key = SelrofenCryptoExtensions.decipherLocal(cryptoContext, publicKey2Secure)
        SelrofenCryptoExtensions.identityFromValues(IdentityType.IDENTITY_TYPE_NODE, serverAppID, key)
    } catch (e: Exception) {
        null
    }
}

/**
 * Chains the user's root identity with the app's node identity. If either cannot be built, it logs
 * which one failed and returns null, and the app identity is tried only after the user identity
 * succeeds.
 */
internal fun Context.generateIdentities(user: SelrofenUserInterface, app: SelrofenApp): IdentityChain? {
    val userIdentity: Identity = user.identity() ?: run {
        Timber.e("Unable to generate user identity")
        return null
    }
    val appIdentity: Identity = app.identity() ?: run {
        Timber.e("Unable to generate app identity")
        return null
    }

    return IdentityChain.fromIdentities(userIdentity, appIdentity)
}

/**
 * Returns a new list with one user's reaction applied, and the receiver list is not changed. Only
 * the first reaction with a matching identifier is updated, and it keeps its position. Example:
 * with [thumbs(u1,u2), smile(u3)], removing u1 from thumbs gives [thumbs(u2), smile(u3)]; then
 * removing u3 from smile drops that entry because its list becomes empty. Adding u4 to an
 * identifier not yet in the list appends a new entry at the end, while removing from an absent
 * identifier returns an unchanged copy.
 */
fun List<MessageBody.Reaction>.addOrRemove(identifier: String, userIDHash: String, added: Boolean): List<MessageBody.Reaction> {
    val reactionList: MutableList<MessageBody.Reaction> = mutableListOf()
    reactionList += this
    // indexOf finds the element that firstOrNull returned, because any earlier equal element would
    // have the same identifier and would have matched first.
    reactionList.firstOrNull { it.identifier == identifier }?.run {
        val index = reactionList.indexOf(this)
        val userIDs: MutableList<String> = userIDsList.toMutableList()
        val containsUserId = userIDs.contains(userIDHash)
        when {
            !added && containsUserId -> {
                Timber.i("Removing new reaction $identifier by $userIDHash")
                userIDs.remove(userIDHash)
            }
            added && !containsUserId -> {
                Timber.i("Adding new reaction $identifier by $userIDHash")
                userIDs.add(userIDHash)
            }
            else -> {
                Timber.i("Ignoring new reaction $identifier by $userIDHash since we are aware of it already")
            }
        }
        // The rebuilt reaction replaces the old one even when nothing changed. In that case the
        // user list is the same, so the result matches the input.
        val newReaction = toBuilder().clearUserIDs().addAllUserIDs(userIDs).build()
        reactionList.removeAt(index)
        if (userIDs.isNotEmpty()) {
            reactionList.add(index, newReaction)
        } else {
            Timber.d("Removing reaction info for $identifier since it's empty")
        }
    } ?: run {
        if (added) {
            Timber.i("Adding first new reaction $identifier by $userIDHash")
            reactionList += MessageBody.Reaction.newBuilder().setIdentifier(identifier).addAllUserIDs(listOf(userIDHash)).build()
        }
    }
    return reactionList
}

/**
 * Delegates to SelrofenConvo, which maps the receiver group-id string to a room type.
 */
fun String.toRoomType(): SelrofenConvo.RoomType {
    return SelrofenConvo.getRoomTypeForVGroupID(this)
}

/**
 * These exact marker strings are stripped from the certificate. Text around them, other than
 * newlines, is kept.
 */
private const val BEGIN_CERT = "-----BEGIN CERTIFICATE-----"
private const val END_CERT = "-----END CERTIFICATE-----"

// Strips the PEM armor and line breaks, then rewraps the body at 64 characters per line
fun String.toCallingCert(): String {
    // Example: a PEM block whose body is 130 base64 characters across several lines becomes three
    // lines of 64, 64 and 2 characters. Only "\n" is removed, so any other whitespace in the input
    // stays in the chunks.
    return replace(BEGIN_CERT, "")
        .replace(END_CERT, "")
        .replace("\n", "")
        .chunked(64)
        .joinToString("\n")
}

/**
 * Applies toCallingCert to each element and keeps the list order.
 */
fun List<String>.toCallingCerts(): List<String> {
    return this.map { it.toCallingCert() }
}

/**
 * Returns the text after the first "@", so "a@b" gives "b" and "x@y@z" gives "y@z". A string with
 * no "@" gives an empty string rather than the whole input.
 */
fun String.domain(): String {
    return if (contains("@")) {
        substringAfter("@")
    } else {
        ""
    }
}

/**
 * Uses the user's alias, so the result is empty when the alias has no "@".
 */
fun SelrofenUserInterface.domain(): String {
    return userAlias.domain()
}

/**
 * Treats both null and "" as empty, so the property can be read on a nullable string without a
 * null check first.
 */
val String?.isEmpty
    get() = isNullOrEmpty()
