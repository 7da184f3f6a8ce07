/*
 * Drives a contacts screen: it turns typed queries into grouped contact lists, pages through the
 * network directory, and tracks which contacts are selected. Queries go into a processor whose
 * subscription is built in attachView and disposed in detachView, so queries sent while no view is
 * attached are lost. Each query merges cache, server and phone-contact matches by serverIDHash and
 * drops blocked, selected and self entries. The rest is split by priority, new and favorite flags
 * and sent to the view on the main thread. Shared state covers the last local results, the
 * selection maps and the directory paging counters.
 */
package com.selrofen.enterprise.contacts

import android.content.Context
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.networking.requests.SearchContactService
import com.lanbetro.search.CacheSearchResultRepository
import com.lanbetro.search.ServerSearchResultRepository
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.SelrofenUser
import com.lanbetro.selrofen.SelrofenUserVerificationStatus
import com.lanbetro.selrofen.contacts.Contact
import com.selrofen.enterprise.base.BasePresenter
import com.selrofen.enterprise.base.BaseView
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.aliases
import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.networking.NetworkClient
import com.selrofen.networking.NetworkStatusMonitor
import com.selrofen.networking.model.DirectoryIndexRequest
import com.selrofen.networking.model.DirectoryIndexResponse
import com.selrofen.networking.model.DirectoryUser
import com.selrofen.search.Converter
import com.selrofen.search.SearchResult
import com.selrofen.search.SearchResultMixer
import com.selrofen.util.logNetworkError
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer
import io.reactivex.rxjava3.processors.PublishProcessor
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.util.ArrayList
import java.util.Comparator
import java.util.HashMap
import java.util.LinkedHashMap

/**
 * Needed for the casts of the combineLatest array elements inside prepareSearchProcessor; the
 * class passes itself as the Converter to the mixer and registers as the server repository
 * callback when constructed.
 */
