package com.selrofen.enterprise.calling

import android.Manifest.permission.CAMERA
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.RECORD_AUDIO
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.selrofen.calling.CallError
import com.selrofen.calling.VERBOSE_LOGGING
import com.selrofen.calling.SelrofenCallEventListener
import com.selrofen.calling.media.video.IVideoPlayer
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.contacts.ContactsFragment
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.helpers.PermissionManager
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

class CallActivity : ValidSessionActivity(),
    SelrofenCallEventListener,
    ContactsFragment.OnContactsSelectedListener,
    IVideoPlayer.OnFrameChangedListener,
    CoachmarksHelper,
    CallerListFragment.Callback {

    var joiningNewCall = false
    lateinit var convo: SelrofenConvoInterface
    // Audio-only preference seen at the last connect attempt
    private var lastSeenAudioOnlyState = false
    var updateDisposable: Disposable? = null

    fun initStateUpdateListener() {
        // A null or disposed subscription lets setup continue, so a new subscription can replace a
        // finished one; a live one is kept rather than subscribing twice.
        if (updateDisposable?.isDisposed == false) {
            Timber.w("Ignoring state update listener init because it's already started")
            return
        }
        val activeCall = callManager.activeCall
        // With no active call, no subscription is made and updateDisposable stays as it was.
        if (activeCall == null) {
            return
        }
        Timber.i("Setting up state update listener")
        // onBackpressureLatest keeps only the newest state when the UI falls behind, so
        // intermediate states can be skipped. Mapping happens before observeOn, off the main
        // thread. An error is only logged, and it ends the stream.
        updateDisposable = activeCall.stateUpdates
            .subscribeOn(Schedulers.io())
            .onBackpressureLatest()
            .map(::mapCallStateToUIState)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ processCallUIUpdate(it) }, { Timber.e(it) })
    }

    /**
     * When updateConvo is false, convo must already be set before a non-answer connect, because
     * the lateinit property is read on the worker thread.
     */
    fun connectToCall(updateConvo: Boolean = false) {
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
        // Video can start only if the preference, the config and a camera all allow it.
        val enableCallsStartWithVideo =
            PreferenceUtil.enableCallsStartWithVideo(this) && SelrofenConfig.canStartVideo() && hasCamera
        // The config can force TCP calling even when the preference is off.
        val enableTCPCalling = PreferenceUtil.enableTCPCalling(this) || SelrofenConfig.isForceTCPCallingEnabled()
        val answerPendingCall = intent.getBooleanExtra("answerPendingCall", false)
        val startNewCall = intent.getBooleanExtra("startNewCall", false)
        val eventId = intent.getStringExtra("eventID")
        // This is recorded before any permission or error check can return early.
        lastSeenAudioOnlyState = enableAudioOnlyCalls

        // Check for phone state permission on Api 31+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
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
                PermissionManager.requestPermissions(this, 1010, RECORD_AUDIO)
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
                PermissionManager.requestPermissions(this, 1020, CAMERA)
            }
            return
        }
        // Set new preferences for calls
        callManager.opusEncodingEnabled = true
        callManager.sendMetaDataEnabled = !BuildUtils.isProductionVariant()
        callManager.showVideoStatsEnabled = PreferenceUtil.enableCallVideoStats(
            this
        )
        callManager.bandwidthLoggingEnabled = PreferenceUtil.enableCallBandwidthLogging(this)
        callManager.openGLEnabled = PreferenceUtil.useOpenGLRendering(this)
        callManager.squareVideoCroppingEnabled = true
        callManager.setAECOverride(PreferenceUtil.getCallAECOverride(this))
        callManager.participantLeaveNotifierEnabled =
            PreferenceUtil.isParticipantLeaveNotificationEnabled(
                this
            )
        callManager.enableHostSpeakerPhone = true
        callManager.videoBackgroundColor =
            ViewUtil.getAttributeColor(this, R.attr.windowBackground)
        // This sets a shared flag, so it affects all calls, not just this screen.
        VERBOSE_LOGGING = BuildUtils.isAlphaVariant() || BuildUtils.isBetaVariant()
        if (callManager.isOnCall) {
            // Need to join new call by first hanging up
            if (!answerPendingCall && (eventId.isNullOrEmpty() || eventId == callManager.activeCallInfo?.eventID)) {
                Timber.i("Connecting to ongoing call")
                return
            }
            Timber.i("Showing confirmation to join a different call")
            // The incoming-call notification is cleared while the user decides.
            App.appContext.notificationManager.cancelIncomingCall()
            // User is on a call already and wants to join another ?
            showAlert(
                getString(R.string.dialog_title_are_you_sure),
                getString(R.string.dialog_message_join_another_call_confirmation),
                isCancelable = true,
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
            Thread {
                if (answerPendingCall) {
                    callManager.answerPendingCall(
                        enableTCPCalling,
                        enableAudioOnlyCalls,
                        enableCallsStartWithAudio,
                        enableCallsStartWithVideo
                    )
                } else {
                    callManager.connectToCall(
                        convo,
                        enableTCPCalling,
                        enableAudioOnlyCalls,
                        enableCallsStartWithAudio,
                        enableCallsStartWithVideo,
                        startNewCall,
                        eventId
                    )
                }
            }.start()
        }
    }

    /**
     * One listener serves both buttons. When finishOnCancel is true, the activity finishes after
     * either button, including after opening settings.
     */
    private fun showPermissionRequiredDialog(cancelable: Boolean, finishOnCancel: Boolean) {
        val clickListener = DialogInterface.OnClickListener { d, w ->
            // Open settings
            if (w == DialogInterface.BUTTON_POSITIVE) {
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")
                ).apply {
                    addCategory(Intent.CATEGORY_DEFAULT)
                    // The settings screen is launched in a new task.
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
     * OK requests READ_PHONE_STATE with code 1000. Cancel finishes the activity, and any other
     * button only dismisses the dialog.
     */
    private fun showCallStatePermissionExplanationDialog() {
        val clickListener = DialogInterface.OnClickListener { d, w ->
            // Request the permission
            if (w == DialogInterface.BUTTON_POSITIVE) {
                PermissionManager.requestPermissions(this, 1000, READ_PHONE_STATE)
            }
            d.dismiss()
            if (w == DialogInterface.BUTTON_NEGATIVE) {
                finish()
            }
        }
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
     * Calls can't continue without this permission, so the activity finishes whichever button is
     * pressed.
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

    private fun showFeatureDisabledDialog() {
        // Messenger builds get an upgrade prompt instead of the plain disabled message.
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
}
