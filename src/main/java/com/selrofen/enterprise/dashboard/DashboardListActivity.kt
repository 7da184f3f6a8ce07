/*
 * Runs the main conversation dashboard: a ViewPager of rooms, direct-message and, on phones,
 * contacts lists kept in step with a bottom navigation bar, plus a start-side navigation drawer
 * and, on tablets, a details pane and an end-side sidebar drawer. onCreate picks the phone or
 * split layout and wires the pager, drawer and menus. onStart, for a logged-in session, starts the
 * expiration watcher, rebuilds shortcuts and the drawer header, and subscribes to profile,
 * switchboard and login streams that drive the network banners. onResume then works through
 * preference flags that raise update, device, permission, GDPR, ID Connect, invite, coach-mark and
 * biometric prompts. Requests to open or create conversations start activities on phones and place
 * fragments in the details pane or right sidebar on tablets, while DashboardPresenter and
 * event-bus handlers call back in with results.
 */
package com.selrofen.enterprise.dashboard

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.view.GravityCompat
import androidx.core.view.isVisible
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.lanbetro.SelrofenCore
import com.lanbetro.config.VerificationMode
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.helpers.SharedPreferencesHelper
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.networking.requests.GetConvoBackupService
import com.lanbetro.networking.requests.NetworkManagementService
import com.lanbetro.networking.requests.SearchContactService
import com.lanbetro.networking.requests.SetConvoBackupService
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.util.RootUtils
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.android.updater.SelrofenUpdater
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.chat.ConversationActivity
import com.selrofen.enterprise.chat.ConversationFragment
import com.selrofen.enterprise.chat.create.CreateConversationFragment
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.contacts.ContactsFragment
import com.selrofen.enterprise.convo.create.CreateConversationActivity
import com.selrofen.enterprise.customviews.SwipeEnabledViewPager
import com.selrofen.enterprise.dialog.CoachMarksDialogFragment
import com.selrofen.enterprise.dialog.NewDeviceDialogFragment
import com.selrofen.enterprise.dialog.RootWarningDialogFragment
import com.selrofen.enterprise.dialog.SmartOptionDialogBuilder
import com.selrofen.enterprise.dialog.TextInputDialogFragment
import com.selrofen.enterprise.dialog.UpdateDialogFragment
import com.selrofen.enterprise.notifications.ContactsFoundNotificationEvent
import com.selrofen.enterprise.registration.onboarding.InviteNewUsersActivity
import com.selrofen.enterprise.registration.refactor.ui.GDPRConsentDialog
import com.selrofen.enterprise.search.ConsolidatedSearchFragment
import com.selrofen.enterprise.search.SearchActivity
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.settings.SettingsActivity
import com.selrofen.enterprise.settings.SupportActivity
import com.selrofen.enterprise.settings.Theme
import com.selrofen.enterprise.settings.ThemeManager
import com.selrofen.enterprise.settings.idconnect.AddIDConnectionActivity
import com.selrofen.enterprise.status.MyAccountActivity
import com.selrofen.enterprise.status.MyAccountDialogFragment
import com.selrofen.enterprise.util.AdapterTestActivity
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.PackageManagerUtil
import com.selrofen.enterprise.util.SimplePageChangeListener
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.enterprise.util.aliases
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.getRoomType
import com.selrofen.enterprise.util.helpers.PermissionManager
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.textWatcher
import com.selrofen.enterprise.views.BannerManager
import com.selrofen.enterprise.views.ContactsFoundBannerStyle
import com.selrofen.enterprise.views.NetworkConnectingBannerStyle
import com.selrofen.enterprise.views.NoInternetConnectionBanner
import com.selrofen.enterprise.views.NoRecoverableInternetConnectionBanner
import com.selrofen.enterprise.views.SecureTextInputLayout
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkDialog
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkItem
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkListener
import com.selrofen.networking.NetworkClient
import com.selrofen.networking.NetworkStatus
import com.selrofen.networking.NetworkStatusMonitor
import com.selrofen.networking.interceptors.UserSuspensionMonitor
import com.selrofen.networking.model.AdminConsoleTokenRequest
import com.selrofen.networking.model.InviteProUsersRequest
import com.selrofen.networking.model.InviteProUsersResponse
import com.selrofen.networking.model.InvitedUser
import com.selrofen.networking.requests.RefreshUserProfileService
import com.selrofen.registration.LoginManager
import com.selrofen.registration.LoginResult
import com.selrofen.search.SearchResult
import com.selrofen.session.SessionManager
import com.selrofen.switchboard.ConnectionStatus
import com.selrofen.util.SelrofenAppClock
import com.selrofen.util.logNetworkError
import com.selrofen.util.toSelrofenAPICode
import de.hdodenhof.circleimageview.CircleImageView
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.kotlin.Observables
import io.reactivex.rxjava3.schedulers.Schedulers
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.activity_dashboard_new.*
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.itemsSequence
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import timber.log.Timber

