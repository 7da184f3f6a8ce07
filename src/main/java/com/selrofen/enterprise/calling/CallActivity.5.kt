package com.selrofen.enterprise.calling

import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.selrofen.calling.SelrofenCallEventListener
import com.selrofen.calling.connection.CallState
import com.selrofen.calling.media.audio.AudioMode
import com.selrofen.calling.media.video.IVideoPlayer
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.contacts.ContactsFragment
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.views.AdvancedRecyclerView
import org.jetbrains.anko.childrenSequence
import timber.log.Timber

/**
 * This activity switches between connecting, connected and active-call layouts by toggling
 * visibility on one shared view tree. Each show method sets every view it relies on, so a screen
 * does not depend on the one shown before it.
 */
class CallActivity : ValidSessionActivity(), SelrofenCallEventListener, ContactsFragment.OnContactsSelectedListener,
        IVideoPlayer.OnFrameChangedListener, CoachmarksHelper, CallerListFragment.Callback {

    /**
     * This must be assigned before any show*UI method runs, or reading it throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var convo: SelrofenConvoInterface
    private var eventID: String? = null

    /**
     * Audio-only here comes from the stored preference, while the connected and active screens
     * read it from the CallState.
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
            val callUIContainer = findViewById<ConstraintLayout>(R.id.activeCallerContainer)
            // childrenSequence yields only direct children, so only the container's top-level
            // views are hidden.
            callUIContainer.childrenSequence().forEach { it -> setVisible(it, false) }
        }
    }

    /**
     * This also stores the call's event ID, and it is the only place in this class that sets
     * eventID.
     */
    private fun showConnectedUI(state: CallState) {
        Timber.i("Showing connected UI")
        eventID = state.getEventID()

        setVisible(findViewById<ConstraintLayout>(R.id.callStatusLayout), true)
        setVisible(findViewById<AdvancedRecyclerView>(R.id.callerList), false)
        setVisible(findViewById<ConstraintLayout>(R.id.callButtonContainer), false)
        setVisible(findViewById<Button>(R.id.callStatusCancelCallButton), false)
        setVisible(findViewById<Button>(R.id.callStatusEndCallButton), true)
        setVisible(findViewById<Button>(R.id.callStatusRetryCallButton), false)
        // The count is the raw participant list size, so an empty list shows "0".
        setVisible(findViewById<TextView>(R.id.participantCountText), true)
        setVisible(findViewById<View>(R.id.divider), !state.getAudioOnlyMode())
        // Show title text
        findViewById<TextView>(R.id.callStatusTitleText).text = if (convo.isPrivateChat()) convo.getOneToOneUser().user.getPrimaryName() else getString(R.string.call_message_meeting_started)
        // Show message
        findViewById<TextView>(R.id.callStatusMessageText).text = if (convo.isPrivateChat()) getString(R.string.call_status_calling) else getString(R.string.call_message_waiting_for_participants)
        // Show number of participants
        findViewById<TextView>(R.id.participantCountText).text = state.getParticipants().size.toString()
        // Update text views based on audio-only

        if (state.getAudioOnlyMode()) {
            val callUIContainer = findViewById<ConstraintLayout>(R.id.activeCallerContainer)
            callUIContainer.childrenSequence().forEach { it -> setVisible(it, false) }
            // Show participant count

            setVisible(findViewById<TextView>(R.id.participantCountText), true)
            // Show title for audio-only
            setVisible(findViewById<TextView>(R.id.audioOnlyTitle), true)
            // Hide duration and re-connect
            setVisible(findViewById<TextView>(R.id.durationText), false)
            // The duration text is hidden here but still re-anchored below the audio-only title.
            val constraintSet = ConstraintSet()
            constraintSet.clone(findViewById<ConstraintLayout>(R.id.activeCallerContainer))
            constraintSet.connect(findViewById<TextView>(R.id.durationText).id, ConstraintSet.TOP, findViewById<TextView>(R.id.audioOnlyTitle).id, ConstraintSet.BOTTOM)
            constraintSet.applyTo(findViewById(R.id.activeCallerContainer))
        }

        refreshAudioModeMenuItem()

        // A toast is shown only when the call starts in speaker mode. Earpiece and other modes
        // stay silent.
        if (state.getAudioMode() === AudioMode.SPEAKER) {
            showToast(getString(R.string.call_speaker_is_on))
        }
    }

    /**
     * Update the UI to reflect the currently active call.
     *
     * @param state State of the call
     */
    private fun showActiveCallUI(state: CallState) {
        Timber.i("Showing active call UI")
        // Hide connecting UI
        setVisible(findViewById<ConstraintLayout>(R.id.callStatusLayout), false)
        setVisible(findViewById<Button>(R.id.callStatusCancelCallButton), false)
        setVisible(findViewById<Button>(R.id.callStatusEndCallButton), false)
        setVisible(findViewById<Button>(R.id.callStatusRetryCallButton), false)
        // Show caller list
        setVisible(findViewById<AdvancedRecyclerView>(R.id.callerList), !state.getAudioOnlyMode())
        // Show bottom bar
        setVisible(findViewById<ConstraintLayout>(R.id.callButtonContainer), true)
        // Show participant count

        setVisible(findViewById<TextView>(R.id.participantCountText), true)
        // Show bottom divider
        setVisible(findViewById<View>(R.id.divider), !state.getAudioOnlyMode())
        // Hide duration
        setVisible(findViewById<TextView>(R.id.durationText), false)
        // Update text views based on audio-only

        if (state.getAudioOnlyMode()) {
            // Anything this makes visible inside activeCallerContainer is hidden again by the loop
            // below in audio-only mode.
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
            // Cloning copies the container's current constraints, so only the duration text's
            // anchors change before applyTo writes them back.
            constraintSet.clone(findViewById<ConstraintLayout>(R.id.activeCallerContainer))
            constraintSet.connect(findViewById<TextView>(R.id.durationText).id, ConstraintSet.TOP, findViewById<TextView>(R.id.audioOnlyTitle).id, ConstraintSet.BOTTOM)
            constraintSet.applyTo(findViewById(R.id.activeCallerContainer))
        } else {
            // Hide title for audio-only
            setVisible(findViewById<TextView>(R.id.audioOnlyTitle), false)

            // The caller name is shown again explicitly because an earlier audio-only pass hides
            // every child of activeCallerContainer.
            setVisible(findViewById<TextView>(R.id.activeCallerNameText), true)
            // Attach the duration text to the top of the container
            val constraintSet = ConstraintSet()
            constraintSet.clone(findViewById<ConstraintLayout>(R.id.activeCallerContainer))
            // 0 is ConstraintSet.PARENT_ID. Pinning top, left and right to the parent centres the
            // duration text across the top of the container.
            constraintSet.connect(findViewById<TextView>(R.id.durationText).id, ConstraintSet.TOP, 0, ConstraintSet.TOP)
            constraintSet.connect(findViewById<TextView>(R.id.durationText).id, ConstraintSet.LEFT, 0, ConstraintSet.LEFT)
            constraintSet.connect(findViewById<TextView>(R.id.durationText).id, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT)
            constraintSet.applyTo(findViewById(R.id.activeCallerContainer))
        }

        // Trigger options menu refresh
        invalidateOptionsMenu()

        if (needsCoachmarks()) {
            // Show coachmarks after a short delay
            val handler = Handler()
            // Coachmarks are posted 500 ms later on the thread that created this Handler, and only
            // when needsCoachmarks() is true. The posted lambda keeps this activity referenced
            // until it runs.
            handler.postDelayed({ showCoachmarks() }, 500)
        }
    }
}
