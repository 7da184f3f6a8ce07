package com.selrofen.repository

import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.selrofen.SelrofenInbox
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.session.Session
import com.selrofen.util.Optional

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.core.Single

import kotlin.ranges.LongRange

interface MessageRepository {

    /**
     * Returns latest message from the thread.
     * @return empty object if there is not messages in the thread; otherwise returns `Optional` object with the latest message
     */
    fun getLatestMessage(vGroupID: String): Single<Optional<SelrofenMessageInterface>>

    fun getMessages(vGroupID: String?): Flowable<SelrofenMessageInterface>

    /**
     * Returns list of the conversation messages
     * @param count Limits number of returned messages
     * @param offset Specifies what message to start
     */
    fun getMessages(vGroupID: String?, count: Int, offset: Int): Flowable<SelrofenMessageInterface>


    /**
     * `includeFiles` defaults to true, so callers that omit it also get file messages among the
     * matches.
     */
    fun searchMessages(vGroupID: String?, query: String, starredOnly: Boolean, includeFiles: Boolean = true): Flowable<SelrofenMessageInterface>

    fun searchFileMessages(vGroupID: String?, query: String, starredOnly: Boolean): Flowable<SelrofenMessageInterface>

    fun getMessage(id: Int): Single<Optional<SelrofenMessageInterface>>


    fun getSentMessage(uploadMSN: Long): Single<Optional<SelrofenMessageInterface>>

    fun getMessage(id: String): Single<Optional<SelrofenMessageInterface>>

    /**
     * Takes one type; `getMessagesByType` below accepts any number of types through its vararg.
     */
    fun getMessages(vGroupID: String?, type: SelrofenMsgType): Flowable<SelrofenMessageInterface>

    fun getMessagesByType(vGroupID: String,  vararg types: SelrofenMsgType): Flowable<SelrofenMessageInterface>

    fun getMentionMessages(vGroupID: String?, count: Int, offset: Int, unreadOnly: Boolean): Flowable<SelrofenMessageInterface>

    fun getMentionMessagesCount(vGroupID: String?, unreadOnly: Boolean): Single<Int>

    fun getNewMessages(vGroupID: String?, timestamp: Long): Flowable<SelrofenMessageInterface>

    fun getActiveCallMessages(vGroupID: String?, eventID: String?, allMessages: Boolean): Flowable<SelrofenMessageInterface>

    fun getSentMessages(uploadMSNRange: LongRange): Flowable<SelrofenMessageInterface>

    fun getUnsentScreenshotMessages(): Flowable<SelrofenMessageInterface>

    /**
     * Decodes given inbox message and returns the unlock result with the decode context.
     */
    fun unlockMessage(session: Session, inbox: SelrofenInbox): MessageUnlockResult

    /**
     * Marks message read.
     * @param sendSyncEvent Parameter is optional, by default the value is `true`.
     */
    fun markMessageRead(message: SelrofenMessageInterface, readTime: Long, isLatest: Boolean, sendSyncEvent: Boolean = true): Int

    /**
     * Returns the count as a Single, while `markMessageRead` returns its Int directly.
     */
    fun markAllMessagesRead(vGroupID: String, readTime: Long, timestamp: Long, usec: Long): Single<Int>

    fun markAllConvosRead(readTime: Long): Completable
    /**
     * Represents message processing context
     */
    data class DecodeContext(
            val key: ByteArray,
            val vGroupID: String,
            val type: Int,
            val ttl: Long,
            val bor: Long,
            val payload: ByteArray
    ) {
        /**
         * Arrays are hashed by content, so contexts built from separate arrays holding the same
         * bytes hash alike. Fields are folded in declaration order with the usual 31 multiplier.
         */
        override fun hashCode(): Int {
            var result = key.contentHashCode()
            result = 31 * result + vGroupID.hashCode()
            result = 31 * result + type
            result = 31 * result + ttl.hashCode()
            result = 31 * result + bor.hashCode()
            result = 31 * result + payload.contentHashCode()
            return result
        }
    }

    /**
     * Every field has a default, so a result can be built with only the fields that apply.
     * `context` stays null and `keyID` stays -1 unless set.
     */
    data class MessageUnlockResult(
            val context: DecodeContext? = null,
            val decryptionError: Boolean = false,
            val keyID: Long = -1,
            val missingKey: Boolean = false,
            val keyIsFallback: Boolean = false,
            val debugMessage: String? = null
    )
}
