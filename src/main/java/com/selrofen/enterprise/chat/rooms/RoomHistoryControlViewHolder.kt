/*
 * Room-history holder that inflates the control content into its detail container and exposes the
 * detail TextView.
 */
package com.selrofen.enterprise.chat.rooms

import android.view.ViewGroup
import android.widget.TextView

import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate

import kotterknife.bindView

/**
 * Container for [RoomHistoryControlModel] instances.
 */
class RoomHistoryControlViewHolder(
    parent: ViewGroup,
    containerLayout: Int,
    contentLayout: Int
) : RoomHistoryViewHolder(parent, containerLayout) {

    init {
        controlMessageDetailLayout.inflate(contentLayout, true)
    }

    /**
     * Resolved lazily, after init has inflated the content holding this id.
     */
    val controlMessageDetailText: TextView by bindView(R.id.controlMessageDetailText)
}
