/*
 * Runs a contact picker screen with tabs for the app's contacts, a network directory and the
 * device phone book. In Single mode a tap hands one contact to the listener at once; in Multi mode
 * taps build a set of chips that the select button confirms. ContactsPresenter loads and filters
 * the data and calls back through the View methods (setSelrofenContacts, addNetworkContacts,
 * setNativeContacts, setSearchResults, setNewContacts, setFavoriteContacts), each of which
 * rebuilds or extends ContactsAdapter's rows. A selection lives in three places that must change
 * together: the adapter's selected flags, the presenter's selected list and the chip views keyed
 * by server ID hash. onResume attaches the presenter and subscribes to the event bus, and onPause
 * undoes both, so server search results reach handleContactSearchEvent only while the screen is
 * resumed.
 */
package com.selrofen.enterprise.contacts

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.tabs.TabLayout
import com.lanbetro.config.VerificationMode
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.networking.requests.SearchContactService
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenUser
import com.lanbetro.selrofen.SelrofenUserVerificationStatus
import com.lanbetro.selrofen.contacts.Contact
import com.lanbetro.selrofen.contacts.ContactFetcher
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.base.helpers.DividerItemDecoration
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.customviews.MaxHeightScrollView
import com.selrofen.enterprise.di.ContactListModule
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.enterprise.util.children
import com.selrofen.enterprise.util.firstViewOrNull
import com.selrofen.enterprise.util.helpers.PermissionManager
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.verification.VerificationActivity
import com.selrofen.enterprise.views.SecureTextInputLayout
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkDialog
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkItem
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkListener
import com.selrofen.networking.model.InviteProUsersResponse
import com.selrofen.networking.requests.ContactFinderService
import com.selrofen.networking.requests.RefreshUserProfileService
import com.selrofen.search.SearchResult
import com.selrofen.session.Session
import com.selrofen.util.logNetworkError
import com.selrofen.util.toSelrofenAPICode

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import java.lang.ref.WeakReference

import org.apmem.tools.layouts.FlowLayout
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.bundleOf

import timber.log.Timber

class ContactsFragment : BaseFragment(), ContactsPresenter.View, ContactsAdapter.ItemClickListener, ContactFinderPermissionDialog.Callback, UserProfileClickHelper, CoachmarksHelper {

    /**
     * Single makes a tap on a contact start a conversation with that contact at once. Multi makes
     * a tap toggle a chip, and the select button confirms the whole set.
     */
    enum class SelectMode {
        Single,
        Multi,
    }

    companion object {
        /**
         * Bundle keys written by the factories below and read in onCreate and onViewCreated.
         */
        const val ARG_TITLE = "titleText"

        const val ARG_PERSIST_SELECT_BUTTON = "persistSelectButton"
        const val ARG_SELECT_BUTTON_TEXT = "selectButtonText"
        const val ARG_MAX_SELECTED_USERS = "maxSelectedUsers"
        /**
         * String list of server ID hashes that are already chosen. These users start selected,
         * cannot be removed and are filtered out of the app contacts tab; the current user's own
         * hash is dropped from the list.
         */
        const val ARG_SELECTED_CONTACTS = "selectedContacts"
        const val ARG_CONTACT_SELECT_MODE = "contactSelectMode"
        /**
         * When true and an activity toolbar exists, the menu goes through onCreateOptionsMenu, and
         * on phones the fragment's own toolbar is hidden.
         */
        const val ARG_USE_PARENT_TOOLBAR = "useParentToolbar"

        /**
         * Request code that onRequestPermissionsResult matches to recognise the READ_CONTACTS
         * answer.
         */
        private const val REQUEST_CONTACT_FINDER = 1000

        /**
         * Upper bound passed as ARG_MAX_SELECTED_USERS by the room factories; addSelectedUser
         * compares the selection size against it.
         */
        @JvmField
        val MAX_ROOM_MEMBERS: Int = if (BuildUtils.isProductionVariant()) 500 else 1000

        /**
         * Multi-select picker whose select button stays visible even when nothing is selected,
         * because ARG_PERSIST_SELECT_BUTTON is true.
         */
        @JvmStatic
        fun newCreateSecureRoomChatInstance(context: Context) = ContactsFragment().apply {
                arguments = bundleOf(
                    ARG_TITLE to context.getString(R.string.room_new_title),
                    ARG_PERSIST_SELECT_BUTTON to true,
                    ARG_SELECT_BUTTON_TEXT to context.getString(R.string.button_create),
                    ARG_MAX_SELECTED_USERS to MAX_ROOM_MEMBERS,
                    ARG_CONTACT_SELECT_MODE to SelectMode.Multi
                )
            }

        /**
         * Multi-select picker without ARG_PERSIST_SELECT_BUTTON, so updateSelectButton shows the
         * button only once at least one chip exists.
         */
        @JvmStatic
        fun newCreateGroupChatInstance(context: Context) = ContactsFragment().apply {
                arguments = bundleOf(
                    ARG_TITLE to context.getString(R.string.room_new_title),
                    ARG_SELECT_BUTTON_TEXT to context.getString(R.string.button_create),
                    ARG_MAX_SELECTED_USERS to MAX_ROOM_MEMBERS,
                    ARG_CONTACT_SELECT_MODE to SelectMode.Multi
                )
            }

        /**
         * Single-select picker that uses the host activity's toolbar; maxSelectedUsers stays 0
         * because it is never consulted in Single mode.
         */
        @JvmStatic
        fun newCreatePrivateChatInstance(context: Context) = ContactsFragment().apply {
                arguments = bundleOf(
                    ARG_TITLE to context.getString(R.string.room_new_direct_message),
                    ARG_CONTACT_SELECT_MODE to SelectMode.Single,
                    ARG_USE_PARENT_TOOLBAR to true
                )
            }

        /**
         * Single-select picker that keeps the fragment's own toolbar, titled with the contacts
         * menu label.
         */
        @JvmStatic
        fun newPrivateChatFromMenuInstance(context: Context) = ContactsFragment().apply {
                arguments = bundleOf(
                    ARG_TITLE to context.getString(R.string.nav_drawer_menu_contacts),
                    ARG_CONTACT_SELECT_MODE to SelectMode.Single
                )
            }
    }

    /**
     * Holds every visible row (BannerModel, SearchResult and Contact) together with the per-hash
     * selection flags. setupList creates it, and it must exist before any tab is selected.
     */
    internal lateinit var adapter: ContactsAdapter

    private lateinit var presenter: ContactsPresenter
    /**
     * Read from the arguments; it is 0 when the key is absent. Only addSelectedUser reads it.
     */
    private var maxSelectedUsers: Int = 0
    private var selectButtonText: String? = null
    private var contactTitle: String? = null
    private var persistSelectButton: Boolean = false
    /**
     * Always hidden by setupToolbarMenu. Toggling it switches the presenter's filter for blocked
     * results.
     */
    internal var debugShowBlockedMenuItem: MenuItem? = null
    private var selectMode: SelectMode = SelectMode.Multi
    private lateinit var layoutManager: androidx.recyclerview.widget.LinearLayoutManager
    private var selectListener: OnContactsSelectedListener? = null
    /**
     * Defaults to an empty list when the argument is missing. Entries are locked: selectUser, the
     * chip close button, onItemClicked and the search event all refuse to deselect them.
     */
    private var previouslySelectedUsers = ArrayList<String>()
    private var searchMenuItem: MenuItem? = null
    private var searchLayout: LinearLayout? = null
    private var searchProgressBar: ProgressBar? = null
    /**
     * Tracks whether searchProgressBar is currently inside searchLayout, so showLoadingView never
     * adds or removes it twice.
     */
    private var showingProgressBar: Boolean = false
    /**
     * Set when a phone book row is tapped, before its email or number is searched. While it is
     * non-null, handleContactSearchEvent treats the next result as belonging to that tap. Every
     * branch that handles such a result sets it back to null.
     */
    private var selectedPhoneBookContact: Contact? = null
    private var showingContactFinderBanner: Boolean = false
    /**
     * Cleared in onPause and after the conversation is created, so a later plain search is not
     * treated as an invite.
     */
    private var didSendInvite = false // Set when a search was submitted for an invited user

    private var useParentToolbar: Boolean = false

