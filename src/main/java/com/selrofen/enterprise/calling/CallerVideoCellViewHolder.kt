/*
 * Holds the views of one caller cell, each looked up by its id through kotterknife's bindView the
 * first time it is read. The adapter reads and writes these views on each bind, so a recycled
 * holder keeps whatever state the last bind left until it is bound again.
 */
package com.selrofen.enterprise.calling

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R
import kotterknife.bindView

class CallerVideoCellViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
    val videoContainer: ViewGroup by bindView(R.id.callerVideo)
    val profileImage: ImageView by bindView(R.id.callerImage)
    val profileImageUnderlay: ImageView by bindView(R.id.callerImageUnderlay)
    val callerName: TextView by bindView(R.id.callerName)
    val onHoldView: View by bindView(R.id.onhold_caller)
    val audioMutedIcon: ImageView by bindView(R.id.audioMuted_caller)
    val switchCameraButton: View by bindView(R.id.switchCameraButton)
    val bandwidthIcon: ImageView by bindView(R.id.bandwidthIcon)
    val congestionContainer: View by bindView(R.id.callerCongestionContainer)
    val congestionText: TextView by bindView(R.id.txtCallerCongestionMessage)
}
