/*
 * Drives a combined search screen: a toolbar SearchView sends every query change to the presenter,
 * which calls back into the view methods here with conversation, message, file, starred and
 * recent-query lists. Each list becomes a GroupSearchModel header followed by at most
 * GROUP_PREVIEW_SIZE rows. The adapter is either rebuilt in full or has one group spliced in at an
 * offset computed from the groups the presenter already holds. Tab 0 shows every group, tab 1 only
 * files, and a star toggle switches both tabs to starred results. An empty list shows an empty
 * state whose invite flow can end in opening a conversation through an event-bus contact search.
 */
package com.selrofen.enterprise.search

import android.animation.LayoutTransition
import android.content.Context
import android.content.DialogInterface
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.lanbetro.SelrofenCore
import com.lanbetro.config.VerificationMode
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.networking.requests.SearchContactService
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionFragment
import com.selrofen.enterprise.base.helpers.DividerItemDecoration
import com.selrofen.enterprise.chat.ConversationActivity
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.dashboard.DashboardPresenter
import com.selrofen.enterprise.dashboard.SelrofenConvoModel
import com.selrofen.enterprise.messages.adapter.MessageInteractor
import com.selrofen.enterprise.messages.model.MessageModel
import com.selrofen.enterprise.search.adapter.ConsolidatedSearchAdapter
import com.selrofen.enterprise.search.adapter.ConsolidatedSearchAdapter.Companion.GROUP_PREVIEW_SIZE
import com.selrofen.enterprise.search.model.GroupSearchModel
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.enterprise.views.SecureTextInputLayout
import com.selrofen.files.FileManager
import com.selrofen.networking.model.InviteProUsersResponse
import com.selrofen.search.SearchQuery
import com.selrofen.search.SearchResult
import com.selrofen.session.Session
import com.selrofen.util.logNetworkError
import com.selrofen.util.toSelrofenAPICode
import io.reactivex.rxjava3.disposables.Disposable
import kotlinx.android.synthetic.main.fragment_consolidated_search.*
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber
import com.selrofen.enterprise.di.SearchModule

/**
 * Acts as the presenter's view and as the adapter's group expand/collapse listener. The same
 * presenter is also handed to the adapter, so row actions and result delivery meet in one object.
 */
