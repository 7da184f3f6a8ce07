/*
 * Binds each Caller to a video call cell in a RecyclerView, either fully or through partial
 * updates. onBindViewHolder runs every bind step when the payload is empty; otherwise it runs only
 * the steps named by CallerPartialUpdate values in the payload. The videoContainer tag holds the
 * userID of the caller last bound to the cell, so a recycled cell can tell when it still holds
 * another user's video view. A participant's videoView is moved into a cell by first clearing
 * whatever parent holds it.
 */
package com.selrofen.enterprise.calling

import android.content.Context
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.selrofen.calling.participant.SelfPopcornParticipant
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.util.getVisible
import com.selrofen.enterprise.util.inflate
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.ViewUtil
import org.jetbrains.anko.setImageResource
import timber.log.Timber
import kotlin.math.min

/**
 * The context is kept to load drawables, strings and initials drawables during binds.
 */
class CallerVideoCellDelegateAdapter(private val context: Context, adapter: DelegateRecyclerAdapter) :
        DelegateAdapter<CallerVideoCellViewHolder, Caller>(adapter) {

    override fun onCreateViewHolder(parent: ViewGroup): CallerVideoCellViewHolder {
        return CallerVideoCellViewHolder(parent.inflate(R.layout.item_caller_new))
    }

    /**
     * In a non-empty payload, each entry is cast to a List, so an entry that is not a List throws
     * ClassCastException, and values no branch matches are ignored; for example, payload [[NAME,
     * BANDWIDTH]] rebinds only the name and the bandwidth icon.
     */
    override fun onBindViewHolder(holder: CallerVideoCellViewHolder, item: Caller, payload: List<Any>) {
        if (payload.isEmpty()) {
            bindNameState(holder, item)
            bindUserImage(holder, item)
            bindAudioState(holder, item)
            bindVideoState(holder, item)
            bindHoldState(holder, item)
            bindCongestionState(holder, item)
            bindBandwidthState(holder, item)
        } else {
            for (partialUpdate in payload) {
                for (update in partialUpdate as List<*>) {
                    when (update) {
                        CallerPartialUpdate.NAME -> bindNameState(holder, item)
                        CallerPartialUpdate.PROFILE_IMAGE -> bindUserImage(holder, item)
                        CallerPartialUpdate.AUDIO_STATE -> bindAudioState(holder, item)
                        CallerPartialUpdate.VIDEO_STATE -> bindVideoState(holder, item)
                        CallerPartialUpdate.HOLD_STATE -> bindHoldState(holder, item)
                        CallerPartialUpdate.CONGESTION -> bindCongestionState(holder, item)
                        CallerPartialUpdate.BANDWIDTH -> bindBandwidthState(holder, item)
                    }
                }
            }
        }
    }

    private fun bindNameState(holder: CallerVideoCellViewHolder, item: Caller) {
        holder.callerName.text  = item.user.getPrimaryName()

    }

    private fun bindUserImage(holder: CallerVideoCellViewHolder, item: Caller) {
        // A loaded bitmap fills the cell; otherwise an initials drawable is set up at size 24 and
        // kept at its own size, centred in the parent.
        item.user.userImage?.let {
            holder.profileImage.setImageBitmap(it)
            holder.profileImage.layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        } ?: run {
            ViewUtil.setupInitialsDrawable(context, holder.profileImage, item.user.getPrimaryName(), 24)
            holder.profileImage.layoutParams = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT).apply {
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
        }
    }

    /**
     * One of two drawables is always set, so a recycled cell never keeps the previous caller's
     * microphone icon.
     */
    private fun bindAudioState(holder: CallerVideoCellViewHolder, item: Caller) {
        if (item.participant.isAudioMuted) {
            holder.audioMutedIcon.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.microphone_muted))
        } else {
            holder.audioMutedIcon.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.microphone))
        }
    }

    private fun bindVideoState(holder: CallerVideoCellViewHolder, item: Caller) {
        // A recycled cell may still hold the video view of the user it showed before, and the tag
        // written at the end of this method tells which user that was.
        if (holder.videoContainer.tag != item.userID && holder.videoContainer.childCount > 0) {
            Timber.d("Removing video of old user ${holder.videoContainer.tag}")
            holder.videoContainer.removeAllViews()
        }
        // A muted video is never shown in the cell, and the active speaker's video is shown here
        // only when that caller is the self user.
        if (item.isVideoMuted || (item.isActiveSpeaker && !item.user.isSelf)) {
            if (holder.videoContainer.childCount > 0) {
                Timber.d("Removing video from cell for ${item.userID}")
                holder.videoContainer.removeAllViews()
            }
            holder.switchCameraButton.setVisible(false)
            holder.switchCameraButton.setOnClickListener(null)
        } else {
            Timber.i("Showing video view for ${item.userID}")
            // A view can have only one parent, so the video view's current parent is cleared
            // before adding it; this branch sees isActiveSpeaker true only for the self user,
            // whose video is then not added.
            if (holder.videoContainer.childCount == 0 && !item.isActiveSpeaker) {
                item.participant.videoView.parent?.let {
                    Timber.d("Removing existing parent video view for ${item.userID}")
                    (it as ViewGroup).removeAllViews()
                }
                Timber.d("Adding video view for ${item.userID}")
                holder.videoContainer.addView(item.participant.videoView)
            }
            if (item.participant is SelfPopcornParticipant) {
                // The switch camera button stays hidden even when sources can be switched
                holder.switchCameraButton.setVisible(item.participant.videoStreamer.canSwitchSources() && false)
                holder.switchCameraButton.setOnClickListener {
                    item.participant.videoStreamer.switchSources()
                }
            } else {
                holder.switchCameraButton.setVisible(false)
                holder.switchCameraButton.setOnClickListener(null)
            }
        }
        // The profile image shows whenever the cell shows no video or no frame has arrived yet,
        // and its underlay follows the image's visibility.
        holder.profileImage.setVisible(item.isVideoMuted || item.isActiveSpeaker || !item.hasVideoFrame)
        holder.profileImageUnderlay.setVisible(holder.profileImage.getVisible())
        holder.videoContainer.setVisible(!item.isVideoMuted && !item.isActiveSpeaker)
        // The tag is written last so the next bind of this holder can compare it with the new
        // caller's userID.
        holder.videoContainer.tag = item.userID
    }

    private fun bindHoldState(holder: CallerVideoCellViewHolder, item: Caller) {
        holder.onHoldView.setVisible(item.participant.isOnHold)
    }

    private fun bindBandwidthState(holder: CallerVideoCellViewHolder, item: Caller) {
        holder.bandwidthIcon.setVisible(true)
        // The weaker direction decides the icon: download 4 and upload 2 give 2 and
        // call_bandwidth_2, values above 4 share the top icon, and anything below 1 uses
        // call_bandwidth_0.
        val bandwidthStatus = min(item.downloadBandwidth, item.uploadBandwidth)
        val resID = when {
            bandwidthStatus >= 4 -> R.drawable.call_bandwidth_4
            bandwidthStatus == 3 -> R.drawable.call_bandwidth_3
            bandwidthStatus == 2 -> R.drawable.call_bandwidth_2
            bandwidthStatus == 1 -> R.drawable.call_bandwidth_1
            else -> R.drawable.call_bandwidth_0
        }
        holder.bandwidthIcon.setImageResource(resID)
    }

    private fun bindCongestionState(holder: CallerVideoCellViewHolder, item: Caller) {
        // The warning shows only for other users whose video is on and who are congested; text is
        // set only while the container is visible, so a hidden container keeps its last text.
        holder.congestionContainer.setVisible(!item.user.isSelf && !item.isVideoMuted && item.isCongested)
        if (holder.congestionContainer.getVisible()) {
            holder.congestionText.text = when (item.user.isSelf) {
                true -> context.getString(R.string.call_status_poor_connection_self)
                false -> context.getString(R.string.call_status_poor_connection, item.primaryName)
            }
        }
    }
}
