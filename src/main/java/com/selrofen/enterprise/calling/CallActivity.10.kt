package com.selrofen.enterprise.calling

import android.view.View
import android.widget.Button
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.selrofen.calling.CallError
import com.selrofen.calling.SelrofenCallEventListener
import com.selrofen.calling.media.audio.AudioMode
import com.selrofen.calling.media.video.IVideoPlayer
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.contacts.ContactsFragment
import com.selrofen.enterprise.dialog.SmartOptionDialogBuilder
import android.content.DialogInterface
import kotlin.math.min
import timber.log.Timber

class CallActivity : ValidSessionActivity(), SelrofenCallEventListener,
    ContactsFragment.OnContactsSelectedListener,
    IVideoPlayer.OnFrameChangedListener,
    CallerListFragment.Callback,
    CoachmarksHelper {

    private var bottomSheetDialogDismissible: SmartOptionDialogBuilder.Dialog? = null
    private var dismissedPoorConnectionBanner: Boolean = false

    private fun refreshPoorConnectionBanner(state: CallUIUpdate) {
        if (state.state.audioOnlyMode) {// The banner is not managed while in audio only mode
            return
        }

        // Without a self caller the banner keeps its current visibility.
        val self = state.selfCaller ?: return

        val poorConnectionBanner = findViewById<ConstraintLayout>(R.id.poorConnectionBanner)
        // The weaker direction decides the banner. Download 3 and upload 1 give 1, so the banner
        // shows.
        val bandwidth = min(self.downloadBandwidth, self.uploadBandwidth)
        // The visibility check keeps repeated updates from re-logging and re-binding listeners.
        // The dismissed flag keeps the banner hidden after a close until bandwidth recovers.
        if (!dismissedPoorConnectionBanner
                && bandwidth <= 1
                && poorConnectionBanner.visibility != View.VISIBLE) {
            Timber.i("Showing poor connection banner because bandwidth is $bandwidth")
            poorConnectionBanner.visibility = View.VISIBLE
            // Tapping the banner switches the call to audio only. Later updates then return early,
            // so the banner stays hidden without setting the dismissed flag.
            poorConnectionBanner.setOnClickListener {
                Timber.i("Hiding poor connection banner because user clicked banner")
                getCallManager().activeCall?.audioOnlyMode = true
                poorConnectionBanner.visibility = View.GONE
            }
            findViewById<ImageView>(R.id.closeButton).setOnClickListener {
                Timber.i("Hiding poor connection banner because user clicked close button")
                poorConnectionBanner.visibility = View.GONE
                dismissedPoorConnectionBanner = true
            }
        } else if (bandwidth > 1 && poorConnectionBanner.visibility != View.GONE) {
            Timber.i("Hiding poor connection banner because bandwidth is $bandwidth")
            poorConnectionBanner.visibility = View.GONE
            dismissedPoorConnectionBanner = false
        }
    }

    private var showingKickedDialog: Boolean = false
    fun showCallErrorDialog(callError: CallError) {
        // The OK button finishes the activity, and this flag is not reset here.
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

    private fun showMoreBottomSheetSelection() {
        // Only one bottom sheet is open at a time. The field is cleared by the dismiss listener or
        // by an option handler.
        if (bottomSheetDialogDismissible != null) return
        val options = SmartOptionDialogBuilder().apply {
            addTitle(getString(R.string.call_menu_options_title))
            addSimpleOption(R.drawable.ic_call_participants,
                    R.string.call_menu_participants) {
                // The field is cleared before the next sheet opens. Otherwise the early return in
                // that method would block it.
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

    private fun showCallModeSelection() {
        if (bottomSheetDialogDismissible != null) return

        // With no active call this defaults to false, so video is marked as selected.
        val audioOnlyMode = getCallManager().activeCall?.state?.audioOnlyMode ?: false
        val anchorView = findViewById<Button>(R.id.callButtonMore)
        val options = SmartOptionDialogBuilder().apply {
            addTitle(getString(R.string.call_menu_calling_modes))
            addSimpleOption(R.drawable.call_mode_video,
                    R.string.call_mode_video,
                    !audioOnlyMode) {
                getCallManager().activeCall?.audioOnlyMode = false
            }
            addSimpleOption(R.drawable.call_mode_audio,
                    R.string.call_mode_audio,
                    audioOnlyMode) {
                getCallManager().activeCall?.audioOnlyMode = true
            }
            setDismissListener { bottomSheetDialogDismissible = null }
        }
        bottomSheetDialogDismissible = options.show(this, anchorView)
    }

    private fun showAudioModeSelection() {
        if (bottomSheetDialogDismissible != null) return

        // With no active call, no available modes or no current mode, nothing is shown.
        val activeCall = getCallManager().activeCall ?: return
        val availableAudioDevices = activeCall.availableAudioModes
                ?: return
        val currentAudio = getCallManager().activeCall?.state?.audioMode
                ?: return
        // If there is only normal/speaker toggle
        if (availableAudioDevices.contains(AudioMode.NORMAL)
            && availableAudioDevices.contains(AudioMode.SPEAKER)
            && !availableAudioDevices.contains(AudioMode.BLUETOOTH)
            && !availableAudioDevices.contains(AudioMode.HEADSET)) {
            if (currentAudio == AudioMode.SPEAKER) {
                getCallManager().activeCall?.audioMode = AudioMode.NORMAL
            } else {
                getCallManager().activeCall?.audioMode = AudioMode.SPEAKER
            }
            return
        }

        val anchorView = findViewById<Button>(R.id.callButtonMore)
        val options = SmartOptionDialogBuilder().apply {
            addTitle(getString(R.string.call_menu_audio_devices))

            // Options always appear in this fixed order, and only those available are listed. The
            // current mode is marked as selected.
            if (availableAudioDevices.contains(AudioMode.BLUETOOTH)) {
                addSimpleOption(R.drawable.ic_call_audiomode_bluetooth, R.string.call_audio_device_bluetooth, currentAudio == AudioMode.BLUETOOTH) {
                    getCallManager().activeCall?.audioMode = AudioMode.BLUETOOTH
                }
            }

            if (availableAudioDevices.contains(AudioMode.SPEAKER)) {
                addSimpleOption(R.drawable.ic_call_audiomode_speaker, R.string.call_audio_device_speaker, currentAudio == AudioMode.SPEAKER) {
                    getCallManager().activeCall?.audioMode = AudioMode.SPEAKER
                }
            }

            if (availableAudioDevices.contains(AudioMode.HEADSET)) {
                addSimpleOption(R.drawable.ic_call_audiomode_headset, R.string.call_audio_device_headset, currentAudio == AudioMode.HEADSET) {
                    getCallManager().activeCall?.audioMode = AudioMode.HEADSET
                }
            }

            if (availableAudioDevices.contains(AudioMode.NORMAL)) {
                addSimpleOption(R.drawable.ic_call_audiomode_phone, R.string.call_audio_device_phone, currentAudio == AudioMode.NORMAL) {
                    getCallManager().activeCall?.audioMode = AudioMode.NORMAL
                }
            }
            setDismissListener { bottomSheetDialogDismissible = null }
        }
        bottomSheetDialogDismissible = options.show(this, anchorView)
    }

}
