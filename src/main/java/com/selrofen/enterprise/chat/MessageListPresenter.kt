/*
 * Keeps one conversation's message list and turns it into view models for a list screen, and turns
 * the user's actions on messages into database, upload or room operations. Every change to the
 * list is posted to messageUpdates as a MessageUpdate. One subscription applies these one at a
 * time on an io thread: it changes `messages` with repository queries, sorts the list newest-first
 * and builds models. It then reports the action to the view on the main thread and publishes the
 * models to messageModelUpdates. User actions and the handle…Event methods do not change the list
 * themselves; they post further updates or send room operations, whose results come back through
 * the event handlers. attachView starts clock ticks that delete expired messages and detachView
 * stops them; subclasses supply vGroupID and the display flags.
 */
package com.selrofen.enterprise.chat

import android.content.ClipData
import android.content.Context
import android.content.DialogInterface
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.messaging.MessageDownloadManager
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.pending.PendingAction
import com.lanbetro.messaging.pending.PendingActionUpdateEvent
import com.lanbetro.messaging.upload.UploadMessageParams
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenContactMan
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.enterprise.control.ControlMessageUtil
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BasePresenter
import com.selrofen.enterprise.base.BaseView
import com.selrofen.enterprise.messages.adapter.MessageInteractor
import com.selrofen.enterprise.messages.model.FileMessageModel
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.PhotoMessageModel
import com.selrofen.enterprise.messages.model.ReadState
import com.selrofen.enterprise.messages.model.SendState
import com.selrofen.enterprise.messages.model.TextMessageModel
import com.selrofen.enterprise.messages.model.VoiceMemoModel
import com.selrofen.enterprise.messages.model.toModels
import com.selrofen.enterprise.messages.viewholder.MessageViewHolder
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.control
import com.selrofen.enterprise.util.file
import com.selrofen.enterprise.util.reactionMessage
import com.selrofen.enterprise.util.runDelayedOnUiThread
import com.selrofen.enterprise.util.runOnUiThread
import com.selrofen.enterprise.util.toDebugString
import com.selrofen.enterprise.util.toFormattedString
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.files.FileState
import com.selrofen.markdown.MarkdownConfiguration
import com.selrofen.markdown.MarkdownRenderer
import com.selrofen.networking.websockets.DeviceSyncEvent
import com.selrofen.networking.websockets.SwitchboardConnection
import com.selrofen.proto.LinkProto
import com.selrofen.proto.MessageProto
import com.selrofen.proto.MessageProto.MessageBody.Control.MessageAttributesMsg.MessageAttributes
import com.selrofen.repository.MessageRepository
import com.selrofen.session.SessionManager
import com.selrofen.util.SelrofenAppClock
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.processors.BehaviorProcessor
import io.reactivex.rxjava3.processors.PublishProcessor
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.ConcurrentHashMap
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.clipboardManager
import org.jetbrains.anko.runOnUiThread
import timber.log.Timber

/**
 * searchMessageID, when non-empty, makes the first LoadBatch load pages from the newest until that
 * server message ID is among them, and is then set to null. Subclasses must supply vGroupID before
 * any page, scroll or refresh update is processed, because those paths use it with `!!`.
 */
