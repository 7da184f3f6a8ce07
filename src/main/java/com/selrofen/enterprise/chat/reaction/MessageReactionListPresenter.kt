/*
 * Presenter for a screen that lists, for each reaction emoji, the users who reacted to one message
 * in one conversation. When a view attaches, it subscribes to two BehaviorProcessors. A message id
 * pushed into reactionUpdates is loaded on an io thread, turned into ordered pages of users and
 * delivered to the view on the main thread. A reaction id pushed into reactionRemove is sent as a
 * reaction upload for the conversation. Event bus handlers push new ids into reactionUpdates when
 * reaction traffic touches this message, and they complete it and set flags when the message or
 * conversation goes away, so a later attach shows an alert instead of subscribing.
 */
package com.selrofen.enterprise.chat.reaction

import android.content.Context
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.messaging.MessageDeleteEvent
import com.lanbetro.messaging.MessageDownloadManager
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.upload.UploadMessageParams
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BasePresenter
import com.selrofen.enterprise.base.BaseView
import com.selrofen.enterprise.util.getMessage
import com.selrofen.enterprise.util.getReactionMessage
import com.selrofen.repository.MessageRepository
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.processors.BehaviorProcessor
import io.reactivex.rxjava3.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

/**
 * Built for one conversation (vGroupId) and one message; both ids stay fixed for the presenter's
 * lifetime.
 */
