package com.selrofen.enterprise.calling

import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.os.PowerManager
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.ViewStub
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.repository.ConvoRepository
import com.selrofen.calling.SelrofenCallEventListener
import com.selrofen.calling.SelrofenCallManager
import com.selrofen.calling.media.video.IVideoPlayer
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.contacts.ContactsFragment
import com.selrofen.enterprise.dialog.SmartOptionDialogBuilder
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.PackageManagerUtil
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.disposeBy
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import timber.log.Timber

class CallActivity : ValidSessionActivity(), SelrofenCallEventListener,
        ContactsFragment.OnContactsSelectedListener, IVideoPlayer.OnFrameChangedListener,
        CoachmarksHelper, CallerListFragment.Callback {

    /**
     * Throws if there is no active session, so login is checked in onCreate and onStart before
     * this is reached.
     */
    internal val callManager: SelrofenCallManager
        get() = App.appContext.sessionManager.activeSession!!.callManager

    private val convoRepository: ConvoRepository
        get() = App.appContext.convoRepository

    /**
     * The camera check runs once, on first access.
     */
    private val hasCamera: Boolean by lazy {
        PackageManagerUtil.checkIfCameraExists(this)
    }

    private val callerAdapter: CallerAdapter by lazy {
        CallerAdapter(this).apply {
            // Registers the diff callback for Caller items before the adapter is first used.
            typeDiffer[Caller::class.java] = CallerDiffUtil()
        }
    }

    private var proximityWakeLock: PowerManager.WakeLock? = null

    private lateinit var convo: SelrofenConvoInterface
    private var eventID: String? = null
    /**
     * Exposed as a plain field for Java callers.
     */
    @JvmField
    internal var joiningNewCall = false

    private var menu: Menu? = null

    private var lastSeenAudioOnlyState = false
    private var dismissedPoorConnectionBanner = false
    private var showedPresenterModeToast = false
    private var showedCoachMarksSkipDialog = false
    private var showingKickedDialog = false

    private var callerListFragmentSheet: BottomSheetDialog? = null
    private var bottomSheetDialogDismissible: SmartOptionDialogBuilder.Dialog? = null

    private var lastSeenUIUpdate: CallUIUpdate? = null
    private var updateDisposable: Disposable? = null

    private val callerComparator = CallerComparator()

    /*
     * Lifecycle methods.
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isTablet()) {
            setContentView(R.layout.layout_call_activity_tablet)
        } else {
            setContentView(R.layout.layout_call_activity)
        }

        // layoutResource must be set before inflate(), otherwise the stub has nothing to inflate.
        with(findViewById<ViewStub>(R.id.callButtonBarStub)) {
            layoutResource = R.layout.layout_call_button_bar
        }
        findViewById<ViewStub>(R.id.callButtonBarStub).inflate()

        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(
                    ViewUtil.getDrawable(
                            this@CallActivity,
                            R.drawable.chevron_down,
                            ViewUtil.getAttributeResID(this@CallActivity, R.attr.primary_1)))
        }

        // Checked after the layout and toolbar are set up but before callManager or the
        // conversation is touched.
        if (!App.appContext.sessionManager.isLoggedIn) {
            finish()
            return
        }

        // A missing extra returns without finish(), leaving convo uninitialized and the UI not set
        // up.
        val vgroupID = intent.getStringExtra("vGroupID") ?: run {
            Timber.e("Missing vGroupID")
            return
        }

        convoRepository.get(vgroupID)?.let {
            convo = it
            initializeUI()

            // Only connects on first creation; a recreated activity, for example after rotation,
            // does not reconnect.
            if (savedInstanceState == null) {
                if (App.appContext.networkMonitor.isConnected) {
                    connectToCall()
                } else {
                    showAlert(getString(R.string.dialog_title_network_error),
                            getString(R.string.error_meeting_already_ended_or_connectivity_issue),
                            true,
                            getString(R.string.dialog_button_ok),
                            DialogInterface.OnClickListener { dialog, _ ->
                                dialog.dismiss()
                                finish()
                            })
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_call_activity, menu)
        this.menu = menu

        refreshSwitchCameraMenuItem()
        refreshAudioModeMenuItem()

        val calleeItem = menu.findItem(R.id.menu_audio_mode)
        calleeItem?.isVisible = true

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.menu_audio_mode -> {
                showAudioModeSelection()
                true
            }
            R.id.menu_show_calling_modes -> {
                showCallModeSelection()
                true
            }
            R.id.menu_switch_camera -> {
                Timber.i("Switching camera source from toolbar menu")
                callManager.activeCall?.state?.selfParticipant?.videoStreamer?.switchSources()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun refreshSwitchCameraMenuItem() {
        val menu = menu?.findItem(R.id.menu_switch_camera) ?: return

        val cameraIsStreaming = callManager.activeCall != null
        // A null self participant counts as no video, so the menu item is hidden.
        val hasVideo = callManager.activeCall?.state?.selfParticipant?.isVideoMuted == false

        menu.isVisible = cameraIsStreaming && hasVideo

        // XXX tint icon, better way to do this?
        val iconTint = ViewUtil.getAttributeColor(this, R.attr.header_p2)
        menu.icon?.colorFilter = PorterDuffColorFilter(iconTint, PorterDuff.Mode.SRC_ATOP)
    }

    private fun refreshAudioModeMenuItem() {
        val menu = menu ?: return
        val item = menu.findItem(R.id.menu_show_calling_modes)

        // The calling-modes item is always hidden; audio mode is reached through menu_audio_mode,
        // which onCreateOptionsMenu always shows.
        item?.isVisible = false

        // XXX tint icon, better way to do this?
        val iconTint = ViewUtil.getAttributeColor(this, R.attr.header_p2)
        item?.icon?.colorFilter = PorterDuffColorFilter(iconTint, PorterDuff.Mode.SRC_ATOP)

        // set the correct item as selected
        val currentAudioMode = callManager.activeCall?.state?.audioMode
        // Options are refreshed only when the call reports an audio mode.
        if (currentAudioMode != null) {
            refreshAudioModeOptions(true, currentAudioMode)
        }
    }

    /**
     * Order matters: an open contacts picker is closed first, then leaving is blocked while
     * reauthentication was bypassed, then picture-in-picture is tried. Only if all of these fall
     * through does the default back handling run.
     */
    override fun onBackPressed() {
        if (supportFragmentManager.findFragmentByTag(ContactsFragment::class.simpleName) != null) {
            supportFragmentManager.popBackStack()
            return
        }
        if (ValidSessionActivity.didBypassReauthentication) {
            showToast(getString(R.string.message_requires_auth), Toast.LENGTH_SHORT)
            return
        }

        // If picture-in-picture is entered, the activity is not finished.
        if (PreferenceUtil.enableCallingPiP(this) && enterPiPModeIfAvailable()) {
            return
        }

        super.onBackPressed()
    }

    /**
     * With reauthentication enabled and the app returning from the background,
     * bypassReauthentication is set before super.onStart() runs and didBypassReauthentication only
     * after it. onBackPressed reads didBypassReauthentication and then refuses to leave, showing a
     * toast instead.
     */
    override fun onStart() {
        val userAuthentication = PreferenceUtil.isAuthenticationEnabled(this) && sessionManager.needsUserAuthentication()
        val wasBackground = lifecycleMonitor.wasBackground()

        if (wasBackground && userAuthentication) {
            Timber.d("Setting bypassReauthentication true")
            ValidSessionActivity.bypassReauthentication = true
        }

        super.onStart()

        if (wasBackground && userAuthentication) {
            Timber.d("Setting didBypassReauthentication true")
            ValidSessionActivity.didBypassReauthentication = true
        }

        if (!App.appContext.sessionManager.isLoggedIn) {
            finish()
            return
        }

        App.subscribe(this)
        callerAdapter.start()
        callManager.setActiveCallEventListener(this)

        // Polls once a second on the computation scheduler and sets the subtitle on the main
        // thread. It emits only while there is an active call with a self participant, and is
        // disposed through activeUIBag.
        Observable.interval(1, TimeUnit.SECONDS, Schedulers.computation())
                .filter { callManager.activeCall != null }
                .map { callManager.activeCall!!.state }
                .filter { it.selfParticipant != null }
                .map { it.selfParticipant.toString() }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { text ->
                    findViewById<Toolbar>(R.id.toolbar).subtitle = text
                }.disposeBy(activeUIBag)

        initStateUpdateListener()
    }

    override fun onResume() {
        super.onResume()
        // The proximity wake lock is only toggled between onResume and onPause.
        enableProximitySensor(true)
    }

    override fun onPause() {
        super.onPause()
        enableProximitySensor(false)
    }

    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
        callerAdapter.stop()
        callManager.setActiveCallEventListener(null)

        // `== false` leaves the stream running when there is no call or no self participant.
        if (callManager.activeCall?.state?.selfParticipant?.isVideoMuted == false) {
            callManager.activeCall?.stopVideoStream()
        }

        updateDisposable?.dispose()
        bottomSheetDialogDismissible?.dismiss()
        callerListFragmentSheet?.dismiss()

        if (isTablet()) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.END)
        }
    }

    /**
     * Replaces the stored intent so later reads of its extras see the new call request.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent ?: return
        Timber.i("Received a new intent")
        setIntent(intent)
        connectToCall()
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()

        if (PreferenceUtil.enableCallingPiP(this)) {
            enterPiPModeIfAvailable()
        }
    }

    companion object {
        private const val INTENT_EXTRA_EVENT_ID = "eventID"
        private const val INTENT_EXTRA_ANSWER_PENDING_CALL = "answerPendingCall"
        private const val INTENT_EXTRA_START_NEW_CALL = "startNewCall"
        private const val REQUEST_PERMISSION_PHONE_STATE = 1000
        private const val REQUEST_PERMISSION_AUDIO = 1010
        private const val REQUEST_PERMISSION_AUDIO_LIVE = 1011
        private const val REQUEST_PERMISSION_VIDEO = 1020
        private const val REQUEST_PERMISSION_VIDEO_LIVE = 1021
    }
}