abstract class MessageListPresenter<View : MessageListPresenter.MessageListView>(var searchMessageID: String?,
                                                            val context: Context,
                                                            val appClock: SelrofenAppClock,
                                                            val conversationRepository: ConvoRepository,
                                                            val messageRepository: MessageRepository,
                                                            val secureRoomManager: SecureRoomManager,
                                                            val switchboard: SwitchboardConnection,
                                                            private val sessionManager: SessionManager): BasePresenter<View>(), MessageInteractor {

    /**
     * Conversation whose messages are loaded. When it is null, loadNextPage and RefreshList do
     * nothing; LoadBatch, Scroll, UnreadScroll and RefreshMessage assert it is non-null, and
     * Search passes it to the repository as it is.
     */
    abstract val vGroupID: String?
    open val numbersOnly: Boolean get() = true
    open val alwaysShowMessageDate: Boolean  get() = false
    open val alwaysShowMessageSender: Boolean get() = false

    companion object {
        /**
         * Rows asked for per page. A page that returns fewer rows than this, counted before
         * filtering, sets allMessagesLoaded.
         */
        private const val BATCH_SIZE = 15
        private const val MIN_LOADING_TIME = 1500
    }

    /**
     * Clock subscription created in attachView only when a session is active, and disposed in
     * detachView.
     */
    private var clockListener: Disposable? = null
    /**
     * Newest-first after every processed update. The update pipeline writes to it on an io thread,
     * and the interaction methods look entries up in it by local id or server ID.
     */
    val messages = ArrayList<SelrofenMessageInterface>()
    /**
     * Maps local id to message. It is rebuilt only once initialLastMessageReadTimestamp is
     * positive, and only isMessageBeforeLastRead reads it.
     */
    private val messageMap = ConcurrentHashMap<Int, SelrofenMessageInterface>()
    /**
     * A behavior processor replays the latest model list to each new subscriber, so a view that
     * subscribes later still gets the current list at once.
     */
    val messageModelUpdates: BehaviorProcessor<List<Any>> = BehaviorProcessor.create()
    /**
     * Input queue of list changes. The subscription made in init processes them in posting order;
     * items posted faster than they are applied are buffered.
     */
    val messageUpdates: PublishProcessor<MessageUpdate> = PublishProcessor.create()

    /**
     * Server ID of the message being replied to. The deletion paths compare it to srvMsgID and
     * close the reply bar when the message goes.
     */
    var replyMessageID: String? = null
        private set
    var editMessageID: String? = null
        private set

    /**
     * Starts true only when the active session's isUnlockMessagesEnabled setting is false; no
     * session or no settings gives false. The first LoadBatch reads it and then sets it to false.
     */
    private var loadUnreadMessages: Boolean
    /**
     * Set by loadPageFromDatabase after every page. Once true, loadNextPage stops posting
     * LoadBatch, and the value is passed to the view as allPagesLoaded.
     */
    private var allMessagesLoaded: Boolean = false
    /**
     * Rows of the loaded pages that are left out of `messages` (deleted messages and decryption
     * errors). Pages are fetched by row offset, so these count towards it.
     */
    private var hiddenMessageCount = 0
    /**
     * Written by the Scroll action on the io thread and read on the main thread to decide whether
     * the view scrolls. It keeps its last value when a Scroll arrives with an empty ID.
     */
    private var foundSearchMessage: Boolean = true

    /**
     * Built on first use inside toModels, which runs on the io thread. Its colours come from the
     * context's theme attributes.
     */
    private val markdownRenderer by lazy {
        MarkdownRenderer(MarkdownConfiguration(ViewUtil.getAttributeColor(context, R.attr.primary_7), ViewUtil.getAttributeColor(context, R.attr.utility_1)))
    }

    /**
     * Bound to the view in attachView, fed positions by onMessageListScrolled, and stopped in
     * detachView.
     */
    private val messageScrollEmitter = MessageScrollEmitter()
    /**
     * Stays -1 until an UnreadScroll sets it. It is then the fullTimestampMicros of the first read
     * message in the loaded order, or 0 when none of the loaded messages is read.
     */
    var initialLastMessageReadTimestamp: Long = -1L
        private set

    /**
     * The clock and scroll listeners start only when a session is active. Without one, ticks never
     * run, so expired messages are not deleted from this screen.
     */
    override fun attachView(view: View) {
        super.attachView(view)
        if (SelrofenSession.getActiveSession() != null) {
            // Subscribes and observes on io, so each tick's deletes and list copy run off the main
            // thread.
            clockListener = App.appContext.appClock.subscribe()
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe {
                        selrofenAppClockDidTick()
                    }
            messageScrollEmitter.startListening(view)
        }
    }

    /**
     * Stops ticks and scroll emission. The messageUpdates subscription made in init is left as it
     * is.
     */
    override fun detachView() {
        super.detachView()
        clockListener?.dispose()
        messageScrollEmitter.stopListening()
    }

    /**
     * Runs after the property initializers declared above it, so messageUpdates,
     * hiddenMessageCount and the other fields it uses already exist. Example: a session with
     * isUnlockMessagesEnabled = false gives loadUnreadMessages = !(false) = true.
     */
    init {
        val session = SelrofenSession.getActiveSession()
        loadUnreadMessages = !(session?.settings?.isUnlockMessagesEnabled ?: true)

        // onBackpressureBuffer queues updates rather than dropping them. Each one is mapped in
        // turn on an io worker, so the branches below never run at the same time as each other.
        messageUpdates
            .onBackpressureBuffer()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .map {
                Timber.i("Applying action: ${it.action} [Search: ${!searchMessageID.isNullOrEmpty()}]  [LoadUnread: $loadUnreadMessages] [AllMessageLoaded: $allMessagesLoaded]")
                when(it.action) {
                    // Replaces an equal entry in place, so the newer object is kept. Otherwise it
                    // inserts the message; the sort below then moves it to its place. Equality is
                    // whatever the message interface defines.
                    MessageUpdate.UpdateAction.UpdateMessage -> {
                        // Every UpdateMessage posted here is built with the single-item
                        // constructor, so item is set.
                        val message = it.item!!
                        if(messages.contains(message)) {
                            messages[messages.indexOf(message)] = message
                        } else {
                            messages.add(0, message)
                        }
                    }
                    // The single-item constructor leaves items null, and the list constructor
                    // leaves item null, so exactly one of the two branches runs.
                    MessageUpdate.UpdateAction.RemoveMessage -> {
                        it.item?.let { message ->
                            messages.remove(message)
                        } ?: it.items?.forEach { msg -> messages.remove(msg) }
                    }
                    // Also resets the hidden-row count, so the next plain LoadBatch starts from
                    // offset 0.
                    MessageUpdate.UpdateAction.ClearMessages -> {
                        messages.clear()
                        hiddenMessageCount = 0
                    }
                    // The first batch can be one of two one-shot modes, which replace the list.
                    // Every later batch appends the next older page.
                    MessageUpdate.UpdateAction.LoadBatch -> {
                        when {
                            // Replaces the list with pages counted from the newest, up to and
                            // including the page that holds the searched message.
                            !searchMessageID.isNullOrEmpty() -> {
                                val results = loadMessageFromDatabase(vGroupID!!, searchMessageID!!)
                                messages.clear()
                                messages.addAll(results)
                            }
                            // Replaces the list with pages from the newest until a page contains a
                            // read message or the conversation runs out.
                            loadUnreadMessages -> {
                                val results = loadUnreadMessagesFromDatabase(vGroupID!!)
                                messages.clear()
                                messages.addAll(results)
                            }
                            else -> {
                                // The current list size and the hidden rows are the offset, so each
                                // batch appends the next older page.
                                messages.addAll(loadMessageBatchFromDatabase(vGroupID!!, messages.size + hiddenMessageCount))
                            }
                        }
                        // Both one-shot modes end after the first batch, whichever branch ran.
                        loadUnreadMessages = false
                        searchMessageID = null
                    }
                    // Only the message whose server ID is scrollMessageID is reloaded; the others
                    // are kept as they are. An empty ID or an empty list falls back to a full
                    // refresh.
                    MessageUpdate.UpdateAction.RefreshMessage -> {
                        val results = refreshMessageFromDatabase(vGroupID!!, it.scrollMessageID, messages)
                        messages.clear()
                        messages.addAll(results)
                    }
                    // Reloads everything from the oldest loaded timestamp onward and replaces the
                    // list with the result.
                    MessageUpdate.UpdateAction.RefreshList -> {
                        if (vGroupID != null) {
                            val results = refreshMessagesFromDatabase(vGroupID!!, messages)
                            messages.clear()
                            messages.addAll(results)
                        }
                    }
                    // Replaces the conversation list with search results. vGroupID may be null
                    // here, and the repository receives it as null.
                    MessageUpdate.UpdateAction.Search -> {
                        Timber.d("Searching messages in database")
                        val results = searchMessagesInDatabase(vGroupID, it.searchTerm)
                        messages.clear()
                        messages.addAll(results)
                    }
                    // Passes a null conversation and true as the third argument to the repository
                    // search, then replaces the list with the result.
                    MessageUpdate.UpdateAction.Starred -> {
                        val results = searchStarredMessagesInDatabase(it.searchTerm)
                        messages.clear()
                        messages.addAll(results)
                    }
                    // Reloads only when the target is not already loaded. The reload starts again
                    // from offset 0, because loadMessageFromDatabase resets the hidden-row count.
                    MessageUpdate.UpdateAction.Scroll -> {
                        if (it.scrollMessageID.isNotEmpty()) {
                            foundSearchMessage = messages.any { message -> message.srvMsgID ==  it.scrollMessageID}

                            if (!foundSearchMessage) {
                                Timber.d("Target message isn't loaded, fetching from db")
                                val fetchExtraPages = if (it.action == MessageUpdate.UpdateAction.UnreadScroll) 2 else 0
                                val results = loadMessageFromDatabase(vGroupID!!, it.scrollMessageID, fetchExtraPages)
                                messages.clear()
                                messages.addAll(results)
                                // Still false when the pages ran out before the target appeared,
                                // and then the view is not asked to scroll.
                                foundSearchMessage = messages.any { message -> message.srvMsgID ==  it.scrollMessageID}
                            }
                        }
                    }
                    // Always reloads the unread pages from the newest, and records the read
                    // boundary that isMessageBeforeLastRead uses later.
                    MessageUpdate.UpdateAction.UnreadScroll -> {
                        val results = loadUnreadMessagesFromDatabase(vGroupID!!)
                        messages.clear()
                        messages.addAll(results)
                        val lastReadMessage = messages.firstOrNull { message -> message.isRead }
                        // 0 when no loaded message is read. Because the map rebuild below needs a
                        // positive value, messageMap then stays as it was.
                        initialLastMessageReadTimestamp = lastReadMessage?.fullTimestampMicros() ?: 0L
                    }
                }

                // sortByDescending is stable, so messages with equal timestamps keep their
                // relative order.
                if (messages.size > 1) {
                    // The list is re-sorted newest-first after every action. So the insert
                    // position in `UpdateMessage` does not matter.
                    messages.sortByDescending { message -> message.msgTimestamp }
                }

                // Once an UnreadScroll has found a read message, the map is rebuilt after every
                // later update. This keeps isMessageBeforeLastRead in step with the current
                // objects.
                if (initialLastMessageReadTimestamp > 0) {
                    val startTime = System.currentTimeMillis()
                    messageMap.clear()
                    messages.forEach { message -> messageMap[message.id] = message }
                    Timber.d("Function completed in ${System.currentTimeMillis() - startTime}ms")
                }

                // In the newest-first list, findLast on unread gives the oldest unread message. It
                // is an empty string when every loaded message is read. Other actions pass their
                // scrollMessageID through, and that is empty for most of them.
                val messageID = when(it.action) {
                    MessageUpdate.UpdateAction.UnreadScroll -> messages.findLast { message -> !message.isRead }?.srvMsgID ?: ""
                    else -> it.scrollMessageID
                }

                // Models are built on the io thread from the list as it stands after this update,
                // together with the presenter's display flags.
                Triple(it.action, toModels(
                        context,
                        conversationRepository,
                        messageRepository,
                        appClock,
                        messages,
                        markdownRenderer,
                        alwaysShowMessageDate,
                        numbersOnly,
                        alwaysShowMessageSender,
                        sessionManager
                ), messageID)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ (action, models, messageID) ->
                Timber.i("Applying End action: $action [Search: ${!searchMessageID.isNullOrEmpty()}]  [LoadUnread: $loadUnreadMessages] [AllMessageLoaded: $allMessagesLoaded]")
                // Search and Starred always report all pages loaded, so the view stops asking for
                // more pages of the result list.
                when(action) {
                    MessageUpdate.UpdateAction.LoadBatch -> {
                        view?.onEndLoadingPage(allMessagesLoaded)
                    }
                    MessageUpdate.UpdateAction.Search -> {
                        view?.onEndLoadingPage(true)
                    }
                    MessageUpdate.UpdateAction.Starred -> {
                        view?.onEndLoadingPage(true)
                    }
                    MessageUpdate.UpdateAction.Scroll -> {
                        view?.onEndLoadingPage(allMessagesLoaded)
                        // Scrolls only when the target was found, either in the list already held
                        // or after the reload.
                        if (foundSearchMessage) {
                            view?.setScrollMessageID(messageID)
                        }
                    }
                    MessageUpdate.UpdateAction.UnreadScroll -> {
                        view?.onEndLoadingPage(allMessagesLoaded)
                        // Blank when every loaded message is read, and then no unread scroll
                        // target is set.
                        if(messageID.isNotBlank()) {
                            view?.setScrollUnreadMessageID(messageID)
                        }
                    }
                    // Compares the model's messageID with the reloaded server ID; options are
                    // refreshed only when that message is still in the list.
                    MessageUpdate.UpdateAction.RefreshMessage -> {
                        models.find { message -> message.messageID == messageID }?.let { message ->
                            view?.onRefreshMessageOptions(message)
                        }
                    }
                    else -> {}
                }

                // Published after the view callbacks, for every action, including those that have
                // no callback of their own.
                messageModelUpdates.onNext(models)
            }, { Timber.e(it) })
    }

    /**
     * Called on an io thread for every clock tick. The list is copied before filtering because the
     * update pipeline may change `messages` at the same time.
     */
    private fun selrofenAppClockDidTick() {
        val expiredMessages = ArrayList(messages).filter { it.needsCleanup() }
        expiredMessages.forEach { message ->
            message.delete()
            // Closes the reply bar, the edit bar and the options menu that belong to the deleted
            // message, on the UI thread.
            context.runOnUiThread {
                if(message.srvMsgID == replyMessageID) {
                    view?.dismissReplyView()
                }
                if(message.srvMsgID == editMessageID) {
                    view?.dismissEditView()
                }
                view?.dismissMessageOptions(message.id)
            }
        }
        if (expiredMessages.isNotEmpty()) {
            // All expired messages go in one RemoveMessage built with the list constructor. A tick
            // with nothing expired posts nothing.
            messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.RemoveMessage, expiredMessages))
        }
    }

    /**
     * Both guards return before the view is told a page is loading, so no loading indicator is
     * left without an end.
     */
    open fun loadNextPage() {
        if (this.vGroupID == null) {
            Timber.e("Cannot load pages without a valid vGroupID")
            return
        }

        if(allMessagesLoaded) {
            Timber.e("Skipping page loading because all messages have been loaded")
            return
        }

        Timber.i("loading page of messages")
        view?.onStartLoadingPage()
        messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.LoadBatch))
    }

    /**
     * Walks the old list in order, swapping the entry whose srvMsgID matches for a fresh database
     * copy. Example: with [a, b, c] and b's ID, the result is [a, b', c], or [a, c] if b' is now
     * deleted, is a decryption error or is missing. An empty vGroupID returns an empty list, which
     * the caller puts in place of the whole list.
     */
    private fun refreshMessageFromDatabase(vGroupID: String, messageId: String, oldMessages: List<SelrofenMessageInterface>): List<SelrofenMessageInterface> {
        if (messageId.isEmpty() || oldMessages.isEmpty()) {
            return refreshMessagesFromDatabase(vGroupID, oldMessages)
        }

        val messages = mutableListOf<SelrofenMessageInterface>()
        val startTime = System.currentTimeMillis()

        if (vGroupID.isNotEmpty()) {
            for (message in oldMessages) {
                if(message.srvMsgID == messageId) {
                    // Blocks on the repository; this is safe to call only because it runs on the
                    // io update thread.
                    val updatedMessage = messageRepository.getMessage(messageId).blockingGet()
                        ?.value
                        ?.takeIf { !it.isDeleted && it.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_DECRYPTION_ERROR }
                    if (updatedMessage != null) messages.add(updatedMessage)
                } else {
                    messages.add(message)
                }
            }
        }

        Timber.d("Function completed in ${System.currentTimeMillis() - startTime}ms")
        return messages
    }

    /**
     * Returns an empty list for an empty vGroupID. The caller then clears the screen's list. The
     * hidden-row count is not touched here.
     */
    private fun refreshMessagesFromDatabase(vGroupID: String, oldMessages: List<SelrofenMessageInterface>): List<SelrofenMessageInterface> {
        val messages = mutableListOf<SelrofenMessageInterface>()
        val startTime = System.currentTimeMillis()
        if (vGroupID.isNotEmpty()) {
            messages.addAll(messageRepository.getNewMessages(vGroupID, when {
                         // The oldest loaded message's time. Not the last entry's: an outbox in the
                         // list takes the server's later time when its upload is answered, after
                         // the list was sorted. An empty list passes 0. Whatever comes back
                         // replaces the whole list in the caller.
                         oldMessages.isNotEmpty() -> oldMessages.minOf { it.msgTimestamp }
                        else -> 0L
                    }).filter { message ->
                        !(message.isDeleted || message.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_DECRYPTION_ERROR)
                    }.toList()
                    .blockingGet())
        }
        Timber.d("Function completed in ${System.currentTimeMillis() - startTime}ms")
        return messages
    }

    /**
     * Fetches the page at `offset` rows and adds its messages to `messages`, without deleted
     * messages or decryption errors; the rows left out count in `hiddenMessageCount`. A page
     * returning fewer than `BATCH_SIZE` entries before filtering marks the conversation as fully
     * loaded, and `loadNextPage` then stops requesting pages.
     */
    private fun loadPageFromDatabase(vGroupID: String, offset: Int, messages: MutableList<SelrofenMessageInterface>) {
        // Blocks until the whole page is read; it is called only from the update pipeline on the
        // io thread.
        val fetchedMessages = messageRepository.getMessages(vGroupID, BATCH_SIZE, offset)
                    .toList()
                    .blockingGet()
        val newMessages = fetchedMessages
                    .filter { message: SelrofenMessageInterface -> !(message.isDeleted || message.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_DECRYPTION_ERROR) }
        messages.addAll(newMessages)
        // Example: 15 rows fetched, 2 of them deleted, gives 13 added and hiddenMessageCount + 2,
        // so the next offset moves on by 15, the full page size.
        hiddenMessageCount += fetchedMessages.size - newMessages.size
        // Example: 12 rows fetched with BATCH_SIZE 15 gives true. A page of exactly 15 rows gives
        // false, even when no rows are left, so one more empty page is fetched later.
        allMessagesLoaded = fetchedMessages.size < BATCH_SIZE
    }

    /**
     * Uses a fresh list, so the caller decides whether to append or replace. The hidden-row count
     * and allMessagesLoaded still change as side effects.
     */
    private fun loadMessageBatchFromDatabase(vGroupID: String, offset: Int): List<SelrofenMessageInterface> {
        val messages = mutableListOf<SelrofenMessageInterface>()
        val startTime = System.currentTimeMillis()
        loadPageFromDatabase(vGroupID, offset, messages)
        Timber.d("Function completed in ${System.currentTimeMillis() - startTime}ms")
        return messages
    }

    /**
     * Starts from offset 0, so the hidden-row count is reset. Example: a first page of 15 unread
     * messages has no read entry, so a second page is fetched at offset 15; the loop stops at the
     * first page that brings in any read message or comes back short.
     */
    private fun loadUnreadMessagesFromDatabase(vGroupID: String): List<SelrofenMessageInterface> {
        val messages = mutableListOf<SelrofenMessageInterface>()
        hiddenMessageCount = 0
        val startTime = System.currentTimeMillis()
        // keep loading pages until a read message is reached or everything is loaded
        do {
            // Offset counts the hidden rows as well, so no row is read twice or skipped.
            loadPageFromDatabase(vGroupID, messages.size + hiddenMessageCount, messages)
            val hasReadMessages = messages.any{ it.isRead }
        } while (!hasReadMessages && !allMessagesLoaded)

        Timber.d("Function completed in ${System.currentTimeMillis() - startTime}ms")
        return messages
    }

    /**
     * Loads pages until the message with this server ID is present, then extraPages more. Example
     * with extraPages 2: the first pass finds it; the second pass drops the count to 1 and loads a
     * page; the third drops it to 0, loads another page and stops. With 0, loading stops at the
     * page that holds the message. Running out of pages ends the loop either way.
     */
    private fun loadMessageFromDatabase(vGroupID: String, messageID: String, extraPages: Int = 0): List<SelrofenMessageInterface> {
        val messages = mutableListOf<SelrofenMessageInterface>()
        hiddenMessageCount = 0
        val startTime = System.currentTimeMillis()
        var foundMessage = false
        var remainingPagesToFetch = extraPages
        do {
            if (foundMessage) remainingPagesToFetch--
            loadPageFromDatabase(vGroupID, messages.size + hiddenMessageCount, messages)
            foundMessage = messages.any { it.srvMsgID == messageID }
        } while ((!foundMessage || remainingPagesToFetch > 0) && !allMessagesLoaded)

        Timber.d("Function completed in ${System.currentTimeMillis() - startTime}ms")
        return messages
    }

    /**
     * Blocks until the repository's stream completes, so callers must be off the main thread, as
     * the Search branch is.
     */
    fun searchMessagesInDatabase(vGroupID: String?, searchTerm: String): List<SelrofenMessageInterface> {
        val messages = mutableListOf<SelrofenMessageInterface>()
        val startTime = System.currentTimeMillis()
        messages.addAll(messageRepository.searchMessages(vGroupID, searchTerm, false)
                .filter { message: SelrofenMessageInterface -> !(message.isDeleted || message.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_DECRYPTION_ERROR) }
                .toList()
                .blockingGet())
        Timber.d("Function completed in ${System.currentTimeMillis() - startTime}ms")
        return messages
    }

    /**
     * Passes a null conversation and true as the third argument, and drops deleted messages and
     * decryption errors like the other loaders.
     */
    fun searchStarredMessagesInDatabase(searchTerm: String): List<SelrofenMessageInterface> {
        val messages = mutableListOf<SelrofenMessageInterface>()
        val startTime = System.currentTimeMillis()

        messages.addAll(messageRepository.searchMessages(null, searchTerm, true)
                .filter { message: SelrofenMessageInterface -> !(message.isDeleted || message.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_DECRYPTION_ERROR) }
                .toList()
                .blockingGet())

        Timber.d("Function completed in ${System.currentTimeMillis() - startTime}ms")
        return messages
    }

    /**
     * Reloads all loaded messages, from the oldest loaded timestamp onward.
     */
    open fun refreshMessages() {
        messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.RefreshList))
    }

    /**
     * The server ID travels in scrollMessageID, where the RefreshMessage branch reads it.
     */
    open fun refreshMessage(messageID: String) {
        messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.RefreshMessage, scrollMessageID = messageID))
    }

    /**
     * The view receives the oldest unread message's ID in setScrollUnreadMessageID once the reload
     * is done.
     */
    open fun scrollToFirstUnreadMessage() {
        messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.UnreadScroll))
    }

    /**
     * The loading indicator ends in the Search branch on the main thread, through
     * onEndLoadingPage(true).
     */
    fun search(searchTerm: String) {
        Timber.d("Searching for \"$searchTerm\"")
        view?.onStartLoadingPage()
        messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.Search, searchTerm, ""))
    }

    /*
     * MESSAGE INTERACTION
     */
    override fun starMessage(message: MessageModel) {
        // Toggles the current starred state. The list is refreshed only when the room operation's
        // success event arrives in handleSecureRoomManagerEvent as MESSAGE_ATTRIBUTE_MESSAGE.
        messages.find { it.id == message.id }?.let { wmi ->
            val startStar = !wmi.isStarred
            val messageAttributes = MessageAttributes.newBuilder()
                    .setMessageID(wmi.srvMsgID)
                    .setIsStarred(startStar)
                    .build()
            val list = mutableListOf<MessageAttributes>()
            list.add(messageAttributes)

            // An analytics event is logged only when a star is added, not when it is removed.
            if(startStar) {
                context.getString(R.string.countly_starred_message).let { event ->
                    SelrofenAnalytics.logEvent(event)
                }
                view?.showProgressDialog(context.getString(R.string.dialog_message_starring_message))
            } else {
                view?.showProgressDialog(context.getString(R.string.dialog_message_unstarring_message))
            }
            // The room operation names the message by server ID and its own vGroupId, not the
            // presenter's vGroupID.
            SecureRoomManager.RoomOperation.Builder()
                    .setMessageServerID(wmi.srvMsgID)
                    .setvGroupID(wmi.vGroupId)
                    .setOperation(SecureRoomManager.Operation.MESSAGE_ATTRIBUTE_MESSAGE)
                    .setMessageAttributes(list)
                    .build()
                    .also(secureRoomManager::processRoomOperationEvent)
        }
    }

    /**
     * Runs on io. markAllPrevious is true only when the message is at index 0, the newest entry in
     * the newest-first list, when the job runs. A full list refresh follows, so read states are
     * shown again.
     */
    override fun readMessage(message: MessageModel) {
        messages.find { it.id == message.id }?.let {
            Timber.i("Scheduling marking messages as read from ${message.timestamp}")
            Observable.just(it)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({ sourceMessage ->
                        val timestamp = App.appContext.appClock.currentTime
                        // Checked when the job runs, not when the user acted, so an update in
                        // between can change the answer.
                        val markAllPrevious = messages.indexOf(sourceMessage) == 0
                        val count = messageRepository.markMessageRead(sourceMessage, timestamp, markAllPrevious)
                        Timber.i("Read $count messages")
                        refreshMessages()
                    }, { error -> Timber.e(error) })
        }
    }

    /**
     * The message is looked up again when the user confirms, so one removed in the meantime is
     * skipped.
     */
    override fun deleteMessage(message: MessageModel) {
        val onConfirm = DialogInterface.OnClickListener { _, _ ->
            messages.find { it.id == message.id }?.let { wmi ->
                Timber.i("Recalling message ${wmi.srvMsgID}")
                // A sent message is deleted through a room operation; it leaves the list only when
                // handleSecureRoomManagerEvent gets the deletedMessage. Any other state is deleted
                // locally and removed at once.
                when(wmi.sentState) {
                    SelrofenMessage.SentState.SENT -> {
                        Timber.i("Recalling from other devices")
                        view?.showProgressDialog(context.getString(R.string.dialog_message_deleting_message))
                        SecureRoomManager.RoomOperation.Builder()
                                .setMessageServerID(wmi.srvMsgID)
                                .setvGroupID(wmi.vGroupId)
                                .setOperation(SecureRoomManager.Operation.DELETE_MESSAGE)
                                .build()
                                .also(secureRoomManager::processRoomOperationEvent)
                    }
                    else -> {
                        // also delete local message
                        Timber.i("Deleting local message")
                        wmi.delete()
                        // notify UI
                        messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.RemoveMessage, wmi))
                    }
                }
            }
        }
        Timber.d("Showing recall dialog")
        view?.showAlertDialog(
                context.getString(R.string.dialog_title_warning),
                context.getString(R.string.msg_delete),
                false,
                context.getString(R.string.button_yes), onConfirm,
                context.getString(R.string.dialog_button_cancel), {_,_ -> })
    }

    /**
     * Ignores models of any other type and any message still sending.
     */
    override fun deleteMessages(messageList: List<MessageModel>) {
        // Example: three selected, where one is a control model and one is sending, leaves one
        // entry, which goes through deleteMessage and its single-message dialog.
        val sentMessages = ArrayList(messageList).filter { (it is TextMessageModel|| it is PhotoMessageModel || it is FileMessageModel || it is VoiceMemoModel) && it.sendState != SendState.SENDING }

        if(sentMessages.isEmpty()) {
            Timber.e("Cannot delete messages, list is empty")
            return
        }

        if(sentMessages.size == 1) {
            deleteMessage(sentMessages[0])
            return
        }

        val onConfirm = DialogInterface.OnClickListener { _, _ ->
            if(sentMessages.isNotEmpty()) {
                Timber.i("Deleting messages")
                // One progress dialog covers the whole batch. Each sent message gets its own room
                // operation, and each local one is removed by its own update.
                view?.showProgressDialog(context.getString(R.string.dialog_message_deleting_messages))
                sentMessages.forEach { message ->
                    messages.find { it.id == message.id }?.let { wmi ->
                        Timber.i("Deleting message ${wmi.srvMsgID}")
                        when (wmi.sentState) {
                            SelrofenMessage.SentState.SENT -> {
                                Timber.i("Deleting from other devices")
                                SecureRoomManager.RoomOperation.Builder()
                                        .setMessageServerID(wmi.srvMsgID)
                                        .setvGroupID(wmi.vGroupId)
                                        .setOperation(SecureRoomManager.Operation.DELETE_MESSAGE)
                                        .build()
                                        .also(secureRoomManager::processRoomOperationEvent)
                            }
                            else -> {
                                // also delete local message
                                Timber.i("Deleting local message")
                                wmi.delete()
                                // notify UI
                                messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.RemoveMessage, wmi))
                            }
                        }
                    }
                }
            }
        }
        Timber.d("Showing recall dialog")
        view?.showAlertDialog(
                context.getString(R.string.dialog_title_warning),
                context.getString(R.string.msg_delete_multiple),
                false,
                context.getString(R.string.button_yes), onConfirm,
                context.getString(R.string.dialog_button_cancel), {_,_ -> })
    }

    /**
     * Only messages whose sender is the current user are offered the recall dialog. For any other
     * message this does nothing.
     */
    override fun recallMessage(message: MessageModel) {
        messages.find { it.id == message.id }?.let { wmi ->
            if(wmi.sender.isSelf) {
                // show confirmation alert and recall if confirmed
                Timber.i("Showing recall message dialog")
                view?.showAlertDialog(
                        context.getString(R.string.dialog_title_warning),
                        context.getString(R.string.msg_recall),
                        false,
                        context.getString(R.string.button_yes), { _, _ ->
                    Timber.i("Recalling message ${wmi.srvMsgID}")
                    view?.showProgressDialog(context.getString(R.string.dialog_message_recalling_message))
                    // Removal of the recalled message from the list, if any, comes back through
                    // handleSecureRoomManagerEvent.
                    SecureRoomManager.RoomOperation.Builder()
                            .setMessageServerID(wmi.srvMsgID)
                            .setvGroupID(wmi.vGroupId)
                            .setOperation(SecureRoomManager.Operation.RECALL_MESSAGE)
                            .build()
                            .also(secureRoomManager::processRoomOperationEvent)
                }, context.getString(R.string.dialog_button_cancel), {_,_->
                })
            }
        }
    }

    /**
     * Only UNSENT messages are handed to the upload service, named by local id and conversation.
     */
    override fun resendMessage(message: MessageModel) {
        messages.find { it.id == message.id }?.let { wmi ->
            if(wmi.sentState == SelrofenMessage.SentState.UNSENT) {
                Timber.i("Resending message with ID ${wmi.id} for vGroupID ${wmi.vGroupId}")
                UploadMessageService.resendMessage(context, wmi.vGroupId, wmi.id)
            }
        }
    }

    /**
     * Works only for sent messages. On success a saved-items control message goes out for the
     * presenter's vGroupID with the vault result. On failure the progress dialog closes and an
     * alert shows the IllegalArgumentException's own message, or a generic message otherwise.
     */
    override fun saveFile(message: MessageModel) {
        messages.find { it.id == message.id }?.let { wmi ->
            if(wmi.sentState == SelrofenMessage.SentState.SENT) {
                Timber.i("Saving file message with ID ${wmi.id} for vGroupID ${wmi.vGroupId}")
                context.getString(R.string.countly_pin_file).let {
                    SelrofenAnalytics.logEvent(it)
                }
                App.appContext
                        .fileVaultManager
                        .addFilesToFileVault(wmi.vGroupId, listOf(wmi.file))
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe {
                            view?.showProgressDialog(context.getString(R.string.saved_items_saving_file))
                        }
                        .subscribe({
                            App.appContext.secureRoomManager.sendSavedItemsControlMessage(vGroupID, it)
                        }, {
                            view?.dismissProgressDialog()
                            if(it is IllegalArgumentException && it.message != null) {
                                view?.showAlertDialog(
                                        context.getString(R.string.saved_items_error_save_title),
                                        it.message!!
                                )
                            } else {
                                view?.showAlertDialog(
                                        context.getString(R.string.saved_items_error_save_title),
                                        context.getString(R.string.saved_items_error_message)
                                )
                            }
                        }).disposeBy(activeUIBag)
            }
        }
    }

    /**
     * The app name is used as the clip label.
     */
    override fun copyLink(url: String) {
        context.clipboardManager.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), url))
        view?.showToast(context.getString(R.string.context_menu_copy_link_success))
    }

    /**
     * Same flow as saveFile, but for one link and its optional preview image meta.
     */
    override fun saveLink(link: LinkProto.Link, linkImageMeta: LinkProto.LinkImageMeta?, message: MessageModel) {
        // Don't save the link while its preview image is still being transferred
        if (linkImageMeta != null && (link.hasFavIconUrl() || link.hasImageUrl())) {
            // A preview file that is still decrypting, downloading or encrypting stops the save
            // with an alert. Any other state lets the save go ahead.
            when(App.appContext.fileManager.getFileState(linkImageMeta.guid)) {
                FileState.Decrypting, FileState.Downloading, FileState.Encrypting -> {
                    view?.showAlertDialog(
                            context.getString(R.string.saved_items_error_save_title),
                            context.getString(R.string.saved_items_error_link_loading)
                    )

                    return
                }
                else -> {}
            }
        }

        messages.find { it.id == message.id }?.let { wmi ->
            if(wmi.sentState == SelrofenMessage.SentState.SENT) {
                Timber.i("Saving link message with ID ${wmi.id} for vGroupID ${wmi.vGroupId}")
                context.getString(R.string.countly_pin_link).let {
                    SelrofenAnalytics.logEvent(it)
                }
                App.appContext
                        .fileVaultManager
                        .addLinksToFileVault(wmi.vGroupId, listOf(link), linkImageMeta)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .doOnSubscribe {
                            view?.showProgressDialog(context.getString(R.string.saved_items_saving_link))
                        }
                        .subscribe({
                            App.appContext.secureRoomManager.sendSavedItemsControlMessage(vGroupID, it)
                        }, {
                            view?.dismissProgressDialog()
                            if(it is IllegalArgumentException && it.message != null) {
                                view?.showAlertDialog(
                                        context.getString(R.string.saved_items_error_save_title),
                                        it.message!!
                                )
                            } else {
                                view?.showAlertDialog(
                                        context.getString(R.string.saved_items_error_save_title),
                                        context.getString(R.string.saved_items_error_message)
                                )
                            }
                        }).disposeBy(activeUIBag)
            }
        }
    }

    /**
     * Copies the selected messages oldest-first, as debug or formatted text. Example: three
     * messages give three entries joined by two newlines, and trimEnd drops trailing whitespace
     * from the last one.
     */
    override fun copyMessages(debugMessages: List<MessageModel>, debug: Boolean) {
        if(debugMessages.isEmpty()) {
            return
        }

        val messageIds = debugMessages.map { it.id }
        // Models whose id is no longer in the list are left out without notice.
        val selectedMessages = ArrayList(this.messages).filter { messageIds.contains(it.id) }

        val orderedMessageList = selectedMessages.sortedWith(compareBy { it.msgTimestamp })

        val content = buildString {
            orderedMessageList.forEachIndexed { i, message ->
                when {
                    debug -> {
                        append(message.toDebugString())
                    }
                    !debug -> {
                        append(message.toFormattedString(context))
                    }
                }
                if(i < orderedMessageList.size - 1) {
                    append("\n")
                }
            }
        }.trimEnd()

        context.clipboardManager.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), content))
        view?.showToast(context.getString(R.string.context_menu_copy_success))
    }

    /**
     * Each option needs both holder support and message state. The error-menu flag fills the
     * view's showMessageInfo slot and doesHaveText fills showEdit, so editing is offered only for
     * sent outgoing text messages.
     */
    override fun showMessageOptions(anchorView: android.view.View, holder: MessageViewHolder, message: MessageModel) {
        super.showMessageOptions(anchorView, holder, message)
        val hasError = message.failState != null || message.sendState == SendState.FAILED
        val enableErrorMenu = holder.supportsErrors && hasError
        val enableStar = holder.supportsStar && message.sendState == SendState.SENT
        // Pinning also needs moderator rights on the model and files enabled in config, and is
        // never offered for screenshot photos.
        val enablePin = holder.supportsPin && message.sendState == SendState.SENT && message.isModerator && SelrofenConfig.areFilesEnabled() && (message !is PhotoMessageModel || !message.metaData.isScreenshot)
        // Reply and reactions both need the message to be sent and read.
        val enableReply = holder.supportsReply && message.sendState == SendState.SENT && message.readState == ReadState.READ
        val supportsReactions = holder.supportsReactions && message.sendState == SendState.SENT && message.readState == ReadState.READ
        val enableReactionList = supportsReactions && message.reactions.isNotEmpty()
        // Resend is offered for outgoing messages that are saved or failed, except screenshot
        // photos.
        val enableResend = holder.supportsResend && !message.inbox && (message.sendState == SendState.SAVED || message.sendState == SendState.FAILED) && (message !is PhotoMessageModel || !message.metaData.isScreenshot)
        val enableRecall = holder.supportsRecall && !message.inbox && message.sendState == SendState.SENT && (message !is PhotoMessageModel || !message.metaData.isScreenshot)
        val enableDelete = holder.supportsDelete && message.sendState != SendState.SENDING
        val doesHaveText = message.sendState == SendState.SENT && message.messageClass == SelrofenMsgClass.SELROFEN_MSGCLASS_TXT && !message.inbox
        val roomType = SelrofenConvo.getRoomTypeForVGroupID(message.vGroupID)
        view?.showMessageOptions(anchorView, message, enableErrorMenu, enableStar, enablePin, doesHaveText, enableReply, supportsReactions, enableReactionList, enableResend, enableRecall, enableDelete, roomType)
    }

    /**
     * Opens the same menu with only the reactions entry enabled. Holders that don't support
     * reactions get no menu.
     */
    override fun showMessageReactionOptions(anchorView: android.view.View, holder: MessageViewHolder, message: MessageModel) {
        super.showMessageReactionOptions(anchorView, holder, message)
        if(!holder.supportsReactions) {
            return
        }
        val roomType = SelrofenConvo.getRoomTypeForVGroupID(message.vGroupID)
        view?.showMessageOptions(anchorView, message, false, false, false, false, false, true, false, false, false, false, roomType)
    }

    /**
     * Saving a link follows the same sent, moderator and files-enabled rules as pinning, without
     * holder or screenshot checks.
     */
    override fun showLinkPreviewOptions(anchorView: android.view.View, link: LinkProto.Link, linkImageMeta: LinkProto.LinkImageMeta?, message: MessageModel) {
        super.showLinkPreviewOptions(anchorView, link, linkImageMeta, message)
        val enablePin = message.sendState == SendState.SENT && message.isModerator && SelrofenConfig.areFilesEnabled()
        val roomType = SelrofenConvo.getRoomTypeForVGroupID(message.vGroupID)
        view?.showLinkPreviewOptions(anchorView, link, linkImageMeta, message, enablePin, roomType)
    }

    override fun navigateToUrl(url: String) {
        view?.navigateToUrl(url)
    }

    /**
     * Does nothing in this class; as an override it stays open to subclasses.
     */
    override fun controlMessageClicked(messageID: String) {}

    /**
     * Only sent messages can be replied to. The model's messageID is stored, and the deletion
     * paths later compare it with srvMsgID.
     */
    override fun startReplying(message: MessageModel) {
        messages.find { it.id == message.id }?.let {
            if (it.sentState == SelrofenMessage.SentState.SENT) {
                Timber.i("Starting replying to message: ${message.messageID}")
                replyMessageID = message.messageID
                view?.showReplyView(message)
            }
        }
    }

    override fun stopReplying() {
        Timber.i("Stopping replying to message: $replyMessageID")
        replyMessageID = null
        view?.dismissReplyView()
    }

    /**
     * The loading indicator ends in the Scroll branch, which also reloads pages when the target
     * isn't loaded yet.
     */
    override fun scrollToMessage(messageID: String) {
        Timber.d("Scrolling to $messageID")
        view?.onStartLoadingPage()
        messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.Scroll, "", messageID))
    }

    /**
     * Toggles the current user's reaction. selection is true when no reaction with this identifier
     * exists or the user's hash isn't in its user list, and false when the user has already
     * reacted. Example: an existing reaction listing [u1, me] gives false.
     */
    override fun updateReaction(messageID: String, identifier: String) {
        messages.find { it.srvMsgID == messageID }?.let { message ->
            conversationRepository.get(message.vGroupId)?.let { convo ->
                val msgBody = MessageProto.MessageBody.parseFrom(message.messagePayload)
                // Needs an active session; without one this throws.
                val currentUsernameHash = App.appContext.sessionManager.activeSession!!.usernameHash
                // Recipients, time to live and burn-on-read come from the conversation, not the
                // message.
                val params = UploadMessageParams.Builder()
                        .setvGroupID(convo.vGroupID)
                        .setRecipients(convo.allUsers)
                        .setTtl(convo.ttl)
                        .setBor(convo.burnOnRead)
                        .build()
                val reactionMessage = msgBody.reactionsList.find { it.identifier == identifier }
                val selection =  reactionMessage?.userIDsList?.none { it == currentUsernameHash } ?: true // if no match add a reaction
                UploadMessageService.sendReactionMessage(context, params, message.srvMsgID, identifier, selection)
            }
        }
    }

    /**
     * The analytics event is logged before the sent-state check, so it is also logged when editing
     * doesn't start.
     */
    override fun startEditing(message: MessageModel) {
        context.getString(R.string.countly_start_edit_flow).let {
            SelrofenAnalytics.logEvent(it)
        }
        messages.find { it.id == message.id }?.let {
            if (it.sentState == SelrofenMessage.SentState.SENT) {
                Timber.i("Starting editing message: ${message.messageID}")
                editMessageID = message.messageID
                view?.showEditView(message)
            }
        }
    }

    /**
     * Clears the stored ID before closing the bar, so the deletion paths no longer match it.
     */
    override fun stopEditing() {
        Timber.i("Stopping editing for message: $editMessageID")
        editMessageID = null
        view?.dismissEditView()
    }

    /*
     * EVENT HANDLING
     */
    open fun handleSelrofenConfigEvent(event: SelrofenConfig.Event) {
        Timber.d("Received config update event")
        if(event.success) {
            messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.RefreshList))
        }
    }

    fun handleAudioMessageDeleteEvent(guid: String) {
        Timber.d("Received audio message delete event")
        view?.stopVoiceMemoByGuid(guid)
    }

    /**
     * Acts only on successful downloads that belong to this conversation. Hidden control messages
     * are dropped, edits refresh the whole list, reactions refresh only their target message, and
     * deleted messages are removed and their open bars closed. Anything else is inserted or
     * replaced.
     */
    open fun handleDownloadMessageServiceEvent(event: MessageDownloadManager.Event) {
        Timber.i("Received download message event")
        if(event.success && event.message != null) {
            if(event.message!!.vGroupId == vGroupID) {
                // order matters
                if (event.message!!.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL &&
                        !ControlMessageUtil.shouldBeDisplayed(event.message!!.control)) {
                    Timber.e("Skipping message with type: ${event.message?.messageType?.name}")
                    return
                }
                if (event.message!!.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT) {
                    Timber.d("Skipping edit message")
                    messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.RefreshList))
                    return
                }
                if(event.message!!.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_REACTION) {
                    val reactedMessageID = event.message!!.reactionMessage.messageID
                    Timber.d("Updating reacted message: $reactedMessageID")
                    // Positional arguments: no item, no items, empty search term, and the reacted
                    // message's ID as scrollMessageID, which is where RefreshMessage reads it.
                    messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.RefreshMessage, null, null, "", reactedMessageID))
                    return
                }
                if(!event.message!!.isDeleted) {
                    Timber.i("Adding message to list: ${event.message!!.id}")
                    messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.UpdateMessage, event.message!!))
                } else {
                    Timber.i("Removing message from list: ${event.message!!.id}")
                    messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.RemoveMessage, event.message!!))
                    // The list removal is queued on io, while the reply bar, edit bar and options
                    // menu are closed on the UI thread.
                    runOnUiThread {
                        if(event.message!!.srvMsgID == replyMessageID) {
                            view?.dismissReplyView()
                        }
                        if(event.message!!.srvMsgID == editMessageID) {
                            view?.dismissEditView()
                        }
                        view?.dismissMessageOptions(event.message!!.id)
                    }
                }
            }
        }
    }

    /**
     * When the action is still pending, that message is reloaded. When it has settled, the view
     * animates the outcome on the UI thread 750 ms later.
     */
    @Subscribe
    open fun handlePendingActionUpdateEvent(event: PendingActionUpdateEvent) {
        Timber.i("Received pending action update event: ${event.actionType.name}, isStillPending: ${event.pending}")

        if (event.pending) {
            refreshMessage(event.messageId)
        } else {
            runDelayedOnUiThread(750L) {
                view?.animatePendingActionResult(event.messageId, event.actionType, event.targetId, event.success)
            }
        }
    }

    /**
     * Same routing as downloads, except that edit and reaction outboxes are skipped without any
     * refresh. The event has no success flag, so every outbox of this conversation is applied.
     */
    open fun handleUploadMessageServiceEvent(event: UploadMessageService.Event) {
        Timber.i("Received upload message event")
        if(event.outbox != null) {
            if(event.outbox!!.vGroupId == vGroupID) {
                // order matters
                if (event.outbox!!.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL &&
                        !ControlMessageUtil.shouldBeDisplayed(event.outbox!!.control)) {
                    Timber.d("Skipping message with type: ${event.outbox!!.messageType.name}")
                    return
                }
                if (event.outbox!!.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_EDIT) {
                    Timber.d("Skipping edit message")
                    return
                }
                if (event.outbox!!.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_REACTION) {
                    Timber.d("Skipping reaction message")
                    return
                }

                if(!event.outbox!!.isDeleted) {
                    Timber.i("Adding message to list: ${event.outbox!!.id}")
                    // An outbox already in the list is replaced by its newer state; the sort then
                    // moves it by its current timestamp.
                    messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.UpdateMessage, event.outbox!!))
                } else {
                    Timber.i("Removing message from list: ${event.outbox!!.id}")
                    messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.RemoveMessage, event.outbox!!))
                    runOnUiThread {
                        if(event.outbox!!.srvMsgID == replyMessageID) {
                            view?.dismissReplyView()
                        }
                        if(event.outbox!!.srvMsgID == editMessageID) {
                            view?.dismissEditView()
                        }
                        view?.dismissMessageOptions(event.outbox!!.id)
                    }
                }
            }
        }
    }

    /**
     * Only successful operations for this conversation are applied. Attribute changes reload the
     * whole list; other operations act only when they carry a deletedMessage.
     */
    open fun handleSecureRoomManagerEvent(event: SecureRoomManager.Event) {
        event.roomOperation?.let {
            if(it.vGroupID == vGroupID) {
                Timber.i("Received secure room event")
                if(it.success) {
                    if(it.operation == SecureRoomManager.Operation.MESSAGE_ATTRIBUTE_MESSAGE) {
                        refreshMessages()
                    } else {
                        val deletedMessage = it.deletedMessage
                        if(deletedMessage != null) {
                            Timber.i("Removing message from list: ${deletedMessage.id}")
                            messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.RemoveMessage, deletedMessage))
                            // close reply bar if its the message we replied to
                            runOnUiThread {
                                if(deletedMessage.srvMsgID == replyMessageID) {
                                    view?.dismissReplyView()
                                }
                                if(deletedMessage.srvMsgID == editMessageID) {
                                    view?.dismissEditView()
                                }
                                view?.dismissMessageOptions(deletedMessage.id)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Any contact backup event reloads the whole list.
     */
    open fun handleContactBackupEvent(event: SelrofenContactMan.ContactBackupEvent) {
        Timber.d("Received contact backup event")
        messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.RefreshList))
    }

    /**
     * Any device sync event reloads the whole list.
     */
    open fun handleDeviceSyncEvent(event: DeviceSyncEvent) {
        Timber.d("Received device sync event")
        messageUpdates.onNext(MessageUpdate(MessageUpdate.UpdateAction.RefreshList))
    }

    /*
     *  MESSAGE UPDATES
     */
    data class MessageUpdate (
        val action: UpdateAction,
        val item: SelrofenMessageInterface? = null,
        val items: List<SelrofenMessageInterface>? = listOf(),
        val searchTerm: String = "",
        val scrollMessageID: String  = ""
    ){
        /**
         * Leaves items null, so RemoveMessage takes the single-item path.
         */
        constructor(action: UpdateAction, item: SelrofenMessageInterface) : this(action, item, null, "", "")
        /**
         * Leaves item null, so RemoveMessage removes each listed message.
         */
        constructor(action: UpdateAction, items: List<SelrofenMessageInterface>) : this(action, null, items, "", "")
        /**
         * Used for Search and Scroll. The primary constructor is used when only scrollMessageID is
         * needed.
         */
        constructor(action: UpdateAction, searchTerm: String, scrollMessageID: String) : this(action, null, null, searchTerm, scrollMessageID)

        /**
         * Every value has a branch in the update pipeline, which is where its effect on the list
         * is defined.
         */
        enum class UpdateAction {
            UpdateMessage,
            RemoveMessage,
            RefreshMessage,
            ClearMessages,
            RefreshList,
            LoadBatch,
            Search,
            Starred,
            Scroll,
            UnreadScroll
        }
    }

    /**
     * Positions reach the view only while the emitter is listening, between attachView and
     * detachView.
     */
    open fun onMessageListScrolled(firstVisibleItemPosition: Int) {
        messageScrollEmitter.emit(firstVisibleItemPosition)
    }

    /**
     * False until an UnreadScroll has found a read message, and false for any message missing from
     * the map. Example: with a boundary of 1_000_000 µs, a message at 999_999 µs or 1_000_000 µs
     * gives true, and one at 1_000_001 µs gives false.
     */
    fun isMessageBeforeLastRead(message: MessageModel): Boolean {
        return messageMap[message.id]?.let {
            it.fullTimestampMicros() <= initialLastMessageReadTimestamp
        } ?: false
    }

    /*
     *  VIEW INTERFACE
     */
    interface MessageListView : BaseView {
        fun onStartLoadingPage()
        /**
         * allPagesLoaded is true when no further LoadBatch will load anything, and always true
         * after a search.
         */
        fun onEndLoadingPage(allPagesLoaded: Boolean)
        fun setScrollMessageID(messageID: String)
        fun setScrollUnreadMessageID(messageID: String)
        fun onRefreshMessageOptions(message: MessageModel)
        /**
         * The presenter passes its error-menu flag as showMessageInfo and its text flag as
         * showEdit, so these values arrive in that order.
         */
        fun showMessageOptions(anchorView: android.view.View, message: MessageModel, showMessageInfo: Boolean, showStar: Boolean, showPin: Boolean,
                               showEdit: Boolean, showReply: Boolean, showReactions: Boolean, showReactionsList: Boolean, showResend: Boolean, showRecall: Boolean,
                               showDelete: Boolean, roomType: SelrofenConvo.RoomType)
        fun showLinkPreviewOptions(anchorView: android.view.View, link: LinkProto.Link, linkImageMeta: LinkProto.LinkImageMeta?, message: MessageModel, showSaveLink: Boolean, roomType: SelrofenConvo.RoomType)
        /**
         * Called with the message's local id when that message goes away; by default no id is
         * given.
         */
        fun dismissMessageOptions(id: Int? = null)
        fun navigateToUrl(url: String)
        fun stopVoiceMemoByGuid(guid: String)
        fun showReplyView(message: MessageModel)
        fun dismissReplyView()
        fun findAndMarkMessageRead(newestViewedMessagePosition: Int)
        fun showEditView(message: MessageModel)
        fun dismissEditView()
        fun animatePendingActionResult(messageID: String, actionType: PendingAction.ActionType, targetId: String?, success: Boolean)
    }
}
