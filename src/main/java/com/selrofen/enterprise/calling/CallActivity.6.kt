package com.selrofen.enterprise.calling

import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.selrofen.calling.SelrofenCallEventListener
import com.selrofen.calling.connection.CallState
import com.selrofen.calling.media.video.IVideoPlayer
import com.selrofen.calling.participant.PopcornParticipant
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.contacts.ContactsFragment
import com.selrofen.enterprise.customviews.PinchToZoomLayout
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.getVisible
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.views.AdvancedRecyclerView
import org.jetbrains.anko.imageResource
import timber.log.Timber

class CallActivity : ValidSessionActivity(), SelrofenCallEventListener, ContactsFragment.OnContactsSelectedListener,
    IVideoPlayer.OnFrameChangedListener, CoachmarksHelper, CallerListFragment.Callback {

    lateinit var convo: SelrofenConvoInterface

    private fun showCallMissedUI() {
        Timber.i("Showing call missed UI")
        enableProximitySensor(false)
        findViewById<ConstraintLayout>(R.id.callStatusLayout).setVisible(true)
        findViewById<AdvancedRecyclerView>(R.id.callerList).setVisible(false)
        findViewById<ConstraintLayout>(R.id.callButtonContainer).setVisible(false)
        // A missed call offers cancel and retry; the end-call button is hidden because no call is
        // in progress.
        findViewById<Button>(R.id.callStatusCancelCallButton).setVisible(true)
        findViewById<Button>(R.id.callStatusEndCallButton).setVisible(false)
        findViewById<Button>(R.id.callStatusRetryCallButton).setVisible(true)
        findViewById<TextView>(R.id.participantCountText).setVisible(false)
        // A private chat shows the other user's name, and a group shows the meeting message
        // instead.
        findViewById<TextView>(R.id.callStatusTitleText).text = if (convo.isPrivateChat()) {
            convo.getOneToOneUser().getUser().getPrimaryName()
        } else {
            getString(R.string.call_message_meeting_started)
        }
        findViewById<TextView>(R.id.callStatusMessageText).text = getString(R.string.call_status_unavailable)
    }

    private fun updateActiveCallerUI(state: CallState, activeCaller: Caller?) {
        // In audio-only mode, nothing here is touched, including the size update at the end.
        if (state.audioOnlyMode) return

        Timber.d("Binding active caller with $activeCaller")
        // With no active caller, the view resets to the default placeholder and returns before
        // updateActiveCallerSize runs.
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

            if (activeCaller.userImage != null) {
                // Replacing layoutParams discards the view's existing constraints, so all four
                // edges are reconnected to the parent below. A 0x0 size means match constraints,
                // so a photo fills the container, while initials keep their wrap-content size and
                // stay centered.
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

            // The container's tag holds the userID of the caller whose video was last shown here.
            // When a different caller becomes active, the old video view is dropped and that
            // participant's frame listener is cleared, so its frames stop reaching this activity.
            if (findViewById<ConstraintLayout>(R.id.activeCallerContainer).tag != null &&
                findViewById<ConstraintLayout>(R.id.activeCallerContainer).tag != activeCaller.userID
            ) {
                Timber.d("Removing old video of user ${findViewById<ConstraintLayout>(R.id.activeCallerContainer).tag}")
                findViewById<PinchToZoomLayout>(R.id.activeCallerVideoContainer).removeAllViews()
                val participant = state.participants[findViewById<ConstraintLayout>(R.id.activeCallerContainer).tag]
                if (participant != null) {
                    Timber.d("Removing old active caller frame listener")
                    (participant as PopcornParticipant).videoPlayer.setOnFrameChangeListener(null)
                }
            }
            if (activeCaller.isVideoMuted) {
                Timber.d("Caller ${activeCaller.userID} is muted or has no frames, removing video view")
                // Cleanup runs only if a video view is actually shown; the tag still names the
                // caller it belonged to.
                if (findViewById<PinchToZoomLayout>(R.id.activeCallerVideoContainer).childCount > 0) {
                    findViewById<PinchToZoomLayout>(R.id.activeCallerVideoContainer).removeAllViews()
                    if (findViewById<ConstraintLayout>(R.id.activeCallerContainer).tag != null) {
                        Timber.d("Removing old active caller frame listener of user ${findViewById<ConstraintLayout>(R.id.activeCallerContainer).tag}")
                        val participant = state.participants[findViewById<ConstraintLayout>(R.id.activeCallerContainer).tag]
                        if (participant != null) {
                            (participant as PopcornParticipant).videoPlayer.setOnFrameChangeListener(null)
                        }
                    }
                }
            } else {
                Timber.d("Active caller ${activeCaller.userID} is unmuted, showing video")
                // Adding only when the container is empty keeps repeated updates for the same
                // caller from re-adding the view or re-registering the frame listener.
                if (findViewById<PinchToZoomLayout>(R.id.activeCallerVideoContainer).childCount == 0) {
                    Timber.d("Adding active caller ${activeCaller.userID} video to UI")
                    // A view can have only one parent, and addView throws if the video view is
                    // still attached elsewhere, so it is detached from its current parent first.
                    if (activeCaller.participant.videoView.parent != null) {
                        Timber.d("Removing existing parent video view of user ${activeCaller.userID}")
                        (activeCaller.participant.videoView.parent as ViewGroup).removeAllViews()
                    }
                    findViewById<PinchToZoomLayout>(R.id.activeCallerVideoContainer).addView(activeCaller.participant.videoView)

                    Timber.d("Setting active caller ${activeCaller.userID} frame listener")
                    (activeCaller.participant as PopcornParticipant).videoPlayer.setOnFrameChangeListener(this)
                }
            }

            // The photo or initials show while video is muted or before the first frame arrives;
            // the underlay always follows the image.
            findViewById<ImageView>(R.id.activeCallerImage).setVisible(activeCaller.isVideoMuted || !activeCaller.hasVideoFrame)
            findViewById<ImageView>(R.id.activeCallerImageUnderlay).setVisible(findViewById<ImageView>(R.id.activeCallerImage).getVisible())
            findViewById<PinchToZoomLayout>(R.id.activeCallerVideoContainer).setVisible(!activeCaller.isVideoMuted)
            // The poor-connection banner appears only over visible video.
            findViewById<RelativeLayout>(R.id.activeSpeakerCongestionContainer).setVisible(findViewById<PinchToZoomLayout>(R.id.activeCallerVideoContainer).getVisible() && activeCaller.isCongested)
            // Records the caller now bound, for the switch check on the next update.
            findViewById<ConstraintLayout>(R.id.activeCallerContainer).tag = activeCaller.userID
            findViewById<ImageView>(R.id.activeCallerOnHoldLayout).setVisible(activeCaller.isOnHold)
            if (findViewById<RelativeLayout>(R.id.activeSpeakerCongestionContainer).getVisible()) {
                findViewById<TextView>(R.id.congestionText).text = getString(R.string.call_status_poor_connection, activeCaller.primaryName)
            }
        }
        updateActiveCallerSize()
    }

    private fun updateBandwidthIcon(activeCaller: Caller) {
        findViewById<ImageView>(R.id.activeCallerBandwidthIcon).setVisible(true)
        // The weaker direction decides the icon. For example, download 4 and upload 2 give
        // bandwidth 2.
        val bandwidth = minOf(activeCaller.downloadBandwidth, activeCaller.uploadBandwidth)

        // Values of 4 or more show the full icon. Any value below 1, including negatives, shows
        // the empty icon.
        findViewById<ImageView>(R.id.activeCallerBandwidthIcon).imageResource =
            if (bandwidth >= 4) R.drawable.call_bandwidth_4
            else if (bandwidth == 3) R.drawable.call_bandwidth_3
            else if (bandwidth == 2) R.drawable.call_bandwidth_2
            else if (bandwidth == 1) R.drawable.call_bandwidth_1
            else R.drawable.call_bandwidth_0
    }
}
