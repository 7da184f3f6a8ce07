package com.selrofen.enterprise.calling

import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.calling.SelrofenCallEventListener
import com.selrofen.calling.media.audio.AudioMode
import com.selrofen.calling.media.video.IVideoPlayer
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.contacts.ContactsFragment
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.visible
import com.selrofen.enterprise.views.AdvancedRecyclerView
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkDialog
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkItem
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkListener
import java.lang.ref.WeakReference
import timber.log.Timber

class CallActivity : ValidSessionActivity(), SelrofenCallEventListener,
    ContactsFragment.OnContactsSelectedListener, IVideoPlayer.OnFrameChangedListener, CoachmarksHelper, CallerListFragment.Callback {

    private var lastSeenAudioOnlyState = false
    private var lastSeenUIUpdate: CallUIUpdate? = null
    private var menu: Menu? = null
    private var showedPresenterModeToast = false

    /**
     * Rebuilds every call control from one update. With no selfParticipant, the add, audio and
     * video buttons are disabled and the audio-mode menu item is hidden.
     */
    private fun processCallUIUpdate(state: CallUIUpdate) {
        lastSeenUIUpdate = state
        val numParticipants = state.state.participants.size
        // A full active-call rebuild happens only when the audio-only flag flips. The flag starts
        // false, so a first update that is already audio-only also triggers the rebuild.
        if (state.state.audioOnlyMode != lastSeenAudioOnlyState) {
            showActiveCallUI(state.state)
        }
        lastSeenAudioOnlyState = state.state.audioOnlyMode

        // Switches from the status layout to the active UI once more than one participant is
        // present. It goes back to the connected UI when one participant remains, self has joined
        // and the conversation is not a private chat.
        val adjustUI = {
            if (findViewById<ConstraintLayout>(R.id.callStatusLayout).visible && numParticipants > 1)
                showActiveCallUI(state.state)
            else if (!findViewById<ConstraintLayout>(R.id.callStatusLayout).visible && numParticipants == 1
                && state.state.selfParticipant != null && !convo.isPrivateChat)
                showConnectedUI(state.state)
        }

        // Callers are still refreshed in audio-only mode while the caller list is visible. Only a
        // hidden list skips the adapter.
        val audioOnly = state.state.audioOnlyMode && !findViewById<AdvancedRecyclerView>(R.id.callerList).visible

        if (!audioOnly) {
            // adjustUI runs in the setItems callback, so layout decisions follow the adapter's
            // updated list.
            callerAdapter.setItems(state.callers) {
                updateActiveCallerUI(state.state, state.activeCaller)
                adjustUI()
            }
        } else {
            adjustUI()
            state.selfCaller?.let {
                updateBandwidthIcon(it)
            }
        }

        findViewById<TextView>(R.id.participantCountText).text = numParticipants.toString()

        state.state.selfParticipant?.let { self ->
            refreshCallerListFragment(state)
            refreshSwitchCameraMenuItem()

            refreshAudioModeOptions(true, state.state.audioMode)

            refreshPoorConnectionBanner(state)

            findViewById<Button>(R.id.callButtonAddToCall).isEnabled = true
            findViewById<Button>(R.id.callButtonAddToCall).setCompoundDrawablesWithIntrinsicBounds(
                0,
                R.drawable.button_call_add_to_call,
                0,
                0
            )

            findViewById<Button>(R.id.callButtonVideoEnable).isEnabled = hasCamera
            // The pending-mute spinner appears only in alpha or beta builds.
            findViewById<ProgressBar>(R.id.videoButtonProgressSpinner).visible =
                self.waitingForVideoMuteAction && (BuildUtils.isAlphaVariant() || BuildUtils.isBetaVariant())
            // Shows a muted or unmuted icon only when publishing is allowed, the call is not
            // audio-only and a camera exists. The button can stay enabled while showing the
            // disabled icon.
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

            // Shown at most once per activity instance, because the flag is never reset.
            if (!self.allowedToPublish && !showedPresenterModeToast) {
                Timber.i("Showing presenter mode toast")
                showedPresenterModeToast = true
                val toast = Toast(this)
                toast.view =
                    LayoutInflater.from(this).inflate(R.layout.call_presenter_mode_toast, null, false)
                toast.duration = Toast.LENGTH_LONG
                // Lifts the toast a fifth of the screen height above the bottom, e.g. a
                // 2000px-tall display gives a 400px offset.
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

    override fun onAudioForceMutedByHost() {
        // Requires an active call. The !! throws if none exists when the event arrives.
        val host = callManager.activeCall!!.state.initiator

        // Get host user name
        val selrofenHost = SelrofenUser.getUserWithServerIDHash(host)
        val hostName = selrofenHost.primaryName

        // Posted to the UI thread so this callback can be invoked from any thread.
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

    override fun onUsersInvited(inviter: String, invitees: List<String>) {
        // An empty invitee list shows nothing.
        if (invitees.isEmpty())
            return

        runOnUiThread {
            // Names are joined with commas and no spaces, e.g. ["a","b"] gives "a,b". The
            // single-invitee string is used only for exactly one name.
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
        // Mirrors the conditions in showCoachmarks. With no active call, the == true comparison
        // makes the first-call check false.
        val isFirstCallType = PreferenceUtil.shouldShowCoachmarks(this, R.string.pref_key_call_audio_mode_coachmarks)
            && callManager.activeCall?.state?.let { !it.startedCall } == true

        val isAudioOnlyType = PreferenceUtil.shouldShowCoachmarks(this, R.string.pref_key_call_modes_coachmarks)

        return isFirstCallType || isAudioOnlyType
    }

    private fun showCoachmarks() {
        val showFirstCallCoachmarks = PreferenceUtil.shouldShowCoachmarks(this, R.string.pref_key_call_audio_mode_coachmarks)
            && callManager.activeCall?.state?.let { !it.startedCall } == true

        val showModeCoachMarks = PreferenceUtil.shouldShowCoachmarks(this, R.string.pref_key_call_modes_coachmarks)

        // Returns before any preference is touched when neither coachmark is due.
        if (!showFirstCallCoachmarks && !showModeCoachMarks) return

        val color = ViewUtil.getAttributeColor(this, R.attr.primary_7)
        // Check if we are already displaying and abort if so
        if (supportFragmentManager.findFragmentByTag(SelrofenCoachmarkDialog::class.java.simpleName) != null) {
            return
        }

        val coachmarkItems = mutableListOf<SelrofenCoachmarkItem>()
        // first call coachmarks
        if (showFirstCallCoachmarks) {
            // If the menu item's view is not found, the preference stays set and this coachmark is
            // offered again on a later call.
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
                // Cleared only after the item is queued, so the coachmark is marked seen before
                // the dialog actually shows.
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

        val dialog = SelrofenCoachmarkDialog(coachmarkItems)
        dialog.setListener(object : SelrofenCoachmarkListener {
            override fun onCoachmarksDismissed() {
                // Allowing state loss keeps dismissal from throwing if the activity state was
                // already saved.
                dialog.dismissAllowingStateLoss()
            }
        })
        dialog.show(supportFragmentManager, SelrofenCoachmarkDialog::class.java.simpleName)
    }

    /**
     * Does nothing until the options menu exists. An update that arrives earlier leaves the menu
     * unchanged until the next update.
     */
    private fun refreshAudioModeOptions(enabled: Boolean, currentAudioMode: AudioMode) {
        if (enabled) {
            menu?.findItem(R.id.menu_audio_mode)?.let {
                it.isVisible = true

                when (currentAudioMode) {
                    // Other audio modes keep whatever icon the item already had.
                    AudioMode.NORMAL -> it.setIcon(R.drawable.ic_call_audiomode_phone)
                    AudioMode.SPEAKER -> it.setIcon(R.drawable.ic_call_audiomode_speaker)
                    AudioMode.HEADSET -> it.setIcon(R.drawable.ic_call_audiomode_headset)
                    AudioMode.BLUETOOTH -> it.setIcon(R.drawable.ic_call_audiomode_bluetooth)
                    else -> {}
                }

                val color = ViewUtil.getAttributeColor(this, R.attr.header_p2)
                // The tint is reapplied on each refresh because setIcon installs a fresh drawable.
                it.icon?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
            }
        } else {
            menu?.findItem(R.id.menu_audio_mode)?.let { it.isVisible = false }
        }
    }
}