@Suppress("UNCHECKED_CAST")
class ContactsPresenter(
    private val context: Context,
    private val networkClient: NetworkClient,
    private val networkMonitor: NetworkStatusMonitor,
    private val cacheRepo: CacheSearchResultRepository,
    private val serverRepo: ServerSearchResultRepository
) : BasePresenter<ContactsPresenter.View>(), Converter<SearchResult, SelrofenUserInterface>,
    ServerSearchResultRepository.Callback {

    /**
     * Screen contract: set* methods replace whole sections, refresh* methods update a single row
     * in place.
     */
    interface View : BaseView {
        fun setSelrofenContacts(contacts: List<SearchResult>)
        fun setNativeContacts(nativeContacts: List<Contact>)
        fun setNewContacts(newContacts: List<SearchResult>)
        fun setFavoriteContacts(favoriteContacts: List<SearchResult>)
        fun refreshContactList(searchResult: SearchResult)
        fun refreshNewContact(searchResult: SearchResult)
        fun refreshBlockUser(finalRefreshedContact: SearchResult)
        fun refreshFavoriteContact(searchResult: SearchResult)
        fun addNetworkContacts(networkContacts: List<SearchResult>)
        fun loadingEnded()
        fun showLoadingView(show: Boolean)
        fun showNetworkError()
        fun setSearchResults(
            selrofenContacts: List<SearchResult>,
            networkContacts: List<SearchResult>,
            nativeContacts: List<Contact>,
            globalSelrofenContact: SearchResult?
        )
        fun addSelectedContact(searchResult: SearchResult)
        fun removeSelectedContact(searchResult: SearchResult)
        fun refreshEmptyView()
        fun createConversation()
        fun scrollToTop()
        fun removePageListener()
    }

    companion object {
        /**
         * Directory page size; the requested page is totalNetworkContactsFetched / PAGE_SIZE, so
         * 60 users fetched requests page 2.
         */
        const val PAGE_SIZE = 30
    }

    private val searchResultMixer = SearchResultMixer()
    /**
     * A PublishProcessor does not replay, so only queries sent after prepareSearchProcessor
     * subscribes reach the pipeline.
     */
    private val searchProcessor = PublishProcessor.create<String>()

    private var searchDisposable: Disposable? = null
    private var directoryDisposable: Disposable? = null

    /**
     * Latest local cache results, rewritten on the main thread by each search emission and reused
     * by onContactUpdated and refreshContactList.
     */
    private var contactList: ArrayList<SearchResult> = ArrayList()
    private var networkContactList: ArrayList<SearchResult> = ArrayList()

    private var nativeContactList: ArrayList<Contact> = ArrayList()

    /**
     * Keyed by serverIDHash, so selecting the same contact twice keeps one entry.
     */
    private var selectedContactList = HashMap<String, SearchResult>()
    private var previouslySelectedContacts = ArrayList<String>()
    private var totalNetworkContactsFetched = 0
    /**
     * -1 means no directory response has arrived yet, which makes loadDirectoryPage skip its "all
     * fetched" check until the first page is back.
     */
    private var totalNetworkContactsAvailable = -1
    private var enableBlockedResults: Boolean = false
    /**
     * Replayed by refresh; a query equal to one of the user's own aliases is never stored here.
     */
    private var lastQueryEnter: String = ""

    private val selfUser: SelrofenUserInterface by lazy {
        SelrofenUser.getSelfUser()
    }

    /**
     * Higher priority sorts first; ties compare username, or alias when username is null, ignoring
     * case. A priority 1 entry precedes a priority 0 one, and "Alice" precedes "bob".
     */
    private val searchResultComparator by lazy {
        Comparator<SearchResult> { o1, o2 ->
            when {
                o1.priority > o2.priority -> -1
                o1.priority < o2.priority -> 1
                else -> (o1.username ?: o1.alias).compareTo(o2.username ?: o2.alias, true)
            }
        }
    }

    /**
     * After this consumer runs, the search stream has terminated, so later queries produce nothing
     * until attachView subscribes again.
     */
    private val onErrorConsumer by lazy {
        Consumer<Throwable> {
            Timber.e(it)
            SelrofenBugReporter.report(it, Severity.WARNING)
        }
    }

    init {
        // Makes onSearchStarted and onSearchEnded below receive the server repository's events.
        serverRepo.setCallback(this)
    }

    override fun attachView(view: View) {
        super.attachView(view)
        // Each attach builds a fresh search subscription, which detachView disposes.
        prepareSearchProcessor()
    }

    override fun detachView() {
        super.detachView()
        searchDisposable?.dispose()
    }

    private fun prepareSearchProcessor() {
        // onBackpressureLatest keeps only the newest query while downstream is busy, and switchMap
        // drops the previous query's sources when a new one arrives, so stale results are not
        // delivered.
        searchDisposable = searchProcessor
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            .onBackpressureLatest()
            .toObservable()
            .switchMap { query ->
                Timber.d("Searching for $query")
                // combineLatest emits only after all three sources have emitted once, then again
                // whenever the cache or server source emits. Offline or messenger builds
                // substitute a single empty server list.
                Observable.combineLatest(
                    listOf(
                        cacheRepo.submitQuery(query),
                        if (networkMonitor.isConnected() && !BuildUtils.isMessengerBuild()) {
                            serverRepo.submitQuery(query)
                        } else Observable.just(arrayListOf<SearchResult>()),
                        Single.create<List<Contact>> { emitter ->
                            // An empty query matches no phone contacts
                            emitter.onSuccess(nativeContactList.filter { contact ->
                                query.isNotEmpty() && (
                                        contact.name.contains(query, true) ||
                                        contact.displayName.contains(query, true) ||
                                        contact.emails.any { it.contains(query, true) } ||
                                        contact.numbers.any { it.contains(query, true) })
                            })
                        }.toObservable()
                    )
                ) {
                    // Indices follow the order of the listOf above: cache, server, phone.
                    val local = it[0] as List<SearchResult>
                    val server = it[1] as List<SearchResult>
                    val phone = it[2] as List<Contact>

                    Timber.i("Found %d local, %d server, and %d phone contacts", local.size, server.size, phone.size)
                    Triple(query, Pair(local, server), phone)
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .doOnEach {
                // Only onNext notifications carry a value, so complete and error events leave
                // contactList untouched.
                it.value?.let { result ->
                    Timber.i("Updating contact list with ${result.second.first.size} contacts")
                    contactList.clear()
                    contactList.addAll(result.second.first)
                }
            }
            .observeOn(Schedulers.io())
            .map {
                val query = it.first
                val localResults = it.second.first
                val serverResults = it.second.second
                val phoneResults = it.third

                // An exact, case-sensitive username match from the server that is outside the
                // network and absent locally. For query "dana" and a server hit with username
                // "dana" and inNetwork false, it becomes globalSelrofenContact and is removed from
                // the general list.
                val filteredNetworkUser = serverResults.firstOrNull { searchResult ->
                    searchResult.username == query && !searchResult.inNetwork &&
                            !localResults.any { local ->
                                searchResult.serverIDHash == local.serverIDHash
                            }
                }

                // Insertion order is kept; a local result for a hash already added by the server
                // replaces the value but keeps the server entry's position.
                val resultMap = LinkedHashMap<String, SearchResult>()

                // PRIORITY:
                // Server results priority
                serverResults.map { s -> cacheRepo.refreshSearchResult(s) }.forEach { s ->
                    resultMap[s.serverIDHash] = s
                }

                // Local results priority
                localResults.forEach { s ->
                    resultMap[s.serverIDHash] = s
                }

                // Never show self in the list
                resultMap.remove(selfUser.serverIdHash)

                // Never show filtered network user in the general list
                filteredNetworkUser?.let { s ->
                    resultMap.remove(s.serverIDHash)
                }

                // Filtering:
                // Filter blacklisted local user if needed
                // Filter selected users
                // Filter self
                val filteredResults = resultMap.values.filter {
                    filterResult(it)
                }


                // Priority 1 entries become the sorted local section and priority 0 entries the
                // unsorted server section; other priorities show up only in the new or favorite
                // lists.
                val selrofenResults = filteredResults.filter { result ->
                    result.priority == 1
                }.sortedWith(searchResultComparator)

                val serverUserResults = filteredResults.filter { result ->
                    result.priority == 0
                }

                val newUsers = filteredResults.filter { result ->
                    result.isNew && isNotSelected(result)
                }.sortedWith(searchResultComparator)

                val favoriteUser = filteredResults.filter { result ->
                    result.favorite && isNotSelected(result)
                }.sortedWith(searchResultComparator)

                SearchResults(
                    query,
                    selrofenResults,
                    serverUserResults,
                    newUsers,
                    favoriteUser,
                    phoneResults,
                    filteredNetworkUser
                )

            }
            .filter { getView() != null }
            .doOnEach {
                // Runs on the io thread after the view check, marking each user shown in the new
                // section as seen.
                it.value?.let { result ->
                    result.newUsers.forEach { searchResult ->
                        SelrofenUser.getUserWithServerIDHash(searchResult.serverIDHash)?.apply { markAsSeen() }
                    }
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ searchResults ->
                Timber.d("Processing results")
                // An empty query fills the default sections; a non-empty one fills the combined
                // search view and clears the new and favorite sections.
                if (searchResults.query.isEmpty()) {
                    Timber.i(
                        "Updating UI with %d new, %d fav, %d total users",
                        searchResults.newUsers.size,
                        searchResults.favoriteUsers.size,
                        searchResults.localUsers.size
                    )
                    getView()?.let { view ->
                        view.setSelrofenContacts(searchResults.localUsers)
                        view.setNewContacts(searchResults.newUsers)
                        view.setFavoriteContacts(searchResults.favoriteUsers)
                    }
                } else {
                    getView()?.let { view ->
                        Timber.i("Updating UI with search results")
                        view.setSearchResults(
                            searchResults.localUsers,
                            searchResults.serverUsers,
                            searchResults.nativeContacts,
                            searchResults.globalSelrofenContact
                        )
                        view.setNewContacts(emptyList())
                        view.setFavoriteContacts(emptyList())
                    }
                }
                // Every delivered result scrolls the list back to the top.
                getView()?.scrollToTop()
            }, onErrorConsumer)
    }

    /**
     * Checks both the current selection and the ids handed in through
     * setPreviouslySelectedContacts.
     */
    private fun isNotSelected(contact: SearchResult): Boolean {
        return !selectedContactList.containsKey(contact.serverIDHash) &&
                !previouslySelectedContacts.contains(contact.serverIDHash)
    }

    /**
     * Returns false for blocked results unless enabled, for selected or previously selected ones,
     * and for self compared case-insensitively.
     */
    private fun filterResult(result: SearchResult): Boolean {
        if (!enableBlockedResults && result.blocked) {
            return false
        }

        if (!isNotSelected(result)) {
            return false
        }

        if (selectedContactList.containsKey(result.serverIDHash)) {
            return false
        }

        if (result.serverIDHash.equals(selfUser.serverIdHash, true)) {
            return false
        }

        return true
    }

    /**
     * Because ?: binds looser than the call chain, apply runs only on a newly created user; an
     * existing user with that hash is returned unchanged.
     */
    override fun convert(searchResult: SearchResult): SelrofenUserInterface {
        return SelrofenUser.getUserWithServerIDHash(searchResult.serverIDHash) ?: SelrofenUser.createNewUserWithAlias(searchResult.alias)
            .apply {
                if (searchResult.username != null) {
                    setUserName(searchResult.username)
                }

                setNetworkID(searchResult.networkID)
                setIsBot(searchResult.isBot)
            }
    }

    /**
     * Delegates to the mixer with this presenter as the per-item converter.
     */
    fun convert(results: List<SearchResult>) = searchResultMixer.convertResults(results, this)

    fun enableBlockedResults(enable: Boolean) {
        this.enableBlockedResults = enable
    }

    /**
     * A query matching one of the user's own aliases is ignored, leaving the previous results and
     * lastQueryEnter in place.
     */
    fun onQueryEntered(query: String) {
        if (selfUser.aliases().contains(query)) {
            return
        }

        lastQueryEnter = query
        searchProcessor.onNext(query)
    }

    fun getLastQuery(): String{
        return lastQueryEnter
    }

    /**
     * Returns false for one of the user's own aliases; otherwise starts a lookup with the
     * lower-cased query and returns true.
     */
    fun onSearchSubmitted(query: String): Boolean {
        // If self contact, return
        if (selfUser.aliases().contains(query)) {
            return false
        }

        SearchContactService.findContact(context, query.toLowerCase())
        return true
    }

    /**
     * Replaces the cached entry at the same index so list order is kept. If the refreshed contact
     * still passes filterResult, only its rows refresh; otherwise all three sections are rebuilt.
     * For example, a contact that becomes blocked while blocked results are disabled triggers a
     * rebuild.
     */
    fun onContactUpdated(serverIdHash: String) {
        val contactIndex = contactList.indexOfFirst {
            it.serverIDHash == serverIdHash
        }

        if (contactIndex == -1) {
            // Contact is not in list, return
            return
        }

        val refreshedContact = cacheRepo.refreshSearchResult(contactList[contactIndex])
        contactList.removeAt(contactIndex)
        contactList.add(contactIndex, refreshedContact)

        val filteredNormalContacts = contactList.filter { result ->
            filterResult(result)
        }

        val filteredNewUsers = filteredNormalContacts
            .filter { result -> result.isNew && isNotSelected(result) }

        val filteredFavoriteUsers = filteredNormalContacts
            .filter { result -> result.favorite && isNotSelected(result) }

        getView()?.let { view ->
            if (refreshedContact.blocked) {
                // Called for any blocked contact, whether or not it remains in the filtered list.
                view.refreshBlockUser(refreshedContact)
            }

            // Membership relies on SearchResult equality with the refreshed object.
            if (filteredNormalContacts.contains(refreshedContact)) {
                // Contact is still shown, simply refresh
                view.refreshContactList(refreshedContact)
                view.refreshNewContact(refreshedContact)
                view.refreshFavoriteContact(refreshedContact)
            } else {
                // Recreate filteredNormalContacts list before refreshing UI
                view.setSelrofenContacts(filteredNormalContacts)
                view.setNewContacts(filteredNewUsers)
                view.setFavoriteContacts(filteredFavoriteUsers)
            }
        }
    }

    fun refresh() {
        // Before any query, lastQueryEnter is empty, so this runs the default empty-query listing.
        onQueryEntered(lastQueryEnter)
    }

    /**
     * Unselecting calls the view's addSelectedContact, and addSelectedContact below calls
     * removeSelectedContact; keep this pairing when changing either.
     */
    fun removeSelectedContact(selectedContact: SearchResult) {
        selectedContactList.remove(selectedContact.serverIDHash)

        getView()?.let { view ->
            view.addSelectedContact(selectedContact)
            view.refreshNewContact(selectedContact)
            view.refreshFavoriteContact(selectedContact)
            view.refreshEmptyView()
        }
    }

    fun addSelectedContact(user: SearchResult) {
        selectedContactList[user.serverIDHash] = user

        getView()?.let { view ->
            view.removeSelectedContact(user)
            view.refreshNewContact(user)
            view.refreshFavoriteContact(user)
            view.refreshEmptyView()
        }
    }

    /**
     * Refreshed copies are shown but not written back into contactList.
     */
    fun refreshContactList() {
        val contactsList =
            contactList.map { cacheRepo.refreshSearchResult(it) }.filter {
                filterResult(it)
            }

        val filteredNewUsers = contactsList.filter { result ->
            result.isNew && isNotSelected(result)
        }
        val filteredFavoriteUsers = contactsList.filter { result ->
            result.favorite && isNotSelected(result)
        }

        getView()?.let { view ->
            view.setSelrofenContacts(contactsList)
            view.setNewContacts(filteredNewUsers)
            view.setFavoriteContacts(filteredFavoriteUsers)
        }
    }

    /**
     * Source for phone matches in the search pipeline, which reads it on an io thread; contacts
     * with neither number nor email are dropped.
     */
    fun populateNativeContactList(nativeContacts: ArrayList<Contact>) {
        nativeContactList.clear()
        nativeContactList.addAll(nativeContacts)
        nativeContactList.removeAll {
            it.numbers.isEmpty() && it.emails.isEmpty()
        }
    }

    /**
     * Cancels an in-flight directory page and clears the handle so loadDirectoryPage may start a
     * new one.
     */
    fun cancelNetworkRequests() {
        directoryDisposable?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
        directoryDisposable = null
    }

    /**
     * Resets the list and fetched count so paging restarts at page 0.
     */
    fun populateNetworkContactList() {
        Timber.d("Populating directory contact list")
        networkContactList.clear()
        totalNetworkContactsFetched = 0
        loadDirectoryPage()
    }

    fun loadNextNetworkPage() {
        Timber.d("Loading next directory page")
        loadDirectoryPage()
    }

    /**
     * Stops early when a page is in flight, when offline, or when every user has been fetched.
     */
    private fun loadDirectoryPage() {
        if (directoryDisposable?.isDisposed == false) {
            Timber.d("Directory request already in progress")
            return
        }
        if (!networkMonitor.isConnected()) {
            Timber.e("Device has no internet")
            getView()?.loadingEnded()
            getView()?.showNetworkError()
            return
        }

        // With 65 users available and 60 fetched, page 2 is requested; once 5 more arrive, 65 >=
        // 65 ends paging.
        if (totalNetworkContactsAvailable > -1 && totalNetworkContactsFetched >= totalNetworkContactsAvailable) {
            Timber.d("Already fetched all directory users")
            getView()?.loadingEnded()
            getView()?.removePageListener()
            getView()?.refreshEmptyView()
            return
        }

        // The log derives its page from networkContactList.size, which can lag the request's page
        // when users were filtered out.
        Timber.i(
            "Fetching directory contacts with page number %d and page size %d",
            networkContactList.size / PAGE_SIZE,
            PAGE_SIZE
        )

        val directoryIndexRequest =
            DirectoryIndexRequest(totalNetworkContactsFetched / PAGE_SIZE, PAGE_SIZE, SelrofenSession.getActiveSession()!!.sessionID)

        directoryDisposable = networkClient.selrofenRestAPI.directoryIndex(directoryIndexRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                // Clearing the handle lets the next call pass the in-flight check.
                directoryDisposable = null
            }
            .subscribe({ directoryIndexResponse ->
                handleDirectoryResponse(directoryIndexResponse)
            }, { error ->
                handleDirectoryError(error)
            }).also {
                // The subscription is also tracked in the active UI bag from BasePresenter.
                getActiveUIBag().add(it)
            }
    }

    private fun handleDirectoryResponse(directoryIndexResponse: DirectoryIndexResponse) {
        // Self is dropped by alias, then entries already listed, selected or previously selected
        // are dropped.
        val filteredResults = directoryIndexResponse.users
            .filter { user -> user.alias != selfUser.userAlias }
            .map { user -> toSearchResult(user) }
            .filter { user ->
                !networkContactList.contains(user)
                        && !selectedContactList.containsKey(user.serverIDHash) && !previouslySelectedContacts.contains(
                    user.serverIDHash
                )
            }

        // The total counts every user, self included, the same way as totalNetworkContactsFetched
        // below, so paging ends once every user has been fetched.
        totalNetworkContactsAvailable = directoryIndexResponse.totalUserCount
        // Counts the raw page size so offsets match server pages: a page of 30 with self and two
        // selected users adds 27 rows but advances the count to 30, so page 1 is requested next.
        totalNetworkContactsFetched += directoryIndexResponse.users.size
        networkContactList.addAll(filteredResults)

        getView()?.addNetworkContacts(filteredResults)
    }

    private fun handleDirectoryError(error: Throwable) {
        // Counters are unchanged, so the next load requests the same page again.
        logNetworkError(error)
        getView()?.loadingEnded()
        getView()?.showNetworkError()
    }

    fun setNativeContacts() {
        getView()?.setNativeContacts(nativeContactList)
    }

    fun setPreviouslySelectedContacts(selectedContacts: ArrayList<String>) {
        // Keeps the caller's list reference rather than a copy.
        previouslySelectedContacts = selectedContacts
    }

    /**
     * Returns a snapshot of the current selection.
     */
    fun getSelectedContacts() = selectedContactList.values.toList()

    override fun onSearchStarted() {
        // Reacts to the server repository starting a query.
        getView()?.showLoadingView(true)
    }

    override fun onSearchEnded() {
        // Do nothing
    }

    /**
     * One fully processed search emission, carrying its query so the subscriber can choose between
     * default and search layouts.
     */
    private data class SearchResults(
        val query: String,
        val localUsers: List<SearchResult>,
        val serverUsers: List<SearchResult>,
        val newUsers: List<SearchResult>,
        val favoriteUsers: List<SearchResult>,
        val nativeContacts: List<Contact>,
        val globalSelrofenContact: SearchResult?,
    )

    /**
     * Blank full names become null; the remaining fields come from the directory user, with fixed
     * flags and UNVERIFIED status.
     */
    private fun toSearchResult(item: DirectoryUser) =
        SearchResult(
            item.fullName?.takeIf { it.isNotBlank() },
            item.idHash,
            item.alias,
            0,
            item.isInNetwork,
            item.networkID,
            false,
            false,
            null,
            false,
            false,
            item.isBot,
            SelrofenUserVerificationStatus.UNVERIFIED.value
        )
}