    /**
     * Enables the options menu only in parent-toolbar mode, so menu_contacts is inflated into the
     * host's bar; otherwise setupToolbar inflates it into the fragment's own toolbar.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let { arg ->
            useParentToolbar = arg.getBoolean(ARG_USE_PARENT_TOOLBAR, false)
        }

        if (useParentToolbar) {
            setHasOptionsMenu(true)
        }

        // The presenter comes from the app component extended with ContactListModule. It has to
        // exist before onViewCreated passes it the preselected contacts.
        presenter = App.appContext.plus(ContactListModule.create(App.appContext)).contactsPresenter
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_contacts_new, container, false)
    }

    /**
     * The order of the setup steps matters. setupList must run before displayDefaultTab, because
     * the tab listener reads adapter. setupEmptyView comes after setupList because
     * refreshInviteButton also reads adapter.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let { args ->
            contactTitle = args.getString(ARG_TITLE)
            previouslySelectedUsers = args.getStringArrayList(ARG_SELECTED_CONTACTS) ?: arrayListOf()
            persistSelectButton = args.getBoolean(ARG_PERSIST_SELECT_BUTTON, false)
            selectButtonText = args.getString(ARG_SELECT_BUTTON_TEXT, getString(R.string.room_create_new))
            maxSelectedUsers = args.getInt(ARG_MAX_SELECTED_USERS)
            // The cast needs ARG_CONTACT_SELECT_MODE to be present; all four factories set it.
            selectMode = args.getSerializable(ARG_CONTACT_SELECT_MODE) as SelectMode

            // Removes the current user so they are never shown as locked or preselected. For
            // example, [a, selfHash] becomes [a]. ArrayList.remove drops only the first match.
            if (previouslySelectedUsers.size > 0) {
                val myHash = SelrofenUser.getSelfUser().serverIdHash
                if (previouslySelectedUsers.contains(myHash)) {
                    previouslySelectedUsers.remove(myHash)
                }
            }

            // The presenter keeps its own copy of the locked users, separate from the adapter
            // flags that setupList sets.
            presenter.setPreviouslySelectedContacts(previouslySelectedUsers)
        }

        setupTabs()
        setupList()

        setupToolbar()

        // TabLayout selects the first added tab by itself. Selecting tab 0 again therefore reaches
        // only the empty onTabReselected, and that tab's list is loaded by onResume through
        // refreshContactListByTab. Selecting tab 1 fires onTabSelected and loads the network list.
        displayDefaultTab()

        setupSelectButton()
        setupEmptyView()
    }

    /**
     * In parent-toolbar mode on a phone, the fragment's toolbar is hidden and the method returns
     * early, so its menu comes only from onCreateOptionsMenu. On a tablet, or when the activity
     * has no R.id.toolbar, the fragment's toolbar gets the title, back navigation and menu.
     */
    private fun setupToolbar() {
        if (useParentToolbar) {
            activity?.findViewById<Toolbar>(R.id.toolbar)?.let {
                if (!isTablet()) {
                    requireView().findViewById<Toolbar>(R.id.toolbar)?.setVisible(false)
                    return
                }
            }
        }

        requireView().findViewById<Toolbar>(R.id.toolbar)?.let { toolbar ->
            toolbar.title = contactTitle
            ViewUtil.setupToolbarBack(toolbar, activity)
            requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_contacts)
            val menu = requireView().findViewById<Toolbar>(R.id.toolbar).menu
            setupToolbarMenu(menu)
            // Toolbar clicks go through the same handler as onOptionsItemSelected, so both toolbar
            // modes behave the same way.
            toolbar.setOnMenuItemClickListener { item ->
                onMenuItemSelected(item)
            }
        }
    }

    /**
     * Called only after setHasOptionsMenu(true), which happens only in parent-toolbar mode. It
     * wires the search item the same way as the fragment's own toolbar.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_contacts, menu)
        setupToolbarMenu(menu)
        return super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return onMenuItemSelected(item)
    }

    /**
     * The empty-state button logs an analytics event and then runs the same invite flow as the
     * invite banner.
     */
    private fun setupEmptyView() {
        requireView().findViewById<Button>(R.id.contacts_empty_invite_button).setOnClickListener {
            SelrofenAnalytics.logEvent(getString(R.string.countly_invite_from_empty_state))
            handleInviteButton()
        }

        refreshInviteButton()
    }

    /**
     * Chooses the invite label. Messenger builds use the invite label. Otherwise a session allowed
     * to invite gets the team label, inviteUserFlag values other than 2 get the invite label, and
     * 2 gets the refer-a-friend label. addInviteBanner repeats this table, so the two must change
     * together.
     */
    private fun refreshInviteButton() {
        val inviteButtonText = if (BuildUtils.isMessengerBuild()) {
            R.string.nav_drawer_menu_invite_to_selrofen
        } else {
            when {
                App.appContext.sessionManager.activeSession?.isAllowedToInvite == true -> R.string.nav_drawer_menu_invite_to_team
                SelrofenConfig.inviteUserFlag.toInt() != 2 -> R.string.nav_drawer_menu_invite_to_selrofen
                else -> R.string.nav_drawer_menu_refer_a_friend
            }
        }

        requireView().findViewById<Button>(R.id.contacts_empty_invite_button).setText(inviteButtonText)

        // The invite banner is found by its current text, which must match one of the three
        // possible labels. Renaming it in place lets a config change relabel the banner without
        // rebuilding the list.
        if (adapter.hasInviteBanner()) {
            adapter.getAll(BannerModel::class.java).firstOrNull {
                it.bannerName == getString(R.string.nav_drawer_menu_invite_to_selrofen) ||
                    it.bannerName == getString(R.string.nav_drawer_menu_invite_to_team) ||
                    it.bannerName == getString(R.string.nav_drawer_menu_refer_a_friend)
            }?.let {
                it.bannerName = getString(inviteButtonText)
                // indexOf gives the banner's adapter position, so only that row is rebound.
                adapter.notifyItemChanged(adapter.indexOf(it))
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Once READ_CONTACTS is granted, the contact finder setting is enabled, its banner is
        // removed and the device contacts are handed to the presenter.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // If request is cancelled, the result arrays are empty.
        val allPermissionsGranted: Boolean = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }

        // Only REQUEST_CONTACT_FINDER is handled; other request codes fall through silently.
        when (requestCode) {
            REQUEST_CONTACT_FINDER -> {
                if (allPermissionsGranted) {
                    enableContactFinder()
                    removeContactFinderBanner()
                    populateNativeContacts()
                    // The phone book tab sits at index 1 in messenger builds, which have no
                    // network tab, and at index 2 otherwise; refreshEmptyView uses the same
                    // mapping.
                    val nativeContactTabIndex = if (BuildUtils.isMessengerBuild()) 1 else 2
                    // The phone book list is reloaded only if that tab is showing. Otherwise
                    // onPhoneBookTabSelected loads it when the user switches to it.
                    if (requireView().findViewById<TabLayout>(R.id.tabs).selectedTabPosition == nativeContactTabIndex) {
                        populatePhoneBook()
                        refreshEmptyView()
                    }
                }
            }
        }
    }

    /**
     * Tabs are added in a fixed order, and that order sets the positions used everywhere: 0 is app
     * contacts, then network (skipped in messenger builds), then phone book.
     */
    private fun setupTabs() {
        requireView().findViewById<TabLayout>(R.id.tabs).newTab().apply {
            setCustomView(R.layout.layout_tab)
            text = getString(R.string.contacts_tab_selrofen)
            requireView().findViewById<TabLayout>(R.id.tabs).addTab(this)
        }

        if (!BuildUtils.isMessengerBuild()) {
            requireView().findViewById<TabLayout>(R.id.tabs).newTab().apply {
                setCustomView(R.layout.layout_tab)
                text = getString(R.string.contacts_tab_network)
                requireView().findViewById<TabLayout>(R.id.tabs).addTab(this)
            }
        }

        // The phone book tab exists only outside enterprise builds and only in Single mode, so
        // multi-select never offers device contacts as a tab.
        if (!BuildUtils.isEnterpriseBuild() && selectMode != SelectMode.Multi) {
            requireView().findViewById<TabLayout>(R.id.tabs).newTab().apply {
                setCustomView(R.layout.layout_tab)
                text = getString(R.string.contacts_tab_native)
                requireView().findViewById<TabLayout>(R.id.tabs).addTab(this)
            }
        }

        // The listener is attached after all tabs are added, so the automatic selection of the
        // first tab does not trigger a load.
        requireView().findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Collapsing the search view runs onMenuItemActionCollapse and dismissSearch,
                // which clears adapter.searchTerm before the check below.
                if (searchMenuItem != null) {
                    if (searchMenuItem!!.isActionViewExpanded) {
                        searchMenuItem!!.collapseActionView()
                    }
                }

                // Clears the adapter's page-loading flag so the new tab can request pages even if
                // the old tab's request never finished.
                loadingEnded()

                // Lists are reloaded only when no search term is active; with a term the current
                // search results stay on screen.
                if (adapter.searchTerm.isNullOrEmpty()) {
                    // Cancels the presenter's in-flight requests so a late page from the previous
                    // tab cannot land in the new list.
                    presenter.cancelNetworkRequests()

                    when (tab.position) {
                        0 -> {
                            SelrofenAnalytics.logEvent(getString(R.string.countly_contacts_tab))
                            // An empty lambda turns off paging. Only addNetworkContacts installs a
                            // real page loader.
                            adapter.onPageRequestedListener = { }
                            // An empty query makes the presenter deliver the full app contacts
                            // list through setSelrofenContacts.
                            presenter.onQueryEntered("")
                        }
                        1 -> if (!BuildUtils.isMessengerBuild()) {
                            SelrofenAnalytics.logEvent(getString(R.string.countly_directory_tab))
                            onNetworkTabSelected()
                        } else {
                            SelrofenAnalytics.logEvent(getString(R.string.countly_phone_book_tab))
                            onPhoneBookTabSelected()
                        }
                        2 -> {
                            SelrofenAnalytics.logEvent(getString(R.string.countly_phone_book_tab))
                            onPhoneBookTabSelected()
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    /**
     * With no cached users, a non-messenger build opens on the network tab at index 1. Messenger
     * builds always start on tab 0, because their index 1 is the phone book.
     */
    private fun displayDefaultTab() {
        if (SelrofenUser.getUserCacheList().isEmpty() && !BuildUtils.isMessengerBuild()) {
            requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(1)?.select()
        } else {
            requireView().findViewById<TabLayout>(R.id.tabs).getTabAt(0)?.select()
        }
    }

    /**
     * Used when a search on tab 0 is dismissed. It refreshes through presenter.refreshContactList
     * instead of an empty query.
     */
    private fun onSelrofenTabSelected() {
        adapter.onPageRequestedListener = { }
        presenter.refreshContactList()
    }

    /**
     * Clears the rows first because addNetworkContacts only appends, one page at a time.
     */
    private fun onNetworkTabSelected() {
        adapter.removeItems()
        presenter.populateNetworkContactList()
    }

    /**
     * Without READ_CONTACTS the list is emptied and refreshEmptyView shows the phone book empty
     * state, since this tab is selected.
     */
    private fun onPhoneBookTabSelected() {
        adapter.onPageRequestedListener = { }

        if (PermissionManager.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            populatePhoneBook()
        } else {
            adapter.removeItems()
            refreshEmptyView()
        }
    }

    /**
     * Creates the adapter and passes it this fragment both as its constructor argument and as its
     * click listener. The adapter copies selectMode so it knows how to present rows, and receives
     * 30 as its nextPageOffset.
     */
    private fun setupList() {
        adapter = ContactsAdapter(requireContext(), this)
        adapter.setItemClickListener(this)
        adapter.selectMode = selectMode
        adapter.nextPageOffset = 30
        layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context, androidx.recyclerview.widget.LinearLayoutManager.VERTICAL, false)
        requireView().findViewById<RecyclerView>(R.id.contact_list).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.contact_list).adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.contact_list).isLongClickable = true
        requireView().findViewById<RecyclerView>(R.id.contact_list).addItemDecoration(DividerItemDecoration(ViewUtil.getDrawable(requireContext(), R.drawable.list_divider)))
        // A null item animator removes change animations, so the frequent full rebinds from
        // notifyDataSetChanged do not flicker.
        requireView().findViewById<RecyclerView>(R.id.contact_list).itemAnimator = null

        // Marks locked users as selected in the adapter only; no chips are created for them.
        for (user in previouslySelectedUsers) {
            adapter.setSelected(user, true)
        }

        // Single mode never shows chips or the select button, so the list's bottom constraint is
        // cleared in a cloned ConstraintSet and applied back to the root layout.
        if (selectMode == SelectMode.Single) {
            val constraintSet = ConstraintSet()
            constraintSet.clone(requireView().findViewById<ConstraintLayout>(R.id.root))

            constraintSet.clear(requireView().findViewById<RecyclerView>(R.id.contact_list).id, ConstraintSet.BOTTOM)
            constraintSet.applyTo(requireView().findViewById<ConstraintLayout>(R.id.root))
        }
    }

    /**
     * The select button does nothing until onAttach has found a listener; when one exists it sends
     * every presenter-selected contact.
     */
    private fun setupSelectButton() {
        requireView().findViewById<Button>(R.id.selectButton).setOnClickListener {
            if (selectListener != null) {
                createConversation()
            }
        }

        updateSelectButton()
    }

    /**
     * The screen counts as empty only when the adapter has no app, network or native contacts and
     * the presenter has nothing selected. The three branches set the title, subtext and invite
     * button for the phone book tab, for enterprise builds and for all other cases. When the list
     * is not empty, no texts change and the layout is just hidden.
     */
    override fun refreshEmptyView() {
        val isEmpty = !adapter.hasSelrofenContacts() && !adapter.hasNetworkContacts() && !adapter.hasNativeContacts() && presenter.getSelectedContacts().isEmpty()

        // Same tab-index mapping as in onRequestPermissionsResult: index 1 in messenger builds and
        // 2 otherwise.
        val isOnPhoneBookTab = if (BuildUtils.isMessengerBuild()) {
            requireView().findViewById<TabLayout>(R.id.tabs).selectedTabPosition == 1
        } else {
            requireView().findViewById<TabLayout>(R.id.tabs).selectedTabPosition == 2
        }

        when {
            // The contact finder subtext appears only while showingContactFinderBanner is set; the
            // invite button is always hidden on the phone book tab.
            isEmpty && isOnPhoneBookTab -> {
                if (showingContactFinderBanner) {
                    requireView().findViewById<TextView>(R.id.contacts_empty_subtext).setVisible(true)
                    requireView().findViewById<TextView>(R.id.contacts_empty_subtext).setText(R.string.contacts_empty_subtext_phone_book)
                } else {
                    requireView().findViewById<TextView>(R.id.contacts_empty_subtext).setVisible(false)
                }

                requireView().findViewById<TextView>(R.id.contacts_empty_title).setText(R.string.contacts_empty_title_phone_book)
                requireView().findViewById<Button>(R.id.contacts_empty_invite_button).visibility = View.GONE
                requireView().findViewById<ConstraintLayout>(R.id.contacts_empty_layout).setVisible(isEmpty)
            }
            isEmpty && BuildUtils.isEnterpriseBuild() -> {
                requireView().findViewById<TextView>(R.id.contacts_empty_title).setText(R.string.contacts_empty_title)
                requireView().findViewById<TextView>(R.id.contacts_empty_subtext).setVisible(false)
                requireView().findViewById<Button>(R.id.contacts_empty_invite_button).visibility = View.GONE
            }
            isEmpty -> {
                requireView().findViewById<TextView>(R.id.contacts_empty_title).setText(R.string.contacts_empty_title)
                requireView().findViewById<TextView>(R.id.contacts_empty_subtext).setVisible(true)
                requireView().findViewById<TextView>(R.id.contacts_empty_subtext).setText(R.string.contacts_empty_subtext)
                requireView().findViewById<Button>(R.id.contacts_empty_invite_button).visibility = View.VISIBLE
            }
        }

        // Visibility is set again after the when, so non-empty results hide the empty layout
        // whichever branch ran.
        requireView().findViewById<ConstraintLayout>(R.id.contacts_empty_layout).setVisible(isEmpty)
    }

    /**
     * Keeps references to the debug and search items so the tab listener, back handling and menu
     * clicks can collapse or toggle them later.
     */
    private fun setupToolbarMenu(menu: Menu) {
        debugShowBlockedMenuItem = menu.findItem(R.id.debug_show_blocked)
        debugShowBlockedMenuItem?.isVisible = false

        // Search
        searchMenuItem = menu.findItem(R.id.search_item_contacts)
        searchMenuItem?.apply {
            // mutate gives the icon its own drawable state, so the tint does not spread to other
            // users of the same drawable resource.
            icon?.mutate()?.apply {
                setColorFilter(
                    ViewUtil.getAttributeColor(requireContext(), R.attr.header_p2),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
        }

        // The action view may not be a SearchView, so every later use goes through a safe call and
        // is skipped when it is null.
        val searchPlate: SearchView? = searchMenuItem?.actionView as? SearchView

        // Without a max width of Int.MAX_VALUE, the expanded search field would not stretch across
        // the toolbar.
        searchPlate?.maxWidth = Int.MAX_VALUE
        searchPlate?.queryHint = getString(R.string.search_contacts)

        // Add a listener to handle the gray overlay
        requireView().findViewById<View>(R.id.graySearchOverlay).setOnClickListener {
            // Tapping the gray overlay collapses the search, which in turn runs dismissSearch
            // through the collapse listener below.
            searchMenuItem?.collapseActionView()
        }

        // Expanding shows the overlay and focuses the field. Collapsing clears focus and
        // dismissSearch restores the current tab's list.
        searchMenuItem?.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                requireView().findViewById<View>(R.id.graySearchOverlay).visibility = View.VISIBLE
                searchPlate?.requestFocus()
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                searchPlate?.clearFocus()
                dismissSearch()
                return true
            }
        })

        searchPlate?.setOnQueryTextListener(object : androidx.appcompat.widget.SearchView.OnQueryTextListener {
            // Submitting starts a server lookup with invite set to false. The result arrives later
            // in handleContactSearchEvent, which hides the spinner shown here. The log line strips
            // whitespace from the query.
            override fun onQueryTextSubmit(query: String): Boolean {
                searchPlate.clearFocus()
                Timber.d("Searching for ${query.replace("\\s+".toRegex(), "")}")
                showLoadingView(true)
                searchForUser(query, false)
                return true
            }

            // Every keystroke filters through presenter.onQueryEntered with paging off, and
            // section headers are hidden while a term exists. Clearing the text restores the tab's
            // normal list and brings the overlay back.
            override fun onQueryTextChange(searchTerm: String): Boolean {
                Timber.d("Search query changed to: %s", searchTerm)
                adapter.searchTerm = searchTerm
                adapter.setHeadersEnabled(TextUtils.isEmpty(searchTerm))

                if (TextUtils.isEmpty(searchTerm)) {
                    // Revert to the appropriate tab results
                    refreshContactListByTab()
                    requireView().findViewById<View>(R.id.graySearchOverlay).visibility = View.VISIBLE
                } else {
                    adapter.onPageRequestedListener = { }
                    presenter.onQueryEntered(searchTerm)
                    requireView().findViewById<View>(R.id.graySearchOverlay).visibility = View.GONE
                }

                return true
            }
        })

        // The progress bar is later inserted into this container inside the SearchView. If it is
        // not found, showLoadingView does nothing.
        searchLayout = searchPlate?.rootView?.findViewById(R.id.search_plate)
        searchProgressBar = ProgressBar(context)
        // The spinner is 20dp on each side, converted to pixels for the display; at a density of
        // 2.0 that is 40 by 40 pixels.
        searchProgressBar?.layoutParams = LinearLayout.LayoutParams(
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20f,
                resources.displayMetrics
            ).toInt(),
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                20f,
                resources.displayMetrics
            ).toInt()
        ).apply {
            gravity = Gravity.CENTER
        }
    }

    /**
     * Home first collapses an open search and only then goes back. The debug item flips its own
     * checked state, passes it to the presenter and reloads only when tab 0 is showing. Any other
     * item returns false so other handlers can take it.
     */
    private fun onMenuItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                if (searchMenuItem?.isActionViewExpanded == true) {
                    searchMenuItem?.collapseActionView()
                    return true
                }

                activity!!.onBackPressed()
                return true
            }
            R.id.debug_show_blocked -> {
                debugShowBlockedMenuItem?.isChecked = debugShowBlockedMenuItem?.isChecked == false
                presenter.enableBlockedResults(debugShowBlockedMenuItem!!.isChecked)

                if (requireView().findViewById<TabLayout>(R.id.tabs).selectedTabPosition == 0) {
                    presenter.refreshContactList()
                }

                return true
            }
            else -> return false
        }
    }

    /**
     * Later checks overwrite earlier ones, so a listener parent fragment wins over a listener
     * target fragment, which wins over a listener activity.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is OnContactsSelectedListener) {
            selectListener = context
        }

        if (targetFragment != null && targetFragment is OnContactsSelectedListener) {
            selectListener = targetFragment as OnContactsSelectedListener?
        }

        if (parentFragment != null && parentFragment is OnContactsSelectedListener) {
            selectListener = parentFragment as OnContactsSelectedListener?
        }
    }

    /**
     * The event bus subscription and the presenter attachment are paired with the calls in
     * onPause. The profile update stream is added to activeUIBag and forwards changed hashes to
     * the presenter.
     */
    override fun onResume() {
        super.onResume()

        App.subscribe(this)
        presenter.attachView(this)

        activeUIBag.add(RefreshUserProfileService.userProfileEvents().observeOn(AndroidSchedulers.mainThread()).subscribe { userHash ->
            presenter.onContactUpdated(userHash)
        })

        handleContactFinderUI()
        // The device contacts are pushed to the presenter on every resume, so a permission granted
        // in system settings takes effect when the user returns.
        populateNativeContacts()

        // When a query is still held by the presenter, the tab is not reloaded, so the search
        // results stay on screen.
        if (presenter.getLastQuery().isEmpty()) {
            refreshContactListByTab()
        }
    }

    override fun onPause() {
        super.onPause()
        App.unsubscribe(this)
        presenter.detachView()
        // Resetting the flag here means an invite started before leaving cannot turn a later
        // search result into a conversation.
        didSendInvite = false
    }

    /**
     * Back first collapses an open search and consumes the press; otherwise BaseFragment decides.
     */
    override fun onBackPressed(): Boolean {
        if (searchMenuItem != null) {
            if (searchMenuItem!!.isActionViewExpanded) {
                searchMenuItem!!.collapseActionView()
                return true
            }
        }

        return super.onBackPressed()
    }

    /**
     * Reloads whichever tab is selected, using the same index mapping as the tab listener but
     * without analytics or collapsing the search.
     */
    private fun refreshContactListByTab() {
        if (requireView().findViewById<TabLayout>(R.id.tabs).selectedTabPosition == 0) {
            adapter.onPageRequestedListener = { }
            presenter.onQueryEntered("")
        } else if (requireView().findViewById<TabLayout>(R.id.tabs).selectedTabPosition == 1) {
            if (!BuildUtils.isMessengerBuild()) {
                onNetworkTabSelected()
            } else {
                onPhoneBookTabSelected()
            }
        } else if (requireView().findViewById<TabLayout>(R.id.tabs).selectedTabPosition == 2) {
            onPhoneBookTabSelected()
        }
    }

    /**
     * Handles four cases. A non-empty list with no section adds one and scrolls to the top, a
     * non-empty list with a section updates it, and an empty list with a section removes it. An
     * empty list with no section does nothing.
     */
    override fun setNewContacts(newContacts: List<SearchResult>) {
        when {
            newContacts.isNotEmpty() && !adapter.hasNewList() -> {
                Timber.i("Adding New list")
                adapter.addNewContactsList(newContacts.toMutableList())
                scrollToTop()
            }
            newContacts.isNotEmpty() && adapter.hasNewList() -> {
                Timber.i("Updating New list")
                adapter.notifyNewListChanged(newContacts.toMutableList())
            }
            newContacts.isEmpty() && adapter.hasNewList() -> {
                Timber.i("Removing New list")
                adapter.removeNewList()
            }
        }
    }

    /**
     * Same four cases as setNewContacts, applied to the favorites section.
     */
    override fun setFavoriteContacts(favoriteContacts: List<SearchResult>) {
        when {
            favoriteContacts.isNotEmpty() && !adapter.hasFavoritesList() -> {
                Timber.i("Adding Favorites list")
                adapter.addFavoritesList(favoriteContacts.toMutableList())
                scrollToTop()
            }
            favoriteContacts.isNotEmpty() && adapter.hasFavoritesList() -> {
                Timber.i("Updating Favorites list")
                adapter.notifyFavoritesListChanged(favoriteContacts.toMutableList())
            }
            favoriteContacts.isEmpty() && adapter.hasFavoritesList() -> {
                Timber.i("Removing Favorites list")
                adapter.removeFavoritesList()
            }
        }
    }

    /**
     * Replaces every row with a flat list that has a non-clickable banner before each non-empty
     * group, in the fixed order app, network, native, global. For example, 2 app results, no
     * network, 1 native and no global give [banner, r1, r2, banner, c1], which is 5 rows.
     */
    override fun setSearchResults(
        selrofenContacts: List<SearchResult>,
        networkContacts: List<SearchResult>,
        nativeContacts: List<Contact>,
        globalSelrofenContact: SearchResult?
    ) {
        val items = mutableListOf<Any>()

        if (selrofenContacts.isNotEmpty()) {
            items += BannerModel(getString(R.string.contacts_tab_selrofen), ViewUtil.getAttributeColor(requireContext(), R.attr.primary_1), isClickable = false)
            items.addAll(selrofenContacts)
        }

        if (networkContacts.isNotEmpty()) {
            items += BannerModel(getString(R.string.contacts_tab_network), ViewUtil.getAttributeColor(requireContext(), R.attr.primary_1), isClickable = false)
            items.addAll(networkContacts)
        }

        if (nativeContacts.isNotEmpty()) {
            items += BannerModel(getString(R.string.contacts_tab_native), ViewUtil.getAttributeColor(requireContext(), R.attr.primary_1), isClickable = false)
            items.addAll(nativeContacts)
        }

        if (globalSelrofenContact != null) {
            items += BannerModel(getString(R.string.contacts_global_selrofen_network), ViewUtil.getAttributeColor(requireContext(), R.attr.primary_1), isClickable = false)
            items += globalSelrofenContact
        }

        adapter.clear()
        adapter.addAll(items)

        // The spinner is hidden only when rows exist; with no rows it stays until
        // handleContactSearchEvent hides it.
        if (adapter.data.isNotEmpty()) {
            showLoadingView(false)
        }

        refreshEmptyView()
    }

    /**
     * Drops locked users, clears the list and rebuilds it. For example, contacts [a, b, c] with b
     * locked become [invite banner, a, c]; outside enterprise builds the banner is added only when
     * at least one contact remains.
     */
    override fun setSelrofenContacts(contacts: List<SearchResult>) {
        val filteredContacts = contacts.filter {
            !previouslySelectedUsers.contains(it.serverIDHash)
        }

        adapter.removeItems()

        if (showingContactFinderBanner) {
            addContactFinderBanner()
        }

        if (filteredContacts.isNotEmpty()) {
            showLoadingView(false)
            addInviteBanner()
        }

        adapter.addAll(filteredContacts)

        refreshEmptyView()
        updateSelectButton()

        if (isTablet()) {
            // The 250 ms delay gives the RecyclerView time to lay out its rows, which
            // startCoachMarks needs. The isAdded and view checks skip the call if the fragment has
            // left the screen in the meantime.
            Handler(Looper.getMainLooper()).postDelayed({
                if (isAdded && view != null) {
                    startCoachMarks()
                }
            }, 250)
        }
    }

    /**
     * Appends one page of network results without clearing, so paging works by repeated calls
     * after onNetworkTabSelected has emptied the list. An empty page leaves the page listener
     * unchanged; the presenter can turn paging off through removePageListener.
     */
    override fun addNetworkContacts(networkContacts: List<SearchResult>) {
        if (showingContactFinderBanner) {
            addContactFinderBanner()
        }

        if (networkContacts.isNotEmpty()) {
            showLoadingView(false)
            addInviteBanner()
        }

        adapter.addAll(networkContacts)

        if (networkContacts.isNotEmpty()) {
            // The adapter calls this lambda when it wants more rows, and the presenter answers
            // with another addNetworkContacts call.
            adapter.onPageRequestedListener = { presenter.loadNextNetworkPage() }
        }

        // Cleared after the rows are appended, so the adapter does not ask for the next page while
        // this one is still being added.
        loadingEnded()
        refreshEmptyView()
    }

    /**
     * Replaces every row with device contacts and adds no banners.
     */
    override fun setNativeContacts(nativeContacts: List<Contact>) {
        adapter.removeItems()
        adapter.addAll(nativeContacts)

        if (nativeContacts.isNotEmpty()) {
            showLoadingView(false)
        }

        refreshEmptyView()
    }

    override fun loadingEnded() {
        adapter.isLoadingPage = false
    }

    override fun removePageListener() {
        adapter.onPageRequestedListener = { }
    }

    /**
     * Posts to the UI thread because the presenter and the event bus may call from elsewhere. The
     * spinner goes in before the last child of the search plate; with 3 children it is inserted at
     * index 2.
     */
    override fun showLoadingView(show: Boolean) {
        activity?.runOnUiThread {
            if (show && !showingProgressBar) {
                searchLayout?.addView(searchProgressBar, searchLayout?.childCount!! - 1)
                showingProgressBar = true
            } else if (!show && showingProgressBar) {
                searchLayout?.removeView(searchProgressBar)
                showingProgressBar = false
            }
        }
    }

    /**
     * In Multi mode, a selected contact that has just been blocked loses its chip, which is found
     * by its hash tag, and its adapter flag. The separator and select button are then refreshed.
     */
    override fun refreshBlockUser(finalRefreshedContact: SearchResult) {
        if (selectMode == SelectMode.Multi) {
            if (adapter.isSelected(finalRefreshedContact)) {
                val chip = requireView().findViewById<FlowLayout>(R.id.selectedContactsLayout).findViewWithTag<View>(finalRefreshedContact.serverIDHash)
                requireView().findViewById<FlowLayout>(R.id.selectedContactsLayout).removeView(chip)
                adapter.setSelected(finalRefreshedContact.serverIDHash, false)
                updatePillSeparator()
                updateSelectButton()
            }
        }
    }

    /**
     * Checks canChatWithUser first. A contact with a network ID that is not in the user's network
     * needs a confirming dialog outside messenger builds. The chosen contact is converted and sent
     * as a one-element list.
     */
    private fun createConversation(contact: SearchResult) {
        if (!canChatWithUser(contact)) {
            return
        }

        if (contact.networkID.isNotEmpty() && contact.inNetwork.not()) {
            if (!BuildUtils.isMessengerBuild()) {
                showAlert(
                    getString(R.string.dialog_title_are_you_sure),
                    getString(R.string.dialog_message_add_out_of_network, contact.username),
                    true,
                    getString(R.string.button_yes),
                    DialogInterface.OnClickListener { _, _ -> selectListener?.onContactsSelected(presenter.convert(arrayListOf(contact))) },
                    negativeListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                )
            } else {
                selectListener?.onContactsSelected(presenter.convert(arrayListOf(contact)))
            }
        } else {
            selectListener?.onContactsSelected(presenter.convert(arrayListOf(contact)))
        }
    }

    /**
     * Copies the presenter's selection into a new list before converting it, so later changes to
     * the selection do not affect what the listener received.
     */
    override fun createConversation() {
        val selected = ArrayList(presenter.getSelectedContacts())
        selectListener?.onContactsSelected(presenter.convert(selected))
    }

    private fun addContactFinderBanner() {
    }

    /**
     * Adds at most one invite banner, and never in enterprise builds. Its label follows the same
     * table as refreshInviteButton. It goes in at index 1 when a contact finder banner holds index
     * 0, and at index 0 otherwise.
     */
    private fun addInviteBanner() {
        if (!adapter.hasInviteBanner() && !BuildUtils.isEnterpriseBuild()) {
            val headerText = if (BuildUtils.isMessengerBuild()) {
                R.string.nav_drawer_menu_invite_to_selrofen
            } else {
                when {
                    App.appContext.sessionManager.activeSession?.isAllowedToInvite == true -> R.string.nav_drawer_menu_invite_to_team
                    SelrofenConfig.inviteUserFlag.toInt() != 2 -> R.string.nav_drawer_menu_invite_to_selrofen
                    else -> R.string.nav_drawer_menu_refer_a_friend
                }
            }

            val inviteBanner = BannerModel(getString(headerText), ViewUtil.getAttributeColor(requireContext(), R.attr.primary_1), isClickable = true)

            // Place the banner after the contact finder banner, if it exists
            val index = if (adapter.hasContactFinderBanner()) 1 else 0
            adapter.add(inviteBanner, index)
        }
    }

    private fun removeInviteBanner() {
        if (adapter.hasInviteBanner()) {
            adapter.removeInviteBanner()
        }
    }

    /**
     * The flag is cleared only if a banner was actually removed.
     */
    private fun removeContactFinderBanner() {
        if (adapter.hasContactFinderBanner()) {
            adapter.removeContactFinderBanner()
            showingContactFinderBanner = false
        }
    }

    /**
     * Jumps straight to row 0 with no offset and no smooth scrolling; the cast relies on the
     * LinearLayoutManager installed in setupList.
     */
    override fun scrollToTop() {
        (requireView().findViewById<RecyclerView>(R.id.contact_list).layoutManager as androidx.recyclerview.widget.LinearLayoutManager).scrollToPositionWithOffset(0, 0)
    }

    override fun refreshContactList(searchResult: SearchResult) {
        adapter.updateItem(searchResult)
    }

    override fun refreshNewContact(searchResult: SearchResult) {
        adapter.notifyNewContactChanged(searchResult)
    }

    override fun refreshFavoriteContact(searchResult: SearchResult) {
        adapter.notifyFavoriteContactChanged(searchResult)
    }

    /**
     * Both the add and the remove rebind the whole list, because a selection change can affect
     * rows in several sections.
     */
    override fun addSelectedContact(searchResult: SearchResult) {
        adapter.addSelectedContact(searchResult)
        adapter.notifyDataSetChanged()
    }

    override fun removeSelectedContact(searchResult: SearchResult) {
        adapter.remove(searchResult)
        adapter.notifyDataSetChanged()
    }

    /**
     * A user can be chatted with only if verification is not required or they are verified, they
     * are not blocked, and their alias differs from the current user's alias, ignoring case. For
     * example, with REQUIRED mode and an unverified user the result is false.
     */
    private fun canChatWithUser(result: SearchResult): Boolean {
        val wui = presenter.convert(result)
        val verificationRequired = SelrofenConfig.verificationMode == VerificationMode.REQUIRED
        val isSelf = result.alias.equals(SelrofenUser.getSelfUser().userAlias, true)
        return (!verificationRequired || wui.isVerified) && !result.blocked && !isSelf
    }

    /**
     * Toggles one contact in Multi mode. Users who cannot be chatted with and locked users are
     * ignored. Deselecting removes the chip, the adapter flag and the presenter entry together.
     * Selecting asks for confirmation when the user is not in the network, outside messenger
     * builds.
     */
    private fun selectUser(user: SearchResult) {
        if (!canChatWithUser(user)) {
            return
        }

        if (adapter.isSelected(user) && previouslySelectedUsers.contains(user.serverIDHash)) {
            return
        }

        if (adapter.isSelected(user)) {
            val chip = requireView().findViewById<FlowLayout>(R.id.selectedContactsLayout).findViewWithTag<View>(user.serverIDHash)
            requireView().findViewById<FlowLayout>(R.id.selectedContactsLayout).removeView(chip)
            adapter.setSelected(user.serverIDHash, false)
            presenter.removeSelectedContact(user)
            updatePillSeparator()
            updateSelectButton()
        } else {
            if (!user.inNetwork && !BuildUtils.isMessengerBuild()) {
                showAlert(
                    getString(R.string.dialog_title_are_you_sure),
                    getString(R.string.dialog_message_add_out_of_network, user.username),
                    true,
                    getString(R.string.button_yes),
                    DialogInterface.OnClickListener { _, _ -> addSelectedUser(user) },
                    negativeListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                )
            } else {
                addSelectedUser(user)
            }
        }
    }

    /**
     * Adds only while the adapter's selected count is below maxSelectedUsers minus 1. With a limit
     * of 500, 498 selected users allow one more to be added, while 499 show the too-many-members
     * error formatted with 500.
     */
    private fun addSelectedUser(user: SearchResult) {
        if (adapter.getSelectedUsersSize() < maxSelectedUsers - 1) {
            adapter.setSelected(user.serverIDHash, true)
            presenter.addSelectedContact(user)

            val layout = createChipLayout(user)
            // The chip's tag is the server ID hash, which selectUser and refreshBlockUser use to
            // find and remove it.
            layout.tag = user.serverIDHash

            layout.findViewById<ImageView>(R.id.close_button).setOnClickListener {
                if (!previouslySelectedUsers.contains(user.serverIDHash)) {
                    requireView().findViewById<FlowLayout>(R.id.selectedContactsLayout).removeView(layout)
                    adapter.setSelected(user.serverIDHash, false)
                    presenter.removeSelectedContact(user)
                    updatePillSeparator()
                    updateSelectButton()
                }
            }
            // Each chip gets 2dp margins on every side inside the FlowLayout.
            val margins = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, resources.displayMetrics).toInt()
            val layoutParams = FlowLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(margins, margins, margins, margins)
            layout.layoutParams = layoutParams
            requireView().findViewById<FlowLayout>(R.id.selectedContactsLayout).addView(layout)
            // Scroll the flowlayout to the bottom row when new users are added
            requireView().findViewById<MaxHeightScrollView>(R.id.selectedContactsHolder).post {
                // Posting defers the scroll until after the layout pass that includes the new
                // chip; otherwise the scroll would stop short of it.
                requireView().findViewById<MaxHeightScrollView>(R.id.selectedContactsHolder).fullScroll(View.FOCUS_DOWN)
            }
        } else {
            showAlert(getString(R.string.dialog_title_error), String.format(getString(R.string.error_too_many_members_in_room), maxSelectedUsers))
        }

        // Runs after both branches, so the separator and select button also match the chips after
        // a rejected add.
        updatePillSeparator()
        updateSelectButton()
    }

    /**
     * The separator and the chip holder are shown only when at least one chip exists.
     */
    private fun updatePillSeparator() {
        if (requireView().findViewById<FlowLayout>(R.id.selectedContactsLayout).childCount == 0) {
            requireView().findViewById<View>(R.id.selectedContactsSeparator).visibility = View.GONE
            requireView().findViewById<MaxHeightScrollView>(R.id.selectedContactsHolder).visibility = View.GONE
        } else {
            requireView().findViewById<View>(R.id.selectedContactsSeparator).visibility = View.VISIBLE
            requireView().findViewById<MaxHeightScrollView>(R.id.selectedContactsHolder).visibility = View.VISIBLE
        }
    }

    /**
     * Inflated without a parent, so the caller sets FlowLayout params. The chip shows the username
     * and falls back to the alias when the username is null or empty.
     */
    private fun createChipLayout(user: SearchResult): View {
        val layout = activity!!.layoutInflater.inflate(R.layout.item_contact_chip, null)
        val username = layout.findViewById<TextView>(R.id.username)
        username.text = if (user.username.isNullOrEmpty()) user.alias else user.username
        return layout
    }

    /**
     * Only Multi mode has a select button. It is visible when chips exist or when
     * persistSelectButton is set. An empty or missing selectButtonText keeps the layout's label.
     */
    private fun updateSelectButton() {
        if (selectMode == SelectMode.Multi) {
            val selectButton = requireView().findViewById<Button>(R.id.selectButton)
            if (persistSelectButton.not()) {
                selectButton.visibility = if (requireView().findViewById<FlowLayout>(R.id.selectedContactsLayout).childCount > 0) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            } else {
                selectButton.visibility = View.VISIBLE
            }

            if (!selectButtonText.isNullOrEmpty()) {
                requireView().findViewById<Button>(R.id.selectButton).text = selectButtonText
            }
        }
    }

    /* Custom methods */

    /**
     * Dismiss the Search list
     */
    fun dismissSearch() {
        // Reloads the current tab only when a term was active, then clears the term. The overlay
        // is hidden in every case.
        if (!adapter.searchTerm.isNullOrEmpty()) {
            if (requireView().findViewById<TabLayout>(R.id.tabs).selectedTabPosition == 0) {
                onSelrofenTabSelected()
            } else if (requireView().findViewById<TabLayout>(R.id.tabs).selectedTabPosition == 1) {
                if (!BuildUtils.isMessengerBuild()) {
                    onNetworkTabSelected()
                } else {
                    onPhoneBookTabSelected()
                }
            } else if (requireView().findViewById<TabLayout>(R.id.tabs).selectedTabPosition == 2) {
                onPhoneBookTabSelected()
            }

            adapter.searchTerm = ""
        }

        requireView().findViewById<View>(R.id.graySearchOverlay).visibility = View.GONE
    }

    /**
     * Submit a search for the given user
     *
     * @param username The search term
     * @param invite If the user is being invited
     * @return Whether the search was allowed
     */
    internal fun searchForUser(username: String, invite: Boolean): Boolean {
        // The presenter returns whether the search was allowed; callers show the invite-self error
        // when it returns false. didSendInvite is read when the result event reaches
        // handleContactSearchEvent.
        val result = presenter.onSearchSubmitted(username)
        didSendInvite = invite
        return result
    }

    /**
     * Shows the shared network error text through BaseFragment's showError.
     */
    override fun showNetworkError() {
        showError(getString(R.string.event_string_network_error_occurred))
    }

    /* Interface methods */

    override fun onItemClicked(item: Any?) {
        // Dispatches on the row type. A SearchResult opens or toggles a contact, a phone book
        // Contact starts a server lookup, and a BannerModel runs the invite or contact finder
        // action that its text names.
        when (item) {
            is SearchResult -> {
                when (selectMode) {
                    SelectMode.Single -> {
                        createConversation(item)
                    }
                    SelectMode.Multi -> {
                        // Users whose status equals the FAILED value cannot be selected. Each of
                        // the alert's two listeners dismisses it and opens VerificationActivity
                        // with the user's hash, but only when the button pressed is
                        // BUTTON_NEGATIVE.
                        if (item.status == SelrofenUserVerificationStatus.FAILED.value) {
                            showAlert(
                                getString(R.string.dialog_title_error),
                                getString(R.string.error_cannot_select_failed_user, item.alias),
                                false,
                                getString(R.string.dialog_button_ok),
                                DialogInterface.OnClickListener { dialog, which ->
                                    dialog.dismiss()
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        val intent = Intent(context, VerificationActivity::class.java).apply {
                                            putExtra("userHash", item.serverIDHash)
                                        }
                                        startActivity(intent)
                                    }
                                },
                                getString(R.string.button_verify),
                                DialogInterface.OnClickListener { dialog, which ->
                                    dialog.dismiss()
                                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        val intent = Intent(context, VerificationActivity::class.java).apply {
                                            putExtra("userHash", item.serverIDHash)
                                        }
                                        startActivity(intent)
                                    }
                                }
                            )
                        } else {
                            // Can't remove previously initiated user
                            if (previouslySelectedUsers.contains(item.serverIDHash).not()) {
                                // Locked users are skipped, but the search still collapses below.
                                selectUser(item)
                            }

                            // Collapse search in case user selects from it
                            if (searchMenuItem != null) {
                                if (searchMenuItem!!.isActionViewExpanded) {
                                    searchMenuItem!!.collapseActionView()
                                }
                            }
                        }
                    }
                }
            }
            is Contact -> {
                // Remembered so that handleContactSearchEvent can link the result, or the lack of
                // one, back to this row.
                selectedPhoneBookContact = item

                showProgressDialog()
                val searchAllowed = if (item.emails.isNotEmpty()) { // Only search with the first email
                    searchForUser(item.emails[0], false)
                } else {
                    // With no email, the first phone number is searched instead.
                    searchForUser(item.numbers[0], false)
                }

                // A refused search means the entry is the user's own, so the progress dialog is
                // closed at once.
                if (!searchAllowed) {
                    dismissProgressDialog()
                    showError(getString(R.string.contacts_error_invite_self))
                }
            }
            is BannerModel -> {
                val banner = item

                // The banner is recognised by its displayed text, so its label strings must stay
                // distinct.
                if (banner.bannerName == getString(R.string.nav_drawer_menu_invite_to_selrofen) || banner.bannerName == getString(R.string.nav_drawer_menu_invite_to_team) || banner.bannerName == getString(R.string.nav_drawer_menu_refer_a_friend)) {
                    handleInviteButton()
                } else if (banner.bannerName == getString(R.string.contacts_enable_contact_finder)) {
                    // Shows the permission explainer. Its callback, onEnableContactFinderClicked,
                    // then requests READ_CONTACTS.
                    ContactFinderPermissionDialog.create().show(childFragmentManager, null)
                }
            }
        }
    }

    /**
     * Messenger builds go straight to share options. Otherwise a session allowed to invite gets
     * the email dialog. Without that, inviteUserFlag 0 shows an admin-only notice, 1 offers
     * regular invite options, 2 offers the pro invite options, and any other value does nothing.
     */
    private fun handleInviteButton() {
        if (BuildUtils.isMessengerBuild()) {
            showSelrofenInviteOptions(false)
        } else {
            if (App.appContext.sessionManager.activeSession?.isAllowedToInvite == true) {
                showSelrofenProEmailInput()
            } else {
                when (SelrofenConfig.inviteUserFlag.toInt()) {
                    0 -> showAlert(getString(R.string.dialog_title_notice), getString(R.string.invite_user_admin_only), false, getString(R.string.dialog_button_ok), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                    1 -> showSelrofenInviteOptions(false)
                    2 -> showSelrofenInviteOptions(true)
                    else -> { /* do nothing */ }
                }
            }
        }
    }

    /**
     * With no contact, or a contact with neither emails nor numbers, the share sheet is used
     * directly. Otherwise a list offers email if there is one, text if there is a number, and
     * always share. A contact with only a number gets [text, share], and the action uses that
     * first number.
     */
    private fun showSelrofenInviteOptions(inviteToPro: Boolean, contact: Contact? = null) {
        contact?.let {
            if (it.emails.isEmpty() && it.numbers.isEmpty()) {
                SelrofenEnterpriseUtil.shareInvite(context, inviteToPro)
                return
            }

            // This local adapter shadows the contacts adapter field inside the let block.
            val adapter = ArrayAdapter<String>(requireContext(), android.R.layout.simple_selectable_list_item)
            val emailItem = getString(R.string.button_invite_email)
            val textItem = getString(R.string.button_invite_text)
            val shareItem = getString(R.string.button_share_invite)

            if (it.emails.isNotEmpty()) {
                adapter.add(emailItem)
            }

            if (it.numbers.isNotEmpty()) {
                adapter.add(textItem)
            }

            adapter.add(shareItem)

            AlertDialog.Builder(requireContext())
                .setAdapter(adapter) { _, which ->
                    val item = adapter.getItem(which)
                    // The tapped row is matched by its label text against the three strings built
                    // above.
                    when (item) {
                        emailItem -> SelrofenEnterpriseUtil.sendInviteByEmail(context, inviteToPro, it.emails[0])
                        textItem -> SelrofenEnterpriseUtil.sendInviteByPhoneNo(context, inviteToPro, it.numbers[0])
                        shareItem -> SelrofenEnterpriseUtil.shareInvite(context, inviteToPro)
                    }
                }.show()
        } ?: SelrofenEnterpriseUtil.shareInvite(context, inviteToPro)
    }

    /**
     * A dialog that cannot be cancelled by tapping outside asks for an email. OK stays disabled
     * until the trimmed text matches Patterns.EMAIL_ADDRESS. Pressing OK runs a search with invite
     * set to true, so a found user leads straight to a conversation.
     */
    private fun showSelrofenProEmailInput(email: String? = null) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_text_input, null)
        val editText = dialogView.findViewById<EditText>(R.id.editText)
        val textInputLayout = dialogView.findViewById<SecureTextInputLayout>(R.id.textInputLayout)

        editText.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        textInputLayout.setHint(getString(R.string.hint_email_address))

        AlertDialog.Builder(requireContext())
            .setTitle(R.string.invite_user_enter_email)
            .setView(dialogView)
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_button_ok) { _, _ ->
                val invitedEmail = editText.text.toString().trim()
                showProgressDialog()
                if (!searchForUser(invitedEmail, true)) {
                    dismissProgressDialog()
                    showError(getString(R.string.contacts_error_invite_self))
                }
            }
            .setNegativeButton(R.string.dialog_button_cancel) { dialog, _ -> dialog.dismiss() }
            .show()
            .getButton(AlertDialog.BUTTON_POSITIVE).apply {
                // Disable the OK button until valid input is entered
                isEnabled = false
            }
            .also { okButton ->
                editText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        okButton.isEnabled = Patterns.EMAIL_ADDRESS.matcher(editText.text.toString().trim()).matches()
                    }
                })
                // The prefill runs after the watcher is attached, so a valid prefilled email
                // enables OK at once.
                if (!email.isNullOrEmpty()) editText.setText(email)
            }
    }

    /**
     * Closes the progress dialog, then checks the response in order: an API error shows its
     * message, an empty invited list shows the unknown error, and otherwise only the first invited
     * user is examined. An existing user is offered a conversation, an invited user gets a success
     * notice, and anything else shows the unknown error.
     */
    internal fun handleInviteProUserResponse(invitedEmail: String, inviteProUserResponse: InviteProUsersResponse) {
        dismissProgressDialog()
        val response: SelrofenAPICode = inviteProUserResponse.toSelrofenAPICode()
        if (response.isError) {
            showError(response.toString(context))
            return
        }
        if (inviteProUserResponse.invitedUsers.isEmpty()) {
            showError(this.getString(R.string.event_string_an_unknown_error_occurred))
            return
        }
        val invitedUser = inviteProUserResponse.invitedUsers[0]
        if (invitedUser.existingUser) {
            showAlert(
                getString(R.string.dialog_title_notice),
                getString(R.string.invite_user_already_exists, invitedEmail),
                true,
                getString(R.string.dialog_button_start_conversation),
                DialogInterface.OnClickListener { _, _ ->
                    showProgressDialog()
                    // Searching with invite set to true makes handleContactSearchEvent create the
                    // conversation when the user is found.
                    val searchAllowed = searchForUser(invitedEmail, true)
                    if (!searchAllowed) {
                        dismissProgressDialog()
                        showError(getString(R.string.contacts_error_invite_self))
                    }
                },
                getString(R.string.dialog_button_cancel),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            )
        } else if (invitedUser.invited) {
            showAlert(
                getString(R.string.dialog_title_success),
                getString(R.string.invite_user_success, invitedEmail),
                true,
                getString(R.string.dialog_button_ok),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            )
        } else {
            showError(this.getString(R.string.event_string_an_unknown_error_occurred))
            return
        }
    }

    /**
     * Logs the network failure and closes any open progress dialog before showing the generic
     * error.
     */
    internal fun handleError(throwable: Throwable) {
        logNetworkError(throwable)
        dismissProgressDialog()
        showError(getString(R.string.event_string_an_unknown_error_occurred))
    }

    /**
     * Only a profile change that was actually made triggers a presenter refresh of that hash.
     */
    override fun onProfileDialogDismissed(changeMade: Boolean, serverIDHash: String) {
        if (changeMade) {
            presenter.onContactUpdated(serverIDHash)
        }
    }

    /**
     * Asks the presenter to send its phone book list to the view.
     */
    private fun populatePhoneBook() {
        presenter.setNativeContacts()
    }

    /**
     * Passes ContactFetcher's device contacts to the presenter, but only when READ_CONTACTS is
     * granted.
     */
    private fun populateNativeContacts() {
        if (PermissionManager.hasPermission(context, Manifest.permission.READ_CONTACTS)) {
            presenter.populateNativeContactList(ContactFetcher.getInstance().contacts)
        }
    }

    /**
     * Callback from ContactFinderPermissionDialog.
     */
    override fun onEnableContactFinderClicked() {
        requestContactFinderPermission()
    }

    private fun handleContactFinderUI() {
        PermissionManager.hasPermission(context, Manifest.permission.READ_CONTACTS)
        PermissionManager.isPermanentlyDeclined(requireActivity() as Activity, Manifest.permission.READ_CONTACTS)
        Timber.e("Ignoring Contact Finder because it's wired off")
    }

    /**
     * After a permanent denial the system dialog cannot be shown again, so the app's details
     * screen in system settings is opened instead. Otherwise the request goes out with
     * REQUEST_CONTACT_FINDER.
     */
    private fun requestContactFinderPermission() {
        if (PermissionManager.isPermanentlyDeclined(requireActivity() as Activity, Manifest.permission.READ_CONTACTS)) {
            // The package: URI tells the settings screen which app to open.
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context?.packageName}"))
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
        } else {
            PermissionManager.requestPermissions(this, REQUEST_CONTACT_FINDER, Manifest.permission.READ_CONTACTS)
        }
    }

    /**
     * Acts only when there is an active session with settings and the finder is still off. It then
     * logs two analytics events, turns the setting on and starts ContactFinderService with the
     * application context.
     */
    private fun enableContactFinder() {
        Timber.i("Enabling Contact Finder")

        App.appContext.sessionManager.activeSession?.let { session: Session ->
            session.settings?.let { settings ->
                if (!settings.isFriendFinderEnabled) {
                    SelrofenAnalytics.logEvent(getString(R.string.countly_contact_permissions_enabled))
                    SelrofenAnalytics.logEvent(getString(R.string.countly_contact_finder_enabled))

                    settings.isFriendFinderEnabled = true
                    ContactFinderService.start(requireContext().applicationContext)
                }
            }
        }
    }

    /**
     * Delivered only between onResume and onPause. After a successful config update it relabels
     * the invite button and banner and rebinds every row, since invite rules may have changed.
     */
    @Subscribe
    fun handleConfigChanged(event: SelrofenConfig.Event) {
        if (event.success) {
            runOnUiReadyThread {
                refreshInviteButton()
                adapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Handles server search results. The branches are checked in order: a found phone book
     * contact, a phone book contact not found, a found invite, a found plain search, and anything
     * else. Each branch that consumes selectedPhoneBookContact or didSendInvite resets it
     * afterwards.
     */
    @Subscribe
    fun handleContactSearchEvent(event: SearchContactService.Event) {
        Timber.i("Contact search success: %s", event.success)
        // All view work is posted to the UI thread, whichever thread delivered the event.
        activity!!.runOnUiThread {
            showLoadingView(false)
            dismissProgressDialog()

            // In Single mode the found contact becomes a conversation; in Multi mode it is toggled
            // unless it is locked.
            if (event.success && selectedPhoneBookContact != null) {
                if (selectMode == SelectMode.Single) {
                    createConversation(event.result)
                } else {
                    // Can't remove previously initiated user
                    if (previouslySelectedUsers.contains(event.result.serverIDHash).not()) {
                        selectUser(event.result)
                    }
                }

                selectedPhoneBookContact = null
            } else if (!event.success && selectedPhoneBookContact != null) {
                val userToInvite = selectedPhoneBookContact

                SelrofenAnalytics.logEvent(getString(R.string.countly_invite_from_phone_book))

                if (BuildUtils.isMessengerBuild()) {
                    showSelrofenInviteOptions(false, userToInvite)
                } else {
                    if (App.appContext.sessionManager.activeSession?.isAllowedToInvite == true) {
                        // The email dialog is prefilled with the contact's first email, or left
                        // empty.
                        showSelrofenProEmailInput(if (userToInvite!!.emails.isNotEmpty()) { userToInvite.emails[0] } else "")
                    } else {
                        when (SelrofenConfig.inviteUserFlag.toInt()) {
                            0 -> showAlert(getString(R.string.dialog_title_notice), getString(R.string.invite_user_admin_only), false, getString(R.string.dialog_button_ok), DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                            1 -> showSelrofenInviteOptions(false, userToInvite)
                            2 -> showSelrofenInviteOptions(true, userToInvite)
                            else -> { /* do nothing */ }
                        }
                    }
                }
                selectedPhoneBookContact = null
            } else if (event.success && didSendInvite) {
                // The user found after an invite becomes a conversation directly.
                createConversation(event.result)
                didSendInvite = false
            } else if (event.success && !didSendInvite) {
                // A plain submitted search checks whether the result is already listed by
                // comparing server ID hashes with a scan of every row.
                var seenUser = false
                adapter.getAll().forEach {
                    if (it is SearchResult && it.serverIDHash == event.result.serverIDHash) {
                        seenUser = true
                    }
                }

                if (!seenUser) {
                    // Both rows are appended at the end: a non-clickable global network banner,
                    // then the result. With 7 rows the banner lands at 7 and the result at 8.
                    adapter.add(BannerModel(getString(R.string.contacts_global_selrofen_network), ViewUtil.getAttributeColor(requireContext(), R.attr.primary_1), false), adapter.getAll().size)
                    adapter.add(event.result, adapter.getAll().size)
                }

                refreshEmptyView()
            } else {
                // Any other failure only refreshes the empty view and clears both pending markers.
                refreshEmptyView()
                selectedPhoneBookContact = null
                didSendInvite = false
            }
        }
    }

    /* Coachmark methods */

    override fun startCoachMarks() {
        // Shown at most once. The preference is turned off just before the dialog opens, and
        // skipping turns it off too.
        if (!PreferenceUtil.shouldShowContactsScreenCoachMarks(requireContext())) {
            return
        }

        if (adapter.itemCount == 0) {
            // No contacts means we can't display coach marks
            return
        }

        // Returns early when no rows are laid out yet, as can happen during the delayed call from
        // setSelrofenContacts.
        if (layoutManager.childCount == 0) {
            // Layout manager doesn't have any visible children
            return
        }

        // The target is the first visible user_info_icon among the rows on screen; if none is
        // visible, nothing is shown and the preference stays on.
        layoutManager.children().firstViewOrNull<View>(R.id.user_info_icon) { it.visibility == View.VISIBLE }?.let { targetView ->
            PreferenceUtil.setShouldShowContactsScreenCoachMarks(requireContext(), false)

            val coachmarkItems = listOf(
                SelrofenCoachmarkItem.DirectItem(
                    targetView = WeakReference(targetView),
                    title = getString(R.string.coachmarks_new_profile_card_title),
                    description = getString(R.string.coachmarks_new_profile_card_message),
                    targetViewBackgroundColor = ViewUtil.getAttributeColor(requireContext(), R.attr.primary_7),
                    arrowDirection = SelrofenCoachmarkItem.ArrowDirection.LEFT_OR_RIGHT
                )
            )

            val dialog = SelrofenCoachmarkDialog(coachmarkItems)
            dialog.listener = object : SelrofenCoachmarkListener {
                override fun onSkipPressed() {
                    // Skipping clears the preference and shows a notice through skipCoachMarks.
                    super.onSkipPressed()
                    skipCoachMarks()
                }
            }
            dialog.show(childFragmentManager, SelrofenCoachmarkDialog::class.java.simpleName)
        }
    }

    /**
     * Turns the coachmarks off for good and tells the user with an alert.
     */
    override fun skipCoachMarks() {
        PreferenceUtil.setShouldShowContactsScreenCoachMarks(requireContext(), false)
        showAlert(getString(R.string.coachmarks_skip_title), getString(R.string.coachmarks_skip_message))
    }

    /* Interfaces */

    interface OnContactsSelectedListener {
        /**
         * Receives the chosen users after presenter.convert. Single mode passes a one-element
         * list, and the select button passes the whole selection.
         */
        fun onContactsSelected(selectedUsers: List<SelrofenUserInterface>)
    }
}
