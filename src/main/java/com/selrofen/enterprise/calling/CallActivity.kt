/*
 * Runs the in-call screen: it connects the session's call manager to the conversation named in the
 * launching intent, then redraws itself as the call changes. connectToCall checks permissions and
 * blocking conditions, sets the call manager's options and either starts ConnectToCallTask on a
 * new thread or handles a call that is already going. Lifecycle events come back through the
 * SelrofenCallEventListener callbacks. Each CallState from the active call's stateUpdates is
 * turned into a CallUIUpdate off the main thread and applied on the main thread by
 * processCallUIUpdate. The fields menu, lastSeenUIUpdate, eventID, joiningNewCall and
 * showingKickedDialog link the connect, disconnect, error and end paths. onStart registers the
 * listener and the state subscription and onStop removes them, so updates are applied only while
 * the screen is started.
 */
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
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.widget.Button
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selrofen.enterprise.util.getVisible
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.views.AdvancedRecyclerView
import android.Manifest
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.View
import android.view.WindowManager
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lanbetro.config.SelrofenConfig
import com.selrofen.enterprise.customviews.SuppressedLinearLayoutManager
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.helpers.PermissionManager
import kotlinx.android.synthetic.main.activity_call.*
import org.jetbrains.anko.backgroundColor
import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.RECORD_AUDIO
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.selrofen.calling.CallError
import com.selrofen.calling.VERBOSE_LOGGING
import com.selrofen.enterprise.util.BuildUtils
import android.os.Handler
import android.widget.TextView
import com.selrofen.calling.connection.CallState
import com.selrofen.calling.media.audio.AudioMode
import org.jetbrains.anko.childrenSequence
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.selrofen.calling.participant.PopcornParticipant
import com.selrofen.enterprise.customviews.PinchToZoomLayout
import org.jetbrains.anko.imageResource
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.graphics.drawable.Icon
import android.util.Rational
import com.selrofen.enterprise.notifications.CallActionReceiver
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenUser
import io.reactivex.rxjava3.core.Single
import android.view.LayoutInflater
import android.widget.ProgressBar
import com.selrofen.enterprise.util.visible
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkDialog
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkItem
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkListener
import java.lang.ref.WeakReference
import kotlin.math.min
import androidx.core.view.GravityCompat
import androidx.lifecycle.Lifecycle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.selrofen.analytics.SelrofenAnalytics
import org.greenrobot.eventbus.Subscribe

/**
 * Acts at once as the call event listener, the contact picker's result target, the frame size
 * listener of the video shown large, the coachmark host and the caller list fragment's callback.
 * All of them meet on the same views and fields below.
 */
