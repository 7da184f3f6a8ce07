package com.selrofen.enterprise.calling

import android.content.pm.PackageManager
import android.content.res.Configuration
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.selrofen.calling.SelrofenCallEventListener
import com.selrofen.calling.media.video.IVideoPlayer
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.contacts.ContactsFragment
import com.selrofen.enterprise.util.getVisible
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.views.AdvancedRecyclerView

class CallActivity : ValidSessionActivity(), SelrofenCallEventListener, ContactsFragment.OnContactsSelectedListener,
    IVideoPlayer.OnFrameChangedListener, CoachmarksHelper, CallerListFragment.Callback {

    companion object {
        /**
         * Each code must stay distinct, because the permission result handler picks its action by
         * this value; a code it does not list is ignored.
         */
        const val FULL_AUDIO_PERMISSION_REQ = 1000
        const val OUTGOING_AUDIO_PERMISSION_REQ = 1010
        const val LIVE_AUDIO_PERMISSION_ENABLE_REQ = 1011
        const val FULL_VIDEO_PERMISSION_REQ = 1020
        const val STREAM_VIDEO_PERMISSION_REQ = 1021
    }

    // Hides the call controls in picture-in-picture mode and shows them again when leaving it.
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (isInPictureInPictureMode) {
            findViewById<Toolbar>(R.id.toolbar).setVisible(false)
            // The watermark, call buttons and caller list change only while the call status layout
            // is hidden; the toolbar changes in both cases.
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
        runOnUiThread {
            // An empty grantResults counts as granted, because all() is true when there are no
            // elements.
            val granted = grantResults.all { it == PackageManager.PERMISSION_GRANTED }
            when (requestCode) {
                // All three codes lead to connectToCall(), so on success audio and video start the
                // same way.
                FULL_VIDEO_PERMISSION_REQ, FULL_AUDIO_PERMISSION_REQ, OUTGOING_AUDIO_PERMISSION_REQ -> {
                    if (granted) {
                        connectToCall()
                    } else {
                        showPermissionRequiredDialog(true, true)
                    }
                }
                LIVE_AUDIO_PERMISSION_ENABLE_REQ -> {
                    if (granted) {
                        // Clicking the button again runs its handler now that the permission is
                        // held.
                        findViewById<Button>(R.id.callButtonAudioEnable).performClick()
                    } else {
                        showPermissionRequiredDialog(false, false)
                    }
                }
                STREAM_VIDEO_PERMISSION_REQ -> {
                    if (granted) {
                        findViewById<Button>(R.id.callButtonVideoEnable).performClick()
                    } else {
                        showPermissionRequiredDialog(false, false)
                    }
                }
            }
        }
        // super runs after the runOnUiThread block when already on the UI thread, and may run
        // before it otherwise.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

}
