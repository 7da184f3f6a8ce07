/*
 * Drives a search screen that looks up messages, file messages, starred messages, conversations
 * and saved search terms, and hands the results to an attached view. Typed queries go through a
 * debounced RxJava pipeline. The pipeline runs blocking database lookups on the io scheduler and
 * delivers a SearchResults bundle on the main thread. There the presenter stores the display
 * models and picks which view method to call. Separate one-shot Single chains reload one category,
 * expand a capped group to its full result set, or refresh starred results. A clock subscription
 * deletes held messages that report needsCleanup and tells the view which models to drop.
 */
package com.selrofen.enterprise.search

import android.content.Context
import android.text.TextUtils
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.networking.requests.SearchContactService
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenDBAdapter
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BasePresenter
import com.selrofen.enterprise.base.BaseView
import com.selrofen.enterprise.dashboard.SelrofenConvoModel
import com.selrofen.enterprise.messages.adapter.MessageInteractor
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.messages.model.toModels
import com.selrofen.enterprise.search.model.GroupSearchModel
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.getPublicVisibleText
import com.selrofen.enterprise.util.hasScreenshotMeta
import com.selrofen.markdown.MarkdownConfiguration
import com.selrofen.markdown.MarkdownRenderer
import com.selrofen.proto.LinkProto
import com.selrofen.repository.MessageRepository
import com.selrofen.search.Converter
import com.selrofen.search.SearchQuery
import com.selrofen.search.SearchResult
import com.selrofen.search.SearchResultMixer
import com.selrofen.search.SelrofenSearchManager
import com.selrofen.session.SessionManager
import com.selrofen.util.SelrofenAppClock
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.processors.PublishProcessor
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit
import com.selrofen.networking.model.InviteProUsersResponse
import com.selrofen.networking.model.InviteProUsersRequest

/**
 * Keeps two parallel sets of state. The raw message lists (messages, fileMessages,
 * starredMessages) are what the clock tick inspects and deletes from. The model lists
 * (messageResults, fileResults, starredResults and the others) are what the view was given. The
 * raw lists are reassigned inside io-thread chains, while the model lists are mostly replaced in
 * main-thread subscribers.
 */