class CallActivity : ValidSessionActivity(), SelrofenCallEventListener,
        ContactsFragment.OnContactsSelectedListener, IVideoPlayer.OnFrameChangedListener,
        CoachmarksHelper, CallerListFragment.Callback {

    /**
     * The getter re-reads the active session on every access, so two reads in one method can see
     * different calls. The !! throws when no session is active, so onCreate and onStart check the
     * login state before any code here uses it.
     */
    internal val callManager: SelrofenCallManager
        get() = App.appContext.sessionManager.activeSession!!.callManager

    /**
     * Read on every access rather than cached. connectToCall uses it to look up the conversation
     * by vGroupID.
     */
    private val convoRepository: ConvoRepository
        get() = App.appContext.convoRepository

    /**
     * Evaluated once, on first use. FEATURE_CAMERA_ANY counts front, back and external cameras, so
     * a device with only one kind of camera still counts as having one.
     */
    private val hasCamera by lazy {
        packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

    /**
     * Built on first use and then shared by the caller list. It gets a reference to the hasCamera
     * property rather than its value, so the adapter reads the lazy flag only when it evaluates
     * that reference.
     */
    private val callerAdapter by lazy {
        CallerAdapter(this, this::hasCamera)
    }

    /**
     * Created once by enableProximitySensor and then reused by later enable and disable calls. It
     * stays null on devices that don't support the proximity wake lock level.
     */
    private var proximityWakeLock: PowerManager.WakeLock? = null

    /**
     * Set in onCreate only when the repository finds the vGroupID, and replaced by
     * connectToCall(true). initializeUI and the show*UI methods read it, so they must not run
     * before it is assigned.
     */
    internal lateinit var convo: SelrofenConvoInterface
    /**
     * Taken from the CallState in showConnectedUI. handleCallEndedEvent acts only on end events
     * whose eventID equals this value, so end events for other calls are dropped.
     */
    private var eventID: String? = null
    /**
     * Set when the user confirms leaving the current call for another one. onCallDisconnected then
     * clears it and reconnects with the conversation from the newest intent, instead of finishing
     * the screen.
     */
    @JvmField
    internal var joiningNewCall = false

    /**
     * Saved in onCreateOptionsMenu. Until then, the refresh methods that read it return or do
     * nothing.
     */
    private var menu: Menu? = null

    /**
     * Holds the audio-only setting last applied. connectToCall seeds it from the preference.
     * processCallUIUpdate updates it, and when an update's audioOnlyMode differs from it, the
     * whole active-call layout is redrawn.
     */
    private var lastSeenAudioOnlyState = false
    /**
     * Set when the user closes the poor connection banner, which keeps the banner hidden while
     * bandwidth stays low. It is cleared once bandwidth rises above 1.
     */
    private var dismissedPoorConnectionBanner = false
    /**
     * Keeps the presenter mode toast to one showing for each instance of this screen.
     */
    private var showedPresenterModeToast = false
    internal var showedCoachMarksSkipDialog = false
    /**
     * Set by showCallErrorDialog. Once it is set, onCallDisconnected neither shows its own error
     * dialog nor finishes, so the dialog already on screen decides when the screen closes.
     */
    private var showingKickedDialog = false

    /**
     * The caller list bottom sheet on phones. After it is first created it is kept, and later
     * opens call show() on the same dialog.
     */
    private var callerListFragmentSheet: BottomSheetDialog? = null
    /**
     * The option sheet currently open, if any. While it is non-null, each show* method for a sheet
     * returns at once, so only one sheet can be open. Each sheet's dismiss listener sets it back
     * to null.
     */
    private var bottomSheetDialogDismissible: SmartOptionDialogBuilder.Dialog? = null

    /**
     * The last update that processCallUIUpdate applied. The tablet drawer and the phone sheet
     * replay it when they open, so the caller list is filled before the next state arrives.
     */
    private var lastSeenUIUpdate: CallUIUpdate? = null
    /**
     * The subscription to the active call's stateUpdates. initStateUpdateListener won't start a
     * second one while this one is live, and onStop and onCallDisconnected dispose it.
     */
    var updateDisposable: Disposable? = null

    /**
     * A single comparator instance, reused to sort the callers of every mapped update.
     */
    private val callerComparator = CallerComparator()

    /*
     * Lifecycle methods.
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        // Tablets get a layout with a side drawer for the caller list. Other code checks isTablet
        // before touching drawerLayout or the sidebar.
        super.onCreate(savedInstanceState)
        if (isTablet) {
            setContentView(R.layout.layout_call_activity_tablet)
        } else {
            setContentView(R.layout.layout_call_activity)
        }

        // The stub's layout has to be set before inflating it. Inflating puts the button bar in
        // the stub's place, and initializeUI's click listeners need the call buttons that the bar
        // holds.
        with(findViewById<ViewStub>(R.id.callButtonBarStub)) {
            layoutResource = R.layout.layout_call_button_bar
        }
        findViewById<ViewStub>(R.id.callButtonBarStub).inflate()

        // Pressing the chevron home indicator goes through onOptionsItemSelected to onBackPressed,
        // so it follows the same rules as the back button. The icon is tinted with the primary_1
        // theme attribute.
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(
                    ViewUtil.getDrawable(
                            this@CallActivity,
                            R.drawable.chevron_down,
                            ViewUtil.getAttributeResID(this@CallActivity, R.attr.primary_1)))
        }

        // This check runs after the layout is set but before the call manager is used, because the
        // callManager getter throws without an active session.
        if (!App.appContext.sessionManager.isLoggedIn()) {
            finish()
            return
        }

        // Same key as KEY_VGROUP_ID. Without this extra the method logs and returns, and no UI
        // setup or connection happens.
        val vgroupID = intent.getStringExtra("vGroupID") ?: run {
            Timber.e("Missing vGroupID")
            return
        }

        // If the conversation is unknown to the repository, nothing inside this block runs.
        convoRepository.get(vgroupID)?.let {
            convo = it
            initializeUI()

            // A connection is started only on a fresh creation. After a recreation with saved
            // state, no new connect begins, and onStart subscribes again to whatever call the
            // manager holds.
            if (savedInstanceState == null) {
                // When offline, the only way out of the alert is its OK button, which closes the
                // screen.
                if (App.appContext.networkMonitor.isConnected()) {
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

    /**
     * The menu is saved before the refresh calls, because they read the field and do nothing while
     * it is null.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_call_activity, menu)
        this.menu = menu

        // The switch-camera item is shown only when the own video is on. The calling-modes item is
        // hidden, and the audio mode icon is set to match the current mode.
        refreshSwitchCameraMenuItem()
        refreshAudioModeMenuItem()

        val audioModeItem = menu.findItem(R.id.menu_audio_mode)
        // This makes the audio mode item visible even when there is no active call. Without an
        // active call, refreshAudioModeMenuItem doesn't touch it.
        audioModeItem?.isVisible = true

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Home, audio mode, calling modes and switch camera are handled here and return true. Any
     * other item goes to the base class.
     */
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
            // The null-safe chain makes this a no-op when there is no call, no self participant or
            // no video streamer.
            R.id.menu_switch_camera -> {
                Timber.i("Switching camera source from toolbar menu")
                callManager.activeCall?.state?.selfParticipant?.videoStreamer?.switchSources()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Does nothing until the menu exists. The item shows only when there is an active call and the
     * own video is not muted.
     */
    private fun refreshSwitchCameraMenuItem() {
        val switchCameraItem = menu?.findItem(R.id.menu_switch_camera) ?: return

        val cameraIsStreaming = callManager.activeCall != null
        // The comparison with false counts a missing call or self participant as having no video.
        // With the equality check, null is never equal to false.
        val hasVideo = callManager.activeCall?.state?.selfParticipant?.isVideoMuted == false

        switchCameraItem.isVisible = cameraIsStreaming && hasVideo

        // XXX tint icon, better way to do this?
        val iconTint = ViewUtil.getAttributeColor(this, R.attr.header_p2)
        // The tint is applied again on every refresh, using the header_p2 theme attribute color
        // with SRC_ATOP.
        switchCameraItem.icon?.colorFilter = PorterDuffColorFilter(iconTint, PorterDuff.Mode.SRC_ATOP)
    }

    /**
     * The calling-modes item is hidden every time this runs. The calling modes stay reachable
     * through the More sheet.
     */
    private fun refreshAudioModeMenuItem() {
        val menu = menu ?: return
        val item = menu.findItem(R.id.menu_show_calling_modes)

        item?.isVisible = false

        // XXX tint icon, better way to do this?
        val iconTint = ViewUtil.getAttributeColor(this, R.attr.header_p2)
        item?.icon?.colorFilter = PorterDuffColorFilter(iconTint, PorterDuff.Mode.SRC_ATOP)

        // set the correct item as selected
        val currentAudioMode = callManager.activeCall?.state?.audioMode
        // Without an active call or audio mode, the audio mode item keeps whatever icon and
        // visibility it had.
        if (currentAudioMode != null) {
            refreshAudioModeOptions(true, currentAudioMode)
        }
    }

    /**
     * The checks run in order. An open contact picker is closed first. Next, leaving is blocked
     * while reauthentication was bypassed. Then picture-in-picture is tried, and only if none of
     * these apply does back run normally.
     */
    override fun onBackPressed() {
        // The picker is added in initializeUI under its simple class name as its tag, and popping
        // the back stack removes it.
        if (supportFragmentManager.findFragmentByTag(ContactsFragment::class.simpleName) != null) {
            supportFragmentManager.popBackStack()
            return
        }
        // Set in onStart when the app came back from the background and authentication was
        // required. The add-to-call button checks it as well.
        if (ValidSessionActivity.didBypassReauthentication) {
            showToast(getString(R.string.message_requires_auth), Toast.LENGTH_SHORT)
            return
        }

        // If entering picture-in-picture fails or isn't available, back goes on to the default
        // handling and leaves the screen.
        if (PreferenceUtil.enableCallingPiP(this) && enterPiPModeIfAvailable()) {
            return
        }

        super.onBackPressed()
    }

    /**
     * Both bypass flags are set only when the app was in the background and authentication is
     * needed. bypassReauthentication is set before super.onStart and didBypassReauthentication
     * after it.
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

        // The login check comes after super.onStart and before any code that reaches the call
        // manager.
        if (!App.appContext.sessionManager.isLoggedIn()) {
            finish()
            return
        }

        // Each of these three registrations is undone in onStop. App.subscribe is what lets
        // handleCallEndedEvent receive its sticky end events.
        App.subscribe(this)
        callerAdapter.start()
        callManager.setActiveCallEventListener(this)

        // Polls once a second on the computation scheduler and sets the subtitle on the main
        // thread. It emits only while there is an active call with a self participant, and is
        // disposed through activeUIBag. The active call is read once per tick, so a call ending
        // meanwhile only skips that tick.
        Observable.interval(1, TimeUnit.SECONDS, Schedulers.computation())
                .flatMapIterable { listOfNotNull(callManager.activeCall?.state) }
                .filter { it.selfParticipant != null }
                .map(ElapsedTimeFormatter)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { text ->
                    findViewById<Toolbar>(R.id.toolbar).subtitle = text
                }.disposeBy(activeUIBag)

        // When no call is active yet, this returns without subscribing.
        initStateUpdateListener()
    }

    /**
     * The proximity wake lock is held only while the screen is resumed. onPause releases it.
     */
    override fun onResume() {
        super.onResume()
        enableProximitySensor(true)
    }

    override fun onPause() {
        super.onPause()
        enableProximitySensor(false)
    }

    /**
     * Undoes what onStart registered, so no callbacks or state updates reach the screen while it
     * is stopped.
     */
    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
        callerAdapter.stop()
        callManager.setActiveCallEventListener(null)

        // The own video stream is stopped only when it is running, so the camera does not keep
        // streaming while the screen is stopped.
        if (callManager.activeCall?.state?.selfParticipant?.isVideoMuted == false) {
            callManager.activeCall?.stopVideoStream()
        }

        // Disposing lets initStateUpdateListener start a new subscription on the next onStart,
        // because it checks isDisposed.
        updateDisposable?.dispose()
        bottomSheetDialogDismissible?.dismiss()
        callerListFragmentSheet?.dismiss()

        // The tablet caller list drawer is closed, so it is shut when the screen comes back.
        if (isTablet) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(Gravity.END)
        }
    }

    /**
     * Replaces the stored intent so later reads of its extras see the new call request. With no
     * call ongoing, the conversation is taken from it too; during a call it changes only once the
     * user confirms leaving that call.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        intent ?: return
        Timber.i("Received a new intent")
        setIntent(intent)
        // With a call ongoing, connectToCall either returns at once for the same call or asks
        // before switching. Confirming sets joiningNewCall, and onCallDisconnected then calls
        // connectToCall(true).
        connectToCall(!callManager.isOnCall)
    }

    /**
     * Runs when the user leaves through Home or the app switcher. The result of entering
     * picture-in-picture is ignored here, unlike in onBackPressed.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()

        if (PreferenceUtil.enableCallingPiP(this)) {
            enterPiPModeIfAvailable()
        }
    }

    /**
     * The private REQUEST_* codes share their values with the public *_REQ codes, and
     * onRequestPermissionsResult matches on the public names. For example,
     * REQUEST_PERMISSION_PHONE_STATE (1000) is handled as FULL_AUDIO_PERMISSION_REQ, so granting
     * phone state retries connectToCall.
     */
    companion object {
        private const val INTENT_EXTRA_EVENT_ID = "eventID"
        private const val INTENT_EXTRA_ANSWER_PENDING_CALL = "answerPendingCall"
        private const val INTENT_EXTRA_START_NEW_CALL = "startNewCall"
        private const val REQUEST_PERMISSION_PHONE_STATE = 1000
        private const val REQUEST_PERMISSION_AUDIO = 1010
        private const val REQUEST_PERMISSION_AUDIO_LIVE = 1011
        private const val REQUEST_PERMISSION_VIDEO = 1020
        private const val REQUEST_PERMISSION_VIDEO_LIVE = 1021

        const val FULL_AUDIO_PERMISSION_REQ = 1000
        const val OUTGOING_AUDIO_PERMISSION_REQ = 1010
        const val LIVE_AUDIO_PERMISSION_ENABLE_REQ = 1011
        const val FULL_VIDEO_PERMISSION_REQ = 1020
        const val STREAM_VIDEO_PERMISSION_REQ = 1021

        /**
         * Both intents and the reading code use the KEY_* extras. SINGLE_TOP together with
         * REORDER_TO_FRONT makes an existing instance come forward and receive onNewIntent,
         * instead of a second call screen being created. NEW_TASK lets contexts that are not
         * activities start it.
         */
        private fun intentFor(context: Context, vGroupID: String, answerPendingCall: Boolean, startNewCall: Boolean, eventID: String?): Intent {
            return Intent(context, CallActivity::class.java).apply {
                putExtra(KEY_VGROUP_ID, vGroupID)
                putExtra(KEY_ANSWER_PENDING_CALL, answerPendingCall)
                putExtra(KEY_START_NEW_CALL, startNewCall)
                putExtra(KEY_EVENT_ID, eventID)
                flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
            }
        }

        /**
         * Answering sets only answerPendingCall. connectToCall then shows the switch confirmation
         * if another call is already active.
         */
        @JvmStatic
        fun intentForAnswerCall(context: Context, vGroupID: String) = intentFor(context, vGroupID, true, false, null)

        /**
         * Starting a new call sets only startNewCall and passes no event ID.
         */
        @JvmStatic
        fun intentForNewCall(context: Context, vGroupID: String) = intentFor(context, vGroupID, false, true, null)

        /**
         * Joining passes the event ID. connectToCall compares it with the active call's event ID
         * to tell the same call from a different one.
         */
        @JvmStatic
        fun intentForJoinCall(context: Context, vGroupID: String, eventID: String) = intentFor(context, vGroupID, false, false, eventID)

        /**
         * These values equal the literal extra names read in onCreate and connectToCall, so
         * intents built here are read correctly there.
         */
        const val KEY_VGROUP_ID = "vGroupID"
        const val KEY_ANSWER_PENDING_CALL = "answerPendingCall"
        const val KEY_START_NEW_CALL = "startNewCall"
        const val KEY_EVENT_ID = "eventID"
    }

    // Hides the call controls in picture-in-picture mode and shows them again when leaving it.
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            findViewById<Toolbar>(R.id.toolbar).setVisible(false)
            // The controls are toggled only when the status layout is hidden, which means the
            // active-call layout is on screen. During the connecting or missed status, the show*UI
            // methods have already hidden them, and they stay hidden.
            if (!findViewById<ConstraintLayout>(R.id.callStatusLayout).getVisible()) {
                findViewById<ImageView>(R.id.callingWatermark).setVisible(false)
                findViewById<ConstraintLayout>(R.id.callButtonContainer).setVisible(false)
                findViewById<AdvancedRecyclerView>(R.id.callerList).setVisible(false)
            }
        } else {
            findViewById<Toolbar>(R.id.toolbar).setVisible(true)
            if (!findViewById<ConstraintLayout>(R.id.callStatusLayout).getVisible()) {
                findViewById<ImageView>(R.id.callingWatermark).setVisible(true)
                findViewById<ConstraintLayout>(R.id.callButtonContainer).setVisible(true)
                findViewById<AdvancedRecyclerView>(R.id.callerList).setVisible(true)
            }
        }
    }

    // Routes permission results back into the call flow.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // On the main thread runOnUiThread runs the block at once, so the handling is done before
        // super is called.
        runOnUiThread {
            // An empty grantResults means the request was cancelled, so it does not count as
            // granted.
            val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            // A code not listed here is only passed to super.
            when (requestCode) {
                // The connect-time codes retry the whole connect flow when granted. When denied, a
                // dialog offers Settings, and either of its buttons closes the screen.
                FULL_VIDEO_PERMISSION_REQ, FULL_AUDIO_PERMISSION_REQ, OUTGOING_AUDIO_PERMISSION_REQ -> {
                    if (granted) {
                        connectToCall()
                    } else {
                        showPermissionRequiredDialog(true, true)
                    }
                }
                // A grant replays the audio button click, so that button's broadcast and mute
                // checks run again with the permission now in place.
                LIVE_AUDIO_PERMISSION_ENABLE_REQ -> {
                    if (granted) {
                        findViewById<Button>(R.id.callButtonAudioEnable).performClick()
                    } else {
                        showPermissionRequiredDialog(false, false)
                    }
                }
                // Works the same way as the audio case, for the video button and its admin and
                // camera checks.
                STREAM_VIDEO_PERMISSION_REQ -> {
                    if (granted) {
                        findViewById<Button>(R.id.callButtonVideoEnable).performClick()
                    } else {
                        showPermissionRequiredDialog(false, false)
                    }
                }
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Requires convo to be assigned. It sets up the window, the caller list, all button listeners
     * and the fixed overlay positions inside the large caller view.
     */
    private fun initializeUI() {
        // These flags let the call screen show over the lock screen, turn the display on and keep
        // it from sleeping while the screen is shown.
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        supportActionBar?.setTitle(convo.name)

        // The task name shown for the screen is built from the call_task_name string and the
        // conversation name.
        updateChromeTaskName(getString(R.string.call_task_name, convo.name))

        // The caller list scrolls horizontally and uses the adapter shared with
        // processCallUIUpdate.
        val layoutManager = SuppressedLinearLayoutManager(
            callerList.context,
            RecyclerView.HORIZONTAL,
            false
        )
        callerList.apply {
            setLayoutManager(layoutManager)
            adapter = callerAdapter
            setHasFixedSize(true)
            setItemViewCacheSize(-1)
        }

        // A one-to-one chat shows the other user's name. Any other conversation shows the generic
        // meeting-started text.
        callStatusTitleText.text = if (convo.isPrivateChat) convo.oneToOneUser.user.primaryName else getString(R.string.call_message_meeting_started)
        callStatusMessageText.text = getString(R.string.call_status_connecting)
        // Runs its checks in order: the admin setting, then the reauthentication bypass, then it
        // opens the contact picker. processCallUIUpdate disables this button while there is no
        // self participant.
        callButtonAddToCall.setOnClickListener {
            if (!SelrofenConfig.canAddtoCall()) {
                Timber.e("Unable to invite contacts, admin has video disabled")
                showFeatureDisabledDialog()
                return@setOnClickListener
            }

            if (didBypassReauthentication) {
                showToast(getString(R.string.message_requires_auth), Toast.LENGTH_SHORT)
                return@setOnClickListener
            }

            ContactsFragment().apply {
                // The !! throws if the call has ended. The button is enabled only while updates
                // report a self participant.
                val currentCall = callManager.activeCall!!

                // Current participants are passed as preselected contacts. The picker is in
                // multi-select mode with no practical limit, because it is given Int.MAX_VALUE.
                val participantIDs = ArrayList(currentCall.state.participants.map { it.value.userID })
                arguments = Bundle().apply {
                    putString("titleText", this@CallActivity.getString(R.string.call_message_add_to_call_title))
                    putString("selectButtonText", this@CallActivity.getString(R.string.call_message_add_to_call_button_text))
                    putSerializable("contactSelectMode", ContactsFragment.SelectMode.Multi)
                    putInt("maxSelectedUsers", Int.MAX_VALUE)
                    putStringArrayList("selectedContacts", participantIDs)
                }
            }.also {
                // Added over the whole content area, on the back stack, with its class name as
                // tag. onBackPressed and onContactsSelected both remove it by popping the back
                // stack.
                supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, it, it::class.simpleName)
                    .addToBackStack(null)
                    .commit()
            }
        }

        // Ending is left to the call manager. The screen closes later, from the disconnect or end
        // callbacks.
        callButtonEndCall.setOnClickListener {
            callManager.disconnectFromActiveCall()
        }
        // Returns at once without a call or self participant. A participant who can't publish gets
        // the broadcast-only alert. In audio-only mode a switch prompt is shown. Otherwise the
        // button toggles the own video.
        callButtonVideoEnable.setOnClickListener {
            val currentCall = callManager.activeCall ?: return@setOnClickListener
            val selfParticipant = currentCall.state.selfParticipant ?: return@setOnClickListener

            if (!selfParticipant.allowedToPublish) {
                showAlert(
                    getString(R.string.dialog_title_broadcast_call),
                    getString(R.string.dialog_message_broadcast_only_mode),
                    false,
                    getString(R.string.dialog_button_ok),
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                )
                return@setOnClickListener
            }

            // In audio-only mode, the switch button leaves audio-only mode; the video then starts
            // from this button as ever. Cancel just closes the dialog.
            if (currentCall.state.audioOnlyMode) {
                showAlert(
                    getString(R.string.call_message_switch_to_video),
                    "",
                    false,
                    getString(R.string.dialog_button_switch),
                    AudioOnlyDialogListener(currentCall),
                    getString(R.string.dialog_button_cancel),
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                )
                return@setOnClickListener
            }

            // Starting video needs the admin setting and camera permission. Stopping video has no
            // preconditions.
            val videoMuted = selfParticipant.isVideoMuted
            if (videoMuted) {
                if (!SelrofenConfig.canStartVideo()) {
                    Timber.e("Unable to start video stream, admin has video disabled")
                    showFeatureDisabledDialog()
                    return@setOnClickListener
                }

                // A camera permission that was declined for good leads to the Settings dialog
                // without closing the screen. Otherwise the request uses 1021, and
                // onRequestPermissionsResult clicks this button again on a grant.
                if (!ContextUtils.hasPermission(this, Manifest.permission.CAMERA)) {
                    if (PermissionManager.isPermanentlyDeclined(this, Manifest.permission.CAMERA)) {
                        showPermissionRequiredDialog(false, false)
                    } else {
                        Timber.i("Requesting video permission")
                        PermissionManager.requestPermissions(this, REQUEST_PERMISSION_VIDEO_LIVE, Manifest.permission.CAMERA)
                    }
                    return@setOnClickListener
                }

                currentCall.startVideoStream()
            } else if (!videoMuted) {
                currentCall.stopVideoStream()
            }
        }
        // Follows the video button's checks, minus the admin and audio-only steps. A missing
        // microphone permission is requested with 1011, and a grant clicks this button again.
        callButtonAudioEnable.setOnClickListener {
            val currentCall = callManager.activeCall ?: return@setOnClickListener
            val selfParticipant = currentCall.state.selfParticipant ?: return@setOnClickListener

            if (!selfParticipant.allowedToPublish) {
                showAlert(
                    getString(R.string.dialog_title_broadcast_call),
                    getString(R.string.dialog_message_broadcast_only_mode),
                    false,
                    getString(R.string.dialog_button_ok),
                    DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
                )
                return@setOnClickListener
            }

            val audioMuted = selfParticipant.isAudioMuted
            if (audioMuted) {
                if (!ContextUtils.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
                    if (PermissionManager.isPermanentlyDeclined(this, Manifest.permission.RECORD_AUDIO)) {
                        showPermissionRequiredDialog(false, false)
                    } else {
                        Timber.i("Requesting audio permission")
                        PermissionManager.requestPermissions(this, REQUEST_PERMISSION_AUDIO_LIVE, Manifest.permission.RECORD_AUDIO)
                    }
                    return@setOnClickListener
                }

                currentCall.startAudioStream()
            } else if (!audioMuted) {
                currentCall.stopAudioStream()
            }
        }
        callButtonMore.setOnClickListener {
            showMoreBottomSheetSelection()
        }

        // Shown only on the missed-call status. It just closes the screen and leaves the call
        // manager untouched.
        callStatusCancelCallButton.setOnClickListener {
            Timber.i("Cancelling missed call")
            finish()
        }
        callStatusEndCallButton.setOnClickListener {
            Timber.i("Disconnecting from call")
            callManager.disconnectFromActiveCall()
        }
        // Runs the full connect flow again, with its permission and conflict checks, using the
        // current intent's extras.
        callStatusRetryCallButton.setOnClickListener {
            Timber.i("Retrying missed call")
            connectToCall()
        }

        // On tablets the caller list sits in an end-side drawer. When a drag starts on the closed
        // drawer, the fragment is created before the drawer opens. While the open drawer is
        // moving, the fragment is told the drawer is no longer open.
        if (isTablet) {
            val drawerListener = object : DrawerLayout.DrawerListener {
                override fun onDrawerStateChanged(newState: Int) {
                    when {
                        !drawerLayout.isDrawerOpen(Gravity.END) && newState == DrawerLayout.STATE_DRAGGING -> {
                            showCallerListFragment()
                        }
                        drawerLayout.isDrawerOpen(Gravity.END) && newState != DrawerLayout.STATE_IDLE -> {
                            val callerListFragment = supportFragmentManager.findFragmentByTag(CallerListFragment::class.java.simpleName)

                            (callerListFragment as CallerListFragment?)?.setIsNavDrawerOpen(false)
                        }
                    }
                }

                override fun onDrawerClosed(drawerView: View) {
                    dismissKeyboard()
                }

                // The last applied update is replayed, because the fragment may have missed
                // updates while it was not resumed.
                override fun onDrawerOpened(drawerView: View) {
                    lastSeenUIUpdate?.let { refreshCallerListFragment(it) }
                }

                override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                    // noop
                }
            }
            // A transparent scrim leaves the call visible behind the drawer. Calling
            // onDrawerClosed once here dismisses the keyboard at setup.
            drawerLayout.apply {
                setScrimColor(Color.TRANSPARENT)
                addDrawerListener(drawerListener)
                drawerListener.onDrawerClosed(this)
            }
        }

        // Each of the three blocks below sets its margins first and then clones the constraints,
        // so the cloned set carries those margins when applyTo writes the layout params back.
        activeCallerShadowView.setVisible(true)

        // The bandwidth icon ends up in the top-right corner of the large caller view.
        val badwidthIndicatorMargin = resources.getDimensionPixelSize(R.dimen.active_caller_bandwidth_margin)
        activeCallerBandwidthIcon.apply {
            (layoutParams as ConstraintLayout.LayoutParams).setMargins(
                0,
                badwidthIndicatorMargin,
                badwidthIndicatorMargin,
                0
            )
            ConstraintSet().apply {
                clone(activeCallerContainer)
                clear(id, ConstraintSet.LEFT)
                connect(id, ConstraintSet.RIGHT, ConstraintSet.PARENT_ID, ConstraintSet.RIGHT)
                applyTo(activeCallerContainer)
            }
        }

        // The muted icon ends up in the bottom-left corner.
        val mutedIndicatorMargin = resources.getDimensionPixelSize(R.dimen.active_caller_muted_margin)
        activeCallerAudioMutedIcon.apply {
            (layoutParams as ConstraintLayout.LayoutParams).setMargins(
                mutedIndicatorMargin,
                0,
                0,
                mutedIndicatorMargin
            )
            ConstraintSet().apply {
                clone(activeCallerContainer)
                clear(id, ConstraintSet.TOP)
                clear(id, ConstraintSet.RIGHT)
                connect(id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
                connect(id, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT)
                applyTo(activeCallerContainer)
            }
        }

        // The name text is placed to the right of the muted icon and centered vertically on it.
        // This depends on the muted icon's constraints from the block above.
        val nameTextMargin = resources.getDimensionPixelSize(R.dimen.active_caller_name_margin)
        activeCallerNameText.apply {
            (layoutParams as ConstraintLayout.LayoutParams).setMargins(
                nameTextMargin,
                0,
                0,
                nameTextMargin
            )
            ConstraintSet().apply {
                clone(activeCallerContainer)
                clear(id, ConstraintSet.LEFT)
                clear(id, ConstraintSet.BOTTOM)
                connect(id, ConstraintSet.LEFT, activeCallerAudioMutedIcon.id, ConstraintSet.RIGHT)
                connect(id, ConstraintSet.BOTTOM, activeCallerAudioMutedIcon.id, ConstraintSet.BOTTOM)
                connect(id, ConstraintSet.TOP, activeCallerAudioMutedIcon.id, ConstraintSet.TOP)
                applyTo(activeCallerContainer)
            }
            // The font, size, color and shadow are set in code, so the name stays readable over
            // the video.
            typeface = Typeface.create("sans-serif", Typeface.NORMAL)
        }
        activeCallerNameText.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen.active_caller_name_text_size))
        activeCallerNameText.gravity = Gravity.NO_GRAVITY
        activeCallerNameText.setTextColor(ContextCompat.getColor(this, R.color.primary_2))
        activeCallerNameText.backgroundColor = ContextCompat.getColor(this, android.R.color.transparent)
        activeCallerNameText.setShadowLayer(
            2.0f,
            0.0f,
            1.0f,
            ContextCompat.getColor(this, R.color.calling_text_shadow_color)
        )
    }

    // Audio-only preference seen at the last connect attempt

    fun initStateUpdateListener() {
        // Returns when a live subscription exists. A null disposable makes the comparison false,
        // so the first call goes on. It also returns without an active call.
        if (updateDisposable?.isDisposed == false) {
            Timber.w("Ignoring state update listener init because it's already started")
            return
        }
        val activeCall = callManager.activeCall
        if (activeCall == null) {
            return
        }
        Timber.i("Setting up state update listener")
        // Mapping runs on the io scheduler. onBackpressureLatest keeps only the newest state when
        // mapping or the main thread falls behind, so states in between are dropped. An error is
        // only logged, and it ends the stream.
        updateDisposable = activeCall.stateUpdates
            .subscribeOn(Schedulers.io())
            .onBackpressureLatest()
            .map(::mapCallStateToUIState)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ processCallUIUpdate(it) }, { Timber.e(it) })
    }

    /**
     * The steps run in order: refresh the conversation if asked, read the settings, check phone
     * state permission, check for blocking calls, check microphone then camera permission,
     * configure the manager, then join or switch calls. Any failed step returns and waits for a
     * dialog or permission result.
     */
    fun connectToCall(updateConvo: Boolean = false) {
        // With updateConvo, the conversation is looked up again from the current intent. If it
        // can't be found, onCallFailed reports UNKNOWN_ERROR.
        if (updateConvo) {
            val id = intent.getStringExtra("vGroupID")
            if (id == null) {
                Timber.e("Missing vGroupID")
                onCallFailed(CallError.UNKNOWN_ERROR)
                return
            }
            val wci = convoRepository[id]
            if (wci != null) {
                convo = wci
            } else {
                Timber.i("Unable to find convo")
                onCallFailed(CallError.UNKNOWN_ERROR)
                return
            }
            supportActionBar?.title = convo.name
        }
        val enableAudioOnlyCalls = PreferenceUtil.enableAudioOnlyCalls(this)
        val enableCallsStartWithAudio = PreferenceUtil.enableCallsStartWithAudio(this)
        // Video at start needs three things: the preference, the admin setting and a camera. If
        // any one is false, the call starts without video and no camera permission is asked for.
        val enableCallsStartWithVideo =
            PreferenceUtil.enableCallsStartWithVideo(this) && SelrofenConfig.canStartVideo() && hasCamera
        // TCP is used when the user preference asks for it or when the admin forces it.
        val enableTCPCalling = PreferenceUtil.enableTCPCalling(this) || SelrofenConfig.isForceTCPCallingEnabled()
        val answerPendingCall = intent.getBooleanExtra("answerPendingCall", false)
        val startNewCall = intent.getBooleanExtra("startNewCall", false)
        val eventId = intent.getStringExtra("eventID")
        // This is recorded before any early return, so processCallUIUpdate compares against the
        // setting of this attempt.
        lastSeenAudioOnlyState = enableAudioOnlyCalls

        // Check for phone state permission on Api 31+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and later, a missing phone state permission stops the connect. A
            // first-time request goes through an explanation dialog, which asks with code 1000.
            if (!ContextUtils.hasPermission(this, READ_PHONE_STATE)) {
                if (PermissionManager.isPermanentlyDeclined(this, READ_PHONE_STATE)) {
                    showCallStatePermissionDeniedDialog()
                } else {
                    Timber.i("Requesting phone state permission")
                    showCallStatePermissionExplanationDialog()
                }
                return
            }
        }

        // A blocking condition shows the error dialog, which closes the screen on OK.
        val canJoinCall = canJoinCall()
        if (canJoinCall != CallError.NO_ERROR) {
            showCallErrorDialog(canJoinCall)
            return
        }

        // Check the required permissions
        if (enableCallsStartWithAudio && !ContextUtils.hasPermission(this, RECORD_AUDIO)) {
            if (PermissionManager.isPermanentlyDeclined(this, RECORD_AUDIO)) {
                showPermissionRequiredDialog(true, true)
            } else {
                Timber.i("Requesting audio permission")
                PermissionManager.requestPermissions(this, REQUEST_PERMISSION_AUDIO, RECORD_AUDIO)
            }
            return
        } else if (!enableAudioOnlyCalls && enableCallsStartWithVideo && !ContextUtils.hasPermission(
                this, CAMERA
            )
        ) {
            if (PermissionManager.isPermanentlyDeclined(this, CAMERA)) {
                showPermissionRequiredDialog(true, true)
            } else {
                Timber.i("Requesting video permission")
                PermissionManager.requestPermissions(this, REQUEST_PERMISSION_VIDEO, CAMERA)
            }
            return
        }
        // Set new preferences for calls
        callManager.setOpusEncodingEnabled(true)
        // Metadata sending is turned off in production builds. The other settings come from
        // preferences, and they are applied on every connect attempt.
        callManager.setSendMetaDataEnabled(!BuildUtils.isProductionVariant())
        callManager.setShowVideoStatsEnabled(PreferenceUtil.enableCallVideoStats(
            this
        ))
        callManager.setBandwidthLoggingEnabled(PreferenceUtil.enableCallBandwidthLogging(this))
        callManager.setOpenGLEnabled(PreferenceUtil.useOpenGLRendering(this))
        callManager.setSquareVideoCroppingEnabled(true)
        callManager.setAECOverride(PreferenceUtil.getCallAECOverride(this))
        callManager.setParticipantLeaveNotifierEnabled(PreferenceUtil.isParticipantLeaveNotificationEnabled(
                this
            ))
        callManager.setEnableHostSpeakerPhone(true)
        callManager.setVideoBackgroundColor(ViewUtil.getAttributeColor(this, R.attr.windowBackground))
        // This sets a global flag shared by the calling library, not a per-call setting.
        VERBOSE_LOGGING = BuildUtils.isAlphaVariant() || BuildUtils.isBetaVariant()
        // On an ongoing call, the method returns silently when nothing is being answered and the
        // event ID is empty or matches the current call. For example, a join intent for event B
        // while on event A asks for confirmation. Confirming leaves A, and onCallDisconnected then
        // connects to B.
        if (callManager.isOnCall) {
            // Need to join new call by first hanging up
            if (!answerPendingCall && (eventId.isNullOrEmpty() || eventId == callManager.activeCallInfo?.eventID)) {
                Timber.i("Connecting to ongoing call")
                return
            }
            Timber.i("Showing confirmation to join a different call")
            // The incoming call notification is cleared before asking, whichever way the user
            // answers.
            App.appContext.notificationManager.cancelIncomingCall()
            // User is on a call already and wants to join another ?
            showAlert(
                getString(R.string.dialog_title_are_you_sure),
                getString(R.string.dialog_message_join_another_call_confirmation),
                modal = false,
                positiveText = getString(R.string.dialog_button_ok),
                positiveClickListener = { dialog, _ ->
                    joiningNewCall = true
                    callManager.disconnectFromActiveCall(false)
                    dialog.dismiss()
                    showProgressDialog()
                },
                negativeText = getString(R.string.dialog_button_cancel),
                negativeClickListener = { dialog, _ ->
                    dialog.dismiss()
                    callManager.rejectPendingCall()
                }
            )
        } else {
            // Connect to call in a separate thread
            Thread(
                ConnectToCallTask(
                    this,
                    answerPendingCall,
                    enableTCPCalling,
                    enableAudioOnlyCalls,
                    enableCallsStartWithAudio,
                    enableCallsStartWithVideo,
                    startNewCall,
                    eventId
                )
            ).start()
        }
    }

    /**
     * Both buttons share one listener. Settings opens this app's details page. Either button
     * dismisses the dialog, and when finishOnCancel is true either button also closes the screen.
     */
    private fun showPermissionRequiredDialog(cancelable: Boolean, finishOnCancel: Boolean) {
        val clickListener = DialogInterface.OnClickListener { d, w ->
            // Open settings
            if (w == DialogInterface.BUTTON_POSITIVE) {
                // This is the platform's app details settings page, found by this package's URI.
                // NEW_TASK opens it in a separate task.
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                ).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(this)
                }
            }
            d.dismiss()
            if (finishOnCancel) {
                finish()
            }
        }
        showAlert(
            getString(R.string.permissions_required),
            getString(R.string.permissions_in_order_to_use_this_feature_your_permission_is_required),
            cancelable,
            getString(R.string.dialog_button_settings),
            clickListener,
            getString(R.string.dialog_button_cancel),
            clickListener
        )
    }

    /**
     * OK requests READ_PHONE_STATE with code 1000, which onRequestPermissionsResult handles as
     * FULL_AUDIO_PERMISSION_REQ. A grant retries connectToCall, and a denial shows the Settings
     * dialog that closes the screen. Cancel closes the screen right away.
     */
    private fun showCallStatePermissionExplanationDialog() {
        val clickListener = DialogInterface.OnClickListener { d, w ->
            // Request the permission
            if (w == DialogInterface.BUTTON_POSITIVE) {
                PermissionManager.requestPermissions(this, REQUEST_PERMISSION_PHONE_STATE, READ_PHONE_STATE)
            }
            d.dismiss()
            if (w == DialogInterface.BUTTON_NEGATIVE) {
                finish()
            }
        }
        // The app name is passed twice to fill both placeholders of the format string.
        showAlert(
            getString(R.string.permission_required),
            getString(
                R.string.permission_call_state_required,
                getString(R.string.app_name),
                getString(R.string.app_name)
            ),
            true,
            getString(R.string.dialog_button_ok),
            clickListener,
            getString(R.string.dialog_button_cancel),
            clickListener
        )
    }

    /**
     * Reached when phone state was declined for good. Both buttons close the screen, and the
     * Settings button also opens the app details page first.
     */
    private fun showCallStatePermissionDeniedDialog() {
        val clickListener = DialogInterface.OnClickListener { d, w ->
            // Open settings
            if (w == DialogInterface.BUTTON_POSITIVE) {
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                ).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    flags = flags or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(this)
                }
            }
            d.dismiss()
            finish()
        }
        showAlert(
            getString(R.string.permission_denied),
            getString(R.string.permission_call_state_denied),
            true,
            getString(R.string.dialog_button_settings),
            clickListener,
            getString(R.string.dialog_button_cancel),
            clickListener
        )
    }

    /**
     * Messenger builds get an upgrade offer. Other builds get a plain notice that the feature is
     * turned off.
     */
    private fun showFeatureDisabledDialog() {
        if (BuildUtils.isMessengerBuild()) {
            showMessengerUpgradeDialog()
        } else {
            showAlert(
                getString(R.string.permissions_feature_disabled_title),
                getString(R.string.permissions_feature_disabled_message),
                false
            )
        }
    }

    /**
     * The dialog can't be cancelled, so it closes only through its buttons. The positive button
     * opens the URL from the selrofen_pro_url resource.
     */
    private fun showMessengerUpgradeDialog() {
        val positiveClick = DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            val url =
                Uri.parse(getString(R.string.selrofen_pro_url))
            val launchBrowser = Intent(Intent.ACTION_VIEW, url)
            startActivity(launchBrowser)
        }
        val negativeClickListener = DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        }
        showAlert(
            getString(R.string.dialog_title_did_you_know),
            getString(R.string.msg_selrofen_pro_upgrade),
            false,
            getString(R.string.button_explore_pro),
            positiveClick,
            getString(R.string.dialog_button_cancel),
            negativeClickListener
        )
    }

    /**
     * The audio-only setting comes from the preference, because no CallState exists yet while
     * connecting. Only the status layout with its end button is shown.
     */
    private fun showConnectingUI() {
        Timber.i("Showing connecting UI")
        val audioOnly = PreferenceUtil.enableAudioOnlyCalls(this)

        setVisible(findViewById<ConstraintLayout>(R.id.callStatusLayout), true)
        setVisible(findViewById<AdvancedRecyclerView>(R.id.callerList), false)
        setVisible(findViewById<ConstraintLayout>(R.id.callButtonContainer), false)
        setVisible(findViewById<Button>(R.id.callStatusCancelCallButton), false)
        setVisible(findViewById<Button>(R.id.callStatusEndCallButton), true)
        setVisible(findViewById<Button>(R.id.callStatusRetryCallButton), false)
        setVisible(findViewById<TextView>(R.id.participantCountText), false)
        setVisible(findViewById<View>(R.id.divider), !audioOnly)
        // Show title text
        findViewById<TextView>(R.id.callStatusTitleText).text = if (convo.isPrivateChat()) convo.getOneToOneUser().user.getPrimaryName() else getString(R.string.call_message_meeting_started)
        // Show message
        findViewById<TextView>(R.id.callStatusMessageText).text = getString(R.string.call_status_connecting)
        // Update text views based on audio-only

        if (audioOnly) {
            // In audio-only mode, every child of the large caller view is hidden.
            val callUIContainer = findViewById<ConstraintLayout>(R.id.activeCallerContainer)
            callUIContainer.childrenSequence().forEach { it -> setVisible(it, false) }
        }
    }

    /**
     * The waiting layout for a call with at most one participant. It also stores the call's
     * eventID, which handleCallEndedEvent later matches against.
     */
    private fun showConnectedUI(state: CallState) {
        Timber.i("Showing connected UI")
        eventID = state.eventID

        setVisible(findViewById<ConstraintLayout>(R.id.callStatusLayout), true)
        setVisible(findViewById<AdvancedRecyclerView>(R.id.callerList), false)
        setVisible(findViewById<ConstraintLayout>(R.id.callButtonContainer), false)
        setVisible(findViewById<Button>(R.id.callStatusCancelCallButton), false)
        setVisible(findViewById<Button>(R.id.callStatusEndCallButton), true)
        setVisible(findViewById<Button>(R.id.callStatusRetryCallButton), false)
        setVisible(findViewById<TextView>(R.id.participantCountText), true)
        // The divider is shown only outside audio-only mode. The message says "calling" in
        // one-to-one chats and "waiting for participants" in group calls.
        setVisible(findViewById<View>(R.id.divider), !state.audioOnlyMode)
        // Show title text
        findViewById<TextView>(R.id.callStatusTitleText).text = if (convo.isPrivateChat()) convo.getOneToOneUser().user.getPrimaryName() else getString(R.string.call_message_meeting_started)
        // Show message
        findViewById<TextView>(R.id.callStatusMessageText).text = if (convo.isPrivateChat()) getString(R.string.call_status_calling) else getString(R.string.call_message_waiting_for_participants)
        // Show number of participants
        findViewById<TextView>(R.id.participantCountText).text = state.participants.size.toString()
        // Update text views based on audio-only

        if (state.audioOnlyMode) {
            val callUIContainer = findViewById<ConstraintLayout>(R.id.activeCallerContainer)
            callUIContainer.childrenSequence().forEach { it -> setVisible(it, false) }
            // Show participant count

            setVisible(findViewById<TextView>(R.id.participantCountText), true)
            // Show title for audio-only
            setVisible(findViewById<TextView>(R.id.audioOnlyTitle), true)
            // Hide duration and re-connect
            setVisible(findViewById<TextView>(R.id.durationText), false)
            // This places the duration text below the audio-only title inside the large caller
            // view.
            val constraintSet = ConstraintSet()
            constraintSet.clone(findViewById<ConstraintLayout>(R.id.activeCallerContainer))
            constraintSet.connect(findViewById<TextView>(R.id.durationText).id, ConstraintSet.TOP, findViewById<TextView>(R.id.audioOnlyTitle).id, ConstraintSet.BOTTOM)
            constraintSet.applyTo(findViewById(R.id.activeCallerContainer))
        }

        // The audio mode icon is refreshed, because the call's audio mode is known once connected.
        refreshAudioModeMenuItem()

        // The identity check works for enum constants. The toast tells the user the call started
        // on the speaker.
        if (state.audioMode === AudioMode.SPEAKER) {
            showToast(getString(R.string.call_speaker_is_on))
        }
    }

    /**
     * Update the UI to reflect the currently active call.
     *
     * @param state State of the call
     */
    private fun showActiveCallUI(state: CallState) {
        // Called when more than one participant is present, and again whenever audio-only mode
        // flips. It hides the status layout, shows the button bar and lays out either the
        // audio-only view or the video view.
        Timber.i("Showing active call UI")
        // Hide connecting UI
        setVisible(findViewById<ConstraintLayout>(R.id.callStatusLayout), false)
        setVisible(findViewById<Button>(R.id.callStatusCancelCallButton), false)
        setVisible(findViewById<Button>(R.id.callStatusEndCallButton), false)
        setVisible(findViewById<Button>(R.id.callStatusRetryCallButton), false)
        // Show caller list
        setVisible(findViewById<AdvancedRecyclerView>(R.id.callerList), !state.audioOnlyMode)
        // Show bottom bar
        setVisible(findViewById<ConstraintLayout>(R.id.callButtonContainer), true)
        // Show participant count

        setVisible(findViewById<TextView>(R.id.participantCountText), true)
        // Show bottom divider
        setVisible(findViewById<View>(R.id.divider), !state.audioOnlyMode)
        // Hide duration
        setVisible(findViewById<TextView>(R.id.durationText), false)
        // Update text views based on audio-only

        if (state.audioOnlyMode) {
            // The normal square layout is restored first, clearing any fullscreen rotation, and
            // then the large caller view's children are hidden.
            showNormalActiveCaller()
            // Hide call ui containers
            val callUIContainer = findViewById<ConstraintLayout>(R.id.activeCallerContainer)
            callUIContainer.childrenSequence().forEach { it -> setVisible(it, false) }
            setVisible(findViewById<AdvancedRecyclerView>(R.id.callerList), false)
            // Show title for audio-only
            setVisible(findViewById<TextView>(R.id.audioOnlyTitle), true)
            // Hide duration and re-connect
            setVisible(findViewById<TextView>(R.id.durationText), false)
            // Show participant count

            setVisible(findViewById<TextView>(R.id.participantCountText), true)
            // Place the duration text below the audio-only title
            val constraintSet = ConstraintSet()
            constraintSet.clone(findViewById<ConstraintLayout>(R.id.activeCallerContainer))
            constraintSet.connect(findViewById<TextView>(R.id.durationText).id, ConstraintSet.TOP, findViewById<TextView>(R.id.audioOnlyTitle).id, ConstraintSet.BOTTOM)
            constraintSet.applyTo(findViewById(R.id.activeCallerContainer))
        } else {
            // Hide title for audio-only
            setVisible(findViewById<TextView>(R.id.audioOnlyTitle), false)

            setVisible(findViewById<TextView>(R.id.activeCallerNameText), true)
            // Attach the duration text to the top of the container
            val constraintSet = ConstraintSet()
            constraintSet.clone(findViewById<ConstraintLayout>(R.id.activeCallerContainer))
            // The target 0 is ConstraintSet.PARENT_ID, so the duration text is pinned to the
            // container's top edge and centered across it.
            constraintSet.connect(findViewById<TextView>(R.id.durationText).id, ConstraintSet.TOP, 0, ConstraintSet.TOP)
            constraintSet.connect(findViewById<TextView>(R.id.durationText).id, ConstraintSet.LEFT, 0, ConstraintSet.LEFT)
            constraintSet.connect(findViewById<TextView>(R.id.durationText).id, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT)
            constraintSet.applyTo(findViewById(R.id.activeCallerContainer))
        }

        // Trigger options menu refresh
        invalidateOptionsMenu()

        // The check runs now and again inside showCoachmarks, because preferences or the call may
        // change during the delay.
        if (needsCoachmarks()) {
            // Show coachmarks after a short delay
            val handler = Handler()
            // The no-argument Handler uses this thread's looper, so the coachmarks are shown on
            // the main thread about 500 ms later.
            handler.postDelayed({ showCoachmarks() }, 500)
        }
    }

    /**
     * The wake lock is released so the proximity sensor stops turning the screen off. The cancel
     * and retry buttons replace the end button.
     */
    private fun showCallMissedUI() {
        Timber.i("Showing call missed UI")
        enableProximitySensor(false)
        findViewById<ConstraintLayout>(R.id.callStatusLayout).setVisible(true)
        findViewById<AdvancedRecyclerView>(R.id.callerList).setVisible(false)
        findViewById<ConstraintLayout>(R.id.callButtonContainer).setVisible(false)
        findViewById<Button>(R.id.callStatusCancelCallButton).setVisible(true)
        findViewById<Button>(R.id.callStatusEndCallButton).setVisible(false)
        findViewById<Button>(R.id.callStatusRetryCallButton).setVisible(true)
        findViewById<TextView>(R.id.participantCountText).setVisible(false)
        findViewById<TextView>(R.id.callStatusTitleText).text = if (convo.isPrivateChat()) {
            convo.getOneToOneUser().getUser().getPrimaryName()
        } else {
            getString(R.string.call_message_meeting_started)
        }
        findViewById<TextView>(R.id.callStatusMessageText).text = getString(R.string.call_status_unavailable)
    }

    /**
     * Draws the caller shown large. The container's tag holds the userID of the caller shown last,
     * and it is used to detach that caller's video and frame listener when the caller changes or
     * mutes. This does nothing in audio-only mode.
     */
    private fun updateActiveCallerUI(state: CallState, activeCaller: Caller?) {
        if (state.audioOnlyMode) return

        Timber.d("Binding active caller with $activeCaller")
        // Without an active caller, a placeholder is shown, the video is removed and the size
        // update at the end is skipped.
        if (activeCaller == null) {
            findViewById<TextView>(R.id.activeCallerNameText).text = ""
            findViewById<ImageView>(R.id.activeCallerImage).setImageResource(R.drawable.call_default_profile)
            findViewById<PinchToZoomLayout>(R.id.activeCallerVideoContainer).removeAllViews()
            findViewById<ImageView>(R.id.activeCallerAudioMutedIcon).setVisible(false)
            findViewById<ImageView>(R.id.activeCallerImage).setVisible(true)
            findViewById<PinchToZoomLayout>(R.id.activeCallerVideoContainer).setVisible(false)
            findViewById<ImageView>(R.id.activeCallerBandwidthIcon).setVisible(false)
            return
        } else {
            findViewById<TextView>(R.id.activeCallerNameText).text = activeCaller.primaryName
            findViewById<ImageView>(R.id.activeCallerAudioMutedIcon).setVisible(true)
            if (activeCaller.isAudioMuted) {
                findViewById<ImageView>(R.id.activeCallerAudioMutedIcon).setImageDrawable(ViewUtil.getDrawable(this, R.drawable.microphone_muted))
            } else {
                findViewById<ImageView>(R.id.activeCallerAudioMutedIcon).setImageDrawable(ViewUtil.getDrawable(this, R.drawable.microphone))
            }

            updateBandwidthIcon(activeCaller)

            // With a bitmap, the image gets 0×0 params, which the constraints below stretch to all
            // four parent edges. Initials use wrap-content and end up centered.
            if (activeCaller.userImage != null) {
                findViewById<ImageView>(R.id.activeCallerImage).layoutParams = ConstraintLayout.LayoutParams(0, 0)
                findViewById<ImageView>(R.id.activeCallerImage).setImageBitmap(activeCaller.userImage)
            } else {
                findViewById<ImageView>(R.id.activeCallerImage).layoutParams = ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                ViewUtil.setupInitialsDrawable(
                    this,
                    findViewById<ImageView>(R.id.activeCallerImage),
                    activeCaller.primaryName,
                    48
                )
            }

            val cs = ConstraintSet()
            cs.clone(findViewById<ConstraintLayout>(R.id.activeCallerContainer))
            cs.connect(findViewById<ImageView>(R.id.activeCallerImage).id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START)
            cs.connect(findViewById<ImageView>(R.id.activeCallerImage).id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END)
            cs.connect(findViewById<ImageView>(R.id.activeCallerImage).id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP)
            cs.connect(findViewById<ImageView>(R.id.activeCallerImage).id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            cs.applyTo(findViewById(R.id.activeCallerContainer))

            // When a different user was shown before, their video is removed and their frame
            // listener cleared. Otherwise onFrameChanged would keep resizing for a caller no
            // longer shown.
            if (findViewById<ConstraintLayout>(R.id.activeCallerContainer).tag != null &&
                findViewById<ConstraintLayout>(R.id.activeCallerContainer).tag != activeCaller.userID
            ) {
                Timber.d("Removing old video of user ${findViewById<ConstraintLayout>(R.id.activeCallerContainer).tag}")
                findViewById<PinchToZoomLayout>(R.id.activeCallerVideoContainer).removeAllViews()
                val participant = state.participants[findViewById<ConstraintLayout>(R.id.activeCallerContainer).tag]
                if (participant != null) {
                    Timber.d("Removing old active caller frame listener")
                    (participant as PopcornParticipant).videoPlayer.onFrameChangeListener = null
                }
            }
            // A muted caller loses the video view and the frame listener, but only if a video view
            // was attached.
            if (activeCaller.isVideoMuted) {
                Timber.d("Caller ${activeCaller.userID} is muted or has no frames, removing video view")
                if (findViewById<PinchToZoomLayout>(R.id.activeCallerVideoContainer).childCount > 0) {
                    findViewById<PinchToZoomLayout>(R.id.activeCallerVideoContainer).removeAllViews()
                    if (findViewById<ConstraintLayout>(R.id.activeCallerContainer).tag != null) {
                        Timber.d("Removing old active caller frame listener of user ${findViewById<ConstraintLayout>(R.id.activeCallerContainer).tag}")
                        val participant = state.participants[findViewById<ConstraintLayout>(R.id.activeCallerContainer).tag]
                        if (participant != null) {
                            (participant as PopcornParticipant).videoPlayer.onFrameChangeListener = null
                        }
                    }
                }
            } else {
                Timber.d("Active caller ${activeCaller.userID} is unmuted, showing video")
                // The video view is attached only when the container is empty, so a caller already
                // shown keeps their view. A view can have only one parent, so it is first removed
                // from the parent holding it.
                if (findViewById<PinchToZoomLayout>(R.id.activeCallerVideoContainer).childCount == 0) {
                    Timber.d("Adding active caller ${activeCaller.userID} video to UI")
                    if (activeCaller.participant.videoView.parent != null) {
                        Timber.d("Removing existing parent video view of user ${activeCaller.userID}")
                        (activeCaller.participant.videoView.parent as ViewGroup).removeAllViews()
                    }
                    findViewById<PinchToZoomLayout>(R.id.activeCallerVideoContainer).addView(activeCaller.participant.videoView)

                    Timber.d("Setting active caller ${activeCaller.userID} frame listener")
                    (activeCaller.participant as PopcornParticipant).videoPlayer.onFrameChangeListener = this
                }
            }

            // The avatar and its underlay stay visible until the first video frame arrives, even
            // when the video is unmuted.
            findViewById<ImageView>(R.id.activeCallerImage).setVisible(activeCaller.isVideoMuted || !activeCaller.hasVideoFrame)
            findViewById<ImageView>(R.id.activeCallerImageUnderlay).setVisible(findViewById<ImageView>(R.id.activeCallerImage).getVisible())
            findViewById<PinchToZoomLayout>(R.id.activeCallerVideoContainer).setVisible(!activeCaller.isVideoMuted)
            // The poor-connection overlay shows only over visible video of a congested caller.
            findViewById<RelativeLayout>(R.id.activeSpeakerCongestionContainer).setVisible(findViewById<PinchToZoomLayout>(R.id.activeCallerVideoContainer).getVisible() && activeCaller.isCongested)
            // The tag is written last, so the checks above compared against the caller shown
            // before this update.
            findViewById<ConstraintLayout>(R.id.activeCallerContainer).tag = activeCaller.userID
            findViewById<ImageView>(R.id.activeCallerOnHoldLayout).setVisible(activeCaller.isOnHold)
            if (findViewById<RelativeLayout>(R.id.activeSpeakerCongestionContainer).getVisible()) {
                findViewById<TextView>(R.id.congestionText).text = getString(R.string.call_status_poor_connection, activeCaller.primaryName)
            }
        }
        // Reached only for a non-null caller, because the null branch returns early.
        updateActiveCallerSize()
    }

    /**
     * Uses the lower of download and upload bandwidth. For example, download 3 and upload 1 give
     * 1, which shows the one-bar icon. Values of 4 or more show four bars, and values of 0 or less
     * show zero bars.
     */
    private fun updateBandwidthIcon(activeCaller: Caller) {
        findViewById<ImageView>(R.id.activeCallerBandwidthIcon).setVisible(true)
        val bandwidth = minOf(activeCaller.downloadBandwidth, activeCaller.uploadBandwidth)

        findViewById<ImageView>(R.id.activeCallerBandwidthIcon).imageResource =
            if (bandwidth >= 4) R.drawable.call_bandwidth_4
            else if (bandwidth == 3) R.drawable.call_bandwidth_3
            else if (bandwidth == 2) R.drawable.call_bandwidth_2
            else if (bandwidth == 1) R.drawable.call_bandwidth_1
            else R.drawable.call_bandwidth_0
    }

    /**
     * Picks the layout for the caller shown large. Screensharing with unmuted video is shown
     * fullscreen, rotated on phones when the frame is landscape. Everything else gets the square
     * layout.
     */
    private fun updateActiveCallerSize() {
        if (!isFinishing && !isDestroyed) {

            // Without a String tag, nothing is shown large, so the layout is left as it is.
            val activeCallerTag = activeCallerContainer.tag as? String ?: return

            // Root needs to be measured to get the width and height
            // It's possible root is not yet measured when the frame changes
            // Instead, try again in the next frame (after the layout pass)
            if (root.measuredWidth == 0 && root.measuredHeight == 0) {
                root.post {
                    updateActiveCallerSize()
                }
                return
            }

            // The participant is looked up again through the tag, because frame size callbacks can
            // arrive after the caller changed.
            val participants = callManager.activeCall?.state?.participants ?: return
            val participant = participants.get(activeCallerTag) ?: return
            val activeCaller = participant as PopcornParticipant
            val showInFullscreen = !activeCaller.isVideoMuted && activeCaller.isScreensharing

            // The ratio only feeds the log. Orientation comes from comparing width with height, so
            // a 1280×720 frame counts as landscape.
            val width = activeCaller.videoPlayer.frameWidth.toFloat()
            val height = activeCaller.videoPlayer.frameHeight.toFloat()
            val ratio = width / height
            val isPortrait = (width < height)

            Timber.i("Video is in portrait mode: $isPortrait with video size: ${width}x$height and ratio $ratio")

            // Example: a phone showing a 1280×720 screenshare gets the rotated layout. The same
            // frame on a tablet, or a 720×1280 frame, gets plain fullscreen.
            if (showInFullscreen && !isTablet && !isPortrait) {
                Timber.i("Showing fullscreen rotated active caller layout with size ${width}x$height")
                showFullScreenRotatedActiveCaller()
            } else if (showInFullscreen) {
                Timber.i("Showing fullscreen active caller layout with size ${width}x$height")
                showFullScreenActiveCaller()
            } else {
                Timber.i("Showing regular active caller layout with size ${width}x$height")
                showNormalActiveCaller()
            }

            // The divider is hidden while the video fills the area down to the button bar.
            divider.setVisible(!showInFullscreen)
        }
    }

    /**
     * Turns the large caller view 90 degrees to fill the space between toolbar and button bar. Its
     * width and height are swapped, and a translation recenters it after the rotation.
     */
    private fun showFullScreenRotatedActiveCaller() {
        val cs = ConstraintSet()
        val width = root.width
        // The usable height leaves out the button bar and the toolbar. For example, a root of
        // 1080×2200 with a 250 bar and a 150 toolbar gives 1800.
        val height = root.height - callButtonContainer.height - toolbar.height

        // With width 1080 and height 1800 this gives -360, so the container below is moved 360 px
        // to the right.
        val xOffset = (width - height) / 2f

        cs.clone(root)
        cs.connect(activeCallerContainer.id, ConstraintSet.BOTTOM, callButtonContainer.id, ConstraintSet.TOP)
        cs.setDimensionRatio(activeCallerContainer.id, null)
        cs.setRotation(activeCallerContainer.id, 90f)
        cs.setTranslationX(activeCallerContainer.id, -xOffset)
        cs.applyTo(root)

        // NOTE: we need to use height here because of the rotation
        activeCallerContainer.layoutParams = activeCallerContainer.layoutParams.apply {
            this.width = height
            this.height = width
        }

        callerList.setVisible(false)

        // Pinch zoom is turned on only in the fullscreen layouts.
        activeCallerVideoContainer.setZoomEnabled(true)
    }

    /**
     * Clears any rotation and translation from the rotated layout, removes the square ratio, and
     * lets the view fill down to the button bar.
     */
    private fun showFullScreenActiveCaller() {
        ConstraintSet().apply {
            clone(root)
            connect(activeCallerContainer.id, ConstraintSet.BOTTOM, callButtonContainer.id, ConstraintSet.TOP)
            setDimensionRatio(activeCallerContainer.id, null)
            setRotation(activeCallerContainer.id, 0f)
            setTranslationX(activeCallerContainer.id, 0f)
        }.applyTo(root)

        // A size of 0 means "match constraints", so the view stretches between the edges it is
        // constrained to.
        activeCallerContainer.layoutParams = activeCallerContainer.layoutParams.apply {
            this.width = 0
            this.height = 0
        }

        callerList.setVisible(false)

        activeCallerVideoContainer.setZoomEnabled(true)
    }

    /**
     * The default layout is a square view above guidelineBottom, with the caller list visible
     * below it and zoom turned off.
     */
    private fun showNormalActiveCaller() {
        ConstraintSet().apply {
            clone(root)
            connect(activeCallerContainer.id, ConstraintSet.BOTTOM, guidelineBottom.id, ConstraintSet.TOP)
            setDimensionRatio(activeCallerContainer.id, "1.0")
            setRotation(activeCallerContainer.id, 0f)
            setTranslationX(activeCallerContainer.id, 0f)
        }.applyTo(root)

        activeCallerContainer.layoutParams = activeCallerContainer.layoutParams.apply {
            this.width = 0
            this.height = 0
        }

        callerList.setVisible(true)

        activeCallerVideoContainer.setZoomEnabled(false)
    }

    /**
     * Registered only on the caller shown large. runOnUiThread moves the resize onto the main
     * thread when the player calls from another thread.
     */
    override fun onFrameChanged(width: Int, height: Int) {
        runOnUiThread {
            Timber.d("Updating active caller window after frame size change to ${width}x$height")
            updateActiveCallerSize()
        }
    }

    /* In a call the wake lock is ensuring that:
     * - the proximity sensor is enabled
     * - the screen is turned off when the phone is held against the head
     * - the screen is turned on when the phone is no longer held against the head
     */
    fun enableProximitySensor(enable: Boolean) {
        Timber.d("Registering for proximity sensor detection: %b", enable)

        // Returns quietly when the service is not a PowerManager or the proximity wake lock level
        // isn't supported.
        val service = getSystemService(Context.POWER_SERVICE)
        (service as? PowerManager)?.let { powerManager ->
            if (!powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                return
            }

            if (enable) {
                // Acquires only when the lock is not held, so repeated enables don't stack up
                // counted acquisitions that would need matching releases.
                if (proximityWakeLock == null || proximityWakeLock?.isHeld == false) {
                    Timber.d("Enabling proximity sensor wake lock")
                    if (proximityWakeLock == null) {
                        proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "selrofen:calling")
                    }

                    Timber.d("Acquiring proximity sensor wake lock")
                    proximityWakeLock?.acquire()
                }
            } else {
                if (proximityWakeLock?.isHeld == true) {
                    Timber.d("Disabling proximity sensor wake lock")
                    // With this flag, the screen stays off until the phone is taken away from the
                    // head, instead of turning on at once.
                    proximityWakeLock?.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
                }
            }
        }
    }

    /**
     * Checks if the device supports Picture in Picture mode and the user is logged in
     * Enters in PIP mode
     * Returns true after entering PIP mode, else false
     */
    private fun enterPiPModeIfAvailable(): Boolean {
        if (!ContextUtils.canUsePictureInPicture(this)) {
            return false
        }

        if (!App.appContext.sessionManager.isLoggedIn()) {
            return false
        }

        val state = callManager.activeCall?.state ?: return false

        // Any participant screensharing makes the window take the large caller view's current
        // proportions. Otherwise it is square.
        val hasScreenshare = state.participants.values.any { it.isScreensharing }
        val aspectRatio = if (hasScreenshare) {
            Rational(activeCallerContainer.width, activeCallerContainer.height)
        } else {
            Rational(1, 1)
        }

        // The user who started the call gets an "End" action, and everyone else gets "Leave". Both
        // use the same CallActionReceiver end intent.
        val isHangup = (state.initiator == state.userID)
        val actionLabel = if (isHangup) {
            getString(R.string.notification_action_end)
        } else {
            getString(R.string.notification_action_leave)
        }
        val actionIcon = Icon.createWithResource(this, R.drawable.ic_local_phone_down_28x24)

        // The !! relies on call info being present whenever the active call's state was read
        // above.
        val endIntent = CallActionReceiver.getEndIntent(this, callManager.activeCallInfo!!.vGroupID)

        val actions = listOf(RemoteAction(actionIcon, actionLabel, actionLabel, endIntent))

        // Returns the platform's answer, so callers fall back to normal behavior when
        // picture-in-picture is refused.
        return enterPictureInPictureMode(PictureInPictureParams.Builder()
            .setAspectRatio(aspectRatio)
            .setActions(actions)
            .build()
        )
    }

    /**
     * Sends the invites on the io scheduler and shows a confirmation toast on the main thread. The
     * subscription is tied to App.appBag rather than to this screen. The picker is popped on
     * success and on failure.
     */
    override fun onContactsSelected(selectedUsers: List<SelrofenUserInterface>) {
        Single.just(selectedUsers)
            .subscribeOn(Schedulers.io())
            .map {
                // Users are sent by their server ID hashes. The self user is loaded on the same
                // background thread for the toast text.
                callManager.inviteUsersToConnectedCall(selectedUsers.map { it.getServerIdHash() })
                return@map SelrofenUser.getSelfUser()
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ selfUser ->
                supportFragmentManager.popBackStack()
                // Names are joined with commas. The singular string is used for exactly one user,
                // and the plural string for more.
                val selectedNames = selectedUsers.map { it.primaryName }.joinToString(",")
                val toastMsg = if (selectedUsers.size == 1) {
                    getString(
                        R.string.call_message_add_to_call_dialog_msg_single,
                        selectedNames,
                        selfUser.primaryName
                    )
                } else {
                    getString(
                        R.string.call_message_add_to_call_dialog_msg,
                        selectedNames,
                        selfUser.primaryName
                    )
                }
                showToast(toastMsg)
            }, { e ->
                Timber.e(e)
                supportFragmentManager.popBackStack()
                showToast(getString(R.string.call_message_unable_to_invite_users))
            }).disposeBy(App.appBag)
    }

    /**
     * Each call manager callback does its UI work inside runOnUiThread.
     */
    override fun onCallConnecting() {
        Timber.i("Call is connecting")
        runOnUiThread {
            dismissProgressDialog()
            showConnectingUI()
        }
    }

    override fun onCallReconnecting(state: CallState) {
        Timber.i("Call is reconnecting")
        runOnUiThread {
            showProgressDialog(getString(R.string.call_status_reconnecting))
        }
    }

    /**
     * More than one participant goes straight to the active layout. One participant alone gets the
     * waiting layout.
     */
    override fun onCallConnected(state: CallState) {
        Timber.i("Call was connected")
        runOnUiThread {
            dismissProgressDialog()
            if (state.participants.size > 1) {
                showActiveCallUI(state)
            } else {
                showConnectedUI(state)
            }
        }
    }

    /**
     * The checks run in order: a pending switch to another call reconnects, an error dialog
     * already shown is left to close the screen, a new error shows its dialog, and otherwise the
     * screen closes.
     */
    override fun onCallDisconnected(state: CallState, callError: CallError) {
        Timber.i("Call was disconnected with error ${callError.name}")

        runOnUiThread {
            dismissProgressDialog()
            if (joiningNewCall) {
                joiningNewCall = false
                // The old call's subscription is disposed so initStateUpdateListener can subscribe
                // to the new call.
                updateDisposable?.dispose()
                // updateConvo = true reads vGroupID from the intent that onNewIntent stored, so
                // the new call's conversation is used.
                connectToCall(true)
                return@runOnUiThread
            }

            if (showingKickedDialog) return@runOnUiThread
            if (callError != CallError.NO_ERROR) {
                showCallErrorDialog(callError)
                return@runOnUiThread
            }
            finish()
        }
    }

    override fun onCallEnded(state: CallState, callError: CallError) {
        Timber.i("Call was ended with error ${callError.name}")
        runOnUiThread(CallEndedRunnable(this, callError, state))
    }

    override fun onCallMissed(state: CallState) {
        Timber.d("Call was missed")
        runOnUiThread {
            showCallMissedUI()
        }
    }

    override fun onCallFailed(callError: CallError) {
        Timber.i("Call failed: " + callError.name)
        runOnUiThread(CallFailedRunnable(this, callError))
    }

    override fun onAudioInitError(ex: Exception) {
        runOnUiThread(AudioInitErrorRunnable(this))
    }

    override fun onAudioPlayerError(ex: Exception) {
        runOnUiThread {
            showAlert(
                title = getString(R.string.dialog_title_error),
                message = getString(R.string.call_error_unable_to_init_audio_player),
                false,
                positiveText = getString(R.string.dialog_button_ok),
                positiveClickListener = AudioPlayerErrorClickListener
            )
        }
    }

    override fun onVideoInitError(ex: Exception) {
        runOnUiThread {
            showAlert(
                title = getString(R.string.dialog_title_error),
                message = getString(R.string.call_error_unable_to_init_video),
                false,
                positiveText = getString(R.string.dialog_button_ok),
                positiveClickListener = VideoInitErrorClickListener
            )
        }
    }

    override fun onAdminDisabledCalling() {
        runOnUiThread(AdminDisabledCallingRunnable(this))
    }

    override fun onAdminDisabledVideo() {
        runOnUiThread {
            showAlert(
                title = getString(R.string.permissions_feature_disabled_title),
                message = getString(R.string.call_status_admin_disabled_video),
                true,
                positiveText = getString(android.R.string.ok),
                positiveClickListener = AdminDisabledVideoClickListener
            )
        }
    }

    /**
     * Runs on the subscription's io thread. It builds a Caller for each participant, sorts them,
     * and picks the caller to show large. The !! throws if the manager has no user for a
     * participant.
     */
    private fun mapCallStateToUIState(state: CallState): CallUIUpdate {
        val participants = ArrayList(state.participants.values)
        val callers = ArrayList<Caller>()

        participants.forEach { participant ->
            val callUser = callManager.getCallUser(participant)!!

            val caller = Caller(
                participant.userID,
                participant,
                callUser,
                callUser.primaryName,
                callUser.userImage,
                participant.isAudioMuted,
                participant.isVideoMuted,
                participant.hasVideoFrame,
                participant.isOnHold,
                participant.isActiveSpeaker,
                participant.isScreensharing,
                participant.uploadBandwidth,
                participant.downloadBandwidth,
                participant.isCongested
            )
            callers.add(caller)
        }

        // The sorted order becomes the caller list's order through the adapter.
        callers.sortWith(callerComparator)

        // Only remote callers can be shown large. A remote screen sharer wins over a remote active
        // speaker.
        val activeScreenSharer = callers.firstOrNull { !it.user.isSelf && it.isScreenSharing }

        val activeSpeakerCaller = callers.firstOrNull { !it.user.isSelf && it.isActiveSpeaker }

        // This is a second order, used only for the fallback pick. The first remote caller in it
        // is chosen when nobody shares or speaks.
        val sortedListMediaFrames = callers.sortedWith(CallerSortedByComparator())
        var activeVideoCaller = sortedListMediaFrames.firstOrNull { !it.user.isSelf }

        // Prefer a remote screen sharer, then a remote active speaker, then the first remote caller
        if (callers.size > 1) {
            // Example: self, A speaking and B sharing gives B. With only self and A and no
            // activity, the first remote caller in the second order, A, is chosen.
            activeVideoCaller = activeScreenSharer ?: activeSpeakerCaller ?: activeVideoCaller
            // This line runs only when no remote caller was found among more than one caller. It
            // then takes the second entry of the sorted list.
            if (activeVideoCaller == null) {
                activeVideoCaller = callers[1]
                Timber.e("Falling back to 1st caller as active speaker")
            }
        } else {
            // A lone participant has nobody to show large, so updateActiveCallerUI shows the
            // placeholder.
            activeVideoCaller = null
        }

        // The chosen Caller is marked as active speaker in the update, even if its participant did
        // not report that.
        activeVideoCaller?.isActiveSpeaker = true

        // This takes a copy of the adapter's current items for the update's existingCallers.
        val previousCallers = ArrayList(callerAdapter.data)

        val selfCaller = callers.firstOrNull { it.user.isSelf }

        return CallUIUpdate(convo, state, selfCaller, activeVideoCaller, callers, previousCallers)
    }

    /**
     * Applies one mapped update on the main thread. It may redraw for an audio-only change,
     * updates the caller list and large view or just the bandwidth icon, then sets up the buttons
     * and banners from the self participant.
     */
    private fun processCallUIUpdate(state: CallUIUpdate) {
        lastSeenUIUpdate = state
        val numParticipants = state.state.participants.size
        // A flip of audio-only mode rebuilds the whole layout before anything else reads which
        // views are visible.
        if (state.state.audioOnlyMode != lastSeenAudioOnlyState) {
            showActiveCallUI(state.state)
        }
        lastSeenAudioOnlyState = state.state.audioOnlyMode

        // Moves between layouts as the count changes. A status screen with more than one
        // participant switches to active. A group call that falls back to only the user switches
        // to waiting. One-to-one calls never go back to waiting.
        val adjustUI = {
            if (findViewById<ConstraintLayout>(R.id.callStatusLayout).visible && numParticipants > 1)
                showActiveCallUI(state.state)
            else if (!findViewById<ConstraintLayout>(R.id.callStatusLayout).visible && numParticipants == 1
                && state.state.selfParticipant != null && !convo.isPrivateChat)
                showConnectedUI(state.state)
        }

        // This reads visibility after a possible showActiveCallUI, which hides the caller list in
        // audio-only mode.
        val audioOnly = state.state.audioOnlyMode && !findViewById<AdvancedRecyclerView>(R.id.callerList).visible

        if (!audioOnly) {
            // The large view and the layout switch run in the adapter's completion callback, after
            // the new list has been applied.
            callerAdapter.setItems(state.callers) {
                updateActiveCallerUI(state.state, state.activeCaller)
                adjustUI()
            }
        } else {
            // In audio-only mode the caller list is not updated. Only the layout switch and the
            // user's own bandwidth icon run.
            adjustUI()
            state.selfCaller?.let {
                updateBandwidthIcon(it)
            }
        }

        findViewById<TextView>(R.id.participantCountText).text = numParticipants.toString()

        // With a self participant the buttons are enabled and show mute state. Without one, the
        // branch below disables them all and hides the audio mode item.
        state.state.selfParticipant?.let { self ->
            refreshCallerListFragment(state)
            refreshSwitchCameraMenuItem()

            refreshAudioModeOptions(true, state.state.audioMode)

            refreshPoorConnectionBanner(state)

            // Enabled here, which lets the add-to-call handler's !! on the active call find a
            // call.
            findViewById<Button>(R.id.callButtonAddToCall).isEnabled = true
            findViewById<Button>(R.id.callButtonAddToCall).setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.drawable.button_call_add_to_call,
                0,
                0
            )

            // The video button is enabled whenever a camera exists. Its click handler then decides
            // what to do in audio-only or presenter mode.
            findViewById<Button>(R.id.callButtonVideoEnable).isEnabled = hasCamera
            // The waiting spinners show only in alpha and beta builds.
            findViewById<ProgressBar>(R.id.videoButtonProgressSpinner).visible =
                self.waitingForVideoMuteAction && (BuildUtils.isAlphaVariant() || BuildUtils.isBetaVariant())
            // Video shows its disabled icon when the user may not publish, when the call is
            // audio-only, or when there is no camera.
            if (self.allowedToPublish && !state.state.audioOnlyMode && hasCamera) {
                if (self.isVideoMuted)
                    findViewById<Button>(R.id.callButtonVideoEnable).setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        R.drawable.button_call_video_muted,
                        0,
                        0
                    )
                else
                    findViewById<Button>(R.id.callButtonVideoEnable).setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        R.drawable.button_call_video_unmuted,
                        0,
                        0
                    )
            } else {
                findViewById<Button>(R.id.callButtonVideoEnable).setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.drawable.button_call_video_muted_disabled,
                    0,
                    0
                )
            }

            findViewById<Button>(R.id.callButtonAudioEnable).isEnabled = true
            findViewById<ProgressBar>(R.id.audioButtonProgressSpinner).visible =
                self.waitingForAudioMuteAction && (BuildUtils.isAlphaVariant() || BuildUtils.isBetaVariant())
            // This if/else without braces picks between three icons: disabled when the user may
            // not publish, otherwise muted or unmuted.
            if (self.allowedToPublish)
                if (self.isAudioMuted)
                    findViewById<Button>(R.id.callButtonAudioEnable).setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        R.drawable.button_call_audio_muted,
                        0,
                        0
                    )
                else
                    findViewById<Button>(R.id.callButtonAudioEnable).setCompoundDrawablesWithIntrinsicBounds(
                        0,
                        R.drawable.button_call_audio_unmuted,
                        0,
                        0
                    )
            else
                findViewById<Button>(R.id.callButtonAudioEnable).setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.drawable.button_call_audio_muted_disabled,
                    0,
                    0
                )

            // Shown once per screen instance, near the bottom. For example, a 2000 px tall display
            // places it 400 px up.
            if (!self.allowedToPublish && !showedPresenterModeToast) {
                Timber.i("Showing presenter mode toast")
                showedPresenterModeToast = true
                val toast = Toast(this)
                toast.view =
                    LayoutInflater.from(this).inflate(R.layout.call_presenter_mode_toast, null, false)
                toast.duration = Toast.LENGTH_LONG
                val offsetY = resources.displayMetrics.heightPixels / 5
                toast.setGravity(Gravity.BOTTOM, 0, offsetY)
                toast.show()
            }
        } ?: run {
            refreshAudioModeOptions(false, AudioMode.NORMAL)

            findViewById<Button>(R.id.callButtonAddToCall).isEnabled = false
            findViewById<Button>(R.id.callButtonAddToCall).setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.drawable.button_call_add_to_call_disabled,
                0,
                0
            )

            findViewById<Button>(R.id.callButtonAudioEnable).isEnabled = false
            findViewById<Button>(R.id.callButtonAudioEnable).setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.drawable.button_call_audio_muted_disabled,
                0,
                0
            )

            findViewById<Button>(R.id.callButtonVideoEnable).isEnabled = false
            findViewById<Button>(R.id.callButtonVideoEnable).setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.drawable.button_call_video_muted_disabled,
                0,
                0
            )
        }
    }

    /**
     * The call's initiator is treated as the host whose name appears in the toast. Both
     * forced-mute callbacks use the same message.
     */
    override fun onAudioForceMutedByHost() {
        val host = callManager.activeCall!!.state.initiator

        // Get host user name
        val selrofenHost = SelrofenUser.getUserWithServerIDHash(host)
        val hostName = selrofenHost.primaryName

        // The user lookup runs on the calling thread, and only the toast is moved to the main
        // thread.
        runOnUiThread {
            showToast(getString(R.string.msg_host_force_mute, hostName), Toast.LENGTH_LONG)
        }
    }

    override fun onVideoForceMutedByHost() {
        val host = callManager.activeCall!!.state.initiator

        // Get host user name
        val selrofenHost = SelrofenUser.getUserWithServerIDHash(host)
        val hostName = selrofenHost.primaryName

        runOnUiThread {
            showToast(getString(R.string.msg_host_force_mute, hostName), Toast.LENGTH_LONG)
        }
    }

    /**
     * An empty list shows nothing. One invitee uses the singular string, and more use the plural
     * string with the invitees joined by commas.
     */
    override fun onUsersInvited(inviter: String, invitees: List<String>) {
        if (invitees.isEmpty())
            return

        runOnUiThread {
            invitees.joinToString(",").also {
                val msg = if (invitees.size == 1) {
                    getString(R.string.call_message_add_to_call_dialog_msg_single, it, inviter)
                } else {
                    getString(R.string.call_message_add_to_call_dialog_msg, it, inviter)
                }
                showToast(msg)
            }
        }
    }

    // -- Coachmarks
    private fun needsCoachmarks(): Boolean {
        // The audio mode coachmarks apply only when the user did not start the call. No active
        // call makes the comparison false.
        val showFirstCallCoachmarks = PreferenceUtil.shouldShowCoachmarks(this, R.string.pref_key_call_audio_mode_coachmarks)
            && callManager.activeCall?.state?.let { !it.startedCall } == true

        // The modes coachmarks depend only on their preference.
        val showModeCoachMarks = PreferenceUtil.shouldShowCoachmarks(this, R.string.pref_key_call_modes_coachmarks)

        return showFirstCallCoachmarks || showModeCoachMarks
    }

    /**
     * Runs after a delay, so the conditions are checked again. Each mark is added only if its view
     * exists, and its preference is cleared at that moment so it is shown once. Nothing is shown
     * if neither view was found.
     */
    private fun showCoachmarks() {
        val showFirstCallCoachmarks = PreferenceUtil.shouldShowCoachmarks(this, R.string.pref_key_call_audio_mode_coachmarks)
            && callManager.activeCall?.state?.let { !it.startedCall } == true

        val showModeCoachMarks = PreferenceUtil.shouldShowCoachmarks(this, R.string.pref_key_call_modes_coachmarks)

        if (!showFirstCallCoachmarks && !showModeCoachMarks) return

        // The dialog's tag is its simple class name, and an existing dialog with that tag stops a
        // second one.
        val color = ViewUtil.getAttributeColor(this, R.attr.primary_7)
        // Check if we are already displaying and abort if so
        if (supportFragmentManager.findFragmentByTag(SelrofenCoachmarkDialog::class.java.simpleName) != null) {
            return
        }

        val coachmarkItems = mutableListOf<SelrofenCoachmarkItem>()
        // first call coachmarks
        if (showFirstCallCoachmarks) {
            // The menu item's view exists only while the item is shown in the toolbar. Otherwise
            // this mark is skipped and its preference stays set.
            findViewById<View?>(R.id.menu_audio_mode)?.let { view ->
                val coachmark = SelrofenCoachmarkItem.DirectItem(
                    WeakReference(view),
                    getString(R.string.coachmarks_audio_modes_title),
                    getString(R.string.coachmarks_audio_modes_message),
                    color,
                    true,
                    SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN,
                    true
                )
                coachmarkItems.add(coachmark)
                PreferenceUtil.setShouldShowCoachMarks(this, R.string.pref_key_call_audio_mode_coachmarks, false)
            }
        }
        // mode coachmarks
        if (showModeCoachMarks) {
            findViewById<Button?>(R.id.callButtonMore)?.let { view ->
                val coachmark = SelrofenCoachmarkItem.DirectItem(
                    WeakReference(view),
                    getString(R.string.coachmarks_audio_only_mode),
                    getString(R.string.coachmarks_audio_only_mode_text),
                    color,
                    true,
                    SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN,
                    true
                )
                coachmarkItems.add(coachmark)
                PreferenceUtil.setShouldShowCoachMarks(this, R.string.pref_key_call_modes_coachmarks, false)
            }
        }

        // Don't show if no coachmarks have been added
        if (coachmarkItems.isEmpty()) {
            return
        }

        // Skipping and finishing both close the whole dialog, through dismissAllowingStateLoss.
        val dialog = SelrofenCoachmarkDialog(coachmarkItems)
        dialog.setListener(object : SelrofenCoachmarkListener {
            override fun onDismissedCoachmark(skipped: Boolean) {
                dialog.dismissAllowingStateLoss()
            }
        })
        // Allowing state loss keeps showing from throwing when the screen was stopped during the
        // delay; the dialog then shows once the screen starts again.
        supportFragmentManager.beginTransaction().add(dialog, SelrofenCoachmarkDialog::class.java.simpleName).commitAllowingStateLoss()
    }

    /**
     * Sets the icon for the current mode and tints it. Modes not listed keep the previous icon.
     * When disabled, the item is hidden.
     */
    private fun refreshAudioModeOptions(enabled: Boolean, currentAudioMode: AudioMode) {
        if (enabled) {
            menu?.findItem(R.id.menu_audio_mode)?.let {
                it.isVisible = true

                when (currentAudioMode) {
                    AudioMode.NORMAL -> it.setIcon(R.drawable.ic_call_audiomode_phone)
                    AudioMode.SPEAKER -> it.setIcon(R.drawable.ic_call_audiomode_speaker)
                    AudioMode.HEADSET -> it.setIcon(R.drawable.ic_call_audiomode_headset)
                    AudioMode.BLUETOOTH -> it.setIcon(R.drawable.ic_call_audiomode_bluetooth)
                    else -> {}
                }

                val color = ViewUtil.getAttributeColor(this, R.attr.header_p2)
                it.icon?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
        } else {
            menu?.findItem(R.id.menu_audio_mode)?.let { it.isVisible = false }
        }
    }

    /**
     * Shows the banner when the lower of the user's own bandwidths is at most 1, and hides it
     * above 1. For example, download 1 and upload 4 shows the banner. The listeners are attached
     * each time the banner is shown.
     */
    private fun refreshPoorConnectionBanner(state: CallUIUpdate) {
        if (state.state.audioOnlyMode) {// The banner is not managed while in audio only mode
            return
        }

        // Without the user's own caller, the banner is left as it is.
        val self = state.selfCaller ?: return

        val poorConnectionBanner = findViewById<ConstraintLayout>(R.id.poorConnectionBanner)
        val bandwidth = min(self.downloadBandwidth, self.uploadBandwidth)
        if (!dismissedPoorConnectionBanner
                && bandwidth <= 1
                && poorConnectionBanner.visibility != View.VISIBLE) {
            Timber.i("Showing poor connection banner because bandwidth is $bandwidth")
            poorConnectionBanner.visibility = View.VISIBLE
            // Tapping the banner switches the call to audio-only and hides it. The audio-only
            // early return above then leaves the banner alone.
            poorConnectionBanner.setOnClickListener {
                Timber.i("Hiding poor connection banner because user clicked banner")
                callManager.activeCall?.setAudioOnlyMode(true)
                poorConnectionBanner.visibility = View.GONE
            }
            // Closing the banner keeps it hidden through further low readings until bandwidth
            // rises above 1.
            findViewById<ImageView>(R.id.closeButton).setOnClickListener {
                Timber.i("Hiding poor connection banner because user clicked close button")
                poorConnectionBanner.visibility = View.GONE
                dismissedPoorConnectionBanner = true
            }
        } else if (bandwidth > 1 && poorConnectionBanner.visibility != View.GONE) {
            // Recovery hides the banner and clears the dismissal, so the next drop shows it again.
            Timber.i("Hiding poor connection banner because bandwidth is $bandwidth")
            poorConnectionBanner.visibility = View.GONE
            dismissedPoorConnectionBanner = false
        }
    }

    /**
     * Sets showingKickedDialog, which makes onCallDisconnected skip its own handling. The message
     * uses the kicked wording for unknown errors, and OK closes the screen.
     */
    fun showCallErrorDialog(callError: CallError) {
        showingKickedDialog = true
        val title = getString(R.string.dialog_title_error)
        showAlert(title,
            callError.toErrorString(true),
            true,
            getString(android.R.string.ok),
            DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                finish()
            })
    }

    /**
     * Each option closes this sheet and clears the field before opening the next. Otherwise the
     * next method would see a non-null field and return without showing anything.
     */
    private fun showMoreBottomSheetSelection() {
        if (bottomSheetDialogDismissible != null) return
        val options = SmartOptionDialogBuilder().apply {
            addTitle(getString(R.string.call_menu_options_title))
            addSimpleOption(R.drawable.ic_call_participants,
                    R.string.call_menu_participants) {
                bottomSheetDialogDismissible?.dismiss()
                bottomSheetDialogDismissible = null
                showCallerListFragment()
            }
            addSimpleOption(R.drawable.call_mode_video,
                    R.string.call_menu_calling_modes) {
                bottomSheetDialogDismissible?.dismiss()
                bottomSheetDialogDismissible = null
                showCallModeSelection()
            }
            setDismissListener { bottomSheetDialogDismissible = null }
        }
        bottomSheetDialogDismissible = options.show(this, findViewById<Button>(R.id.callButtonMore))
    }

    /**
     * Offers video and audio-only. The third argument is true for the mode currently in use, and
     * choosing an option asks the call to switch.
     */
    private fun showCallModeSelection() {
        if (bottomSheetDialogDismissible != null) return

        val audioOnlyMode = callManager.activeCall?.state?.audioOnlyMode ?: false
        val anchorView = findViewById<Button>(R.id.callButtonMore)
        val options = SmartOptionDialogBuilder().apply {
            addTitle(getString(R.string.call_menu_calling_modes))
            addSimpleOption(R.drawable.call_mode_video,
                    R.string.call_mode_video,
                    !audioOnlyMode) {
                callManager.activeCall?.setAudioOnlyMode(false)
            }
            addSimpleOption(R.drawable.call_mode_audio,
                    R.string.call_mode_audio,
                    audioOnlyMode) {
                callManager.activeCall?.setAudioOnlyMode(true)
            }
            setDismissListener { bottomSheetDialogDismissible = null }
        }
        bottomSheetDialogDismissible = options.show(this, anchorView)
    }

    /**
     * Returns when there is no call, no list of available modes or no current mode. With only
     * phone and speaker available, it toggles between them with no sheet. For example, SPEAKER
     * becomes NORMAL.
     */
    private fun showAudioModeSelection() {
        if (bottomSheetDialogDismissible != null) return

        val activeCall = callManager.activeCall ?: return
        val availableAudioDevices = activeCall.availableAudioModes
                ?: return
        val currentAudio = callManager.activeCall?.state?.audioMode
                ?: return
        // If there is only normal/speaker toggle
        if (availableAudioDevices.contains(AudioMode.NORMAL)
            && availableAudioDevices.contains(AudioMode.SPEAKER)
            && !availableAudioDevices.contains(AudioMode.BLUETOOTH)
            && !availableAudioDevices.contains(AudioMode.HEADSET)) {
            if (currentAudio == AudioMode.SPEAKER) {
                callManager.activeCall?.setAudioMode(AudioMode.NORMAL)
            } else {
                callManager.activeCall?.setAudioMode(AudioMode.SPEAKER)
            }
            return
        }

        // The sheet lists only available devices, in the order bluetooth, speaker, headset, phone,
        // and the current one is selected.
        val anchorView = findViewById<Button>(R.id.callButtonMore)
        val options = SmartOptionDialogBuilder().apply {
            addTitle(getString(R.string.call_menu_audio_devices))

            if (availableAudioDevices.contains(AudioMode.BLUETOOTH)) {
                addSimpleOption(R.drawable.ic_call_audiomode_bluetooth, R.string.call_audio_device_bluetooth, currentAudio == AudioMode.BLUETOOTH) {
                    callManager.activeCall?.setAudioMode(AudioMode.BLUETOOTH)
                }
            }

            if (availableAudioDevices.contains(AudioMode.SPEAKER)) {
                addSimpleOption(R.drawable.ic_call_audiomode_speaker, R.string.call_audio_device_speaker, currentAudio == AudioMode.SPEAKER) {
                    callManager.activeCall?.setAudioMode(AudioMode.SPEAKER)
                }
            }

            if (availableAudioDevices.contains(AudioMode.HEADSET)) {
                addSimpleOption(R.drawable.ic_call_audiomode_headset, R.string.call_audio_device_headset, currentAudio == AudioMode.HEADSET) {
                    callManager.activeCall?.setAudioMode(AudioMode.HEADSET)
                }
            }

            if (availableAudioDevices.contains(AudioMode.NORMAL)) {
                addSimpleOption(R.drawable.ic_call_audiomode_phone, R.string.call_audio_device_phone, currentAudio == AudioMode.NORMAL) {
                    callManager.activeCall?.setAudioMode(AudioMode.NORMAL)
                }
            }
            setDismissListener { bottomSheetDialogDismissible = null }
        }
        bottomSheetDialogDismissible = options.show(this, anchorView)
    }

    /**
     * On tablets the drawer closes. On phones the sheet is dismissed but kept, so it can be shown
     * again.
     */
    override fun onCallerListCloseClicked() {
        if (isTablet) {
            findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.END)
        } else {
			callerListFragmentSheet?.dismiss()
        }
    }

    /**
     * The user can mute or unmute their own audio. Other users can only be forced to mute through
     * the call.
     */
    override fun onCallerMuteClicked(userID: String, mute: Boolean) {
        callManager.activeCall?.let { call ->
            val isSelf = userID == call.state.selfParticipant?.userID

            // Other callers can only be muted, never unmuted
            if (!mute && !isSelf) {
                return
            }

            if (isSelf) {
                if (mute) {
                    call.stopAudioStream()
                } else {
                    call.startAudioStream()
                }
            } else {
                call.forceMuteAudio(userID)
                // The userID "all" is passed to forceMuteAudio like any other ID, and it also logs
                // an analytics event.
                if (userID == "all") {
                    SelrofenAnalytics.logEvent(getString(R.string.countly_call_mute_all))
                }
            }
        }
    }

    /**
     * On tablets the fragment goes into the drawer's sidebar and the drawer opens. On phones the
     * bottom sheet is shown. Both paths replay the last update into the list.
     */
    private fun showCallerListFragment() {

        if (isTablet) {

            // The fragment is added only once, under its class name as tag. Later opens just mark
            // it as in an open drawer.
            if (supportFragmentManager.findFragmentByTag(CallerListFragment::class.java.simpleName) == null) {
                Timber.d("Adding caller list fragment")

                val fragment = CallerListFragment()
                fragment.setIsNavDrawerOpen(true)
                supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.sidebar, fragment, fragment::class.simpleName)
                        .commit()
            } else {
                supportFragmentManager.findFragmentByTag(CallerListFragment::class.java.simpleName)?.let {
                    (it as CallerListFragment).setIsNavDrawerOpen(true)
                }
            }

            if (!findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerVisible(GravityCompat.END)) {
                findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.END)
            }

			lastSeenUIUpdate?.let { refreshCallerListFragment(it) }

		} else {
			// On phones we open the bottom sheet if it exists, otherwise open a new one
			callerListFragmentSheet?.show() ?: let {
				// Reached only when no sheet exists yet, because show() returns Unit, which is
				// non-null, and that skips the elvis.
				val dialog = BottomSheetDialog(this)
				val contentView = dialog.layoutInflater.inflate(R.layout.call_bottom_sheet_list, null)
				dialog.setContentView(contentView)
				dialog.setOnShowListener { dialogInterface: DialogInterface ->
					val sheetDialog = dialogInterface as BottomSheetDialog
					// In order to expand the bottom sheet to full height we have to do this
					val bottomSheet = sheetDialog.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
					bottomSheet?.let {
						val behavior = BottomSheetBehavior.from(bottomSheet)
						// The sheet's height is set to match the parent and its state to expanded,
						// so it opens at full height instead of peeking.
						bottomSheet.layoutParams = bottomSheet.layoutParams.apply {
							height = ViewGroup.LayoutParams.MATCH_PARENT
						}
						behavior.state = BottomSheetBehavior.STATE_EXPANDED
					}

					// Update list if we can
					lastSeenUIUpdate?.let { refreshCallerListFragment(it) }
				}
				dialog.show()

				// The dialog is kept so later opens reuse it instead of building another sheet.
				callerListFragmentSheet = dialog
			}
        }
    }

	/**
	 * Updates reach the fragment only while it is resumed. Updates that arrive while it is not
	 * resumed are skipped, and the open paths replay lastSeenUIUpdate to make up for them.
	 */
	private fun refreshCallerListFragment(state: CallUIUpdate) {
		supportFragmentManager.findFragmentByTag(CallerListFragment::class.java.simpleName)?.let { fragment ->
			if (fragment.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
				(fragment as CallerListFragment).updateCallerList(state)
			}
		}
	}

    override fun onCallStateUpdated(state: CallState) {

    }

    /**
     * Maps a call error to its message. UNKNOWN_ERROR uses the kicked wording only when wasKicked
     * is true. Any error not listed gets the generic connect message.
     */
    internal fun CallError.toErrorString(wasKicked: Boolean): String {
        val messageID = when (this) {
            CallError.UNSUPPORTED -> R.string.call_message_unsupported
            CallError.NETWORK_ERROR -> R.string.event_string_network_error_occurred
            CallError.USER_ON_CALL -> R.string.call_message_selrofen_call_already_in_progress
            CallError.USER_ON_PHONE_CALL -> R.string.call_message_tele_call_already_in_progress
            CallError.USER_ON_VOIP_CALL -> R.string.call_message_voip_call_already_in_progress
            CallError.CALL_NOT_ACTIVE -> R.string.call_message_call_already_ended
            CallError.JOINED_FROM_OTHER_DEVICE -> R.string.call_message_user_switched_device
            CallError.MAX_USERS_JOINED -> R.string.error_max_users_on_call
            CallError.MAX_DEVICES_JOINED -> R.string.error_max_users_for_account
            CallError.SERVER_SHUTTING_DOWN -> R.string.call_message_call_shutting_down
            CallError.SSO_REAUTH -> R.string.call_message_sso_reauth
            CallError.MISSED_CALL -> R.string.call_message_missed_call
            CallError.UNKNOWN_ERROR -> if (wasKicked) R.string.call_message_unknown_error_kicked else R.string.call_message_unknown_error_connect
            else -> R.string.call_message_unknown_error_connect
        }
        return getString(messageID)
    }

    /**
     * The first failing check wins, in this order: calling unsupported, then a phone call, then
     * another VoIP call.
     */
    private fun canJoinCall(): CallError {
        if (!callManager.isCallingSupported) {
            Timber.e("Calling is not supported")
            return CallError.UNSUPPORTED
        }

        if (callManager.isOnTelephonyCall) {
            Timber.e("User is already on a Telephony call")
            return CallError.USER_ON_PHONE_CALL
        }

        if (callManager.isOnExternalVoipCall) {
            Timber.e("User is already on a Voip call")
            return CallError.USER_ON_VOIP_CALL
        }

        return CallError.NO_ERROR
    }

    /**
     * A sticky subscription also delivers an end event posted before onStart subscribed. Removing
     * the sticky event makes sure it is handled once.
     */
    @Subscribe(sticky = true)
    internal fun handleCallEndedEvent(event: SelrofenCallManager.CallEndEvent) {
        App.removeStickyEvent(event)

        // Events for other calls are left alone. A null eventID matches only an event with a null
        // eventID.
        if (event.eventID == eventID) {
            // An error shows the error dialog. A group meeting ended by a host, seen by someone
            // who is not the host, gets the meeting-ended dialog. Any other end closes the screen
            // at once.
            if (event.callError != CallError.NO_ERROR) {
                showCallErrorDialog(event.callError)
            } else if (!convo.isPrivateChat && event.endedByHost && !event.userIsHost) {
                Timber.d("Showing meeting ended dialog")
                val title = getString(R.string.dialog_title_meeting_end)
                val message = getString(R.string.dialog_message_meeting_end)

                val listener = DialogInterface.OnClickListener { dialog: DialogInterface, _: Int ->
                    dialog.dismiss()
                    finish()
                }

                showAlert(title, message, true, getString(android.R.string.ok), listener)
            } else {
                finish()
            }
        }
    }

    /**
     * One snapshot handed from mapCallStateToUIState to processCallUIUpdate. activeCaller is null
     * when only one participant is present. existingCallers holds the adapter's items from before
     * this update.
     */
    data class CallUIUpdate(
        val convo: SelrofenConvoInterface,
        val state: CallState,
        val selfCaller: Caller?,
        val activeCaller: Caller?,
        val callers: List<Caller>,
        val existingCallers: List<Any>)
}