class MessageReactionListPresenter(
    val context: Context,
    private val vGroupId: String,
    private val messageId: String,
    private val convoRepository: ConvoRepository,
    private val messageRepository: MessageRepository
) : BasePresenter<MessageReactionListPresenter.MessageReactionsListView>(), MessageReactionUsersAdapter.ReactionUserListener {

    /**
     * Callbacks the presenter drives; each page pairs an emoji identifier with its sorted reacting
     * users.
     */
    interface MessageReactionsListView : BaseView {
        fun updateMessageReactionPages(reactionPages: List<Pair<String, List<SelrofenUserInterface>>>)
        fun showUserProfile(userServerIdHash: String)
        fun showMessageDeletedAlert()
        fun showConversationDeletedAlert()
        fun exitScreen()
    }

    /**
     * Filled once in init from a string array resource; any reaction whose identifier is not in
     * this array is never shown.
     */
    private val validEmojis: Array<String>

    /**
     * Set only by the event handlers; attachView checks messageDeleted before convoDeleted, so a
     * deleted message wins when both are set.
     */
    private var convoDeleted = false
    private var messageDeleted = false

    // a collection of reactionId used to keep track of order
    private val reactionOrderList = ArrayList<String>()

    /**
     * Each value is a message id that triggers a full reload; after onComplete, any later onNext
     * is ignored, so the list stops refreshing.
     */
    private val reactionUpdates = BehaviorProcessor.create<String>()

    /**
     * Each value is a reaction id whose self-user reaction should be withdrawn.
     */
    private val reactionRemove = BehaviorProcessor.create<String>()

    // self user first, then by display name ignoring case
    private val userReactionComparator = Comparator<SelrofenUserInterface> { leftUser, rightUser ->
        if (leftUser.isSelf) {
            return@Comparator -1
        }

        if (rightUser.isSelf) {
            return@Comparator 1
        }

        // Falls back to userAlias when customName is null or blank, e.g. a customName of "Alice"
        // against alias "bob" compares "Alice" to "bob" ignoring case, so Alice sorts first.
        val leftUserName = if (leftUser.customName.isNullOrBlank()) leftUser.userAlias else leftUser.customName
        val rightUserName = if (rightUser.customName.isNullOrBlank()) rightUser.userAlias else rightUser.customName

        leftUserName.compareTo(rightUserName, true)
    }

    init {
        validEmojis = context.resources.getStringArray(R.array.message_reaction_emojis)
    }

    override fun attachView(view: MessageReactionsListView) {
        super.attachView(view)

        if (messageDeleted) {
            view.showMessageDeletedAlert()
        } else if (convoDeleted) {
            view.showConversationDeletedAlert()
        } else {
            // Subscribes before pushing the first id, so the initial load below is received by the
            // update pipeline.
            getActiveUIBag().addAll(
                createReactionRemoveProcessor(),
                createReactionUpdateProcessor()
            )

            // run initial query once the UI has attached
            reactionUpdates.onNext(messageId)

            // Registers the @Subscribe handlers for live refresh; detachView undoes this.
            App.subscribe(this)
        }
    }

    override fun detachView() {
        super.detachView()

        App.unsubscribe(this)
    }

    override fun onUserClicked(user: SelrofenUserInterface) {
        view?.showUserProfile(user.serverIdHash)
    }

    /**
     * The removal is not shown directly; the list refreshes when the resulting upload event
     * arrives in handleUploadMessageServiceEvent.
     */
    override fun onSelfUserDeleteClicked(reactionId: String) {
        reactionRemove.onNext(reactionId)
    }

    /**
     * onBackpressureLatest keeps only the newest pending id, so a burst of events collapses into
     * fewer reloads. Loading runs on io and the result is applied on the main thread. An error is
     * logged and ends this subscription.
     */
    private fun createReactionUpdateProcessor(): Disposable {
        return reactionUpdates
            .onBackpressureLatest()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map(::mapMessageToReactionPages)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ updateUI(it) }, { Timber.e(it) })
    }

    /**
     * Runs entirely on io and never touches the view.
     */
    private fun createReactionRemoveProcessor(): Disposable {
        return reactionRemove
            .onBackpressureLatest()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .subscribe({ removeUserReaction(it) }, { Timber.e(it) })
    }

    /**
     * An empty page list shows the progress dialog and a non-empty one dismisses it; the pages are
     * passed on in both cases.
     */
    private fun updateUI(pages: List<Pair<String, List<SelrofenUserInterface>>>) {
        if (pages.isNotEmpty()) {
            view?.dismissProgressDialog()
        } else {
            view?.showProgressDialog()
        }

        view?.updateMessageReactionPages(pages)
    }

    /**
     * Keeps a stable tab order. On first load, emojis are appended by descending user count, and
     * later loads only append new ones. Example: {A:[u1], B:[u1,u2]} gives [B, A]; if A later has
     * three users the order stays [B, A]. If B disappears, it stays in place with an empty list
     * from getOrElse.
     */
    private fun mapMessageToReactionPages(messageId: String): List<Pair<String, List<SelrofenUserInterface>>> {
        val reactionsToUsers: Map<String, List<SelrofenUserInterface>> =
            loadMessageReactionWithUsers(messageId)

        reactionsToUsers.entries
            .sortedByDescending { it.value.size }
            .forEach {
                // add reaction id if it doesn't exist in our order list
                if (!reactionOrderList.contains(it.key)) {
                    reactionOrderList.add(it.key)
                }
            }

        return reactionOrderList.map {
            Pair(it, reactionsToUsers.getOrElse(it) { listOf<SelrofenUserInterface>() })
        }
    }

    /**
     * Each distinct hash is resolved once and shared across reactions. Hashes with no loaded user
     * are dropped by mapNotNull, so a reaction can end up with an empty list.
     */
    private fun loadMessageReactionWithUsers(messageId: String): Map<String, List<SelrofenUserInterface>> {
        val reactionsToUsers: Map<String, List<String>> = loadMessageReactions(messageId)

        // load every distinct reacting user once
        val usersMap = loadUsers(reactionsToUsers.values.flatten().distinct())

        // iterate list of users per reaction, keep the loaded selrofen users and sort them
        return reactionsToUsers.mapValues {
            val users = it.value

            users.mapNotNull { userHash ->
                usersMap[userHash]
            }.sortedWith(userReactionComparator)
        }
    }

    /**
     * Returns a map of reaction identifiers mapped to the distinct user hashes that reacted with them
     */
    private fun loadMessageReactions(messageId: String): HashMap<String, List<String>> {
        val reactionsToUsersMap = HashMap<String, List<String>>()

        val timestamp = System.currentTimeMillis()

        // Blocks the calling io thread; a missing message leaves the map empty.
        val message = messageRepository.getMessage(messageId)
            .blockingGet()?.value?.getMessage()

        // Skips blank or unlisted identifiers and removes duplicate user ids within a reaction. A
        // repeated identifier overwrites the earlier entry.
        message?.reactionsList?.apply {
            this.forEach { reaction ->
                if (!reaction.identifier.isNullOrBlank() &&
                    validEmojis.contains(reaction.identifier)
                ) {
                    reactionsToUsersMap[reaction.identifier] = reaction.userIDsList.distinct()
                }
            }
        }

        Timber.d("Function completed in ${System.currentTimeMillis() - timestamp}ms")

        return reactionsToUsersMap
    }

    /**
     * Takes a list of user hashes and loads an associated selrofen user
     *
     * @param userKeys list of user hashes
     * @return map of user hashes mapped to an associated selrofen user
     */
    private fun loadUsers(userKeys: List<String>): HashMap<String, SelrofenUserInterface> {
        val userHashToUserMap = HashMap<String, SelrofenUserInterface>()

        val timestamp = System.currentTimeMillis()

        // Hashes for which getUserWithServerIDHash returns null are left out of the map.
        userKeys.forEach {
            SelrofenUser.getUserWithServerIDHash(it)?.apply {
                userHashToUserMap[it] = this
            }
        }

        Timber.d("Function completed in ${System.currentTimeMillis() - timestamp}ms")

        return userHashToUserMap
    }

    private fun removeUserReaction(reactionId: String) {
        val timestamp = System.currentTimeMillis()

        // If the conversation is not found, nothing is sent. Otherwise the upload uses the
        // conversation's members, ttl and burn-on-read setting.
        convoRepository.get(vGroupId)?.run {
            val params = UploadMessageParams.Builder()
                .setvGroupID(vGroupID)
                .setRecipients(allUsers)
                .setTtl(ttl)
                .setBor(burnOnRead)
                .build()

            UploadMessageService.sendReactionMessage(
                context,
                params,
                messageId,
                reactionId,
                false
            )
        }

        Timber.d("Function completed in ${System.currentTimeMillis() - timestamp}ms")
    }

    @Subscribe
    fun onSecureRoomServiceEvent(event: SecureRoomManager.Event) {
        // Only successful operations on this conversation matter.
        if (event.success && event.roomOperation.vGroupID == vGroupId) {
            when (event.roomOperation.operation) {
                SecureRoomManager.Operation.CHANGE_MEMBERSHIP -> {
                    // A membership change counts only when the self user is among the removed
                    // users.
                    if (event.roomOperation.removedUsers.any {
                            it.serverIDHash == SelrofenUser.getSelfUser().serverIdHash
                        }
                    ) {
                        reactionUpdates.onComplete()
                        convoDeleted = true
                        view?.showConversationDeletedAlert()
                    }
                }
                SecureRoomManager.Operation.LEAVE_ROOM -> {
                    // Returns early when the leave is not an upload and the attached message is an
                    // inbox message.
                    if (!event.roomOperation.isUpload && event.message.isInbox) {
                        return
                    }
                    // Completing the processor stops all further reloads before the alert is
                    // shown.
                    reactionUpdates.onComplete()
                    convoDeleted = true
                    view?.showConversationDeletedAlert()
                }
                SecureRoomManager.Operation.DELETE_ROOM -> {
                    reactionUpdates.onComplete()
                    convoDeleted = true
                    view?.showConversationDeletedAlert()
                }
                else -> {}
            }
        }
    }

    /**
     * Reacts to any successful outgoing reaction in this conversation without checking which
     * message it targets.
     */
    @Subscribe
    fun handleUploadMessageServiceEvent(event: UploadMessageService.Event) {
        val selrofenMessage: SelrofenMessageInterface? = event.outbox
        if (event.success && selrofenMessage != null) {
            if (selrofenMessage.vGroupId == vGroupId) {
                if (selrofenMessage.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_REACTION) {
                    reactionUpdates.onNext(messageId)
                }
            }
        }
    }

    /**
     * A downloaded reaction triggers a reload only if it targets this message. A downloaded
     * non-reaction message triggers one only if it is this message and is not deleted.
     */
    @Subscribe
    fun handleDownloadMessageServiceEvent(event: MessageDownloadManager.Event) {
        val selrofenMessage: SelrofenMessageInterface? = event.message
        if (event.success && selrofenMessage != null) {
            if (selrofenMessage.vGroupId == vGroupId) {
                if (selrofenMessage.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_REACTION) {
                    if (selrofenMessage.getReactionMessage().messageID == messageId) {
                        reactionUpdates.onNext(messageId)
                    }
                } else if (selrofenMessage.srvMsgID == messageId) {
                    if (!selrofenMessage.isDeleted()) {
                        reactionUpdates.onNext(messageId)
                    }
                }
            }
        }
    }

    /**
     * Matches on both conversation and message id, then stops refreshing and records the deletion
     * for later attaches.
     */
    @Subscribe
    fun handleMessageDeleteEvent(event: MessageDeleteEvent) {
        if (event.vGroupId == vGroupId && event.messageId == messageId) {
            reactionUpdates.onComplete()
            messageDeleted = true
            view?.showMessageDeletedAlert()
        }
    }
}
