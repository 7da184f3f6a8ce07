package com.selrofen.enterprise.calling

import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.Context
import android.graphics.drawable.Icon
import android.os.PowerManager
import android.util.Rational
import com.selrofen.calling.SelrofenCallEventListener
import com.selrofen.calling.media.video.IVideoPlayer
import com.selrofen.calling.participant.PopcornParticipant
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.contacts.ContactsFragment
import com.selrofen.enterprise.notifications.CallActionReceiver
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.setVisible
import kotlinx.android.synthetic.main.activity_call.*
import timber.log.Timber

class CallActivity :
    ValidSessionActivity(),
    SelrofenCallEventListener,
    ContactsFragment.OnContactsSelectedListener,
    IVideoPlayer.OnFrameChangedListener,
    CoachmarksHelper,
    CallerListFragment.Callback {

    private fun updateActiveCallerSize() {
        // Skip once the activity is going away, since its views may no longer be usable.
        if (!isFinishing && !isDestroyed) {

            // The tag holds the participant key. Without a tag there is no active caller to size.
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

            val participants = getCallManager().activeCall?.state?.participants ?: return
            val participant = participants.get(activeCallerTag) ?: return
            val activeCaller = participant as PopcornParticipant
            // Fullscreen is used only for a screenshare whose video is not muted.
            val showInFullscreen = !activeCaller.isVideoMuted && activeCaller.isScreensharing

            val width = activeCaller.videoPlayer.frameWidth.toFloat()
            val height = activeCaller.videoPlayer.frameHeight.toFloat()
            val ratio = width / height
            val isPortrait = (width < height)

            Timber.i("Video is in portrait mode: $isPortrait with video size: ${width}x$height and ratio $ratio")

            // On phones, landscape screenshare video is turned 90° to fill the portrait screen.
            // Tablets and portrait frames use plain fullscreen. A 0x0 frame counts as landscape.
            if (showInFullscreen && !isTablet() && !isPortrait) {
                Timber.i("Showing fullscreen rotated active caller layout with size ${width}x$height")
                showFullScreenRotatedActiveCaller()
            } else if (showInFullscreen) {
                Timber.i("Showing fullscreen active caller layout with size ${width}x$height")
                showFullScreenActiveCaller()
            } else {
                Timber.i("Showing regular active caller layout with size ${width}x$height")
                showNormalActiveCaller()
            }

            divider.setVisible(!showInFullscreen)
        }
    }

    private fun showFullScreenRotatedActiveCaller() {
        val cs = ConstraintSet()
        val width = root.width
        // Only the space between the toolbar and the call buttons is available to the rotated
        // video.
        val height = root.height - callButtonContainer.height - toolbar.height

        // The container is rotated about its centre, so it is shifted to line up with the left
        // edge. For example, with width 1080 and height 1800, xOffset is -360 and the translation
        // is +360.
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

        activeCallerVideoContainer.setZoomEnabled(true)
    }

    private fun showFullScreenActiveCaller() {
        ConstraintSet().apply {
            clone(root)
            connect(activeCallerContainer.id, ConstraintSet.BOTTOM, callButtonContainer.id, ConstraintSet.TOP)
            // Clearing the ratio lets the container fill the space down to the call buttons.
            setDimensionRatio(activeCallerContainer.id, null)
            // Rotation and translation are reset because the previous layout may have been the
            // rotated one.
            setRotation(activeCallerContainer.id, 0f)
            setTranslationX(activeCallerContainer.id, 0f)
        }.applyTo(root)

        activeCallerContainer.layoutParams = activeCallerContainer.layoutParams.apply {
            // A size of 0 lets the constraints size the view. This undoes the swapped sizes set by
            // the rotated layout.
            this.width = 0
            this.height = 0
        }

        callerList.setVisible(false)

        activeCallerVideoContainer.setZoomEnabled(true)
    }

    private fun showNormalActiveCaller() {
        ConstraintSet().apply {
            clone(root)
            connect(activeCallerContainer.id, ConstraintSet.BOTTOM, guidelineBottom.id, ConstraintSet.TOP)
            // A ratio of "1.0" keeps the container square above the guideline.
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

    override fun onFrameChanged(width: Int, height: Int) {
        // Layout changes are posted to the UI thread whichever thread reports the frame size.
        runOnUiThread {
            Timber.d("Updating active caller window after frame size change to ${width}x$height")
            updateActiveCallerSize()
        }
    }

    private var proximityWakeLock: PowerManager.WakeLock? = null

    /* In a call the wake lock is ensuring that:
     * - the proximity sensor is enabled
     * - the screen is turned off when the phone is held against the head
     * - the screen is turned on when the phone is no longer held against the head
     */
    fun enableProximitySensor(enable: Boolean) {
        Timber.d("Registering for proximity sensor detection: %b", enable)

        val service = getSystemService(Context.POWER_SERVICE)
        (service as? PowerManager)?.let { powerManager ->
            if (!powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                // On devices without proximity wake lock support, the call does nothing.
                return
            }

            if (enable) {
                // An existing lock object is reused, and acquire is skipped while it is already
                // held.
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
                    // With this flag the screen stays off until the object near the sensor moves
                    // away.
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

        val state = getCallManager().activeCall?.state ?: return false

        val hasScreenshare = state.participants.values.any { it.isScreensharing }
        // Screenshare matches the container's current shape. Other calls use a square window.
        val aspectRatio = if (hasScreenshare) {
            Rational(activeCallerContainer.width, activeCallerContainer.height)
        } else {
            Rational(1, 1)
        }

        // Only the label changes: "end" for the initiator and "leave" for others. The same end
        // intent is sent either way.
        val isHangup = (state.initiator == state.userID)
        val actionLabel = if (isHangup) {
            getString(R.string.notification_action_end)
        } else {
            getString(R.string.notification_action_leave)
        }
        val actionIcon = Icon.createWithResource(this, R.drawable.ic_local_phone_down_28x24)

        val endIntent = CallActionReceiver.getEndIntent(this, getCallManager().activeCallInfo!!.vGroupID)

        val actions = listOf(RemoteAction(actionIcon, actionLabel, actionLabel, endIntent))

        return enterPictureInPictureMode(PictureInPictureParams.Builder()
            .setAspectRatio(aspectRatio)
            .setActions(actions)
            .build()
        )
    }
}
