/*
 * Drives a picker for adding people to a room, in one of two modes fixed at construction. In
 * moderators mode it lists the room's non-master members and filters them by name. Otherwise it
 * merges cached and server contact search results, removes duplicates by server ID hash, filters
 * out blocked, already chosen and self entries, and hands local, server and favorite lists to the
 * view. Queries flow through a processor that attachView subscribes and detachView disposes.
 * contactList is written on an io thread and read by onContactUpdated, so both take its lock,
 * while chosen contacts and members are kept in maps keyed by server ID hash.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.Context
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.networking.requests.SearchContactService
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.search.CacheSearchResultRepository
import com.lanbetro.search.ServerSearchResultRepository
import com.lanbetro.selrofen.SelrofenConvoUser
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.enterprise.base.BasePresenter
import com.selrofen.enterprise.base.BaseView
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.aliases
import com.selrofen.networking.NetworkStatusMonitor
import com.selrofen.search.Converter
import com.selrofen.search.SearchResult
import com.selrofen.search.SearchResultMixer
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.processors.PublishProcessor
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.Comparator
import java.util.Locale
import timber.log.Timber

/**
 * Serves as its own Converter for convertSearchResults, and init registers it as the server
 * repository's callback, whose start and end hooks do nothing.
 */
class AddRoomMembersPresenter(
    private val context: Context,
    private val networkMonitor: NetworkStatusMonitor,
    private val cacheRepo: CacheSearchResultRepository,
    private val serverRepo: ServerSearchResultRepository,
    private val convoRepository: ConvoRepository,
    private val vGroupID: String,
    private val moderatorsMode: Boolean
) : BasePresenter<AddRoomMembersPresenter.View>(), Converter<SearchResult, SelrofenUserInterface>,
    ServerSearchResultRepository.Callback {

    private val searchResultMixer: SearchResultMixer = SearchResultMixer()

    /**
     * A PublishProcessor only delivers to current subscribers, so queries sent before attachView
     * builds the pipeline are dropped.
     */
    private val searchProcessor: PublishProcessor<String> = PublishProcessor.create()
    private var searchDisposable: Disposable? = null

    /**
     * Reloaded on every attach; in moderators mode a null room turns an empty query into an empty
     * list.
     */
    private var secureRoom: SelrofenConvoInterface? = null

    init {
        serverRepo.setCallback(this)
    }

    fun refreshSecureRoom() {
        secureRoom = convoRepository.get(vGroupID)
    }

    override fun attachView(view: View) {
        super.attachView(view)
        refreshSecureRoom()
        // The room must be refreshed before the pipeline exists so that the first empty query
        // lists current members.
        prepareSearchProcessor()
    }

    override fun detachView() {
        super.detachView()
        searchDisposable?.dispose()
    }

    private fun prepareSearchProcessor() {
        // In moderators mode each query maps to an already built Observable.just, so flatMap emits
        // results in query order.
        searchDisposable = if (moderatorsMode) {
            // onBackpressureLatest keeps only the newest pending query when typing outpaces
            // processing.
            searchProcessor.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .onBackpressureLatest().toObservable()
                .flatMap { query ->
                    Timber.d("Searching for $query")
                    when {
                        // Only an empty query rebuilds roomMembersList; other queries filter the
                        // last built list. Example: members Anna (master), Ben, Bella give [Ben,
                        // Bella] for "", both for "be", and [Bella] for "ell".
                        query.isEmpty() -> secureRoom?.let { secureGroup ->
                            roomMembersList =
                                ArrayList(secureGroup.allUsers.filter { !it.isMaster })
                            Observable.just(roomMembersList)
                        } ?: Observable.just(arrayListOf())
                        else -> Observable.just(roomMembersList.filter {
                            return@filter it.user.primaryName.contains(
                                query,
                                ignoreCase = true
                            )
                        })

                    }

                }
                .filter { view != null }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ users ->
                    Timber.d("Processing results")
                    view?.setNonModerators(users)
                    view?.scrollToTop()
                }, onErrorConsumer)
        } else {
            // switchMap drops the cache and server streams of an older query once a newer one
            // arrives, so stale results never reach the view.
            searchProcessor.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .onBackpressureLatest().toObservable()
                .switchMap { query ->
                    Timber.d("Searching for $query")

                    val cacheResultsObservable = cacheRepo.submitQuery(query)

                    // Server search runs only while connected and outside the messenger build;
                    // otherwise an empty list keeps combineLatest able to emit.
                    val serverResultsObservable =
                        if (networkMonitor.isConnected() && !BuildUtils.isMessengerBuild()) {
                            serverRepo.submitQuery(query)
                        } else {
                            Observable.just(arrayListOf<SearchResult>())
                        }

                    // combineLatest waits until both sources have emitted once, then re-emits
                    // whenever either updates, pairing the query with both result lists.
                    Observable.combineLatest(
                        listOf(cacheResultsObservable, serverResultsObservable)
                    ) { results ->
                        @Suppress("UNCHECKED_CAST")
                        val localUserResults = results[0] as List<SearchResult>
                        @Suppress("UNCHECKED_CAST")
                        val networkUserResults = results[1] as List<SearchResult>

                        Timber.i(
                            "Found %d local, %d server",
                            localUserResults.size,
                            networkUserResults.size
                        )
                        query to Pair(
                            localUserResults,
                            networkUserResults
                        )
                    }
                }.doOnEach { notification ->
                    notification.value?.let { results ->
                        Timber.i("Updating contact list with ${results.second.first.size} contacts")

                        // contactList takes the raw local results, before any filtering, on every
                        // emission; onContactUpdated later edits it by index under the same lock.
                        synchronized(contactList) {
                            contactList.clear()
                            contactList.addAll(results.second.first)
                        }
                    }
                }
                .map { (query, pair) ->
                    val (localResults, serverResults) = pair

                    // An exact, case-sensitive username match marks the global contact, which is
                    // shown apart and removed from the merged lists.
                    val globalSelrofenContact = serverResults.firstOrNull {
                        it.username == query
                    }

                    // Server results go in first, then local results overwrite entries with the
                    // same hash while keeping their slot. Example: server [A, B] and local [B', C]
                    // give A, B', C.
                    val combinedResults = LinkedHashMap<String, SearchResult>()

                    serverResults.map {
                        // Each server result is passed through the cache repository's refresh
                        // before it is merged.
                        cacheRepo.refreshSearchResult(
                            it
                        )
                    }.forEach {
                        combinedResults[it.serverIDHash] = it
                    }
                    localResults.forEach {
                        combinedResults[it.serverIDHash] = it
                    }
                    // Self is removed here by exact hash; filterResult also drops it with a
                    // case-insensitive comparison.
                    combinedResults.remove(selfUser.serverIdHash)
                    globalSelrofenContact?.let {
                        combinedResults.remove(it.serverIDHash)
                    }

                    val filteredResults =
                        combinedResults.values.filter { filterResult(it) }

                    // Priority 1 entries become sorted localUsers and priority 0 entries the
                    // unsorted serverUsers, while favorites are drawn from all filtered entries of
                    // either priority.
                    SearchResults(
                        query,
                        filteredResults.filter {
                            return@filter it.priority == 1
                        }.sortedWith(
                            searchResultComparator
                        ),
                        filteredResults.filter {
                            return@filter it.priority == 0
                        },
                        filteredResults.filter {
                            it.favorite && isNotPreviouslySelected(it)
                        }.sortedWith(
                            searchResultComparator
                        ),
                        globalSelrofenContact
                    )
                }
                .filter { view != null }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { results ->
                        Timber.d("Processing results")

                        // An empty query fills the contact and favorite lists; any other query
                        // shows search results and clears favorites.
                        if (results.query.isEmpty()) {
                            with(results) {
                                Timber.i(
                                    "Updating UI with %d fav, %d total users",
                                    favoriteUsers.size,
                                    localUsers.size
                                )

                                view?.let {
                                    it.setSelrofenContacts(localUsers)
                                    it.setFavoriteContacts(favoriteUsers)
                                }
                            }
                        } else {
                            view?.run {
                                Timber.i("Updating UI with search results")

                                setSearchResults(
                                    results.localUsers,
                                    results.serverUsers,
                                    results.globalSelrofenContact
                                )
                                setFavoriteContacts(emptyList())
                            }
                        }
                        view?.scrollToTop()
                    },
                    onErrorConsumer
                )
        }
    }

    /**
     * While false, filterResult drops every blocked result.
     */
    private var enableBlockedResults: Boolean = false
    /**
     * Server ID hashes of contacts chosen earlier; filterResult excludes them from every list.
     */
    private var previouslySelectedContacts: ArrayList<String> = arrayListOf()
    /**
     * Not updated when onQueryEntered ignores a self alias, so refresh re-sends the previous
     * query.
     */
    private var lastQueryEnter: String = ""
    private fun isNotPreviouslySelected(contact: SearchResult): Boolean = !previouslySelectedContacts.contains(contact.serverIDHash)

    /**
     * Checks run in order: blocked, then already chosen, then a case-insensitive self match; any
     * hit rejects the result.
     */
    private fun filterResult(result: SearchResult): Boolean = when {
        (!enableBlockedResults && result.blocked) -> false // Filter out blocked users
        previouslySelectedContacts.contains(result.serverIDHash) -> false // Filter out previously selected contacts
         else -> !result.serverIDHash.equals(other = selfUser.serverIdHash, ignoreCase = true)
    }

    /**
     * Higher priority sorts first, then username, or alias when it is null, alphabetically
     * ignoring case. Example: priority 1 "zoe" precedes priority 0 "amy", and at equal priority
     * "Amy" precedes "bob".
     */
    private val searchResultComparator: Comparator<SearchResult> by lazy {
        Comparator { contact1, contact2 ->
            when {
                (contact1.priority > contact2.priority) -> -1
                (contact1.priority < contact2.priority) -> 1 // local first
                else -> (contact1.username ?: contact1.alias).compareTo(
                    contact2.username ?: contact2.alias,
                    ignoreCase = true
                )
            }
        }
    }

    /**
     * Loaded on first use, usually the first query or pipeline result, and kept for the
     * presenter's lifetime.
     */
    private val selfUser: SelrofenUserInterface by lazy { loadSelfUser() }

    /**
     * The signed-in user, read once from the database.
     */
    private fun loadSelfUser(): SelrofenUserInterface = SelrofenUser.getSelfUser() as SelrofenUserInterface

    /**
     * An error ends the Rx subscription, so no further query is processed until the next
     * attachView builds a new pipeline.
     */
    private val onErrorConsumer: Consumer<Throwable> by lazy {
        Consumer<Throwable> { error ->
            Timber.e(error)
            SelrofenBugReporter.report(error, Severity.WARNING)
        }
    }

    /**
     * Replaced wholesale by the pipeline and patched in place by onContactUpdated.
     */
    private var contactList: ArrayList<SearchResult> = arrayListOf()
    /**
     * Non-master members from the last empty query; both name filtering and member index lookups
     * read it.
     */
    private var roomMembersList: ArrayList<SelrofenConvoUser> = arrayListOf()

    /**
     * Returns the stored user for the hash unchanged; only when none exists does it build one from
     * alias, username when present, network ID and bot flag.
     */
    override fun convert(searchResult: SearchResult): SelrofenUserInterface {
        var selrofenUser = SelrofenUser.getUserWithServerIDHash(searchResult.serverIDHash)

        if (selrofenUser == null) {
            selrofenUser = SelrofenUser.createNewUserWithAlias(searchResult.alias)
            if (searchResult.username != null) {
                selrofenUser.userName = searchResult.username
            }
            selrofenUser.networkID = searchResult.networkID
            selrofenUser.setIsBot(searchResult.isBot)
        }
        return selrofenUser
    }

    /**
     * The mixer does the combining and calls back into convert for each result.
     */
    fun convertSearchResults(results: List<SearchResult>): List<SelrofenUserInterface> {
        return searchResultMixer.convertResults(
            results,
            this
        )
    }

    fun onQueryEntered(query: String) {
        // A query equal to one of the user's own aliases is dropped entirely: nothing is emitted
        // and the last query stays as it was.
        if (selfUser.aliases().contains(query)) {
            return
        } else {
            lastQueryEnter = query
            searchProcessor.onNext(query)
        }
    }

    fun getLastQuery(): String {
        return lastQueryEnter
    }

    /**
     * Returns false for an own alias; otherwise starts a contact lookup with the lowercased query
     * and returns true.
     */
    fun onSearchSubmitted(query: String): Boolean {
        if (selfUser.aliases().contains(query)) {
            return false
        }

        SearchContactService.findContact(context, query.lowercase(Locale.getDefault()))
        return true
    }

    override fun onSearchStarted() {}

    override fun onSearchEnded() {}

    /**
     * Replaces the matching entry of contactList with its refreshed form at the same index, then
     * re-filters the list. If the refreshed entry still appears, the view updates just that entry;
     * otherwise the whole contact and favorite lists are reset.
     */
    fun onContactUpdated(serverIdHash: String) {
        val refreshedContact: SearchResult
        val searchResults: List<SearchResult>
        synchronized(contactList) {
            val contactIndex = contactList.indexOfFirst {
                it.serverIDHash == serverIdHash
            }

            // Contacts outside the last local results are ignored.
            if (contactIndex == -1) return // Contact is not in the list, nothing to update

            refreshedContact = cacheRepo.refreshSearchResult(contactList[contactIndex])
            contactList.removeAt(contactIndex)
            contactList.add(contactIndex, refreshedContact)

            // Filtering under the lock gives a snapshot the pipeline cannot change midway.
            searchResults = contactList.filter { filterResult(it) }
        }
        val favResults = searchResults.filter { it.favorite }

        view?.let { iView ->
            if (refreshedContact.blocked) {
                iView.refreshBlockUser(refreshedContact)
            }
            // Relies on SearchResult equality to tell whether the refreshed contact survived
            // filtering.
            if (searchResults.contains(refreshedContact)) {
                iView.refreshContactList(refreshedContact)
                iView.refreshFavoriteContact(refreshedContact)
            } else {
                iView.setSelrofenContacts(searchResults)
                iView.setFavoriteContacts(favResults)
            }
        }
    }

    /**
     * Re-sending the last query rebuilds the lists, and for an empty query restores the default
     * contact view.
     */
    fun refresh() {
        onQueryEntered(lastQueryEnter)
    }

    /**
     * Deselecting drops the contact from the chosen map and calls the view's addSelectedContact
     * and refreshFavoriteContact for it.
     */
    fun removeSelectedContact(selectedContact: SearchResult) {
        selectedContactList.remove(selectedContact.serverIDHash)

        with(view) {
            this?.addSelectedContact(selectedContact)
            this?.refreshFavoriteContact(selectedContact)
        }
    }

    // region Selecting contacts functionality
    private var selectedContactList: HashMap<String, SearchResult> = hashMapOf()

    /**
     * Keyed by hash, so choosing the same contact twice keeps one entry.
     */
    fun addSelectedContact(user: SearchResult) {
        selectedContactList[user.serverIDHash] = user

        with(view) {
            view?.removeSelectedContact(user)
            view?.refreshFavoriteContact(user)
        }
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to it affect filtering; the new
     * set applies from the next pipeline emission.
     */
    fun setPreviouslySelectedContacts(selectedContacts: ArrayList<String>) {
        previouslySelectedContacts = selectedContacts
    }

    /**
     * Order follows the HashMap, not the order of selection.
     */
    fun getSelectedContacts(): List<SearchResult> {
        return selectedContactList.values.map { it }
    }

    fun getSelectedContactsSize(): Int {
        return selectedContactList.size
    }
    // endregion

    // region Selecting room members functionality
    private var selectedRoomMemberList: HashMap<String, SelrofenConvoUser> = hashMapOf()

    /**
     * The index is taken before removal: the member's position among currently chosen members in
     * roomMembersList order, or -1 if absent. Example: members [Ben, Bella, Carl] with Bella and
     * Carl chosen; removing Carl gives 1.
     */
    fun removeSelectedRoomMember(selectedRoomMember: SelrofenConvoUser) {
        with(view) {
            val indexOfRoomMember = roomMembersList.filter {
                selectedRoomMemberList.containsValue(it)
            }.indexOf(selectedRoomMember)

            selectedRoomMemberList.remove(selectedRoomMember.serverIDHash)

            this?.addSelectedRoomMember(selectedRoomMember, indexOfRoomMember)
        }
    }

    /**
     * Keyed by hash, so a repeated choice replaces the earlier entry.
     */
    fun addSelectedRoomMember(user: SelrofenConvoUser) {
        selectedRoomMemberList[user.serverIDHash] = user

        with(view) {
            view?.removeSelectedRoomMember(user)
        }
    }

    /**
     * Order follows the HashMap, not the order of selection.
     */
    fun getSelectedModerators(): List<SelrofenConvoUser> {
        return selectedRoomMemberList.values.map { it }
    }

    fun getSelectedModeratorsSize(): Int {
        return selectedRoomMemberList.size
    }
    // endregion

    private data class SearchResults(
        val query: String,
        val localUsers: List<SearchResult>,
        val serverUsers: List<SearchResult>,
        val favoriteUsers: List<SearchResult>,
        val globalSelrofenContact: SearchResult?
    )

    interface View : BaseView {
        fun setSelrofenContacts(contacts: List<SearchResult>)
        fun setSearchResults(
            selrofenContacts: List<SearchResult>,
            networkContacts: List<SearchResult>,
            globalSelrofenContact: SearchResult?
        )
        fun setNonModerators(nonModerators: List<SelrofenConvoUser>)

        fun setFavoriteContacts(favoriteContacts: List<SearchResult>)
        fun showNetworkError()
        fun loadingEnded()
        fun scrollToTop()
        fun refreshContactList(searchResult: SearchResult)
        fun refreshFavoriteContact(searchResult: SearchResult)
        fun removeSelectedContact(searchResult: SearchResult)
        fun addSelectedContact(searchResult: SearchResult)
        fun removeSelectedRoomMember(convoUser: SelrofenConvoUser)
        fun addSelectedRoomMember(convoUser: SelrofenConvoUser, indexOfRoomMember: Int)
        fun removePageListener()
        fun refreshBlockUser(finalRefreshedContact: SearchResult)
    }
}