class DashboardListActivity : ValidSessionActivity(),
    GDPRConsentDialog.Callback, CoachmarksHelper,
    ContactsFragment.OnContactsSelectedListener,
    DashboardPresenter.View {

    /**
     * Clock, network client, monitor and repository come from App.appContext through the create
     * helpers at the end of the class; being lazy, each is looked up once on first use and the
     * same instance is reused for the life of this activity.
     */
    private val appClock: SelrofenAppClock by lazy { createAppClock() }
    internal val networkClient: NetworkClient by lazy { createNetworkClient() }
    /**
     * Only its current status is read, inside the combineLatest in onStart, so a change here alone
     * triggers no banner refresh; the value is sampled whenever the switchboard or login stream
     * emits.
     */
    private val networkMonitor: NetworkStatusMonitor by lazy { createNetworkMonitor() }
    private var menu: Menu? = null
    /**
     * Set by searchForUser just before a server search and cleared by
     * handleSearchContactServiceEvent; a successful search result opens a conversation only while
     * this is true, so search events started elsewhere do not open chats from here.
     */
    private var searchingForUser = false
    private val convoRepository: ConvoRepository by lazy { createConvoRepository() }
    /**
     * Started in onStart only for a logged-in session but stopped in onStop every time, including
     * after an onStart that returned early.
     */
    private val expirationWatcher: SelrofenConvoClockListener by lazy {
        SelrofenConvoClockListener(
            appClock,
            convoRepository
        )
    }
    /**
     * Lazy because it looks up R.id.appbar: the first banner call must come after setContentView.
     * It also registers itself as a lifecycle observer of this activity on that first use.
     */
    private val bannerManager: BannerManager by lazy {
        BannerManager().apply {
            attachView(findViewById(R.id.appbar))
            lifecycle.addObserver(this)
        }
    }
    /**
     * Filled by setRoomFAB and setConvoFAB from the list fragments. The weak references keep this
     * activity from holding a FAB view alive; get() can return null, in which case
     * showRoomCreationOptions does nothing.
     */
    private var roomFABReference = WeakReference<View?>(null)
    internal var chatFABReference = WeakReference<View?>(null)

    /**
     * Attached in onStart and detached in onStop; it calls back through the
     * DashboardPresenter.View methods such as showConversation.
     */
    val presenter: DashboardPresenter by lazy { DashboardPresenter(this, convoRepository) }

    /**
     * checkDialogs runs on every onResume, so this per-instance flag limits the optional update
     * dialog to once per activity instance; recreate() builds a new instance and resets it.
     */
    private var showedUpdateAvailableDialog = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Tablets get the split layout with details pane and right sidebar; the phone layout sets
        // SOFT_INPUT_ADJUST_NOTHING so the window is not resized when the keyboard opens.
        if (isTablet) {
            setContentView(R.layout.activity_dashboard_split_ui)
        } else {
            setContentView(R.layout.activity_dashboard_new)
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        }

        // A launcher start (ACTION_MAIN plus CATEGORY_LAUNCHER) into a task where this is not the
        // root means a dashboard already exists below; finishing and returning skips building any
        // UI, the root check and tab selection.
        if (intent != null && !isTaskRoot) {
            val intentAction = intent.action
            val hasCategoryLauncher = intent.hasCategory(Intent.CATEGORY_LAUNCHER)
            if (hasCategoryLauncher && intentAction == Intent.ACTION_MAIN) {
                Timber.e("Finishing Dashboard because an instance already exists")
                finish()
                return
            }
        }

        // initializeUI must run before refreshSelectedTab, because setting selectedItemId goes
        // through the bottom navigation listener it installs, which moves the pager and sets the
        // toolbar title.
        initializeUI(savedInstanceState)
        checkForRoot()
        refreshSelectedTab()
    }

    override fun onStart() {
        super.onStart()

        // Paired with App.unsubscribe in onStop, bounding the window in which this activity is
        // registered.
        App.subscribe(this)

        // The presenter is attached before the login check, so it stays attached even when a
        // logged-out session makes the rest of onStart return early.
        presenter.attachView(this)

        // With no logged-in session, the watcher, shortcuts, UI refresh and all stream
        // subscriptions below are skipped.
        if (!sessionManager.isLoggedIn()) return

        expirationWatcher.start()

        refreshAppShortcuts()

        refreshUI()

        checkForNewContacts()

        // Refresh the UI when the active user's profile is updated
        RefreshUserProfileService.userProfileEvents()
            .observeOn(AndroidSchedulers.mainThread())
            .filter {
                // The filter drops profile events after logout, because refreshUI reads the active
                // session and its user.
                sessionManager.isLoggedIn()
            }.subscribe { s ->
                if (s == sessionManager.activeSession?.usernameHash) {
                    refreshUI()
                }
            }.disposeBy(activeUIBag)

        // combineLatest emits only once both the switchboard status and the login state have
        // emitted, then again on each change of either; each emission pairs them with the network
        // monitor status read at that moment.
        Observables.combineLatest(
            switchboard.rxDelegate.status(),
            loginManager.states().toObservable(),
            { switchboardStatus, loginState ->
                Triple(switchboardStatus, loginState, networkMonitor.status)
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Timber.d("Got Combine event")
                // Banners are updated first, then the options menu is rebuilt so
                // onCreateOptionsMenu runs again with the new state.
                refreshNetworkConnection(it.first, it.second, it.third)
                invalidateOptionsMenu()
            }, { error -> Timber.e(error) })
            .disposeBy(activeUIBag)
    }

    companion object {
        /**
         * Any return from SettingsActivity recreates the activity, whatever its result code.
         */
        private const val REQUEST_SETTINGS = 100
        /**
         * Request code passed with the READ_PHONE_STATE request raised from checkDialogs.
         */
        private const val REQUEST_PERMISSION_PHONE_STATE = 1000
        /**
         * Bundle key under which onSaveInstanceState stores the tablet's shown conversation ID;
         * initializeUI reads it before the intent's vGroupID.
         */
        private const val SELECTED_VGROUP_ID = "SELECTED_VGROUP_ID"
        /**
         * Int extra read by refreshSelectedTab; expected values are TAB_POSITION_ROOMS or
         * TAB_POSITION_DMS, and anything else selects the DMs tab.
         */
        const val EXTRA_SELECTED_TAB = "selectedTab"
        const val PREF_IS_NEW_USER = "isNewUser"
        /**
         * checkForRegistrationFlow reads this key through the literal "didSyncDB" and clears it
         * through this constant, so both spellings must stay equal.
         */
        const val PREF_DID_SYNC_DB = "didSyncDB"
        /**
         * Same key as the literal "showInviteScreen" read and cleared in checkForRegistrationFlow.
         */
        const val PREF_SHOW_INVITE_SCREEN = "showInviteScreen"
        /**
         * Set once, just before the phone-state explanation dialog is shown, so that dialog
         * appears at most once.
         */
        const val PREF_SHOWED_CALL_STATE_PERMISSION_DIALOG =
            "didShowAndroid12CallPermissionDialog"
        /**
         * These positions follow the order in which initializeUI adds fragments to
         * DashboardFragmentAdapter; the contacts page is position 2, used as a literal throughout.
         */
        const val TAB_POSITION_ROOMS = 0
        const val TAB_POSITION_DMS = 1
        /**
         * Tag of the details-pane fragment, looked up by getShownConversationId and
         * getSecondaryToolbarController.
         */
        const val SECONDARY_CONTROLLER_TAG = "SECONDARY_CONTROLLER_TAG"
        /**
         * Tag of the right-sidebar fragment, used by onBackPressed, the drawer-close listener and
         * closeRightSidebarFragment.
         */
        const val RIGHT_SIDEBAR_TAG = "RIGHT_SIDEBAR_TAG"

        /**
         * Static factory to create [Intent] that can be used to start this [Activity]
         *
         * @param context
         * @param vGroupId vGroupId of the conversation we should launch the ConversationFragment for
         */
        @JvmStatic
        @JvmOverloads
        fun intentFor(
            context: Context,
            vGroupId: String,
            messageId: String? = null,
            sharedText: String? = null,
            sharedUri: Uri? = null
        ) =
            Intent(context, DashboardListActivity::class.java).apply {
                // These keys are read back in onNewIntent and initializeUI; null optional
                // arguments are stored as null extras, so the reads return null for them.
                putExtra("vGroupID", vGroupId)
                putExtra("messageID", messageId)
                putExtra("sharedText", sharedText)
                putExtra("sharedUri", sharedUri)
            }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Timber.i("Received new intent")
        if (intent == null) {
            return
        }
        // Replacing the stored intent makes refreshSelectedTab and later getIntent() reads see the
        // new extras rather than the launch intent.
        setIntent(intent)
        // The tab is refreshed only when the new intent names one, so a plain conversation intent
        // leaves the current tab alone.
        if (intent.hasExtra(EXTRA_SELECTED_TAB)) refreshSelectedTab()

        val vGroupId = intent.getStringExtra("vGroupID") ?: return
        // Called on phones as well: there it only switches the bottom tab by room type, because
        // showDetailsFragment and notifyShownConversation return early when isTablet is false.
        showConversationForTablet(
            vGroupId,
            messageId = intent.getStringExtra("messageID"),
            sharedText = intent.getStringExtra("sharedText"),
            sharedUri = intent.getParcelableExtra("sharedUri")
        )
    }

    override fun onResume() {
        super.onResume()
        // Both run on every resume; checkDialogs reads update, device, server-message and
        // permission flags, then the registration chain may launch further screens.
        checkDialogs()
        checkForRegistrationFlow()
    }

    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
        presenter.detachView()
        expirationWatcher.stop()
    }

    @SuppressLint("RestrictedApi")
    override fun onBackPressed() {
        // Back closes drawers before leaving: an open right sidebar first offers the press to its
        // BaseFragment, and the drawer is closed only if that fragment does not consume it; then
        // the start drawer; otherwise default handling.
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            val fragment = supportFragmentManager.findFragmentByTag(RIGHT_SIDEBAR_TAG)
            if (fragment !is BaseFragment || !fragment.onBackPressed()) {
                drawerLayout.closeDrawer(GravityCompat.END)
            }
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
        } else {
            super.onBackPressed()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == REQUEST_SETTINGS) {
            recreate()
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /*** Menu ***/

    /**
     * Creates the Toolbar options menu and tints icons with a specific color
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The menu is rebuilt on each invalidateOptionsMenu, so the visibility rules below are
        // re-evaluated with the current pager page and preferences.
        this.menu = menu

        menuInflater.inflate(R.menu.menu_dashboard, menu)

        // The test deep-link item is visible only in non-production variants.
        menu.findItem(R.id.menuTestDeeplink)?.let {
            it.isVisible = !BuildUtils.isProductionVariant()
        }
        menu.findItem(R.id.search_item)?.let {
            // Search, sort and compact items are hidden while the pager is on the contacts page
            // (index 2); if the layout has no viewpager the lookup returns null and the items stay
            // visible.
            val viewPager = findViewById<SwipeEnabledViewPager>(R.id.viewpager)
            it.isVisible = viewPager == null || viewPager.currentItem != 2
        }
        menu.findItem(R.id.sortByNameItem)?.let {
            val viewPager = findViewById<SwipeEnabledViewPager>(R.id.viewpager)
            it.isVisible = viewPager == null || viewPager.currentItem != 2
        }
        menu.findItem(R.id.sortByTimeItem)?.let {
            val viewPager = findViewById<SwipeEnabledViewPager>(R.id.viewpager)
            it.isVisible = viewPager == null || viewPager.currentItem != 2
        }
        menu.findItem(R.id.enableCompactUIItem)?.let {
            val viewPager = findViewById<SwipeEnabledViewPager>(R.id.viewpager)
            it.isVisible = viewPager == null || viewPager.currentItem != 2
            // The checked state mirrors the stored compact-UI preference each time the menu is
            // built.
            it.isChecked = PreferenceUtil.useCompactDashboardUI(this)
        }
        menu.findItem(R.id.contacts_item)?.let {
            // Only tablets show a contacts toolbar item, since initializeUI removes the contacts
            // tab there.
            it.isVisible = isTablet
        }

        // Each icon is mutated before tinting so the color filter applies to this menu's copy and
        // not to other users of the same drawable resource.
        menu.itemsSequence().forEach { menuItem ->
            menuItem.icon?.let {
                it.mutate().setColorFilter(
                    ViewUtil.getAttributeColor(this, R.attr.header_p2),
                    PorterDuff.Mode.SRC_ATOP
                )
            }
        }

        return true
    }

    /**
     * Handle options that appear with the toolbar
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.search_item -> {
                startSearchFlow()
                return true
            }
            R.id.sortByNameItem -> {
                val viewPager: SwipeEnabledViewPager = findViewById(R.id.viewpager)
                // The sort mode is pushed to every DashboardListFragment in the adapter, so rooms
                // and DMs change together; the contacts page is skipped by the type check.
                val adapter = viewPager.adapter as DashboardFragmentAdapter
                adapter.fragments.forEach {
                    if (it is DashboardListFragment) {
                        it.setSortMode(DashboardListPresenter.SortMode.NAME)
                    }
                }
                return true
            }
            R.id.sortByTimeItem -> {
                val viewPager: SwipeEnabledViewPager = findViewById(R.id.viewpager)
                val adapter = viewPager.adapter as DashboardFragmentAdapter
                adapter.fragments.forEach {
                    if (it is DashboardListFragment) {
                        it.setSortMode(DashboardListPresenter.SortMode.TIME)
                    }
                }
                return true
            }
            R.id.contacts_item -> {
                // Opens the private-chat creation flow with the contact screen shown, the same
                // path used for new direct messages.
                startRoomCreateFlow(SelrofenConvo.RoomType.PRIVATE_CHAT, true)
                return true
            }
            android.R.id.home -> {
                drawerLayout.openDrawer(GravityCompat.START)
                return true
            }
            R.id.menuTestDeeplink -> {
                // The entered text is parsed as a URI and sent as ACTION_VIEW limited to this
                // app's package, so only this app's own deep-link handlers can receive it.
                val dialog = TextInputDialogFragment.newInstance().apply {
                    callback = object : TextInputDialogFragment.Callback {
                        override fun onTextEntered(text: String) {
                            dismiss()
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(text)).setPackage(packageName))
                        }
                    }
                }
                dialog.show(supportFragmentManager, TextInputDialogFragment::class.java.simpleName)
                return true
            }
            R.id.enableCompactUIItem -> {
                // The checked state is flipped by hand and pushed to each list fragment; this
                // branch returns false, unlike the others, so the selection is still offered to
                // other menu handlers.
                item.isChecked = !item.isChecked
                val viewPager = findViewById<ViewPager>(R.id.viewpager)
                val adapter = viewPager.adapter as DashboardFragmentAdapter
                adapter.fragments.forEach {
                    if (it is DashboardListFragment) {
                        it.setUseCompactUI(item.isChecked)
                    }
                }
                false
            }
            R.id.get_convos -> {
                // Starts a fetch of conversation backups through GetConvoBackupService.
                GetConvoBackupService.fetchConvoBackups(this)
                return true
            }
            R.id.upload_convos -> {
                // Starts an upload of conversation backups through SetConvoBackupService.
                SetConvoBackupService.uploadConvoBackup(this)
                return true
            }
            R.id.item_bugreport_upload -> {
                SelrofenBugReporter.report(Exception("Manual bug report upload test"))
                return true
            }
            R.id.debug_server_notification -> {
                val expirationMsg = getString(R.string.msg_test_server_notification)
                App.appContext.notificationManager.notifyServerMessage(expirationMsg)
                return true
            }
            R.id.test_adapters -> {
                startActivity(Intent(this, AdapterTestActivity::class.java))
                return true
            }
            R.id.debug_suspend -> {
                // Posts a suspension event built with its default arguments on the app event bus.
                App.postEvent(UserSuspensionMonitor.Event())
                return true
            }
            R.id.debug_suspend_reset -> {
                // Posts a suspension event with USER_SUSPENDED and the flag set to true.
                App.postEvent(
                    UserSuspensionMonitor.Event(
                        UserSuspensionMonitor.Reason.USER_SUSPENDED,
                        true
                    )
                )
                return true
            }

            else -> return false
        }
    }

    /**
     * After an app configuration change the drawer menu and header are refreshed, as refreshUI
     * reads session and config values.
     */
    override fun appConfigurationChanged() {
        super.appConfigurationChanged()
        refreshUI()
    }

    override fun handleLoginResult(result: LoginResult) {
        super.handleLoginResult(result)
        // Contacts are rechecked only on success, but the drawer is refreshed for every result.
        if (result.success) {
            checkForNewContacts()
        }
        refreshUI()

        // ID Connect is launched when the login requires it, except while PREF_IS_NEW_USER is set.
        if (result.needsIDConnect && !SharedPreferencesHelper.getDefaultSharedPreferences(this)
                .getBoolean(PREF_IS_NEW_USER, false)
        ) {
            Timber.i("Launching ID Connect because doLogin requires it")
            startActivity<AddIDConnectionActivity>()
        }
    }

    /*** Init ***/

    private fun initializeUI(savedInstanceState: Bundle?) {
        val title = getString(R.string.app_name)
        setToolbarTitle(title)
        val taskName = getString(R.string.dashboard_task_name)
        // The dashboard task name is the base that notifyShownConversation extends with the
        // conversation name on Chromium-based devices.
        updateChromeTaskName(taskName)

        setSupportActionBar(toolbar)
        supportActionBar?.let {
            val drawable = getDrawable(R.drawable.ic_hamburger)!!
            drawable.setColorFilter(
                ViewUtil.getAttributeColor(this, R.attr.header_p2),
                PorterDuff.Mode.SRC_ATOP
            )
            it.setHomeAsUpIndicator(drawable)
            it.setDisplayHomeAsUpEnabled(true)
        }

        // With three pages a limit of 2 keeps all of them alive from any page; for example, on
        // page 0 pages 1 and 2 stay created, so swiping never recreates a list.
        viewpager.offscreenPageLimit = 2

        // Reuse the list fragments restored by the FragmentManager, otherwise create new ones
        val existingFragments = supportFragmentManager.fragments.filter {
            it is DashboardListFragment || it is ContactsFragment
        }
        val roomsFragment: Fragment = existingFragments.getOrNull(0)?.also {
            Timber.d("Reusing existing Room Fragment!!")
        } ?: DashboardListFragment.newInstance(DashboardListPresenter.ListType.ROOMS)
        val dmsFragment: Fragment = existingFragments.getOrNull(1)?.also {
            Timber.d("Reusing existing DM Fragment!!")
        } ?: DashboardListFragment.newInstance(DashboardListPresenter.ListType.DMS)
        // On a tablet with nothing restored at index 2, no contacts fragment is made, leaving a
        // two-page pager.
        val contactsFragment: Fragment? = existingFragments.getOrNull(2)?.also {
            Timber.d("Reusing existing Contact Fragment!!")
        } ?: if (!isTablet) ContactsFragment.newCreatePrivateChatInstance(this) else null

        // The add order fixes the page positions: rooms at 0, DMs at 1 and contacts, when present,
        // at 2.
        viewpager.adapter = DashboardFragmentAdapter(supportFragmentManager).apply {
            addFragment(roomsFragment, getString(R.string.dashboard_rooms))
            addFragment(dmsFragment, getString(R.string.dashboard_one_on_one_direct_messages))
            if (contactsFragment != null) {
                addFragment(contactsFragment, getString(R.string.title_contacts))
            }
        }

        setToolbarTitle(getString(R.string.dashboard_rooms))

        if (isTablet) {
            // The contacts tab is removed on tablets to match the pager having only two pages
            // there.
            bottomNavigation.menu.removeItem(R.id.tab_contacts)
        }
        bottomNavigation.setVisible(true)
        // Maps each tab to its page and title; returning true marks the tab as selected. Setting
        // selectedItemId from code also passes through here.
        bottomNavigation.setOnNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.tab_contacts -> {
                    setToolbarTitle(getString(R.string.title_contacts))
                    viewpager.setCurrentItem(2, true)
                }
                R.id.tab_dms -> {
                    setToolbarTitle(getString(R.string.dashboard_one_on_one_direct_messages))
                    viewpager.setCurrentItem(TAB_POSITION_DMS, true)
                }
                R.id.tab_rooms -> {
                    setToolbarTitle(getString(R.string.dashboard_rooms))
                    viewpager.setCurrentItem(TAB_POSITION_ROOMS, true)
                }
            }
            true
        }

        viewpager.addOnPageChangeListener(object : SimplePageChangeListener() {
            // Captured when the listener is created and updated on every page change, so
            // onPageSelected knows which page was left.
            private var lastPagePosition = viewpager.currentItem

            override fun onPageSelected(position: Int) {
                val oldPagePosition = lastPagePosition
                lastPagePosition = position

                // The reverse mapping from page to tab throws for any position beyond 2. The tab
                // is set only when it differs, so the pager and the bottom navigation do not keep
                // re-selecting each other.
                val menuItemId = when (position) {
                    TAB_POSITION_ROOMS -> R.id.tab_rooms
                    TAB_POSITION_DMS -> R.id.tab_dms
                    2 -> R.id.tab_contacts
                    else -> throw IllegalArgumentException()
                }
                if (bottomNavigation.selectedItemId != menuItemId) {
                    bottomNavigation.selectedItemId = menuItemId
                }

                // Clear search interface after swiping away from contacts
                if (oldPagePosition == 2 && viewpager.childCount >= 2) {
                    try {
                        val fragment =
                            (viewpager.adapter as DashboardFragmentAdapter).fragments[2] as ContactsFragment
                        fragment.dismissSearch()
                    } catch (e: Exception) {
                        // Ignore
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                if (state == ViewPager.SCROLL_STATE_IDLE &&
                    viewpager.currentItem == 2 && viewpager.childCount >= 2
                ) {
                    // Trigger the Coach Marks for the Contacts tab once the ViewPager comes to rest on
                    // the Contacts tab, which sits at index 2 in the DashboardFragmentAdapter.
                    try {
                        val fragment =
                            (viewpager.adapter as DashboardFragmentAdapter).fragments[2] as ContactsFragment
                        fragment.startCoachMarks()
                    } catch (e: Exception) {
                        // Ignore
                    }
                }
            }
        })

        // Every drawer item closes both drawers after its action, and returning true marks the
        // item as handled.
        navigationView.setNavigationItemSelectedListener { menuItem ->
            when (menuItem.itemId) {
                R.id.navigation_item_my_account -> launchMyAccount()
                R.id.navigation_item_settings -> {
                    // Started for a result so onActivityResult can recreate this activity when
                    // settings returns.
                    startActivityForResult<SettingsActivity>(REQUEST_SETTINGS)
                }
                R.id.navigation_item_invite_to_selrofen -> handleInviteButtonClicked()
                R.id.navigation_item_support -> startActivity<SupportActivity>()
                R.id.navigation_item_admin_console -> handleAdminConsoleButtonClicked()
                R.id.navigation_item_check_for_updates -> handleCheckForUpdatesButtonClicked()
            }
            drawerLayout.closeDrawers()
            true
        }

        logoutButton.setOnClickListener {
            handleLogoutButtonClicked()
        }

        val themeToggle = findViewById<ImageView>(R.id.themeToggle)
        // The theme is read once here; the icon offers the opposite mode, and the click stores the
        // other theme and recreates, so the next instance reads the new value.
        val currentTheme = ThemeManager.getCurrentTheme()

        val accentColor = ViewUtil.getAttributeResID(this, R.attr.primary_5)
        val toggleThemeDrawable: Drawable

        if (currentTheme.isLight) {
            toggleThemeDrawable =
                ViewUtil.getDrawable(
                    this,
                    R.drawable.ic_darkmode,
                    accentColor
                )
        } else {
            toggleThemeDrawable =
                ViewUtil.getDrawable(
                    this,
                    R.drawable.ic_lightmode,
                    accentColor
                )
        }

        themeToggle.setImageDrawable(toggleThemeDrawable)
        themeToggle.setOnClickListener {
            ThemeManager.setCurrentTheme(this, if (currentTheme.isLight) Theme.DARK else Theme.LIGHT)
            recreate()
        }

        if (!BuildUtils.isProductionVariant()) {
            // In non-production variants a long press on the theme toggle opens the adapter test
            // screen instead.
            themeToggle.setOnLongClickListener {
                startActivity<AdapterTestActivity>()
                true
            }
        }

        versionTextView.text = SelrofenEnterpriseUtil.getVersionAndCode(this)

        if (isTablet) {
            // The empty details pane greets the user with the app name until a conversation is
            // shown.
            findViewById<TextView>(R.id.details_empty_title_textview).text = getString(
                R.string.dashboard_welcome_to_selrofen, getString(R.string.app_name)
            )
            drawerLayout.apply {
                // The right drawer is locked closed so it cannot be swiped open; code still opens
                // it through openDrawer in showRightSidebarFragment.
                setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.END)
                addDrawerListener(object : DrawerLayout.DrawerListener {
                    override fun onDrawerStateChanged(newState: Int) {}
                    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
                    override fun onDrawerOpened(drawerView: View) {}

                    // Removing the sidebar fragment on close means each open starts from a fresh
                    // fragment and closeRightSidebarFragment finds nothing tagged afterward.
                    override fun onDrawerClosed(drawerView: View) {
                        val sidebar = supportFragmentManager.findFragmentByTag(RIGHT_SIDEBAR_TAG)
                        if (sidebar != null) {
                            supportFragmentManager.beginTransaction()
                                .remove(sidebar)
                                .commit()
                        }
                    }
                })
            }

            // The saved conversation ID wins over the intent's vGroupID, so after a rotation the
            // pane shows what was open rather than what the activity was started with.
            val vGroupId = savedInstanceState?.getString(SELECTED_VGROUP_ID) ?: intent?.getStringExtra(
                "vGroupID"
            )
            vGroupId?.let {
                val messageId = intent?.getStringExtra("messageID")
                val sharedText = intent?.getStringExtra("sharedText")
                val sharedUri = intent?.getParcelableExtra<Uri>("sharedUri")
                // When the restored pane already shows this conversation and there is no message,
                // text or URI to deliver, it is not replaced; any of those three forces a new
                // ConversationFragment.
                if (getShownConversationId() != it || messageId != null || sharedText != null || sharedUri != null) {
                    showConversationForTablet(
                        it,
                        messageId,
                        sharedText,
                        sharedUri,
                        newConvo = false
                    )
                }
            }
        }
    }

    /**
     * Launch the Account Activity
     */
    private fun launchMyAccount() {
        // Tablets show account details as a dialog over the dashboard; phones open a full
        // activity.
        if (isTablet) {
            MyAccountDialogFragment.showDialog(supportFragmentManager)
        } else {
            startActivity<MyAccountActivity>()
        }
    }

    /**
     * Refresh the UI Elements. Not meant to be heavyhanded - mostly just shows/hides UI elements
     */
    @SuppressLint("CheckResult")
    private fun refreshUI() {
        // The admin console item is visible only when the active session is a server admin; with
        // no session it is hidden.
        navigationView.menu.findItem(R.id.navigation_item_admin_console).isVisible =
            sessionManager.activeSession?.isServerAdmin ?: false

        navigationView.menu.findItem(R.id.navigation_item_invite_to_selrofen).let { menuItem ->
            when {
                // Enterprise builds hide the invite item; the other branches only change its
                // title.
                SelrofenCore.isEnterprise() -> {
                    menuItem.isVisible = false
                }
                SelrofenCore.isMessenger() -> {
                    menuItem.title =
                        getString(R.string.nav_drawer_menu_invite_to_selrofen)
                }
                SelrofenCore.isPro() -> {
                    if (sessionManager.activeSession?.isAllowedToInvite == true) {
                        // Pro users with invite permission see the team-invite title, matching
                        // showProInviteDialog in handleInviteButtonClicked.
                        menuItem.title = getString(R.string.nav_drawer_menu_invite_to_team)
                    } else {
                        // With no invite permission, flag 0 or 1 shows the "invite to Selrofen" title
                        // and 2 shows "refer a friend". Any other value leaves the title
                        // unchanged. This matches the flag handling in handleInviteButtonClicked.
                        when (SelrofenConfig.inviteUserFlag.toInt()) {
                            0, 1 -> {
                                menuItem.title =
                                    getString(R.string.nav_drawer_menu_invite_to_selrofen)
                            }
                            2 -> {
                                menuItem.title =
                                    getString(R.string.nav_drawer_menu_refer_a_friend)
                            }
                        }
                    }
                }
            }
        }

        // The drawer header is the first header view; its name, alias, image and company fields
        // are filled below.
        val header = navigationView.getHeaderView(0)
        if (sessionManager.isLoggedIn()) {
            // The session is read on an io thread and filtered to a non-null user, so with no user
            // the Maybe completes empty and the header is left unchanged.
            Single.just(sessionManager)
                .subscribeOn(Schedulers.io())
                .filter { it.activeSession?.user != null }
                .map { it.activeSession!!.user!! }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    ViewUtil.setupNavDrawerProfileImage(
                        this,
                        header.findViewById<CircleImageView>(R.id.nav_header_profile_image),
                        it
                    )
                    header.findViewById<TextView>(R.id.nav_header_user_name).text = it.primaryName
                    header.findViewById<TextView>(R.id.nav_header_alias).text = it.userAlias
                    // The alias line is hidden when it equals the primary name, so the same text
                    // is not shown twice.
                    header.findViewById<TextView>(R.id.nav_header_alias).isVisible =
                        it.primaryName != it.userAlias

                    val session = sessionManager.activeSession!!

                    // The company line shows a fixed label for Messenger builds, otherwise the
                    // network name, falling back to the app name when that is null or empty.
                    val networkName = session.settings.networkName
                    if (SelrofenCore.isMessenger()) {
                        header.findViewById<TextView>(R.id.nav_header_company_name).text =
                            getString(R.string.nav_drawer_header_messenger_network)
                    } else if (networkName.isNullOrEmpty()) {
                        header.findViewById<TextView>(R.id.nav_header_company_name).text =
                            getString(R.string.app_name)
                    } else {
                        header.findViewById<TextView>(R.id.nav_header_company_name).text =
                            networkName
                    }
                }.disposeBy(activeUIBag)
        }

        // The compliance label is shown for enterprise builds whose device config exists and has
        // the compliance bot enabled; this method never hides it again.
        if (BuildUtils.isEnterpriseBuild()) {
            val deviceConfig = SelrofenCore.getDeviceConfig()
            if (deviceConfig.exists() && deviceConfig.isComplianceBotEnabled()) {
                header.findViewById<TextView>(R.id.complianceLabel).isVisible = true
            }
        }

        navigationView.menu.findItem(R.id.navigation_item_check_for_updates).isVisible =
            (!BuildUtils.isProductionVariant() && !BuildUtils.isEnterpriseBuild() && "".isNotEmpty())
    }

    private fun refreshAppShortcuts() {
        // Dynamic shortcuts need API level 25 (N_MR1); older devices and logged-out sessions get
        // none.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) return
        if (!sessionManager.isLoggedIn()) return

        val shortcutManager = getSystemService(ShortcutManager::class.java) ?: return
        // Three shortcuts already present means the full set is in place, so nothing is rebuilt;
        // enterprise builds, or devices with no browser for the support link, make only two, so
        // their set is rebuilt on every onStart.
        if (shortcutManager.dynamicShortcuts.size == 3) {
            return
        }

        val shortcuts = arrayListOf<ShortcutInfo>()

        // Shortcut to create new room
        Intent(this, CreateConversationActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("roomType", SelrofenConvo.RoomType.SECURE_ROOM.value)
        }.let { intent ->
            val shortcutLabel = getString(R.string.shortcut_label_new_room)
            // Shortcut IDs are fixed strings, so each rebuild replaces the same three entries
            // rather than adding new ones.
            val shortcut = ShortcutInfo.Builder(this, "createRoomShortcut")
                .setShortLabel(shortcutLabel)
                .setLongLabel(shortcutLabel)
                .setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_logo))
                .setIntent(intent)
                .build()
            shortcuts.add(shortcut)
        }
        // Shortcut to create chat
        Intent(this, CreateConversationActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            putExtra("roomType", SelrofenConvo.RoomType.GROUP_CONVERSATION.value)
        }.let { intent ->
            val shortcutLabel = getString(R.string.shortcut_label_new_chat)
            val shortcut = ShortcutInfo.Builder(this, "createChatShortcut")
                .setShortLabel(shortcutLabel)
                .setLongLabel(shortcutLabel)
                .setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_logo))
                .setIntent(intent)
                .build()
            shortcuts.add(shortcut)
        }
        // Shortcut to support
        if (!SelrofenCore.isEnterprise()) {
            Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse(getString(R.string.support_url))
            }.let { intent ->
                val shortcutLabel = getString(R.string.shortcut_label_support)
                if (intent.resolveActivity(packageManager) != null) { // Shortcut only visible if a Web Browser is installed
                    val shortcut = ShortcutInfo.Builder(this, "supportShortcut")
                        .setShortLabel(shortcutLabel)
                        .setLongLabel(shortcutLabel)
                        .setIcon(Icon.createWithResource(this, R.drawable.ic_shortcut_logo))
                        .setIntent(intent)
                        .build()
                    shortcuts.add(shortcut)
                }
            }
        }

        // Removing all first makes the new list replace whatever set was published before.
        shortcutManager.removeAllDynamicShortcuts()
        shortcutManager.dynamicShortcuts = shortcuts
    }

    /*** Dialogs ***/

    /**
     * Show a warning asking the user to dismiss if the device is a rooted device. Only shown in
     * non-production builds.
     */
    private fun checkForRoot() {
        if (BuildUtils.isProductionVariant()) return

        if (RootUtils.isRooted()) {
            Timber.w("WARNING: Device is rooted!")

            val prefs = SharedPreferencesHelper.getDefaultSharedPreferences(this)
            // The warning is skipped once the "hideRootDialog" preference is true.
            if (!prefs.getBoolean("hideRootDialog", false)) {
                RootWarningDialogFragment.newInstance()
                    .show(
                        supportFragmentManager,
                        RootWarningDialogFragment::class.java.simpleName
                    )
            }
        }
    }

    private fun checkForNewContacts() {
        Timber.d("Checking for newly found contacts")
        // The single true value only triggers the work: the user cache is read on a computation
        // thread, filtered by NewContactFilter and gathered into one list before switching to the
        // main thread.
        Observable.just(true)
            .subscribeOn(Schedulers.computation())
            .observeOn(Schedulers.computation())
            .flatMapIterable { SelrofenUser.getUserCacheList() }
            .filter(NewContactFilter)
            .toList()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Timber.i("Found ${it.size} new contacts")
                // A new-contacts banner is shown only when no banner at all is visible, so a
                // network banner blocks it; hideNetworkBanners calls this again once a network
                // banner goes away.
                if (it.isNotEmpty()) {
                    if (!bannerManager.isBannerVisible()) {
                        Timber.i("Showing contact found banner")
                        bannerManager.showBanner(ContactsFoundBannerStyle(this, it))
                    }
                } else {
                    // With no new contacts, a visible banner is passed to hideBanner with
                    // ContactsFoundBannerDismissCheck.
                    if (bannerManager.isBannerVisible()) {
                        bannerManager.hideBanner(ContactsFoundBannerDismissCheck)
                    }
                }
            }, { e ->
                Timber.e(e)
            })
            .disposeBy(activeUIBag)
    }

    private fun checkDialogs() {
        val prefs = SharedPreferencesHelper.getDefaultSharedPreferences(this)
        var updateRequired = prefs.getBoolean("update_required", false)
        // When the stored "update_version" is below the fixed number in this check, or absent so
        // the default -1 is read, all three update flags are cleared synchronously and no update
        // is treated as required.
        if (5960311 > prefs.getInt("update_version", -1)) {
            prefs.edit().putBoolean("update_available", false)
                .putBoolean("update_required", false)
                .putInt("update_version", -1)
                .commit()
            updateRequired = false
        }
        // A required update shows its dialog and returns, so no other notice from this method
        // appears on that resume.
        if (updateRequired) {
            UpdateDialogFragment.newInstance(true)
                .show(supportFragmentManager, null)
            return
        }
        // The optional update dialog appears only when flagged, not yet shown by this instance and
        // not already present under its tag.
        if (prefs.getBoolean("update_available", false)
            && !showedUpdateAvailableDialog
            && supportFragmentManager.findFragmentByTag(
                UpdateDialogFragment::class.java.simpleName
            ) == null
        ) {
            showedUpdateAvailableDialog = true
            UpdateDialogFragment.newInstance(false)
                .show(
                    supportFragmentManager,
                    UpdateDialogFragment::class.java.simpleName
                )
        }

        // The new-device notice is modal and its flag is cleared only when OK is pressed, so it
        // returns on each resume until acknowledged.
        if (prefs.getBoolean("new_device_added", false)) {
            showAlertDialog(
                title = getString(R.string.dialog_title_notice),
                message = getString(R.string.device_management_device_has_been_added),
                modal = true,
                positiveText = getString(android.R.string.ok),
                positiveClickListener = { _, _ ->
                    prefs.edit().putBoolean("new_device_added", false).commit()
                }
            )
        }

        // A non-empty server message is shown until OK is pressed; storing null for the key
        // removes it, so the dialog is not raised again.
        prefs.getString("server_message", null)?.let {
            if (it.isNotEmpty()) {
                showAlertDialog(
                    title = getString(R.string.dialog_title_server_message),
                    message = it,
                    modal = false,
                    positiveText = getString(android.R.string.ok),
                    positiveClickListener = { _, _ ->
                        prefs.edit().putString("server_message", null).commit()
                    }
                )
            }
        }

        // On Android 12 and later this explanation appears once: the flag is written before the
        // dialog, so closing it any way still counts as shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !prefs.getBoolean(
                PREF_SHOWED_CALL_STATE_PERMISSION_DIALOG, false
            )
        ) {
            prefs.edit().putBoolean(PREF_SHOWED_CALL_STATE_PERMISSION_DIALOG, true).commit()
            // The same listener serves both buttons: only the positive one requests
            // READ_PHONE_STATE, and both dismiss the dialog.
            val listener = DialogInterface.OnClickListener { dialogInterface, action ->
                if (action == DialogInterface.BUTTON_POSITIVE) {
                    PermissionManager.requestPermissions(
                        this, REQUEST_PERMISSION_PHONE_STATE,
                        arrayOf(Manifest.permission.READ_PHONE_STATE)
                    )
                }
                dialogInterface.dismiss()
            }
            showAlert(
                title = getString(R.string.permission_required),
                message = getString(
                    R.string.permission_call_state_required,
                    getString(R.string.app_name),
                    getString(R.string.app_name)
                ),
                modal = true,
                positiveText = getString(R.string.dialog_button_ok),
                positiveClickListener = listener,
                negativeText = getString(R.string.dialog_button_cancel),
                negativeClickListener = listener
            )
        }
    }

    private fun checkForRegistrationFlow() {
        val preferences = SharedPreferencesHelper.getDefaultSharedPreferences(this)

        // The steps form a chain where each launched screen returns early, so later steps wait for
        // a later onResume; GDPR consent comes first and onGDPRDialogDismissed re-enters the
        // chain.
        if (preferences.getBoolean("needsGDPRConsent", false)) {
            Timber.i("Launching GDPR consent dialog")
            GDPRConsentDialog.create().show(supportFragmentManager, null)
            return
        }
        if (preferences.getBoolean("idConnectRequired", false)) {
            Timber.i("Launching ID Connect because registration requires it")
            startActivity<AddIDConnectionActivity>()
            return
        }
        val showInviteScreen = preferences.getBoolean("showInviteScreen", false)
        val canInviteUsers = sessionManager.activeSession?.isAllowedToInvite ?: false
        // The invite screen needs both the preference and invite permission; when it is launched
        // the flag is left as is here, otherwise it is cleared so it is not checked again.
        if (showInviteScreen && canInviteUsers) {
            startActivity<InviteNewUsersActivity>()
            return
        } else {
            preferences.edit().putBoolean("showInviteScreen", false).commit()
        }

        // The coach-mark dialog is raised only when the tutorial preference allows it and no
        // instance is already showing under its tag.
        if (PreferenceUtil.shouldShowCoachMarksTutorial(this) && supportFragmentManager
                .findFragmentByTag(CoachMarksDialogFragment::class.java.simpleName) == null
        ) {
            CoachMarksDialogFragment.newInstance()
                .show(
                    supportFragmentManager,
                    CoachMarksDialogFragment::class.java.simpleName
                )
        }

        // Are we on a new device?
        val didSyncDB = preferences.getBoolean("didSyncDB", false)
        val deviceIsNew = preferences.getBoolean("device_is_new", false)
        // A new device that has not synced its database gets the new-device dialog, unless one is
        // already showing.
        if (deviceIsNew && !didSyncDB && supportFragmentManager.findFragmentByTag(
                NewDeviceDialogFragment::class.java.simpleName
            ) == null
        ) {
            NewDeviceDialogFragment.newInstance()
                .show(supportFragmentManager, NewDeviceDialogFragment::class.java.simpleName)
        }

        // Are we going through the new Pro registration flow?
        val isNewUser = preferences.getBoolean(PREF_IS_NEW_USER, false)

        // Any of the three flags resets all of them. For example, device_is_new true and didSyncDB
        // false shows the new-device dialog on this resume, then both flags are cleared, so the
        // next resume shows nothing.
        if (isNewUser || deviceIsNew || didSyncDB) {
            Timber.d("Resetting new user values")
            preferences.edit()
                .putBoolean(PREF_IS_NEW_USER, false)
                .putBoolean("device_is_new", false)
                .putBoolean(PREF_DID_SYNC_DB, false)
                .commit()

            // Completion of the new Pro registration is logged as an analytics event only for new
            // users.
            if (isNewUser) {
                val point = getString(R.string.countly_pro_registration_complete)
                SelrofenAnalytics.logEvent(point)
            }

            // The biometric offer follows any of these first-run cases, but only when the device
            // supports the biometric prompt or fingerprint.
            if (ContextUtils.canUseBiometricPrompt(this) || ContextUtils.canUseFingerprint(this)) {
                showEnableBiometricLogin()
            }
        }
    }

    private fun showEnableBiometricLogin() {
        // The biometric wording is used whenever the biometric prompt is available; otherwise
        // fingerprint wording is shown.
        val title = if (ContextUtils.canUseBiometricPrompt(this)) {
            getString(R.string.enable_authentication_biometric_title)
        } else {
            getString(R.string.enable_authentication_fingerprint_title)
        }

        val message = if (ContextUtils.canUseBiometricPrompt(this)) {
            getString(R.string.enable_authentication_biometric_message)
        } else {
            getString(R.string.enable_authentication_fingerprint_message)
        }

        // "Enable now" turns on both the authentication and fingerprint preferences with an
        // asynchronous apply; "Later" changes nothing, and the offer returns only when the
        // first-run flags are set again.
        showAlert(title = title,
            message = message,
            positiveText = getString(R.string.button_enable_now),
            modal = false,
            positiveClickListener = DialogInterface.OnClickListener { _, _ ->
                PreferenceManager.getDefaultSharedPreferences(this)
                    .edit()
                    .putBoolean(getString(R.string.pref_key_authentication), true)
                    .putBoolean(getString(R.string.pref_key_authentication_fingerprint), true)
                    .apply()
            },
            negativeText = getString(R.string.button_later),
            negativeClickListener = DialogInterface.OnClickListener { _, _ -> }
        )
    }

    /**
     * Handle the Logout button and show an alert if user is on call
     */
    private fun handleLogoutButtonClicked() {
        // With no active session nothing happens; otherwise the logout action is built for that
        // session and invoked as a function.
        App.appContext.sessionManager.activeSession?.let { session ->

            val launchLogoutDialog = {
                DashboardLogoutAction(this, session)()
            }

            // During a call the user must confirm first; the shared listener dismisses the dialog
            // for either button and logs out only on the positive one.
            if (session.callManager.isOnCall) {
                val listener = DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        launchLogoutDialog()
                    }
                }

                showAlertDialog(
                    title = getString(R.string.dialog_title_warning),
                    message = getString(R.string.call_message_disconnect),
                    modal = true,
                    positiveText = getString(R.string.dialog_button_ok),
                    positiveClickListener = listener,
                    negativeText = getString(R.string.dialog_button_cancel),
                    negativeClickListener = listener
                )
            } else {
                launchLogoutDialog.invoke()
            }
        }
    }

    /**
     * Handle the Invite button. Depends on a couple of things.
     * <ul>
     * <li>Whether the app is Pro or enterprise.</li>
     * <li>Whether the user is an admin or not (only applies to Pro)</li>
     * </ul>
     */
    private fun handleInviteButtonClicked() {
        // Messenger builds share an invite directly, Pro users with permission get the email
        // dialog, and the rest follow the config flag: 0 shows an admin-only notice, 1 and 2 share
        // with false and true; any other value does nothing.
        when {
            BuildUtils.isMessengerBuild() -> {
                // For Messenger, just open a share intent
                SelrofenEnterpriseUtil.shareInvite(this, false)
            }
            sessionManager.activeSession?.isAllowedToInvite == true -> {
                showProInviteDialog()
            }
            else -> {
                when (SelrofenConfig.inviteUserFlag.toInt()) {
                    0 -> {
                        showAlertDialog(
                            title = getString(R.string.dialog_title_notice),
                            message = getString(R.string.invite_user_admin_only),
                            modal = true
                        )
                    }
                    1 -> {
                        SelrofenEnterpriseUtil.shareInvite(this, false)
                    }
                    2 -> {
                        SelrofenEnterpriseUtil.shareInvite(this, true)
                    }
                }
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun handleAdminConsoleButtonClicked() {
        // Needs an active session; the token request runs on an io thread, and the progress dialog
        // appears on subscribe and is dismissed in both the success and error callbacks.
        val session = sessionManager.activeSession ?: return
        networkClient.selrofenRestAPI
            .getAdminConsoleToken(AdminConsoleTokenRequest(session.username))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnSubscribe { showProgressDialog() }
            .doOnError { e ->
                Timber.e(e)
            }
            .subscribe(
                { response ->
                    dismissProgressDialog()
                    // The console URL is built from the server base URL, the session appID and the
                    // returned token through the admin_console_url format string.
                    val adminConsoleUrl = getString(
                        R.string.admin_console_url,
                        networkClient.config.server.baseURL,
                        session.appID,
                        response.token
                    )
                    // The console opens, and its analytics event is logged, only when some
                    // activity can handle the view intent; otherwise nothing further happens.
                    Intent(Intent.ACTION_VIEW).apply {
                        data = Uri.parse(adminConsoleUrl)
                    }.let { intent ->
                        if (intent.resolveActivity(packageManager) != null) {
                            // Admin console opened - Countly event
                            SelrofenAnalytics.logEvent(getString(R.string.countly_opened_admin_console))
                            startActivity(intent)
                        }
                    }
                },
                { e ->
                    e.logNetworkError()
                    showToast(getString(R.string.api_error_network), 0)
                    dismissProgressDialog()
                }
            )
            .disposeBy(activeUIBag)
    }

    private fun handleCheckForUpdatesButtonClicked() {
        SelrofenUpdater.manuallyCheckForUpdates()
    }

    override fun onGDPRDialogDismissed() {
        val gdprNeeded = SharedPreferencesHelper.getDefaultSharedPreferences(this)
            .getBoolean("needsGDPRConsent", false)

        // A user who still has not consented cannot use the dashboard, so the activity finishes;
        // after consent the registration chain continues.
        if (gdprNeeded) {
            // If the person is still not consented, we finish the activity
            finish()
        } else if (!gdprNeeded) {
            // if it HAS been consented, we want to proceed to the next part of registration
            // as if onGDPRDialogDismissed was entered from onResume
            checkForRegistrationFlow()
        }
    }

    /**
     * Checks the selected tab. By default, although should not happen, defaults to the DMs list
     */
    private fun refreshSelectedTab() {
        // A missing extra reads as -1 and becomes DMs on Messenger builds, rooms otherwise; a null
        // intent leaves null, which falls to the DMs tab, as does any value other than
        // TAB_POSITION_ROOMS.
        var selectedTab = intent?.getIntExtra(EXTRA_SELECTED_TAB, -1)
        if (selectedTab != null && selectedTab == -1) {
            selectedTab = if (BuildUtils.isMessengerBuild()) TAB_POSITION_DMS else TAB_POSITION_ROOMS
        }

        val menuItemId = when (selectedTab) {
            TAB_POSITION_ROOMS -> R.id.tab_rooms
            else -> R.id.tab_dms
        }
        // Setting the selected item goes through the bottom navigation listener, which moves the
        // pager and sets the title.
        bottomNavigation.selectedItemId = menuItemId
    }

    /**
     * Show or hide the unread count badge on the matching bottom navigation tab
     */
    @SuppressLint("RestrictedApi")
    fun updateUnreadIndicator(roomType: SelrofenConvo.RoomType, unreadCount: Int) {
        // Secure rooms and group conversations share the rooms tab; every other type counts toward
        // the DMs tab. Each call overwrites that tab's number, so the latest call decides what is
        // shown.
        val position = when (roomType) {
            SelrofenConvo.RoomType.SECURE_ROOM,
            SelrofenConvo.RoomType.GROUP_CONVERSATION -> TAB_POSITION_ROOMS
            else -> TAB_POSITION_DMS
        }
        // A count of zero or below hides the badge and clears its number. For example,
        // GROUP_CONVERSATION with 3 shows 3 on the rooms tab in the regular badge color.
        val showDot = unreadCount > 0
        val tabId = if (position == TAB_POSITION_ROOMS) R.id.tab_rooms else R.id.tab_dms
        if (showDot) {
            val badge = bottomNavigation.getOrCreateBadge(tabId)
            badge.apply {
                isVisible = true
                number = unreadCount
                // Private chats use their own badge color attribute, so a DMs badge for them
                // differs from the one used for other room types.
                backgroundColor = if (roomType == SelrofenConvo.RoomType.PRIVATE_CHAT) {
                    ViewUtil.getAttributeColor(
                        this@DashboardListActivity,
                        R.attr.dashboard_message_private_count_circle_color
                    )
                } else {
                    ViewUtil.getAttributeColor(
                        this@DashboardListActivity,
                        R.attr.dashboard_message_count_circle_color
                    )
                }
                verticalOffset = 10
            }
        } else {
            val badge = bottomNavigation.getBadge(tabId)
            badge?.isVisible = false
            badge?.clearNumber()
        }
    }

    /*** Event Bus ***/

    @Subscribe
    internal fun handleNetworkManagementServiceEvent(event: NetworkManagementService.Event) {
        // Only a successful GET_NETWORK_INFO refreshes the drawer, on the UI thread because the
        // handler may be called off it.
        Timber.d("NetworkManagementService event success: ${event.success}")
        // Refresh the UI so that updated network info is shown
        if (event.success && event.opType == NetworkManagementService.OpTypes.GET_NETWORK_INFO) {
            runOnUiThread {
                refreshUI()
            }
        }
    }

    @Subscribe
    internal fun handleSearchContactServiceEvent(event: SearchContactService.Event) {
        // While the tablet's right sidebar is open the event is not handled here, leaving
        // searchingForUser and the progress dialog as they are.
        if (isTablet && drawerLayout.isDrawerOpen(GravityCompat.END)) {
            return
        }
        Timber.d("SearchContactService event success: ${event.success}")
        runOnUiThread {
            dismissProgressDialog()
            // A conversation opens only for a successful result of a search this activity started
            // and while still logged in; the flag is cleared after any handled event.
            if (event.success && searchingForUser && sessionManager.isLoggedIn()) {
                createConversation(event.result)
            }
            if (searchingForUser) {
                searchingForUser = false
            }
        }
    }

    @Subscribe
    internal fun handleContactsFoundNotificationEvent(event: ContactsFoundNotificationEvent) {
        // A contacts-found notification reruns the same banner check used in onStart.
        checkForNewContacts()
    }

    /*** Pro Invite ***/

    private fun showProInviteDialog() {
        // The shared text-input layout is inflated with no parent and switched to email input with
        // an email hint.
        val root =
            LayoutInflater.from(this).inflate(R.layout.dialog_text_input, null)

        val textInput = root.findViewById<AppCompatEditText>(R.id.text_input)
        textInput.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        root.findViewById<SecureTextInputLayout>(R.id.text_input_layout).hint =
            getString(R.string.hint_email_address)

        // The dialog cannot be cancelled by tapping outside; OK trims the address, shows progress
        // and sends a one-address invite whose result goes to the two handlers below.
        val inputDialog = AlertDialog.Builder(this)
            .setTitle(R.string.invite_user_enter_email)
            .setView(root)
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_button_ok) { _, _ ->
                val inviteEmail = textInput.text.toString().trim()
                showProgressDialog()
                networkClient.selrofenRestAPI
                    .inviteProUsers(InviteProUsersRequest(listOf(inviteEmail)))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                        { response -> handleProInviteResponse(inviteEmail, response) },
                        { error -> handleProInviteError(error) }
                    )
                    .disposeBy(activeUIBag)
            }
            .setNegativeButton(R.string.dialog_button_cancel) { _, _ -> }
            .show()

        // getButton returns the button only after show(), so it is disabled here, after the dialog
        // is built.
        val positiveButton = inputDialog.getButton(DialogInterface.BUTTON_POSITIVE)
        positiveButton.isEnabled = false

        // Only allow sending once an address has been entered
        textInput.textWatcher {
            afterTextChanged {
                positiveButton.isEnabled = !it.isNullOrBlank()
            }
        }
    }

    internal fun handleProInviteResponse(
        invitedEmail: String,
        response: InviteProUsersResponse
    ) {
        dismissProgressDialog()
        // An error code in the response is turned into user-facing text and shown.
        if (response.toSelrofenAPICode().isError()) {
            val errorText = SelrofenAPICode(response.apiCode).toString(this@DashboardListActivity)
            showError(errorText)
        } else {
            // Only one address is sent, so the first invited user is the one for this email.
            val user: InvitedUser = response.invitedUsers[0]
            // For an address that already has an account, the user can start a conversation, which
            // searches for it; searchForUser returns false for one of the user's own aliases,
            // shown as the invite-self error.
            if (user.existingUser) {
                showAlertDialog(
                    title = getString(R.string.dialog_title_notice),
                    message = getString(
                        R.string.invite_user_already_exists,
                        invitedEmail
                    ),
                    modal = false,
                    positiveText = getString(R.string.dialog_button_start_conversation),
                    positiveClickListener = { _, _ ->
                        showProgressDialog()
                        if (!searchForUser(invitedEmail)) {
                            dismissProgressDialog()
                            showError(getString(R.string.contacts_error_invite_self))
                        }
                    },
                    negativeText = getString(R.string.dialog_button_cancel),
                    negativeClickListener = { _, _ -> }
                )
            } else {
                showAlertDialog(
                    title = getString(R.string.dialog_title_success),
                    message = getString(
                        R.string.invite_user_success,
                        invitedEmail
                    ),
                    modal = false,
                    positiveText = getString(R.string.dialog_button_ok)
                )
            }
        }
    }

    /**
     * Network failures dismiss progress, log through logNetworkError and show a generic network
     * error.
     */
    internal fun handleProInviteError(error: Throwable) {
        dismissProgressDialog()
        error.logNetworkError()
        showError(getString(R.string.api_error_network))
    }

    /*** Util ***/

    /**
     * Whether or not we can chat with this user
     */
    private fun canChatWithUser(user: SelrofenUserInterface): Boolean {
        // Verification matters only when the mode is REQUIRED; for example, an unverified user
        // passes under any other mode, while a blocked user or the user themself never passes.
        val verified =
            SelrofenConfig.verificationMode != VerificationMode.REQUIRED || user.isVerified()
        return verified && !user.isBlocked && !user.isSelf
    }

    private fun searchForUser(email: String): Boolean {
        // First, make sure this isn't our own email address
        val selfUser =
            sessionManager.activeSession?.user
        // An email found among the active user's aliases stops the search and returns false,
        // without starting a server request.
        if (selfUser?.aliases()?.contains(email) == true) {
            return false
        }

        // Next, do a search on the server
        searchingForUser = true
        // The result arrives later as a SearchContactService event, where
        // handleSearchContactServiceEvent checks searchingForUser before opening a conversation.
        SearchContactService.findContact(this, email)
        return true
    }

    private fun createConversation(result: SearchResult) {
        val user = convertResult(result)

        // Users who fail canChatWithUser are dropped silently, with no conversation and no
        // message.
        if (!canChatWithUser(user)) {
            return
        }

        // Start the convo
        ConversationActivity.startConvo(this, user)
    }

    private fun convertResult(result: SearchResult): SelrofenUserInterface {
        // A known user is returned as stored; otherwise a new user is built from the alias, with
        // the username only when non-empty, plus the network ID and bot flag.
        var user = SelrofenUser.getUserWithServerIDHash(result.serverIDHash)
        if (user == null) {
            user = SelrofenUser.createNewUserWithAlias(result.alias)
            if (!result.username.isNullOrEmpty()) {
                user.setUserName(result.username)
            }
            user.setNetworkID(result.networkID)
            user.setIsBot(result.isBot)
        }
        return user
    }

    /**
     * Set the Room FAB.
     */
    override fun setRoomFAB(fab: View) {
        // The old weak reference is cleared before being replaced with one to the new FAB.
        roomFABReference.clear()
        roomFABReference = WeakReference(fab)
    }

    /**
     * Set the Create a chat FAB.
     */
    override fun setConvoFAB(fab: View) {
        chatFABReference.clear()
        chatFABReference = WeakReference(fab)
    }

    // Coachmarks Callbacks
    override fun startCoachMarks() {
        // The tutorial preference is turned off first so the tutorial is not offered again;
        // drawers close and the rooms tab is selected before the tour is built.
        PreferenceUtil.setShouldShowCoachMarksTutorial(this, false)
        drawerLayout.closeDrawers()
        bottomNavigation.selectedItemId = R.id.tab_rooms
        startSelrofenCoachmakrs()
    }

    private fun startSelrofenCoachmakrs() {
        val color = ViewUtil.getAttributeColor(this, R.attr.primary_7)

        val listItems = ArrayList<SelrofenCoachmarkItem>()
        // The bottom navigation's first child is its menu view, whose children are the tab buttons
        // in menu order: 0 is rooms and 1 is DMs.
        val roomsButton =
            (bottomNavigation.getChildAt(0) as BottomNavigationMenuView).getChildAt(0)
        listItems.add(
            SelrofenCoachmarkItem.DirectItem(
                targetView = WeakReference(roomsButton),
                title = getString(R.string.coachmarks_rooms),
                description = getString(R.string.coachmarks_rooms_text),
                targetViewBackgroundColor = color,
                arrowDirection = SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN
            )
        )
        // Points at the room FAB through its weak reference, which holds whatever setRoomFAB last
        // stored.
        listItems.add(
            SelrofenCoachmarkItem.DirectItem(
                targetView = roomFABReference,
                title = getString(R.string.coachmarks_create_room),
                description = getString(R.string.coachmarks_create_room_text),
                targetViewBackgroundColor = color,
                arrowDirection = SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN
            )
        )
        val dmsButton =
            (bottomNavigation.getChildAt(0) as BottomNavigationMenuView).getChildAt(1)
        listItems.add(
            SelrofenCoachmarkItem.DirectItem(
                targetView = WeakReference(dmsButton),
                title = getString(R.string.coachmarks_direct_messages),
                description = getString(R.string.coachmarks_conversations_text_direct_messages),
                targetViewBackgroundColor = color,
                arrowDirection = SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN
            )
        )
        // The create-direct-message step is an action item whose pre-action callback receives the
        // DMs tab button.
        listItems.add(
            SelrofenCoachmarkItem.ActionItem(
                title = getString(R.string.coachmarks_create_direct_message),
                description = getString(R.string.coachmarks_create_direct_message_text),
                anchorViewBackgroundColor = color,
                arrowDirection = SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN,
                preActionCallback = StartSelrofenCoachmarksCallback(this, dmsButton)
            )
        )
        // Phones have a third tab button for contacts; tablets have only two, so the contacts
        // toolbar menu item's view is used instead.
        val contactsButton = if ((bottomNavigation.getChildAt(0) as BottomNavigationMenuView).childCount > 2) {
            (bottomNavigation.getChildAt(0) as BottomNavigationMenuView).getChildAt(2)
        } else {
            findViewById<View>(R.id.contacts_item)
        }
        listItems.add(
            SelrofenCoachmarkItem.DirectItem(
                targetView = WeakReference(contactsButton),
                title = getString(R.string.coachmarks_contacts),
                description = getString(R.string.coachmarks_contacts_text),
                targetViewBackgroundColor = color,
                arrowDirection = SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN
            )
        )
        listItems.add(
            SelrofenCoachmarkItem.DirectItem(
                targetView = WeakReference(findViewById<View>(R.id.search_item)),
                title = getString(R.string.coachmarks_search),
                description = getString(R.string.coachmarks_search_text),
                targetViewBackgroundColor = color,
                arrowDirection = SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN
            )
        )
        listItems.add(
            SelrofenCoachmarkItem.DirectItem(
                targetView = WeakReference(toolbar.getChildAt(1)),
                title = getString(R.string.coachmarks_settings),
                description = getString(R.string.coachmarks_settings_text),
                targetViewBackgroundColor = color,
                arrowDirection = SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN
            )
        )

        val dialog = SelrofenCoachmarkDialog(listItems)
        dialog.listener = object : SelrofenCoachmarkListener {
            // Finishing the tour without skipping moves the pager to the DMs page; skipping
            // dismisses the dialog.
            override fun onDismissedCoachmark(skipped: Boolean) {
                if (!skipped) {
                    viewpager.currentItem = TAB_POSITION_DMS
                } else {
                    dialog.dismiss()
                }
            }
        }
        dialog.show(
            supportFragmentManager,
            SelrofenCoachmarkDialog::class.java.simpleName
        )
    }

    /**
     * Skipping logs an analytics event, turns the tutorial preference off and tells the user about
     * the skip.
     */
    override fun skipCoachMarks() {
        SelrofenAnalytics.logEvent(getString(R.string.countly_coachmarks_skipped))
        PreferenceUtil.setShouldShowCoachMarksTutorial(this, false)
        drawerLayout.closeDrawers()
        showAlertDialog(
            title = getString(R.string.coachmarks_skip_title),
            message = getString(R.string.coachmarks_skip_message)
        )
    }

    /**
     *  Find a reference to the currently shown [ConversationFragment] if the [DashboardListActivity] is
     *  in a Tablet.
     */
    override fun getSecondaryToolbarController(): Fragment? =
        supportFragmentManager.findFragmentByTag(SECONDARY_CONTROLLER_TAG)

    /**
     * Replace the contents of the details pane
     */
    private fun showDetailsFragment(detailFragment: Fragment) {
        // Phones have no details pane, so this does nothing there; on tablets the fragment is
        // tagged so getShownConversationId can find it, and the menu is rebuilt for the new
        // content.
        if (!isTablet) {
            return
        }

        supportFragmentManager.beginTransaction()
            .replace(
                R.id.details_container, detailFragment, SECONDARY_CONTROLLER_TAG
            )
            .commit()
        invalidateOptionsMenu()
    }

    /**
     * Show the given [Fragment] in the right sidebar and open it
     */
    internal fun showRightSidebarFragment(sidebarFragment: Fragment) {
        // Does nothing on phones. The replace is committed asynchronously, then the end drawer is
        // opened from code, which its locked-closed mode still allows.
        if (!isTablet) {
            return
        }

        supportFragmentManager.beginTransaction()
            .replace(
                R.id.rightSideBar,
                sidebarFragment,
                RIGHT_SIDEBAR_TAG
            ).commit()
        drawerLayout.openDrawer(GravityCompat.END)
    }

    /**
     * Close the right sidebar if it is showing a fragment of the given class.
     */
    private fun closeRightSidebarFragment(fragmentClass: Class<out BaseFragment>) {
        if (!isTablet) {
            return
        }
        // The drawer closes only if the tagged sidebar fragment is an instance of the given class;
        // no fragment counts as no match. Closing then removes the fragment through the drawer
        // listener.
        if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
            val sidebarStillShowingCreateConversation = supportFragmentManager
                .findFragmentByTag(RIGHT_SIDEBAR_TAG)
                .let(fragmentClass::isInstance)
            if (sidebarStillShowingCreateConversation) {
                drawerLayout.closeDrawer(GravityCompat.END)
            }
        }
    }

    override fun closeCreateConversationFlow() {
        // Closes the sidebar only while it still shows CreateConversationFragment.
        closeRightSidebarFragment(CreateConversationFragment::class.java)
    }

    override fun showConversation(
        vGroupId: String,
        messageId: String?,
        sharedText: String?,
        sharedUri: Uri?,
        newConvo: Boolean
    ) {
        if (isTablet) {
            // On tablets the same conversation is not reloaded unless a message ID is given;
            // unlike initializeUI, shared text or URI alone does not force a reload here.
            if (getShownConversationId() != vGroupId || messageId != null) {
                showConversationForTablet(vGroupId, messageId, sharedText, sharedUri, newConvo)
                // Close the right sidebar shortly after the conversation is shown
                if (drawerLayout.isDrawerOpen(GravityCompat.END)) {
                    // The sidebar is closed 100 ms later rather than at once, after the details
                    // pane has been replaced.
                    Handler(Looper.getMainLooper()).postDelayed(
                        drawerLayout::closeDrawers,
                        100
                    )
                }
            }
        } else {
            showConversationForPhone(vGroupId, messageId, sharedText, sharedUri, newConvo)
        }
    }

    private fun notifyShownConversation(vGroupId: String?) {
        if (isTablet) {
            // On tablets every list fragment is told which conversation is open, with null when
            // none is.
            supportFragmentManager.fragments.forEach { fragment ->
                if (fragment is DashboardListFragment) {
                    fragment.setSelectedConvo(vGroupId)
                }
            }
            if (PackageManagerUtil.checkIfRunningOnChromium(this)) {
                // On Chromium the task name becomes the base name plus the conversation name, for
                // example base name " - " name; a blank ID or an unnamed or unknown conversation
                // leaves just the base name.
                val title = vGroupId
                    ?.takeIf { it.isNotBlank() }
                    ?.let {
                        convoRepository.get(it)?.name
                    }

                val newTitle = if (title.isNullOrBlank()) {
                    getString(R.string.dashboard_task_name)
                } else {
                    getString(R.string.dashboard_task_name) + " - " + title
                }
                updateChromeTaskName(newTitle)
            }
        }
    }

    /**
     * Create a new [ConversationFragment] instance and open it up in the details pane
     *
     * @param vGroupId ID of conversation to load
     * @param newConvo Whether or not we're loading a brand new conversation. Passed to the
     *                  [ConversationFragment.newInstance] method
     */
    private fun showConversationForTablet(
        vGroupId: String,
        messageId: String? = null,
        sharedText: String? = null,
        sharedUri: Uri? = null,
        newConvo: Boolean = false,
    ) {
        Timber.d("Showing a new conversation instance for $vGroupId")

        // The bottom tab is switched to match the room type before the fragment is built: private
        // chats select DMs, every other type selects rooms.
        val conversationFragment =
            vGroupId.getRoomType().let { roomType ->
                when (roomType) {
                    SelrofenConvo.RoomType.PRIVATE_CHAT -> {
                        bottomNavigation.selectedItemId = R.id.tab_dms
                    }
                    else -> {
                        bottomNavigation.selectedItemId = R.id.tab_rooms
                    }
                }

                ConversationFragment.newInstance(
                    vGroupId, messageId,
                    sharedText, sharedUri, newConvo
                )
            }

        // The pane is replaced first, then the lists and task name are updated for the new ID.
        showDetailsFragment(conversationFragment)
        notifyShownConversation(vGroupId)
    }

    /**
     * Start the ConversationActivity if we are on a phone.
     */
    private fun showConversationForPhone(
        vGroupId: String,
        messageId: String? = null,
        sharedText: String? = null,
        sharedUri: Uri? = null,
        newConvo: Boolean
    ) {
        // If we're trying to escape the ContactsFragment and show a new convo, we need to switch back to the DM
        if (viewpager.currentItem == TAB_POSITION_DMS + 1) {
            when (SelrofenConvo.getRoomTypeForVGroupID(vGroupId)) {
                SelrofenConvo.RoomType.PRIVATE_CHAT -> {
                    // Private chat, switch us to the dashboard
                    viewpager.setCurrentItem(
                        TAB_POSITION_DMS,
                        false
                    )
                }
                else -> {
                    // Group Chat or Room, switch us back to Rooms
                    viewpager.setCurrentItem(
                        TAB_POSITION_ROOMS,
                        false
                    )
                }
            }
        }

        startActivity(ConversationActivity.intentFor(this, vGroupId, messageId, sharedText, sharedUri, newConvo))
    }

    override fun startRoomCreateFlow(
        roomType: SelrofenConvo.RoomType,
        showContactScreen: Boolean
    ) {
        // Private chats open the creation screen on phones and the creation fragment in the
        // sidebar on tablets.
        if (roomType == SelrofenConvo.RoomType.PRIVATE_CHAT) {
            if (!isTablet) {
                Intent(this, CreateConversationActivity::class.java).apply {
                    putExtra("roomType", roomType.value)
                    putExtra("showContactScreen", showContactScreen)
                }.run(::startActivity)
            } else {
                val createConversationFragment = CreateConversationFragment.newInstance(
                    roomType, showContactScreen
                )
                showRightSidebarFragment(createConversationFragment)
            }
        } else if (roomType == SelrofenConvo.RoomType.SECURE_ROOM && SelrofenConfig.canCreateRoom()) {
            showRoomCreationOptions()
        } else if (roomType == SelrofenConvo.RoomType.SECURE_ROOM) {
            if (!isTablet) {
                Intent(this, CreateConversationActivity::class.java).apply {
                    putExtra("roomType", SelrofenConvo.RoomType.GROUP_CONVERSATION.value)
                    putExtra("showContactScreen", showContactScreen)
                }.let(::startActivity)
            } else {
                val createConversationFragment =
                    CreateConversationFragment.newInstance(
                        SelrofenConvo.RoomType.GROUP_CONVERSATION,
                        showContactScreen
                    )
                showRightSidebarFragment(createConversationFragment)
            }
        }
    }

    override fun onContactsSelected(selectedUsers: List<SelrofenUserInterface>) {
        // Only the first selected user is used; an empty list does nothing, and the presenter
        // decides how the conversation is shown.
        selectedUsers.takeIf {
            it.isNotEmpty()
        }?.first()?.let { selectedUser ->
            presenter.showConversation(selectedUser)
        }
    }

    private fun startSearchFlow() {
        // Each search start is logged as an analytics event, then opens the search screen on
        // phones or the consolidated search in the tablet sidebar.
        val point = getString(R.string.countly_search_for_content)
        SelrofenAnalytics.logEvent(point)
        if (!isTablet) {
            startActivity<SearchActivity>()
        } else {
            val consolidatedSearchFragment = ConsolidatedSearchFragment.newInstance()
            showRightSidebarFragment(consolidatedSearchFragment)
        }
    }

    override fun getShownConversationId(): String? {
        // Always null on phones, and null on tablets when the details pane holds nothing or holds
        // something other than a ConversationFragment.
        if (!isTablet) {
            return null
        }

        return (supportFragmentManager.findFragmentByTag(SECONDARY_CONTROLLER_TAG) as? ConversationFragment)
            ?.vGroupID
    }

    private fun showRoomCreationOptions() {
        // Needs a live FAB with a context; otherwise no popup appears. Both options open the
        // creation flow in the sidebar on tablets or as an activity on phones.
        roomFABReference.get()?.let { fab ->
            fab.context?.let { context ->
                SmartOptionDialogBuilder()
                    .apply {
                        setPopupListener { _, _ -> }
                        addRoomCreationOption(
                            R.drawable.new_group_icon,
                            R.string.room_creation_new_group,
                            R.string.room_creation_group_message
                        ) {
                            if (isTablet) {
                                showRightSidebarFragment(
                                    CreateConversationFragment.newInstance(
                                        SelrofenConvo.RoomType.GROUP_CONVERSATION,
                                        false
                                    )
                                )
                            } else {
                                Intent(context, CreateConversationActivity::class.java).apply {
                                    putExtra("roomType", SelrofenConvo.RoomType.GROUP_CONVERSATION.value)
                                }.let(::startActivity)
                            }
                        }
                        addRoomCreationOption(
                            R.drawable.new_room_icon,
                            R.string.room_creation_new_room,
                            R.string.room_creation_room_message
                        ) {
                            if (isTablet) {
                                showRightSidebarFragment(
                                    CreateConversationFragment.newInstance(
                                        SelrofenConvo.RoomType.SECURE_ROOM,
                                        false
                                    )
                                )
                            } else {
                                Intent(context, CreateConversationActivity::class.java).apply {
                                    putExtra("roomType", SelrofenConvo.RoomType.SECURE_ROOM.value)
                                }.let(::startActivity)
                            }
                        }
                    }
                    .show(context, fab)
            }
        }
    }

    private fun refreshNetworkConnection(
        switchboardStatus: ConnectionStatus,
        loginState: LoginManager.LoginState,
        networkStatus: NetworkStatus
    ) {
        Timber.d(
            "Refreshing network banner visibility. switchboardStatus: ${switchboardStatus.name}  loginState: ${loginState.name}" +
                "  networkStatus: ${networkStatus.name}"
        )

        when {
            // Decided in order: CONNECTED hides the network banners; RECONNECTING always shows the
            // connecting banner; otherwise a disconnected login or network shows the offline
            // banner.
            switchboardStatus == ConnectionStatus.CONNECTED -> {
                hideNetworkBanners()
            }
            // For example, switchboard DISCONNECTED, login DISCONNECTED and network CONNECTED give
            // the recoverable offline banner, while network DISCONNECTED gives the non-recoverable
            // one.
            switchboardStatus != ConnectionStatus.RECONNECTING && (loginState == LoginManager.LoginState.DISCONNECTED || networkStatus == NetworkStatus.DISCONNECTED) -> {
                showOfflineBanner(networkStatus == NetworkStatus.CONNECTED)
            }
            else -> {
                showConnectingBanner()
            }
        }
    }

    private fun showOfflineBanner(recoverable: Boolean) {
        // The recoverable style is used when the device still has a network connection, the
        // non-recoverable one when it does not.
        val bannerStyle = if (recoverable) {
            NoInternetConnectionBanner(this)
        } else {
            NoRecoverableInternetConnectionBanner(
                this
            )
        }
        // showIfNotShown is used for network banners, so repeated status emissions show each style
        // without a second showBanner call.
        bannerManager.showIfNotShown(bannerStyle)
    }

    private fun showConnectingBanner() {
        bannerManager.showIfNotShown(NetworkConnectingBannerStyle(this))
    }

    private fun hideNetworkBanners() {
        // Only a banner of one of the three network styles is hidden; when one was, new contacts
        // are rechecked so a contacts banner held back by it can now appear.
        if (bannerManager.hideBannerIfMatchesStyle(
                NetworkConnectingBannerStyle::class.java,
                NoInternetConnectionBanner::class.java,
                NoRecoverableInternetConnectionBanner::class.java
            )
        ) {
            checkForNewContacts()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // On phones this stores null, so a restored phone instance has no saved conversation to
        // reopen.
        outState.putString(SELECTED_VGROUP_ID, getShownConversationId())
    }

    /**
     * These four helpers back the lazy properties at the top of the class and each return the
     * shared instance held by App.appContext.
     */
    private fun createAppClock() = App.appContext.appClock

    private fun createNetworkClient() = App.appContext.networkClient

    private fun createNetworkMonitor() = App.appContext.networkMonitor

    private fun createConvoRepository() = App.appContext.convoRepository
}
