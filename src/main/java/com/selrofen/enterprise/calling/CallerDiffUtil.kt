package com.selrofen.enterprise.calling

import androidx.recyclerview.widget.DiffUtil

/**
 * Compares callers so a call update rebinds only the parts of a cell that changed.
 */
class CallerDiffUtil : DiffUtil.ItemCallback<Caller>() {

    /**
     * A caller keeps its cell for as long as it stays in the call.
     */
    override fun areItemsTheSame(oldItem: Caller, newItem: Caller): Boolean = oldItem.userID == newItem.userID

    override fun areContentsTheSame(oldItem: Caller, newItem: Caller): Boolean = oldItem == newItem

    override fun getChangePayload(oldItem: Caller, newItem: Caller): Any? {
        val differences = mutableListOf<CallerPartialUpdate>()
        if (oldItem.primaryName != newItem.primaryName)
            differences += CallerPartialUpdate.NAME
        if (oldItem.userImage != newItem.userImage)
            differences += CallerPartialUpdate.PROFILE_IMAGE
        if (oldItem.isAudioMuted != newItem.isAudioMuted)
            differences += CallerPartialUpdate.AUDIO_STATE
        if (oldItem.isVideoMuted != newItem.isVideoMuted || oldItem.hasVideoFrame != newItem.hasVideoFrame
                || oldItem.isActiveSpeaker != newItem.isActiveSpeaker || oldItem.isScreenSharing != newItem.isScreenSharing)
            differences += CallerPartialUpdate.VIDEO_STATE
        if (oldItem.isOnHold != newItem.isOnHold)
            differences += CallerPartialUpdate.HOLD_STATE
        // The congestion banner of a cell also depends on the video state.
        if (oldItem.isCongested != newItem.isCongested || oldItem.isVideoMuted != newItem.isVideoMuted)
            differences += CallerPartialUpdate.CONGESTION
        if (oldItem.uploadBandwidth != newItem.uploadBandwidth || oldItem.downloadBandwidth != newItem.downloadBandwidth)
            differences += CallerPartialUpdate.BANDWIDTH
        // Null when nothing listed differs; DiffUtil then rebinds the whole cell.
        return if (differences.isEmpty()) null else differences
    }
}