class ConsolidatedSearchPresenter(
        internal val context: Context,
        internal val conversationRepository: ConvoRepository,
        internal val messageRepository: MessageRepository,
        internal val appClock: SelrofenAppClock,
        internal val sessionManager: SessionManager
) : BasePresenter<ConsolidatedSearchPresenter.ConsolidatedSearchView>(), SearchResultInteractor, MessageInteractor {

    /**
     * Callbacks the presenter uses to push results. setRecentResults serves the empty-query
     * screen, setSearchResults serves a typed query, and setStarredResults serves star mode.
     */
    interface ConsolidatedSearchView : BaseView {

        fun setSearchResults(messageResults: ArrayList<MessageModel>, fileResults: ArrayList<MessageModel>, convoResults: ArrayList<SelrofenConvoModel>)
        fun setRecentResults(filesResults: ArrayList<MessageModel>, convoResults: ArrayList<SelrofenConvoModel>, starredResults: ArrayList<MessageModel>, searchQueries: ArrayList<SearchQuery>)
        fun setRecentConvoResults(convoResults: ArrayList<SelrofenConvoModel>)
        fun setRecentFileResults(fileResults: ArrayList<MessageModel>)
        fun setRecentStarredResults(starredResults: ArrayList<MessageModel>)
        fun setRecentSearchQueryResults(searchQueryResults: ArrayList<SearchQuery>)
        fun setStarredResults(starredResults: ArrayList<MessageModel>)
        fun setQueryMessageResults(messageResults: ArrayList<MessageModel>)
        fun setQueryFileResults(fileResults: ArrayList<MessageModel>)
        fun setQueryConvoResults(convoResults: ArrayList<SelrofenConvoModel>)
        /**
         * Used for both message and file groups. The list passed is the group's whole result set
         * as held by the presenter, not just the rows added by the expansion.
         */
        fun expandMessageGroup(isLastGroup: Boolean, fileResults: ArrayList<MessageModel>, groupItem: GroupSearchModel, expandIndex: Int)
        /**
         * Each list may be empty when nothing in that category expired on this tick.
         */
        fun removeExpiredMessages(cleanedMessageModels: ArrayList<MessageModel>, cleanedFileModels: ArrayList<MessageModel>, cleanedStarredModels: ArrayList<MessageModel>)
        fun clearSearchAdapter()
        fun setFileResults(fileResults: ArrayList<MessageModel>)
        fun routeToConvo(convo: SelrofenConvoInterface)
        fun routeToMessage(convo: SelrofenConvoInterface, message: MessageModel)
        fun searchQueryClicked(searchQuery: String)
        fun showLoadingIndicator()
    }

    /**
     * True once expandMessageResults has fetched the uncapped message list for the current
     * searchTerm. Every pipeline result resets it to false, so the next expansion queries the
     * database again.
     */
    internal var didFullyLoadMessages: Boolean = false
    private var expandMessagesDisposable: Disposable? = null
    var starredMessagesLoaded: Boolean = false
    /**
     * Fallback sender for conversation models that have no visible message, and the source of the
     * names compared in onSearchSubmitted.
     */
    internal val selfSelrofenUser: SelrofenUserInterface by lazy { SelrofenUser.getSelfUser() }
    /**
     * Lets initialLoad push its empty query only once, so attaching the view again does not repeat
     * it.
     */
    private var initialLoadNeeded: Boolean = true
    private val searchResultMixer = SearchResultMixer()
    internal val highlightColor: Int by lazy { ViewUtil.getAttributeColor(context, R.attr.colorAccent) }
    /**
     * These four flags are set to true by the matching per-category loader once its results have
     * been stored.
     */
    var messagesLoaded: Boolean = false
    var convosLoaded: Boolean = false
    var filesLoaded: Boolean = false
    var queriesLoaded: Boolean = false
    internal var didFullyLoadFiles: Boolean = false
    private var expandFilesDisposable: Disposable? = null
    private var searchDisposable: Disposable? = null

    /**
     * The last query the pipeline processed. Expansion, showFileResults, updateStarMode and the
     * select handlers reuse it.
     */
    var searchTerm: String = ""
    /**
     * The raw messages are kept beside their models because only the raw objects offer
     * needsCleanup and delete for the clock tick.
     */
    var messages = ArrayList<SelrofenMessageInterface>()
    var fileMessages = ArrayList<SelrofenMessageInterface>()
    var starredMessages = ArrayList<SelrofenMessageInterface>()

    var messageResults = ArrayList<MessageModel>()
    var fileResults = ArrayList<MessageModel>()
    var convoResults = ArrayList<SelrofenConvoModel>()
    var starredResults = ArrayList<MessageModel>()
    var searchQueryResults = ArrayList<SearchQuery>()

    /**
     * A PublishProcessor does not replay, so any query pushed before prepareSearchProcessor
     * subscribes is lost. This is why attachView prepares the processor before calling
     * initialLoad.
     */
    private val searchProcessor = PublishProcessor.create<String>()

    /**
     * Builds a new Consumer on each access that only logs the error. Once an error reaches a
     * chain's subscriber, that subscription is over.
     */
    private val onErrorConsumer: Consumer<Throwable>
        get() = Consumer { Timber.e(it) }
    private var clockListener: Disposable? = null

    /**
     * Created lazily from two theme colours read through context, and passed to every toModels
     * call so that message text renders the same way everywhere.
     */
    internal val markdownRenderer: MarkdownRenderer by lazy {
        MarkdownRenderer(MarkdownConfiguration(
                ViewUtil.getAttributeColor(context, R.attr.primary_7),
                ViewUtil.getAttributeColor(context, R.attr.utility_1)
        ))
    }

    /**
     * These display flags are passed straight to toModels. numbersOnly and starMode can change;
     * starMode switches the pipeline to starred-only results.
     */
    internal val alwaysShowMessageDate = true
    internal val alwaysShowMessageSender = true
    internal var numbersOnly = false
    internal var starMode = false

    override fun resendMessage(message: MessageModel) {
    }

    override fun navigateToUrl(url: String) {
    }

    override fun deleteMessage(message: MessageModel) {
    }

    override fun starMessage(message: MessageModel) {
    }

    override fun controlMessageClicked(messageID: String) {
    }

    override fun saveLink(link: LinkProto.Link, linkImageMeta: LinkProto.LinkImageMeta?, message: MessageModel) {
    }

    override fun saveFile(message: MessageModel) {
    }

    override fun readMessage(message: MessageModel) {
    }

    override fun recallMessage(message: MessageModel) {
    }

    override fun deleteMessages(messageList: List<MessageModel>) {
    }

    override fun copyMessages(debugMessages: List<MessageModel>, debug: Boolean) {
    }

    override fun copyLink(link: String) {
    }

    private fun prepareSearchProcessor() {
        // Debouncing by 300 ms collapses a burst of keystrokes: "a", "ab" and "abc" typed within
        // 300 ms of each other produce a single search for "abc". onBackpressureLatest keeps only
        // the newest pending query. switchMap drops the output of an older search still in
        // progress once a newer query arrives. searchTerm is written before the lookup starts, so
        // it tracks the newest query even when that search is later superseded.
        searchDisposable = searchProcessor.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .onBackpressureLatest()
                .debounce(300L, TimeUnit.MILLISECONDS)
                .toObservable()
                .switchMap { query ->
                    searchTerm = query
                    Observable.fromCallable {
                        val foundMessages: ArrayList<SelrofenMessageInterface>
                        val foundFiles: ArrayList<SelrofenMessageInterface>
                        val foundStarred: ArrayList<SelrofenMessageInterface>
                        // There are three cases. Star mode fetches starred messages only. An empty
                        // query builds the recent screen: up to 6 files, all starred messages and
                        // the saved queries, but no messages. A typed query fetches up to 6
                        // messages and up to 6 files, with no starred results.
                        if (starMode) {
                            foundMessages = ArrayList()
                            foundFiles = ArrayList()
                            foundStarred = searchStarredMessagesInDatabase(query)
                        } else if (query.isEmpty()) {
                            foundMessages = ArrayList()
                            // The cap of 6 is applied before screenshot files are filtered out. If
                            // 6 are fetched and 2 carry screenshot meta, only 4 come back.
                            foundFiles = searchFilesInDatabase(query, 6)
                            foundStarred = searchStarredMessagesInDatabase(query)
                        } else {
                            foundMessages = searchMessagesInDatabase(query, 6)
                            foundFiles = searchFilesInDatabase(query, 6)
                            foundStarred = ArrayList()
                        }

                        // An empty query keeps every cached conversation. Otherwise a conversation
                        // matches on a case-insensitive substring of its name, and a null name
                        // never matches. Star mode yields no conversations.
                        val convos = if (starMode) emptyList() else conversationRepository.cache
                                .filter { query.isEmpty() || it.getName()?.contains(query, true) == true }
                                .map { it.toSelrofenConvoModel() }
                        // Saved queries are read only for the non-star empty screen.
                        val queries = if (!starMode && query.isEmpty()) SelrofenSearchManager(SelrofenDBAdapter.getDatabase()).getSearchResults() else emptyList()

                        // Only the starred models are re-sorted, newest timestamp first. Messages
                        // and files keep the order the repository returned.
                        val results = SearchResults(query,
                                toModels(context, conversationRepository, messageRepository, appClock, foundMessages, markdownRenderer, alwaysShowMessageDate, numbersOnly, alwaysShowMessageSender, sessionManager),
                                toModels(context, conversationRepository, messageRepository, appClock, foundFiles, markdownRenderer, alwaysShowMessageDate, numbersOnly, alwaysShowMessageSender, sessionManager),
                                convos,
                                toModels(context, conversationRepository, messageRepository, appClock, foundStarred, markdownRenderer, alwaysShowMessageDate, numbersOnly, alwaysShowMessageSender, sessionManager)
                                        .sortedByDescending { it.timestamp },
                                queries)
                        // The raw lists are replaced here on the io thread, after the models are
                        // built, so the clock tick checks the messages behind the latest results.
                        messages = foundMessages
                        fileMessages = foundFiles
                        starredMessages = foundStarred
                        results
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .filter { getView() != null }
                .subscribe({
                    // Each list is copied into a new ArrayList so that later in-place removals by
                    // the clock tick change the presenter's lists and not the bundle's.
                    this.messageResults = ArrayList(it.messageResults)
                    this.fileResults = ArrayList(it.fileResults)
                    this.convoResults = ArrayList(it.convoResults)
                    this.starredResults = ArrayList(it.starredResults)
                    this.searchQueryResults = ArrayList(it.searchQueries)
                    // The lists just stored are capped previews, so the next expansion or
                    // showFileResults call must fetch the full sets.
                    this.didFullyLoadMessages = false
                    this.didFullyLoadFiles = false

                    // The choice uses the starMode in effect now, but the query that travelled
                    // with the result.
                    if (this.starMode) {
                        getView()?.setStarredResults(this.starredResults)
                    } else if (TextUtils.isEmpty(it.query)) {
                        getView()?.setRecentResults(this.fileResults, this.convoResults, this.starredResults, this.searchQueryResults)
                    } else {
                        getView()?.setSearchResults(this.messageResults, this.fileResults, this.convoResults)
                    }
                }, onErrorConsumer)
    }

    /**
     * Returns null when the repository has no conversation for the id. The select handlers then do
     * nothing.
     */
    private fun getConvo(vGroupID: String): SelrofenConvoInterface? {
        return conversationRepository.get(vGroupID)
    }

    /**
     * The order matters: the clock listener is created first, then the search subscription, and
     * only after that initialLoad pushes the first query into the processor.
     */
    override fun attachView(view: ConsolidatedSearchView) {
        super.attachView(view)

        // The clock listener is only created while a session is active. `detachView` disposes it
        // whenever it exists.
        if (SelrofenSession.getActiveSession() != null) {
            // Ticks are observed on the main thread, so selrofenAppClockDidTick changes the model
            // lists on the same thread as the pipeline subscriber.
            clockListener = App.getAppContext().appClock.subscribe()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        selrofenAppClockDidTick()
                    }
        }

        try {
            App.subscribe(this)
        } catch (ex: Exception) {

        }

        // Each attach creates a new search subscription, and detachView disposes it.
        prepareSearchProcessor()

        initialLoad()
    }

    /**
     * Expansion chains are not disposed here; cancelGroupExpand handles them.
     */
    override fun detachView() {
        super.detachView()

        clockListener?.dispose()
        searchDisposable?.dispose()

        try {
            App.unsubscribe(this)
        } catch (ex: Exception) {

        }
    }

    /**
     * The empty search term sends the first pipeline pass down the recent-results branch, or the
     * starred branch in star mode.
     */
    private fun initialLoad() {
        if (initialLoadNeeded) {
            searchTerm = ""

            getView()?.showLoadingIndicator()
            searchProcessor.onNext(searchTerm)

            initialLoadNeeded = false
        }
    }

    /**
     * After disposal the view receives nothing, and the didFully flag stays false, so the next
     * expansion runs its database query again.
     */
    fun cancelGroupExpand() {
        expandMessagesDisposable?.dispose()
        expandFilesDisposable?.dispose()
    }


    /**
     * Handles each category the same way. It finds messages that need cleanup, deletes them,
     * removes them from the raw list, builds models from the deleted messages, and removes any
     * equal models from the displayed list. Finally it reports all three removal lists to the
     * view.
     */
    private fun selrofenAppClockDidTick() {
        // The filter works on a snapshot, so the later remove calls on messages do not alter the
        // list being filtered.
        val cleanedMessages = ArrayList(messages)
                .filter { it.needsCleanup() }
        cleanedMessages.forEach { it.delete() }

        val cleanedFiles = ArrayList(fileMessages)
                .filter { it.needsCleanup() }
        cleanedFiles.forEach { it.delete() }

        val cleanedStarred = ArrayList(starredMessages)
                .filter { it.needsCleanup() }
        cleanedStarred.forEach { it.delete() }

        // These stay empty when a category has nothing expired, and are passed that way to the
        // view.
        var cleanedMessageModels = ArrayList<MessageModel>()
        var cleanedFileModels = ArrayList<MessageModel>()
        var cleanedStarredModels = ArrayList<MessageModel>()


        if (cleanedMessages.isNotEmpty()) {
            cleanedMessages.forEach({
                messages.remove(it)
            })

            // Removal relies on MessageModel equality: a model rebuilt here must equal the one
            // built when the results were loaded, or it stays in messageResults.
            cleanedMessageModels = ArrayList(toModels(context, conversationRepository, messageRepository, appClock, cleanedMessages, markdownRenderer, alwaysShowMessageDate, numbersOnly, alwaysShowMessageSender, sessionManager))
            cleanedMessageModels.forEach {
                messageResults.remove(it)
            }
        }

        if (cleanedFiles.isNotEmpty()) {
            cleanedFiles.forEach({
                fileMessages.remove(it)
            })

            cleanedFileModels = ArrayList(toModels(context, conversationRepository, messageRepository, appClock, cleanedFiles, markdownRenderer, alwaysShowMessageDate, numbersOnly, alwaysShowMessageSender, sessionManager))
            cleanedFileModels.forEach {
                fileResults.remove(it)
            }
        }

        if (cleanedStarred.isNotEmpty()) {
            cleanedStarred.forEach({
                starredMessages.remove(it)
            })

            // Sorted the same way as starredResults. The order has no effect on which models are
            // removed.
            cleanedStarredModels = ArrayList(toModels(context, conversationRepository, messageRepository, appClock, cleanedStarred, markdownRenderer, alwaysShowMessageDate, numbersOnly, alwaysShowMessageSender, sessionManager)
                    .sortedByDescending { it.timestamp })
            cleanedStarredModels.forEach {
                starredResults.remove(it)
            }
        }

        // The view is called on every tick, even when all three lists are empty.
        getView()?.removeExpiredMessages(cleanedMessageModels, cleanedFileModels, cleanedStarredModels)
    }


    /////////////////////////////////////////////
    // I N T E R A C T O R
    /////////////////////////////////////////////

    fun onQueryEntered(query: String) {
        // The loading indicator appears at once, but the search itself waits out the 300 ms
        // debounce in the pipeline.
        getView()?.showLoadingIndicator()
        searchProcessor.onNext(query)
    }

    /**
     * Fetches starred results without going through the debounced pipeline. It clears the message
     * and file raw lists so the clock tick inspects only starred messages. Its subscription is
     * tied to the active UI bag.
     */
    internal fun searchStarredResults(query: String) {
        Single.just(query)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe {
                    getView()?.showLoadingIndicator()
                }
                .map {
                    messages = ArrayList()
                    fileMessages = ArrayList()

                    starredMessages = searchStarredMessagesInDatabase(it)

                    toModels(context, conversationRepository, messageRepository, appClock, starredMessages, markdownRenderer, alwaysShowMessageDate, numbersOnly, alwaysShowMessageSender, sessionManager)
                            .sortedByDescending { model -> model.timestamp }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Every other model list is emptied so that only starred results remain in the
                    // presenter's state.
                    messageResults = ArrayList()
                    fileResults = ArrayList()
                    convoResults = ArrayList()
                    starredResults = ArrayList(it)
                    searchQueryResults = ArrayList()

                    getView()?.setStarredResults(starredResults)
                }, onErrorConsumer).disposeBy(getActiveUIBag())
    }

    /**
     * Loads every file-share message without a search term or cap, skipping those that carry
     * screenshot meta. blockingGet waits on the io thread for the whole stream.
     */
    internal fun getRecentFileResults(query: String) {
        Single.just(query)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe {
                    getView()?.showLoadingIndicator()
                }
                .map {
                    Timber.d("Consolidated Search Function completed: get file messages")
                    val startTime = System.currentTimeMillis()

                    fileMessages = ArrayList(messageRepository.getMessages(null, SelrofenMsgType.SELROFEN_MSGTYPE_FILESHAREMESSAGE)
                            .filter { message -> !message.hasScreenshotMeta }
                            .toList()
                            .blockingGet())

                    Timber.d("Function completed in " + (System.currentTimeMillis() - startTime) + "ms")

                    toModels(context, conversationRepository, messageRepository, appClock, fileMessages, markdownRenderer, alwaysShowMessageDate, numbersOnly, alwaysShowMessageSender, sessionManager)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    fileResults = ArrayList(it)
                    filesLoaded = true

                    getView()?.setRecentFileResults(fileResults)
                }, onErrorConsumer).disposeBy(getActiveUIBag())
    }

    /**
     * Maps every cached conversation, whatever the query.
     */
    internal fun getRecentConvoResults(query: String) {
        Single.just(query)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe {
                    getView()?.showLoadingIndicator()
                }
                .map {
                    conversationRepository.cache.map { convo -> convo.toSelrofenConvoModel() }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    convoResults = ArrayList(it)
                    convosLoaded = true

                    getView()?.setRecentConvoResults(convoResults)
                }, onErrorConsumer).disposeBy(getActiveUIBag())
    }

    /**
     * Like searchStarredResults, this searches starred messages by the given query and sorts them
     * newest first. It leaves the other lists untouched and reports through
     * setRecentStarredResults.
     */
    internal fun getRecentStarredMessages(query: String) {
        Single.just(query)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe {
                    getView()?.showLoadingIndicator()
                }
                .map {
                    Timber.d("Consolidated Search Function completed: get file messages")
                    val startTime = System.currentTimeMillis()

                    starredMessages = searchStarredMessagesInDatabase(it)
                    Timber.d("Function completed in " + (System.currentTimeMillis() - startTime) + "ms")

                    toModels(context, conversationRepository, messageRepository, appClock, starredMessages, markdownRenderer, alwaysShowMessageDate, numbersOnly, alwaysShowMessageSender, sessionManager)
                            .sortedByDescending { model -> model.timestamp }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    starredResults = ArrayList(it)
                    starredMessagesLoaded = true

                    getView()?.setRecentStarredResults(starredResults)
                }, onErrorConsumer).disposeBy(getActiveUIBag())
    }

    /**
     * Reads the search history list that updateSearchQueries writes.
     */
    internal fun getRecentSearchQueries(query: String) {
        Single.just(query)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe {
                    getView()?.showLoadingIndicator()
                }
                .map {
                    SelrofenSearchManager(SelrofenDBAdapter.getDatabase()).getSearchResults()
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    searchQueryResults = ArrayList(it)
                    queriesLoaded = true

                    getView()?.setRecentSearchQueryResults(searchQueryResults)
                }, onErrorConsumer).disposeBy(getActiveUIBag())
    }


    /**
     * The filter uses the outer query. Kotlin's contains returns true for an empty string, so an
     * empty query keeps every conversation whose name is not null, while a null name is always
     * excluded.
     */
    internal fun getQueryConvoResults(query: String) {
        Single.just(query)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe {
                    getView()?.showLoadingIndicator()
                }
                .map {
                    ArrayList(conversationRepository.cache
                            .filter { convo -> convo.getName()?.contains(query, true) == true }
                            .map { convo -> convo.toSelrofenConvoModel() })
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    convoResults = ArrayList(it)
                    convosLoaded = true

                    getView()?.setQueryConvoResults(convoResults)
                }, onErrorConsumer).disposeBy(getActiveUIBag())
    }

    /**
     * Capped at 6, the same preview size the pipeline uses for typed queries.
     */
    internal fun getQueryMessageResults(query: String) {
        Single.just(query)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe {
                    getView()?.showLoadingIndicator()
                }
                .map {
                    Timber.d("Consolidated Search Function completed: get file messages")
                    val startTime = System.currentTimeMillis()

                    messages = searchMessagesInDatabase(it, 6)
                    Timber.d("Function completed in " + (System.currentTimeMillis() - startTime) + "ms")

                    toModels(context, conversationRepository, messageRepository, appClock, messages, markdownRenderer, alwaysShowMessageDate, numbersOnly, alwaysShowMessageSender, sessionManager)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    messageResults = ArrayList(it)
                    messagesLoaded = true

                    getView()?.setQueryMessageResults(messageResults)
                }, onErrorConsumer).disposeBy(getActiveUIBag())
    }

    /**
     * Capped at 6 before screenshot files are removed, as in the pipeline.
     */
    internal fun getQueryFileResults(query: String) {
        Single.just(query)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe {
                    getView()?.showLoadingIndicator()
                }
                .map {
                    Timber.d("Consolidated Search Function completed: get file messages")
                    val startTime = System.currentTimeMillis()

                    fileMessages = searchFilesInDatabase(it, 6)
                    Timber.d("Function completed in " + (System.currentTimeMillis() - startTime) + "ms")

                    toModels(context, conversationRepository, messageRepository, appClock, fileMessages, markdownRenderer, alwaysShowMessageDate, numbersOnly, alwaysShowMessageSender, sessionManager)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    fileResults = ArrayList(it)
                    filesLoaded = true

                    getView()?.setQueryFileResults(fileResults)
                }, onErrorConsumer).disposeBy(getActiveUIBag())
    }

    /**
     * Reuses fileResults when a full load already happened for this searchTerm. Otherwise it runs
     * an uncapped file search and replaces both fileResults and fileMessages. The flag is set only
     * after the view has the results.
     */
    fun showFileResults() {
        Single.just(didFullyLoadFiles)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe {
                    getView()?.showLoadingIndicator()
                }
                .flatMap {
                    if (it) {
                        Single.just(fileResults)
                    } else {
                        val foundFiles = searchFilesInDatabase(searchTerm)
                        fileResults = ArrayList(toModels(context, conversationRepository, messageRepository, appClock, foundFiles, markdownRenderer, alwaysShowMessageDate, numbersOnly, alwaysShowMessageSender, sessionManager))
                        fileMessages = foundFiles

                        Single.just(fileResults)
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    getView()?.setFileResults(fileResults)
                    didFullyLoadFiles = true
                }, onErrorConsumer)
    }

    /**
     * The first expansion after a search runs an uncapped message search for searchTerm and sets
     * the group size to the full count. For example, a preview of 6 against 40 matches gives
     * groupSize 40. Later expansions reuse messageResults until the next pipeline result resets
     * the flag. The disposable is kept so cancelGroupExpand can stop the expansion.
     */
    fun expandMessageResults(lastGroup: Boolean, groupItem: GroupSearchModel, expandIndex: Int) {
        expandMessagesDisposable = Single.just(didFullyLoadMessages)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe {
                    getView()?.showLoadingIndicator()
                }
                .flatMap {
                    if (it) {
                        Single.just(messageResults)
                    } else {
                        val foundMessages = searchMessagesInDatabase(searchTerm)
                        messageResults = ArrayList(toModels(context, conversationRepository, messageRepository, appClock, foundMessages, markdownRenderer, alwaysShowMessageDate, numbersOnly, alwaysShowMessageSender, sessionManager))
                        messages = foundMessages
                        // groupSize is written on the io thread before the view receives the
                        // group.
                        groupItem.groupSize = messageResults.size
                        Single.just(messageResults)
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    getView()?.expandMessageGroup(lastGroup, it, groupItem, expandIndex)
                    didFullyLoadMessages = true
                }, onErrorConsumer)
    }

    /**
     * This shares didFullyLoadFiles with showFileResults, so a full load done by either one lets
     * the other skip its query.
     */
    fun expandFileResults(lastGroup: Boolean, groupItem: GroupSearchModel, expandIndex: Int) {
        expandFilesDisposable = Single.just(didFullyLoadFiles)
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .doOnSubscribe {
                    getView()?.showLoadingIndicator()
                }
                .flatMap {
                    if (it) {
                        Single.just(fileResults)
                    } else {
                        val foundFiles = searchFilesInDatabase(searchTerm)
                        fileResults = ArrayList(toModels(context, conversationRepository, messageRepository, appClock, foundFiles, markdownRenderer, alwaysShowMessageDate, numbersOnly, alwaysShowMessageSender, sessionManager))
                        fileMessages = foundFiles
                        groupItem.groupSize = fileResults.size
                        Single.just(fileResults)
                    }
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    getView()?.expandMessageGroup(lastGroup, it, groupItem, expandIndex)
                    didFullyLoadFiles = true
                }, onErrorConsumer)
    }

    /**
     * A null count returns every match, while a count limits the repository stream with take.
     * blockingGet blocks the calling thread; every caller shown here runs it on the io scheduler.
     */
    internal fun searchMessagesInDatabase(searchTerm: String, count: Long? = null): ArrayList<SelrofenMessageInterface> {
        val messages = ArrayList<SelrofenMessageInterface>()
        if (count != null) {
            Timber.d("Consolidated Search Function completed: searchMessagesInDatabase with count")
            val startTime = System.currentTimeMillis()
            val searchResults = messageRepository.searchMessages(null, searchTerm, false, false)
                    .take(count)
                    .toList()
                    .blockingGet()
            Timber.d("function adding " + searchResults.size + " messages")
            messages.addAll(searchResults)

            Timber.d("Function completed in " + (System.currentTimeMillis() - startTime) + "ms")
        } else {
            Timber.d("Consolidated Search Function completed: searchMessagesInDatabase without count")
            val startTime = System.currentTimeMillis()
            val searchResults = messageRepository.searchMessages(null, searchTerm, false, false)
                    .toList()
                    .blockingGet()
            Timber.d("function adding " + searchResults.size + " messages")
            messages.addAll(searchResults)

            Timber.d("Function completed in " + (System.currentTimeMillis() - startTime) + "ms")
        }
        return messages
    }

    /**
     * The count is applied before screenshot files are removed, so the result can hold fewer than
     * count entries.
     */
    internal fun searchFilesInDatabase(searchTerm: String, count: Long? = null): ArrayList<SelrofenMessageInterface> {
        val fileSearchResults = ArrayList<SelrofenMessageInterface>()

        if (count != null) {
            Timber.d("Consolidated Search Function completed: searchFilesInDatabase with count")
            val startTime = System.currentTimeMillis()
            val searchResults = messageRepository.searchFileMessages(null, searchTerm, false)
                    .take(count)
                    .toList().blockingGet()
                    .filter { !it.hasScreenshotMeta }

            Timber.d("function adding " + searchResults.size + " files")
            fileSearchResults.addAll(searchResults)

            Timber.d("Function completed in " + (System.currentTimeMillis() - startTime) + "ms")
        } else {
            Timber.d("Consolidated Search Function completed: searchFilesInDatabase without count")
            val startTime = System.currentTimeMillis()
            val searchResults = messageRepository.searchFileMessages(null, searchTerm, false)
                    .toList().blockingGet()
                    .filter { !it.hasScreenshotMeta }

            Timber.d("function adding " + searchResults.size + " files")
            fileSearchResults.addAll(searchResults)

            Timber.d("Function completed in " + (System.currentTimeMillis() - startTime) + "ms")
        }

        return fileSearchResults
    }

    /**
     * Differs from the message search in passing true as the third searchMessages argument and
     * having no cap.
     */
    internal fun searchStarredMessagesInDatabase(searchTerm: String): ArrayList<SelrofenMessageInterface> {
        val starredMessages = ArrayList<SelrofenMessageInterface>()
        Timber.d("Consolidated Search Function completed: searchStarredMessagesInDatabase")
        val startTime = System.currentTimeMillis()
        val searchResults = messageRepository.searchMessages(null, searchTerm, true)
                .toList().blockingGet()
        starredMessages.addAll(searchResults)
        Timber.d("Function completed in " + (System.currentTimeMillis() - startTime) + "ms")
        return starredMessages
    }

    /////////////////////////////////////////////
    // S E A R C H   R E S U L T I N T E R A C T O R
    /////////////////////////////////////////////

    override fun selectSearchedMessage(messageModel: MessageModel) {
        // The search term is saved to history only when the conversation is found and the view is
        // routed.
        getConvo(messageModel.vGroupID)?.let {
            getView()?.routeToMessage(it, messageModel)
            updateSearchQueries(searchTerm)
        }
    }

    /**
     * As with messages, the term is recorded only when the conversation exists.
     */
    override fun selectSearchedConvo(selrofenConvoModel: SelrofenConvoModel) {
        getConvo(selrofenConvoModel.vGroupID)?.let {
            getView()?.routeToConvo(it)
            updateSearchQueries(searchTerm)
        }
    }

    /**
     * Saving the clicked query gives it a new timestamp, which moves it to the front of the
     * history.
     */
    override fun selectSearchQuery(searchQuery: String) {
        getView()?.searchQueryClicked(searchQuery)
        updateSearchQueries(searchQuery)
    }

    /**
     * Runs the current searchTerm through the pipeline again so the results switch between starred
     * and normal mode. The re-run is subject to the same debounce.
     */
    fun updateStarMode(isStarMode: Boolean) {
        starMode = isStarMode

        onQueryEntered(searchTerm)
    }

    /**
     * Merges the new term into the stored history. For example, stored [("b", t1), ("a", t0)] plus
     * ("a", t2) sorts to [a t2, b t1, a t0]. distinctBy keeps the first entry for each query,
     * which leaves [a t2, b t1].
     */
    fun updateSearchQueries(query: String) {

        // Empty terms are never stored, so the recent screen shows no blank entry.
        if (query.isEmpty()) {
            return
        }

        val searchManager = SelrofenSearchManager(SelrofenDBAdapter.getDatabase())

        val convertedList = ArrayList(searchManager.getSearchResults())

        val now = appClock.getCurrentTime()
        convertedList.add(SearchQuery(query, now))

        // Newest first, one entry per search term, at most three kept
        val results = convertedList
                .sortedWith { lhs: SearchQuery, rhs: SearchQuery ->
                    rhs.timestamp.compareTo(lhs.timestamp)
                }
                .distinctBy { it.query }
                .toList()

        val finalList = ArrayList(results)

        // The list is newest first, so trimming from the end drops the oldest entries. Five
        // entries shrink to the three most recent.
        while (finalList.size > 3) {
            finalList.removeAt(finalList.size - 1)
        }

        searchManager.setSearchResults(finalList)
    }

    /**
     * Builds the display model for a conversation. In a private chat the title is the other user's
     * primary name, or the self user's alias if there is no other user; any other room type uses
     * the conversation name. The sender falls back to the self user when there is no visible
     * message.
     */
    internal fun SelrofenConvoInterface.toSelrofenConvoModel(): SelrofenConvoModel {
        val recentVisibleMessage = getLastUserVisibleMessage()
        val sender = recentVisibleMessage?.getSender() ?: selfSelrofenUser

        val userAlias = when (this.getRoomType()) {
            SelrofenConvo.RoomType.PRIVATE_CHAT -> {
                val otherUser = getOneToOneUser()
                if (otherUser == null) {
                    selfSelrofenUser.getUserAlias()
                } else {
                    otherUser.getUser().getPrimaryName()
                }
            }
            else -> {
                getName()
            }
        }

        val oneToOneUserInterface: SelrofenUserInterface? = when {
            this.isPrivateChat() -> {
                this.getOneToOneUser()?.getUser()
            }
            else -> null
        }

        // With no visible message, the date string is empty and the preview text is null. If
        // building the preview text throws, the exception is logged and an empty string is used.
        return SelrofenConvoModel(getVGroupID(),
                getRoomType(),
                userAlias,
                oneToOneUserInterface,
                sender,
                sender.getPrimaryName(),
                sender.getUserImage(),
                getAllUsers().size,
                recentVisibleMessage,
                recentVisibleMessage?.let { SelrofenMessage.getDateForLastMessage(context, it, true) } ?: "",
                try {
                    recentVisibleMessage?.getPublicVisibleText(context)
                } catch (ex: Exception) {
                    Timber.e(ex)
                    ""
                },
                getUnreadMessageCount(),
                getLastUpdateTimestamp(),
                getAllUsers(),
                getLastOutgoingMessageTimestamp())
    }

    /**
     * Returns false and skips the lookup when the term equals any of the self user's alias, user
     * name, primary name or custom name, ignoring case. Otherwise it starts a contact lookup with
     * the term lower-cased and returns true.
     */
    fun onSearchSubmitted(searchTerm: String): Boolean {
        if (!searchTerm.equals(selfSelrofenUser.getUserAlias(), true)
                && !searchTerm.equals(selfSelrofenUser.getUserName(), true)
                && !searchTerm.equals(selfSelrofenUser.getPrimaryName(), true)
                && !searchTerm.equals(selfSelrofenUser.getCustomName(), true)) {

            SearchContactService.findContact(context, searchTerm.toLowerCase())
            return true
        }

        return false
    }

    /**
     * Asks the server to invite [email] to the network. The request runs on the io scheduler and the
     * answer arrives on the main thread.
     */
    fun inviteProUser(email: String): Single<InviteProUsersResponse> {
        // The request body lists just this one address.
        return App.appContext.networkClient.selrofenRestAPI.inviteProUsers(InviteProUsersRequest(listOf(email)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Converts a single result by wrapping it in a list and taking the first output. It throws if
     * the mixer returns an empty list.
     */
    fun convertResult(result: SearchResult): SelrofenUserInterface = convertResults(listOf(result))[0]

    private fun convertResults(results: List<SearchResult>): List<SelrofenUserInterface> {
        // Each result is converted by a new
        // ConsolidatedSearchPresenterConvertResultsSearchConverter1 instance, and the mixer
        // applies this converter across the list.
        val searchConverter = object : Converter<SearchResult, SelrofenUserInterface> {
            override fun convert(result: SearchResult): SelrofenUserInterface = ConsolidatedSearchPresenterConvertResultsSearchConverter1().convert(result)
        }
        return searchResultMixer.convertResults(results, searchConverter)
    }

    /**
     * Carries one pipeline pass from the io callable to the main-thread subscriber. The query
     * rides along so the subscriber chooses the view method for the query that produced these
     * lists.
     */
    internal data class SearchResults(
            val query: String,
            val messageResults: List<MessageModel>,
            val fileResults: List<MessageModel>,
            val convoResults: List<SelrofenConvoModel>,
            val starredResults: List<MessageModel>,
            val searchQueries: List<SearchQuery>
    )
}