class ConsolidatedSearchFragment : ValidSessionFragment(),
    ConsolidatedSearchPresenter.ConsolidatedSearchView, ExpandableGroupsListener {

    companion object {
        fun newInstance(): ConsolidatedSearchFragment = ConsolidatedSearchFragment()
    }

    /**
     * Set only when the host activity is a DashboardListActivity. When present, conversations open
     * inside the dashboard. When null, a new ConversationActivity is started and the host activity
     * is finished.
     */
    private var dashboardListPresenter: DashboardPresenter? = null

    /**
     * Read fresh on every access, so onStart and onStop each check for an active session at the
     * moment they run.
     */
    private val session: Session?
        get() = SelrofenSession.getActiveSession()

    /**
     * Assigned in setupStarSearchView, which setupToolbar calls after initializeSearch. Any read
     * before that throws, as with any lateinit.
     */
    private lateinit var starIcon: ImageView
    /**
     * The SearchView's search_plate container that holds the star icon. While it is null, the
     * addView and removeView calls in showStarView are skipped.
     */
    private var searchLayout: LinearLayout? = null

    private var messageListObserver: Disposable? = null

    /**
     * Subscription for the pending invite request. Disposing it in onDestroyView stops its
     * callbacks once the view is gone.
     */
    private var inviteObserver: Disposable? = null

    /**
     * Built on first use. Besides running searches, it keeps the last result lists and the loaded
     * flags that the offset calculations and spinner checks below read.
     */
    private val presenter by lazy {
        SearchModule.create(App.appContext).consolidatedSearchPresenter
    }

    private val fileManager: FileManager by lazy {
        App.appContext.fileManager
    }

    /**
     * Created on first access, which is setupList during onViewCreated. createAdapter uses
     * context!!, so first access must happen while the fragment is attached.
     */
    private val searchAdapter by lazy {
        createAdapter()
    }

    private var layoutManager: LinearLayoutManager? = null

    private var searchView: SearchView? = null
    private var searchMenuItem: MenuItem? = null
    /**
     * True while starIcon is a child of searchLayout. showStarView uses it so the icon is added at
     * most once and removed only when present.
     */
    private var showingStarIcon = false
    /**
     * Star mode flag. When true, both tabs show starred results, and expand/collapse read
     * presenter.starredResults instead of the query results.
     */
    private var showingStarredMessages = false

    /**
     * The presenter fills two adapter roles: it is cast to MessageInteractor, and that cast throws
     * if it is not one, and it is also passed as itself. This fragment is passed as the listener
     * for group header clicks.
     */
    private fun createAdapter() =
        ConsolidatedSearchAdapter(
            context!!,
            presenter as MessageInteractor,
            fileManager,
            presenter,
            this
        )

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.fragment_consolidated_search, container, false)

    /**
     * Every setup step reads views from the inflated layout through synthetic accessors, so they
     * run here after inflation rather than in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupToolbar()
        setupTabs()
        setupList()
        setupEmptyView()
    }

    /**
     * Any host other than DashboardListActivity leaves dashboardListPresenter null, which selects
     * the standalone routes in routeToMessage, routeToConvo and createConversation.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        dashboardListPresenter =
            (context as? DashboardListActivity)?.presenter
    }

    /**
     * setupStarSearchView must run after initializeSearch, because it finds the search plate
     * through the searchView field that initializeSearch stores.
     */
    private fun setupToolbar() {
        ViewUtil.setupToolbarBack(toolbar, activity)

        Timber.d("Creating message options menu")
        toolbar.inflateMenu(R.menu.menu_search)

        val searchMenuItem = toolbar.menu?.findItem(R.id.menu_search)

        searchMenuItem?.let { menuItem ->
            menuItem.icon?.let { drawable ->
                drawable.mutate()
                drawable.setColorFilter(
                    ViewUtil.getAttributeColor(context!!, R.attr.header_p2),
                    PorterDuff.Mode.SRC_ATOP
                )
            }

            // The cast assumes the menu item's action view is a SearchView and throws otherwise.
            initializeSearch(menuItem, menuItem.actionView as SearchView)
        }

        setupStarSearchView()
    }

    override fun onStart() {
        super.onStart()

        // Do not register views if we do not have access to session
        session?.let {
            // Pairs with App.unsubscribe in onStop. The @Subscribe handlers below receive events
            // only in between.
            App.subscribe(this)

            // The view must be attached before the presenter can deliver results to the set*
            // callbacks.
            presenter.attachView(this)

            searchAdapter.start()
        }
    }

    override fun onStop() {
        super.onStop()

        session?.let {
            // Undoes each registration from onStart under the same session check.
            App.unsubscribe(this)

            presenter.detachView()

            messageListObserver?.let {
                it.dispose()
            }
        }
    }

    override fun onDestroyView() {
        // Only the invite request is disposed here: its callbacks show dialogs and read fragment
        // state that end with the view.
        inviteObserver?.dispose()

        super.onDestroyView()
    }

    /**
     * Tab positions are fixed by insertion order: 0 is the "all" tab and 1 the "files" tab. Every
     * selectedTabPosition check in this class depends on that order.
     */
    private fun setupTabs() {
        val allTab = tabs.newTab()

        allTab.setCustomView(R.layout.layout_tab)

        allTab.text = getString(R.string.consolidated_search_tab_all)
        tabs.addTab(allTab)

        val filesTab = tabs.newTab()

        filesTab.setCustomView(R.layout.layout_tab)

        filesTab.text = getString(R.string.consolidated_search_tab_files)
        tabs.addTab(filesTab)

        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            // Logs an analytics event for the tab, then rebuilds the list from the presenter's
            // cached results without starting a new search.
            override fun onTabSelected(tab: TabLayout.Tab) {
                when (tab.position) {
                    0 -> {
                        SelrofenAnalytics.logEvent(getString(R.string.countly_search_all_tab))
                    }
                    1 -> {
                        SelrofenAnalytics.logEvent(getString(R.string.countly_search_files_tab))
                    }
                }

                updateShownResults()
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}

            override fun onTabUnselected(tab: TabLayout.Tab) {}
        })

        // Explicitly selects the "all" tab, so selectedTabPosition starts at 0.
        tabs.getTabAt(0)?.select()
    }

    /**
     * Chooses the content from star mode, the current term and the tab, in priority order: star
     * mode beats a typed term, and a term beats the recent lists. For example, star mode on with a
     * term typed on tab 1 shows starred files, not file search hits.
     */
    private fun updateShownResults() {
        if (showingStarredMessages && tabs.selectedTabPosition == 0) {
            setStarredResults(presenter.starredResults)
        } else if (showingStarredMessages && tabs.selectedTabPosition == 1) {
            showStarredFileResults()
        } else if (searchAdapter.searchTerm.isNotEmpty() && tabs.selectedTabPosition == 0) {
            setSearchResults(presenter.messageResults, presenter.fileResults, presenter.convoResults)
        } else if (searchAdapter.searchTerm.isNotEmpty() && tabs.selectedTabPosition == 1) {
            // On the files tab with a term, the presenter is asked to deliver its file results
            // instead of the list being built here.
            presenter.showFileResults()
        } else if (tabs.selectedTabPosition == 0) {
            setRecentResults(
                presenter.fileResults,
                presenter.convoResults,
                presenter.starredResults,
                presenter.searchQueryResults
            )
        } else if (tabs.selectedTabPosition == 1) {
            showRecentFileResults()
        }
    }

    /**
     * Attaches the lazily created adapter, a vertical layout manager and list dividers.
     */
    private fun setupList() {
        with(results_list) {
            adapter = searchAdapter

            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

            val divider = ViewUtil.getDrawable(context, R.drawable.list_divider)
            addItemDecoration(DividerItemDecoration(divider))

            // No item animator, so the many single-row inserts and removals from partial results
            // and group expansion apply without animation.
            itemAnimator = null
            // Inside with(results_list), layoutManager refers to the RecyclerView's property. The
            // qualified this is needed to store the same manager in the fragment's field.
            this@ConsolidatedSearchFragment.layoutManager =
                layoutManager as LinearLayoutManager
        }
    }

    private fun initializeSearch(searchItem: MenuItem, searchView: SearchView) {
        this.searchMenuItem = searchItem
        this.searchView = searchView

        //always show the search item in the toolbar
        searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        //remove search icon/adjust margins
        searchView.findViewById<View>(R.id.search_mag_icon)?.let {
            // Zero-size params together with GONE make sure the hidden magnifier takes no space in
            // the bar.
            val params = LinearLayout.LayoutParams(0, 0)
            it.layoutParams = params
            it.visibility = View.GONE
        }

        (searchView.findViewById<View>(R.id.search_bar) as? LinearLayout)?.layoutTransition =
            LayoutTransition()

        // Without an unlimited max width the SearchView is capped in the toolbar. MAX_VALUE lets
        // it use all the available space.
        searchView.maxWidth = Int.MAX_VALUE

        // Keeps the query field open instead of collapsing it to an icon.
        searchView.setIconifiedByDefault(false)

        // Returning true from both callbacks lets the action view expand and collapse.
        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean = true

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean = true
        })

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {

            // Clears focus and passes the submitted text to updateSearchQueries. Returning false
            // leaves SearchView's default submit handling in place.
            override fun onQueryTextSubmit(query: String?): Boolean {
                searchView.clearFocus()

                query?.let {
                    presenter?.updateSearchQueries(query)
                }

                return false
            }

            // Every edit, including clearing the field, goes through onQueryChange. A null text is
            // treated as empty.
            override fun onQueryTextChange(newText: String?): Boolean {
                onQueryChange(newText ?: "")
                return false
            }
        })
    }

    /**
     * The star toggle is visible only while the field is empty, so star mode can only be switched
     * on or off with no term typed.
     */
    private fun onQueryChange(newText: String) {
        showStarView(newText.isEmpty())

        // searchTerm is set before the presenter call, because updateShownResults reads it to
        // choose between search results and recent lists.
        searchAdapter.searchTerm = newText

        presenter?.onQueryEntered(newText)
    }

    /**
     * Builds the star toggle. A click flips showingStarredMessages, swaps the bubble drawable and
     * tells the presenter the new mode. The analytics event is logged only when star mode turns
     * on.
     */
    private fun setupStarSearchView() {
        // The plate is looked up through the root view of the SearchView stored by
        // initializeSearch. If either is missing, searchLayout stays null.
        searchLayout = searchView?.rootView?.findViewById(R.id.search_plate)

        starIcon = ImageView(context)

        starIcon.setImageDrawable(
            context?.let {
                ViewUtil.getDrawable(
                    it,
                    R.drawable.ic_star_bubble_unselected,
                    ViewUtil.getAttributeResID(it, R.attr.header_p5)
                )
            }
        )

        starIcon.setOnClickListener {
            if (showingStarredMessages) {
                showingStarredMessages = false

                starIcon.setImageDrawable(
                    context?.let {
                        ViewUtil.getDrawable(
                            it,
                            R.drawable.ic_star_bubble_unselected,
                            ViewUtil.getAttributeResID(it, R.attr.header_p5)
                        )
                    }
                )

                // Switching star mode off restores the unselected drawable before the presenter is
                // told, so the icon changes even if the presenter's answer arrives later.
                presenter?.updateStarMode(false)
            } else {
                showingStarredMessages = true

                starIcon.setImageDrawable(
                    context?.let {
                        ViewUtil.getDrawable(
                            it,
                            R.drawable.ic_star_bubble_selected,
                            ViewUtil.getAttributeResID(it, R.attr.header_p5)
                        )
                    }
                )

                presenter?.updateStarMode(true)

                SelrofenAnalytics.logEvent(getString(R.string.countly_search_by_starred))
            }
        }

        // 26 dp converted to pixels, applied as both width and height, with the icon centered in
        // the plate.
        val dimensions = ContextUtils.toDp(context!!, 26)
        val layoutParam = LinearLayout.LayoutParams(dimensions, dimensions).apply {
            gravity = Gravity.CENTER
        }

        starIcon.layoutParams = layoutParam

        // Initial visibility follows the current term: an empty term shows the star.
        showStarView(
            TextUtils.isEmpty(searchAdapter.searchTerm)
        )
    }

    /**
     * Posted to the UI thread because it changes the view hierarchy. Nothing happens while the
     * fragment has no activity.
     */
    private fun showStarView(show: Boolean) {
        activity?.runOnUiThread {
            if (show && !showingStarIcon) {
                // Inserts before the plate's current last child. For example, with 2 children it
                // goes in at index 1, so the last child stays last.
                searchLayout?.addView(
                    starIcon,
                    searchLayout!!.childCount - 1
                )

                showingStarIcon = true
            } else if (!show && showingStarIcon) {
                searchLayout?.removeView(starIcon)

                showingStarIcon = false
            }
        }
    }

    /**
     * Fills the field without submitting. The resulting text change still runs onQueryChange, and
     * so starts a search for that text.
     */
    override fun searchQueryClicked(searchQuery: String) {
        searchView?.setQuery(searchQuery, false)
    }

    /**
     * In the dashboard, the conversation opens at the message in place. Otherwise
     * ConversationActivity starts at that message and this host activity finishes.
     */
    override fun routeToMessage(convo: SelrofenConvoInterface, message: MessageModel) {
        dashboardListPresenter?.let {
            it.showConversation(convo.vGroupID, message.messageID)
        } ?: run {
            ConversationActivity.startConvo(context!!, convo.vGroupID, message.messageID)
            activity?.finish()
        }
    }

    /**
     * Same routing as routeToMessage, but without a message to scroll to.
     */
    override fun routeToConvo(convo: SelrofenConvoInterface) {
        dashboardListPresenter?.let {
            it.showConversation(convo.vGroupID)
        } ?: run {
            ConversationActivity.startConvo(context!!, convo.vGroupID)
            activity?.finish()
        }
    }

    /**
     * Full rebuild for the "all" tab. Groups are ordered conversations, messages, files, and each
     * header carries the full count. For example, with a preview size of 3, 5 conversations and 2
     * files produce header(5), 3 conversations, header(2), 2 files: 7 rows. The setQuery* methods
     * compute their offsets from this same order.
     */
    override fun setSearchResults(
        messageResults: ArrayList<MessageModel>,
        fileResults: ArrayList<MessageModel>,
        convoResults: ArrayList<SelrofenConvoModel>
    ) {
        // On the files tab, only file results are wanted, so the presenter is asked for them and
        // the grouped list is not built.
        if (tabs.selectedTabPosition == 1) {
            presenter.showFileResults()

            return
        }

        val results = ArrayList<Any>()

        if (convoResults.isNotEmpty()) {
            results.add(
                GroupSearchModel(
                    getString(R.string.consolidated_search_group_convos),
                    false,
                    convoResults.size
                )
            )

            // Only the first GROUP_PREVIEW_SIZE rows are shown. The rest are added later by
            // expandGroup using the header's count.
            if (convoResults.size > GROUP_PREVIEW_SIZE) {
                results.addAll(convoResults.subList(0, GROUP_PREVIEW_SIZE))
            } else {
                results.addAll(convoResults)
            }
        }

        if (messageResults.isNotEmpty()) {
            results.add(
                GroupSearchModel(
                    getString(R.string.consolidated_search_group_messages),
                    false,
                    messageResults.size
                )
            )

            if (messageResults.size > GROUP_PREVIEW_SIZE) {
                results.addAll(messageResults.subList(0, GROUP_PREVIEW_SIZE))
            } else {
                results.addAll(messageResults)
            }
        }

        if (fileResults.isNotEmpty()) {
            results.add(GroupSearchModel(getString(R.string.consolidated_search_group_files), false, fileResults.size))

            if (fileResults.size > GROUP_PREVIEW_SIZE) {
                results.addAll(fileResults.subList(0, GROUP_PREVIEW_SIZE))
            } else {
                results.addAll(fileResults)
            }
        }

        // The old rows are cleared before the new ones are added. The spinner is hidden without
        // checking loaded flags, because this call carries all three groups at once.
        searchAdapter.clear()

        searchAdapter.addAll(results)

        hideLoadingIndicator()

        refreshScreenView()
    }

    /**
     * Partial delivery of the conversation group while other groups may still be loading.
     * Conversations are the first group, so their rows are inserted at position 0. On the files
     * tab, recent files are shown instead.
     */
    override fun setQueryConvoResults(convoResults: ArrayList<SelrofenConvoModel>) {
        if (tabs.selectedTabPosition == 1) {
            showRecentFileResults()

            return
        }

        val results = ArrayList<Any>()

        if (convoResults.isNotEmpty()) {
            results.add(
                GroupSearchModel(
                    getString(R.string.consolidated_search_group_convos),
                    false,
                    convoResults.size
                )
            )

            if (convoResults.size > GROUP_PREVIEW_SIZE) {
                results.addAll(convoResults.subList(0, GROUP_PREVIEW_SIZE))
            } else {
                results.addAll(convoResults)
            }
        }

        searchAdapter.addAll(results, 0)

        // The spinner hides only once the presenter reports messages, files and conversations all
        // loaded, whichever partial call arrives last.
        if (presenter.messagesLoaded && presenter.filesLoaded && presenter.convosLoaded) {
            hideLoadingIndicator()
        }

        refreshScreenView()
    }

    /**
     * Inserts the message group right after the conversation block that is already in the adapter.
     */
    override fun setQueryMessageResults(messageResults: ArrayList<MessageModel>) {
        if (tabs.selectedTabPosition == 1) {
            showRecentFileResults()

            return
        }

        val results = ArrayList<Any>()

        var startPosition = 0

        if (messageResults.isNotEmpty()) {
            results.add(
                GroupSearchModel(
                    getString(R.string.consolidated_search_group_messages),
                    false,
                    messageResults.size
                )
            )

            if (messageResults.size > GROUP_PREVIEW_SIZE) {
                results.addAll(messageResults.subList(0, GROUP_PREVIEW_SIZE))
            } else {
                results.addAll(messageResults)
            }
        }

        // The offset equals the conversation block's size: its header plus min(size,
        // GROUP_PREVIEW_SIZE). With a preview size of 3, 5 conversations give 1 + 3 = 4, 2 give 1
        // + 2 = 3, and none gives 0.
        if (presenter.convoResults.isNotEmpty()) {
            startPosition = if (presenter.convoResults.size > GROUP_PREVIEW_SIZE) {
                1 + GROUP_PREVIEW_SIZE
            } else {
                1 + presenter.convoResults.size
            }
        }

        searchAdapter.addAll(results, startPosition)

        if (presenter.messagesLoaded && presenter.filesLoaded && presenter.convosLoaded) {
            hideLoadingIndicator()
        }

        refreshScreenView()
    }

    /**
     * Files are the third group, so their insert position sums the conversation and message blocks
     * that come before them.
     */
    override fun setQueryFileResults(fileResults: ArrayList<MessageModel>) {
        if (tabs.selectedTabPosition == 1) {
            showRecentFileResults()

            return
        }

        val results = ArrayList<Any>()

        if (fileResults.isNotEmpty()) {
            results.add(
                GroupSearchModel(
                    getString(R.string.consolidated_search_group_files),
                    false,
                    fileResults.size
                )
            )

            if (fileResults.size > GROUP_PREVIEW_SIZE) {
                results.addAll(fileResults.subList(0, GROUP_PREVIEW_SIZE))
            } else {
                results.addAll(fileResults)
            }
        }

        var startPosition = 0

        // Each earlier block adds its header plus min(size, GROUP_PREVIEW_SIZE). With a preview
        // size of 3, 2 conversations (3 rows) and 6 messages (4 rows) put files at position 7.
        if (presenter.convoResults.isNotEmpty()) {
            startPosition += if (presenter.convoResults.size > GROUP_PREVIEW_SIZE) {
                1 + GROUP_PREVIEW_SIZE
            } else {
                1 + presenter.convoResults.size
            }
        }

        if (presenter.messageResults.isNotEmpty()) {
            startPosition += if (presenter.messageResults.size > GROUP_PREVIEW_SIZE) {
                1 + GROUP_PREVIEW_SIZE
            } else {
                1 + presenter.messageResults.size
            }
        }

        searchAdapter.addAll(results, startPosition)

        if (presenter.messagesLoaded && presenter.filesLoaded && presenter.convosLoaded) {
            hideLoadingIndicator()
        }

        refreshScreenView()
    }

    /**
     * Full rebuild of the no-query state with recent conversations, files, starred messages and
     * past searches, in that order. These headers pass 0 as their count, unlike the search groups,
     * which pass the list size.
     */
    override fun setRecentResults(
        filesResults: ArrayList<MessageModel>,
        convoResults: ArrayList<SelrofenConvoModel>,
        starredResults: ArrayList<MessageModel>,
        searchQueries: ArrayList<SearchQuery>
    ) {
        if (tabs.selectedTabPosition == 1) {
            showRecentFileResults()

            return
        }

        val results = ArrayList<Any>()

        if (convoResults.isNotEmpty()) {
            results.add(
                GroupSearchModel(
                    getString(R.string.consolidated_search_group_recent_convos),
                    false,
                    0
                )
            )

            if (convoResults.size > GROUP_PREVIEW_SIZE) {
                results.addAll(convoResults.subList(0, GROUP_PREVIEW_SIZE))
            } else {
                results.addAll(convoResults)
            }
        }

        if (filesResults.isNotEmpty()) {
            results.add(
                GroupSearchModel(
                    getString(R.string.consolidated_search_group_recent_files),
                    false,
                    0
                )
            )

            if (filesResults.size > GROUP_PREVIEW_SIZE) {
                results.addAll(filesResults.subList(0, GROUP_PREVIEW_SIZE))
            } else {
                results.addAll(filesResults)
            }
        }

        if (starredResults.isNotEmpty()) {
            results.add(
                GroupSearchModel(
                    getString(R.string.consolidated_search_group_recent_starred),
                    false,
                    0
                )
            )

            if (starredResults.size > GROUP_PREVIEW_SIZE) {
                results.addAll(starredResults.subList(0, GROUP_PREVIEW_SIZE))
            } else {
                results.addAll(starredResults)
            }
        }

        if (searchQueries.isNotEmpty()) {
            results.add(
                GroupSearchModel(
                    getString(R.string.consolidated_search_group_recent_searches),
                    false,
                    0
                )
            )

            if (searchQueries.size > GROUP_PREVIEW_SIZE) {
                results.addAll(searchQueries.subList(0, GROUP_PREVIEW_SIZE))
            } else {
                results.addAll(searchQueries)
            }
        }

        searchAdapter.clear()

        searchAdapter.addAll(results)

        hideLoadingIndicator()

        refreshScreenView()
    }

    /**
     * Partial delivery of the first recent group, so it is inserted at 0.
     */
    override fun setRecentConvoResults(convoResults: ArrayList<SelrofenConvoModel>) {
        if (tabs.selectedTabPosition == 1) {
            showRecentFileResults()

            return
        }

        val results = ArrayList<Any>()

        if (convoResults.isNotEmpty()) {
            results.add(
                GroupSearchModel(
                    getString(R.string.consolidated_search_group_recent_convos),
                    false,
                    0
                )
            )

            if (convoResults.size > GROUP_PREVIEW_SIZE) {
                results.addAll(convoResults.subList(0, GROUP_PREVIEW_SIZE))
            } else {
                results.addAll(convoResults)
            }
        }

        searchAdapter.addAll(results, 0)

        // Recent mode waits on a different set of flags from search mode: starred messages, files,
        // conversations and queries.
        if (presenter.starredMessagesLoaded && presenter.filesLoaded && presenter.convosLoaded && presenter.queriesLoaded) {
            hideLoadingIndicator()
        }

        refreshScreenView()
    }

    /**
     * Recent files follow recent conversations, so they are inserted after that block.
     */
    override fun setRecentFileResults(fileResults: ArrayList<MessageModel>) {
        if (tabs.selectedTabPosition == 1) {
            showRecentFileResults()

            return
        }

        val results = ArrayList<Any>()

        if (fileResults.isNotEmpty()) {
            results.add(
                GroupSearchModel(
                    getString(R.string.consolidated_search_group_recent_files),
                    false,
                    0
                )
            )

            if (fileResults.size > GROUP_PREVIEW_SIZE) {
                results.addAll(fileResults.subList(0, GROUP_PREVIEW_SIZE))
            } else {
                results.addAll(fileResults)
            }
        }

        var startPosition = 0

        if (presenter.convoResults.isNotEmpty()) {
            startPosition = if (presenter.convoResults.size > GROUP_PREVIEW_SIZE) {
                1 + GROUP_PREVIEW_SIZE
            } else {
                1 + presenter.convoResults.size
            }
        }

        searchAdapter.addAll(results, startPosition)

        if (presenter.starredMessagesLoaded && presenter.filesLoaded && presenter.convosLoaded && presenter.queriesLoaded) {
            hideLoadingIndicator()
        }

        refreshScreenView()
    }

    /**
     * Recent starred messages come third, after the conversation and file blocks.
     */
    override fun setRecentStarredResults(starredResults: ArrayList<MessageModel>) {
        if (tabs.selectedTabPosition == 1) {
            showRecentFileResults()

            return
        }

        val results = ArrayList<Any>()

        if (starredResults.isNotEmpty()) {
            results.add(
                GroupSearchModel(
                    getString(R.string.consolidated_search_group_recent_starred),
                    false,
                    0
                )
            )

            if (starredResults.size > GROUP_PREVIEW_SIZE) {
                results.addAll(starredResults.subList(0, GROUP_PREVIEW_SIZE))
            } else {
                results.addAll(starredResults)
            }
        }

        var startPosition = 0

        if (presenter.convoResults.isNotEmpty()) {
            startPosition += if (presenter.convoResults.size > GROUP_PREVIEW_SIZE) {
                1 + GROUP_PREVIEW_SIZE
            } else {
                1 + presenter.convoResults.size
            }
        }

        // With a preview size of 3, 4 recent conversations (4 rows) and 1 file (2 rows) put
        // starred rows at position 6.
        if (presenter.fileResults.isNotEmpty()) {
            startPosition += if (presenter.fileResults.size > GROUP_PREVIEW_SIZE) {
                1 + GROUP_PREVIEW_SIZE
            } else {
                1 + presenter.fileResults.size
            }
        }

        searchAdapter.addAll(results, startPosition)

        if (presenter.starredMessagesLoaded && presenter.filesLoaded && presenter.convosLoaded && presenter.queriesLoaded) {
            hideLoadingIndicator()
        }

        refreshScreenView()
    }

    /**
     * Past searches come last, so the offset adds the conversation, file and starred blocks that
     * come before them.
     */
    override fun setRecentSearchQueryResults(searchQueryResults: ArrayList<SearchQuery>) {
        if (tabs.selectedTabPosition == 1) {
            showRecentFileResults()

            return
        }

        val results = ArrayList<Any>()

        if (searchQueryResults.isNotEmpty()) {
            results.add(
                GroupSearchModel(
                    getString(R.string.consolidated_search_group_recent_searches),
                    false,
                    0
                )
            )

            if (searchQueryResults.size > GROUP_PREVIEW_SIZE) {
                results.addAll(searchQueryResults.subList(0, GROUP_PREVIEW_SIZE))
            } else {
                results.addAll(searchQueryResults)
            }
        }

        var startPosition = 0

        if (presenter.convoResults.isNotEmpty()) {
            startPosition += if (presenter.convoResults.size > GROUP_PREVIEW_SIZE) {
                1 + GROUP_PREVIEW_SIZE
            } else {
                1 + presenter.convoResults.size
            }
        }

        if (presenter.fileResults.isNotEmpty()) {
            startPosition += if (presenter.fileResults.size > GROUP_PREVIEW_SIZE) {
                1 + GROUP_PREVIEW_SIZE
            } else {
                1 + presenter.fileResults.size
            }
        }

        if (presenter.starredResults.isNotEmpty()) {
            startPosition += if (presenter.starredResults.size > GROUP_PREVIEW_SIZE) {
                1 + GROUP_PREVIEW_SIZE
            } else {
                1 + presenter.starredResults.size
            }
        }

        searchAdapter.addAll(results, startPosition)

        if (presenter.starredMessagesLoaded && presenter.filesLoaded && presenter.convosLoaded && presenter.queriesLoaded) {
            hideLoadingIndicator()
        }

        refreshScreenView()
    }

    /**
     * Star mode on the "all" tab. File-class messages form the files group and every other class
     * forms the messages group, with messages first. On tab 1, only the starred files are shown.
     */
    override fun setStarredResults(starredResults: ArrayList<MessageModel>) {
        if (tabs.selectedTabPosition == 1) {
            showStarredFileResults()

            return
        }

        val results = ArrayList<Any>()

        if (!starredResults.isNullOrEmpty()) {
            val messages = ArrayList<MessageModel>()

            val files = ArrayList<MessageModel>()

            // A message counts as a file only when its messageClass is SELROFEN_MSGCLASS_FILE.
            starredResults.iterator().forEach {
                if (it.messageClass == SelrofenMsgClass.SELROFEN_MSGCLASS_FILE) {
                    files.add(it)
                } else {
                    messages.add(it)
                }
            }

            if (messages.isNotEmpty()) {
                results.add(
                    GroupSearchModel(
                        getString(R.string.consolidated_search_group_messages),
                        false,
                        messages.size
                    )
                )

                if (messages.size > GROUP_PREVIEW_SIZE) {
                    results.addAll(messages.subList(0, GROUP_PREVIEW_SIZE))
                } else {
                    results.addAll(messages)
                }
            }

            if (files.isNotEmpty()) {
                results.add(GroupSearchModel(getString(R.string.consolidated_search_group_files), false, files.size))

                if (files.size > GROUP_PREVIEW_SIZE) {
                    results.addAll(files.subList(0, GROUP_PREVIEW_SIZE))
                } else {
                    results.addAll(files)
                }
            }
        }

        searchAdapter.clear()

        searchAdapter.addAll(results)

        hideLoadingIndicator()

        refreshScreenView()
    }

    /**
     * The files tab shows plain rows with no group header and no preview limit.
     */
    override fun setFileResults(fileResults: ArrayList<MessageModel>) {
        searchAdapter.clear()

        searchAdapter.addAll(fileResults)

        hideLoadingIndicator()

        refreshScreenView()
    }

    /**
     * Shows every cached file, not just a preview, on the files tab. The recent-files header is
     * inserted at index 0 only when at least one file exists. An empty list leaves the adapter
     * empty, so refreshScreenView shows the files empty state.
     */
    private fun showRecentFileResults() {
        val results = ArrayList<Any>()

        presenter.fileResults.iterator().forEach {
            results.add(it)
        }

        if (results.isNotEmpty()) {
            results.add(
                0, GroupSearchModel(
                    getString(R.string.consolidated_search_group_recent_files),
                    false,
                    0
                )
            )
        }

        searchAdapter.clear()

        searchAdapter.addAll(results)

        hideLoadingIndicator()

        refreshScreenView()
    }

    /**
     * Keeps only file-class starred messages. Unlike the recent files view, no header row is
     * added.
     */
    private fun showStarredFileResults() {
        val results = ArrayList<Any>()

        presenter.starredResults.iterator().forEach {
            if (it.messageClass == SelrofenMsgClass.SELROFEN_MSGCLASS_FILE) {
                results.add(it)
            }
        }

        searchAdapter.clear()

        searchAdapter.addAll(results)

        hideLoadingIndicator()

        refreshScreenView()
    }

    /**
     * Sets the invite button's label and its click handler.
     */
    private fun setupEmptyView() {
        refreshInviteButtonText()

        results_empty_invite_button.setOnClickListener {
            handleInviteButton()
        }
    }

    /**
     * The label is chosen top-down. A messenger build comes first, then the session's invite
     * permission, then the config flag: any flag value other than 2 gives the "invite to" label,
     * and 2 gives the refer-a-friend label. handleAppConfigurationEvent runs this again after
     * config changes.
     */
    private fun refreshInviteButtonText() {
        results_empty_invite_button.text =
            when {
                BuildUtils.isMessengerBuild() -> getString(R.string.nav_drawer_menu_invite_to_selrofen)
                App.appContext.sessionManager.activeSession?.isAllowedToInvite == true -> getString(R.string.nav_drawer_menu_invite_to_team)
                SelrofenConfig.getInviteUserFlag().toInt() != 2 -> getString(R.string.nav_drawer_menu_invite_to_selrofen)
                else -> getString(R.string.nav_drawer_menu_refer_a_friend)
            }
    }

    /**
     * Checks in the same order as refreshInviteButtonText. Permitted sessions get the email
     * dialog. Otherwise flag 0 shows an admin-only notice, flags 1 and 2 share an invite with
     * false and true respectively, and any other value does nothing.
     */
    private fun handleInviteButton() {
        when {
            BuildUtils.isMessengerBuild() -> {
                SelrofenEnterpriseUtil.shareInvite(context, false)
            }
            SelrofenSession.getActiveSession()?.isAllowedToInvite == true -> {
                showSelrofenProEmailInput()
            }
            else -> {
                when (SelrofenConfig.getInviteUserFlag().toInt()) {
                    0 -> showAlert(
                        getString(R.string.dialog_title_notice),
                        getString(R.string.invite_user_admin_only),
                        false,
                        getString(R.string.dialog_button_ok),
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                    )
                    1 -> SelrofenEnterpriseUtil.shareInvite(context, false)
                    2 -> SelrofenEnterpriseUtil.shareInvite(context, true)
                }
            }
        }
    }

    /**
     * Builds a non-cancelable dialog with an email-type text field. OK sends the trimmed email as
     * a pro-user invite.
     */
    private fun showSelrofenProEmailInput() {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_text_input, null)
        val editText = dialogView.findViewById<EditText>(R.id.secure_input)
        val inputLayout = dialogView.findViewById<SecureTextInputLayout>(R.id.secure_input_layout)

        editText.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        inputLayout.hint = getString(R.string.hint_email_address)

        val dialog = AlertDialog.Builder(context!!)
            .setTitle(R.string.invite_user_enter_email)
            .setView(dialogView)
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_button_ok) { _, _ ->
                val invitedEmail = editText.text.toString().trim()

                // The progress dialog stays up until handleInviteProUserResponse or handleError
                // dismisses it.
                showProgressDialog()

                // Storing the subscription lets onDestroyView dispose it. A second invite replaces
                // the stored reference.
                inviteObserver = presenter.inviteProUser(invitedEmail)
                    .subscribe(
                        { response -> handleInviteProUserResponse(invitedEmail, response) },
                        { throwable -> handleError(throwable) }
                    )
            }
            .setNegativeButton(R.string.dialog_button_cancel) { dialog, _ ->
                dialog.dismiss()
            }
            .show()

        // getButton returns the button only after show(), so OK is disabled here, right after the
        // dialog is shown.
        val okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        okButton.isEnabled = false

        editText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Re-evaluated after every edit: OK is enabled only while the field holds
                // non-blank text.
                okButton.isEnabled = !editText.text.isNullOrBlank()
            }
        })
    }

    /**
     * A response with an error code shows that code's message and stops. Otherwise only the first
     * invited user is read, matching the single email sent. An existing user gets an offer to
     * start a conversation, a new invitee gets a success notice, and anything else gets a generic
     * error.
     */
    internal fun handleInviteProUserResponse(invitedEmail: String, inviteProUserResponse: InviteProUsersResponse) {
        dismissProgressDialog()

        val responseCode = inviteProUserResponse.toSelrofenAPICode()
        if (responseCode.isError) {
            showError(responseCode.toString(context))
            return
        }

        val invitedUser = inviteProUserResponse.invitedUsers[0]
        when {
            invitedUser.existingUser -> showAlert(
                getString(R.string.dialog_title_notice),
                getString(R.string.invite_user_already_exists, invitedEmail),
                true,
                getString(R.string.dialog_button_start_conversation),
                DialogInterface.OnClickListener { _, _ ->
                    showProgressDialog()
                    // When the search is not started, the progress dialog closes and the
                    // invite-self error is shown. When it is started, the dialog stays up until
                    // handleContactSearchEvent dismisses it.
                    if (!searchForUser(invitedEmail)) {
                        dismissProgressDialog()
                        showError(getString(R.string.contacts_error_invite_self))
                    }
                },
                getString(R.string.dialog_button_cancel),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            )
            invitedUser.invited -> showAlert(
                getString(R.string.dialog_title_success),
                getString(R.string.invite_user_success, invitedEmail),
                true,
                getString(R.string.dialog_button_ok),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            )
            else -> showError(getString(R.string.event_string_an_unknown_error_occurred))
        }
    }

    /**
     * Returns whatever onSearchSubmitted reports. The outcome of the contact search itself comes
     * later as a SearchContactService event.
     */
    private fun searchForUser(searchTerm: String): Boolean {
        return presenter.onSearchSubmitted(searchTerm)
    }

    /**
     * Logs the failure, closes the progress dialog opened before the request, and shows a generic
     * error whatever the throwable is.
     */
    internal fun handleError(throwable: Throwable) {
        throwable.logNetworkError()

        dismissProgressDialog()

        showError(getString(R.string.event_string_an_unknown_error_occurred))
    }

    /**
     * A non-empty adapter shows the list and hides every empty-state view. An empty adapter shows
     * tab-specific art and text instead. Tab 0 shows the invite button except on enterprise
     * builds. Tab 1 adds the files subtext and never shows the button.
     */
    private fun refreshScreenView() {
        if (searchAdapter.data.isNotEmpty()) {
            results_list.visibility = View.VISIBLE
            results_empty_header_group.visibility = View.GONE
            results_empty_subtext_files.visibility = View.GONE
            results_empty_invite_button.visibility = View.GONE
        } else {
            if (tabs.selectedTabPosition == 0) {
                results_empty_image.setImageDrawable(
                    ViewUtil.getDrawable(
                        context!!,
                        R.drawable.ic_search_no_results_2,
                        ViewUtil.getAttributeResID(context!!, R.attr.primary_5)
                    )
                )

                results_empty_subtext.setText(R.string.consolidated_search_empty_subtext)

                results_list.visibility = View.GONE
                results_empty_header_group.visibility = View.VISIBLE
                results_empty_subtext_files.visibility = View.GONE
                results_empty_invite_button.visibility = if (SelrofenCore.isEnterprise()) View.GONE else View.VISIBLE
            } else if (tabs.selectedTabPosition == 1) {
                results_empty_image.setImageDrawable(
                    ViewUtil.getDrawable(
                        context!!,
                        R.drawable.ic_search_no_results_files,
                        ViewUtil.getAttributeResID(context!!, R.attr.primary_5)
                    )
                )

                results_empty_subtext.setText(R.string.consolidated_search_empty_subtext_files)

                results_list.visibility = View.GONE
                results_empty_header_group.visibility = View.VISIBLE
                results_empty_subtext_files.visibility = View.VISIBLE
                results_empty_invite_button.visibility = View.GONE
            }
        }
    }

    /**
     * Event-bus callback, received only between onStart and onStop. It switches to the UI thread,
     * closes the progress dialog opened from the existing-user alert, and opens a conversation
     * only when the search succeeded. A failed search gets no further message.
     */
    @Subscribe
    fun handleContactSearchEvent(event: SearchContactService.Event) {
        Timber.i("Contact search success: %s", event.success)

        activity!!.runOnUiThread {
            dismissProgressDialog()

            if (event.success) {
                createConversation(event.result)
            }
        }
    }

    /**
     * Returns silently when canChatWithUser rejects the contact.
     */
    private fun createConversation(contact: SearchResult) {
        if (!canChatWithUser(contact)) {
            return
        }

        val wui = presenter.convertResult(contact)

        // In the dashboard, the conversation is created through a callback that returns its group
        // id, which is then shown in place, and the progress dialog stays up until then.
        // Standalone, ConversationActivity starts directly and the host activity finishes.
        if (dashboardListPresenter != null) {
            showProgressDialog()

            ConversationActivity.startConvoCallback(context!!, wui) { vGroupId: String ->
                dismissProgressDialog()
                dashboardListPresenter?.showConversation(vGroupId)
            }
        } else {
            ConversationActivity.startConvo(context!!, wui)

            activity!!.finish()
        }
    }

    /**
     * All three conditions must hold: verification is not required or the user is verified, the
     * contact is not blocked, and the alias differs from the self user's alias ignoring case. For
     * example, with verification required, an unverified unblocked contact is rejected.
     */
    private fun canChatWithUser(result: SearchResult): Boolean {
        val wui: SelrofenUserInterface = presenter.convertResult(result)

        val isVerifyRequired = SelrofenConfig.getVerificationMode() === VerificationMode.REQUIRED
        val isSelf = result.alias.equals(SelrofenUser.getSelfUser().userAlias, ignoreCase = true)

        return (!isVerifyRequired || wui.isVerified) && !result.blocked && !isSelf
    }

    /**
     * Handles each non-empty cleaned list the same way. The group header is removed when the
     * presenter's list is now empty, and updated from the remaining list otherwise. Then each
     * expired row is removed from the adapter by identity.
     */
    override fun removeExpiredMessages(
        cleanedMessageModels: ArrayList<MessageModel>,
        cleanedFileModels: ArrayList<MessageModel>,
        cleanedStarredModels: ArrayList<MessageModel>
    ) {
        if (cleanedMessageModels.isNotEmpty()) {
            if (presenter.messageResults.isEmpty()) {
                searchAdapter.removeGroupsForMessages()
            } else {
                searchAdapter.updateGroupsForMessages(presenter.messageResults)
            }

            cleanedMessageModels.iterator().forEach {
                searchAdapter.remove(it)
            }
        }

        if (cleanedFileModels.isNotEmpty()) {
            if (presenter.fileResults.isEmpty()) {
                searchAdapter.removeGroupsForFiles()
            } else {
                searchAdapter.updateGroupsForMessages(presenter.fileResults)
            }

            cleanedFileModels.iterator().forEach {
                searchAdapter.remove(it)
            }
        }

        if (cleanedStarredModels.isNotEmpty()) {
            if (presenter.starredResults.isEmpty()) {
                searchAdapter.removeGroupsForStarred()
            } else {
                searchAdapter.updateGroupsForMessages(presenter.starredResults)
            }

            cleanedStarredModels.iterator().forEach {
                searchAdapter.remove(it)
            }
        }

        // The empty-state check runs only when at least one row was removed.
        if (cleanedMessageModels.isNotEmpty() || cleanedFileModels.isNotEmpty() || cleanedStarredModels.isNotEmpty()) {
            refreshScreenView()
        }
    }

    /**
     * Posted to the UI thread, so the presenter may call it from any thread. requireActivity
     * throws if the fragment is detached. The visibility check skips redundant updates.
     */
    override fun showLoadingIndicator() {
        Timber.i("Showing progress bar")

        requireActivity().runOnUiThread {
            if (progressBar.visibility != View.VISIBLE) {
                progressBar.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Called after every full rebuild, and after a partial one once the matching loaded flags are
     * all set.
     */
    private fun hideLoadingIndicator() {
        Timber.i("Hiding progress bar")

        requireActivity().runOnUiThread {
            progressBar.visibility = View.GONE
        }
    }

    /**
     * startIndex is the position right after the group's preview rows: header index + 1 +
     * GROUP_PREVIEW_SIZE. For example, with a preview size of 3 and the header at 4, hidden rows
     * go in from 8.
     */
    override fun expandGroup(groupItem: GroupSearchModel) {
        val startIndex = searchAdapter.data.indexOf(groupItem) + 1 + GROUP_PREVIEW_SIZE

        var lastSubGroup = true

        // lastSubGroup stays true only if no other header follows this one. In that case hidden
        // rows can simply be appended at the end.
        for (i in searchAdapter.data.indexOf(groupItem) + 1 until searchAdapter.data.size) {
            if (searchAdapter.data[i] is GroupSearchModel) {
                lastSubGroup = false

                break
            }
        }

        // Groups are identified by comparing the header's name with the same localized strings
        // used to build it.
        if (groupItem.groupName == getString(R.string.consolidated_search_group_convos)) {
            if (lastSubGroup) {
                val messages = ArrayList<Any>()

                // As the last group, all conversations past the preview are appended in one call.
                messages.addAll(presenter.convoResults.subList(GROUP_PREVIEW_SIZE, presenter.convoResults.size))

                searchAdapter.addAll(messages)
            } else {
                // Item i goes to startIndex + i − GROUP_PREVIEW_SIZE, so the first hidden item
                // lands at startIndex and each next item one slot later. groupSize, taken from the
                // header, bounds the loop.
                for (i in GROUP_PREVIEW_SIZE until groupItem.groupSize) {
                    searchAdapter.add(presenter.convoResults[i], startIndex + i - GROUP_PREVIEW_SIZE)
                }
            }
        }

        if (groupItem.groupName == getString(R.string.consolidated_search_group_messages)) {
            val messages = ArrayList<MessageModel>()

            // In star mode, the starred non-file messages are expanded here. Otherwise the
            // presenter is asked to expand from its own message results.
            if (showingStarredMessages) {
                presenter.starredResults.iterator().forEach {
                    if (it.messageClass != SelrofenMsgClass.SELROFEN_MSGCLASS_FILE) {
                        messages.add(it)
                    }
                }

                expandMessageGroup(lastSubGroup, messages, groupItem, startIndex)
            } else {
                presenter.expandMessageResults(lastSubGroup, groupItem, startIndex)
            }
        }

        if (groupItem.groupName == getString(R.string.consolidated_search_group_files)) {
            val messages = ArrayList<MessageModel>()

            // Same split for files: starred file-class messages in star mode, the presenter's file
            // expansion otherwise.
            if (showingStarredMessages) {
                presenter.starredResults.iterator().forEach {
                    if (it.messageClass == SelrofenMsgClass.SELROFEN_MSGCLASS_FILE) {
                        messages.add(it)
                    }
                }

                expandMessageGroup(lastSubGroup, messages, groupItem, startIndex)
            } else {
                presenter.expandFileResults(lastSubGroup, groupItem, startIndex)
            }
        }
    }

    /**
     * Shared insertion step for the message and file groups, using the same append-or-insert rule
     * and index formula as the conversation branch of expandGroup. It ends by hiding the spinner.
     */
    override fun expandMessageGroup(
        isLastGroup: Boolean,
        fileResults: ArrayList<MessageModel>,
        groupItem: GroupSearchModel,
        expandIndex: Int
    ) {
        if (isLastGroup) {
            val messages = ArrayList<Any>()

            messages.addAll(fileResults.subList(GROUP_PREVIEW_SIZE, fileResults.size))

            searchAdapter.addAll(messages)
        } else {
            for (i in GROUP_PREVIEW_SIZE until groupItem.groupSize) {
                searchAdapter.add(fileResults[i], expandIndex + i - GROUP_PREVIEW_SIZE)
            }
        }

        hideLoadingIndicator()
    }

    /**
     * Cancels any pending presenter expansion first, then removes rows past the preview by object.
     * The same filtered list used on expand is rebuilt, so index i names the same item that
     * expansion inserted.
     */
    override fun collapseGroup(groupItem: GroupSearchModel) {
        hideLoadingIndicator()

        presenter.cancelGroupExpand()

        if (groupItem.groupName == getString(R.string.consolidated_search_group_convos)) {
            // Removes conversations GROUP_PREVIEW_SIZE through groupSize − 1. With a preview size
            // of 3 and a header count of 5, items 3 and 4 are removed.
            for (i in GROUP_PREVIEW_SIZE until groupItem.groupSize) {
                searchAdapter.remove(presenter.convoResults[i])
            }
        }

        if (groupItem.groupName == getString(R.string.consolidated_search_group_messages)) {
            val messages = ArrayList<MessageModel>()

            if (showingStarredMessages) {
                presenter.starredResults.iterator().forEach {
                    if (it.messageClass != SelrofenMsgClass.SELROFEN_MSGCLASS_FILE) {
                        messages.add(it)
                    }
                }
            } else {
                presenter.messageResults.iterator().forEach {
                    if (it.messageClass != SelrofenMsgClass.SELROFEN_MSGCLASS_FILE) {
                        messages.add(it)
                    }
                }
            }

            for (i in GROUP_PREVIEW_SIZE until groupItem.groupSize) {
                searchAdapter.remove(messages[i])
            }
        }

        if (groupItem.groupName == getString(R.string.consolidated_search_group_files)) {
            val messages = ArrayList<MessageModel>()

            if (showingStarredMessages) {
                presenter.starredResults.iterator().forEach {
                    if (it.messageClass == SelrofenMsgClass.SELROFEN_MSGCLASS_FILE) {
                        messages.add(it)
                    }
                }
            } else {
                presenter.fileResults.iterator().forEach {
                    if (it.messageClass == SelrofenMsgClass.SELROFEN_MSGCLASS_FILE) {
                        messages.add(it)
                    }
                }
            }

            for (i in GROUP_PREVIEW_SIZE until groupItem.groupSize) {
                searchAdapter.remove(messages[i])
            }
        }
    }

    /**
     * Posted to the UI thread, so the presenter may clear the list from any thread.
     */
    override fun clearSearchAdapter() {
        requireActivity().runOnUiThread {
            searchAdapter.clear()
        }
    }

    /**
     * A configuration event can change the invite flag, so the button label is recomputed on the
     * UI thread.
     */
    @Subscribe
    fun handleAppConfigurationEvent(event: SelrofenConfig.Event) {
        requireActivity().runOnUiThread {
            refreshInviteButtonText()
        }
    }
}
