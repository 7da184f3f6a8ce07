/*
 * DiffUtil first matches rows by vGroupID alone, compares a matched pair with equals, and asks
 * getChangePayload only for pairs whose contents differ.
 */
package com.selrofen.enterprise.messages.adapter

import androidx.recyclerview.widget.DiffUtil
import com.selrofen.enterprise.messages.model.RoomHeaderModel
import com.selrofen.enterprise.messages.model.RoomHeaderPartialUpdates

/**
 * The room welcome header is one row per room; a change rebinds only the parts that differ, sent
 * as a list of [RoomHeaderPartialUpdates] (what RoomHeaderAdapter reads).
 */
class RoomHeaderDiffCallback : DiffUtil.ItemCallback<RoomHeaderModel>() {

    override fun areItemsTheSame(oldItem: RoomHeaderModel, newItem: RoomHeaderModel): Boolean = oldItem.vGroupID == newItem.vGroupID

    override fun areContentsTheSame(oldItem: RoomHeaderModel, newItem: RoomHeaderModel): Boolean = oldItem == newItem

    /**
     * For example, if only title and ttl changed, the payload is [TITLE, EXPIRATION]. If equals
     * finds a difference in a field none of these six checks cover, the list stays empty and null
     * is returned, so the whole header is rebound.
     */
    override fun getChangePayload(oldItem: RoomHeaderModel, newItem: RoomHeaderModel): Any? {
        val differences = mutableListOf<RoomHeaderPartialUpdates>()
        if (oldItem.title != newItem.title)
            differences += RoomHeaderPartialUpdates.TITLE
        if (oldItem.description != newItem.description)
            differences += RoomHeaderPartialUpdates.DESCRIPTION
        if (oldItem.ttl != newItem.ttl)
            differences += RoomHeaderPartialUpdates.EXPIRATION
        if (oldItem.bor != newItem.bor)
            differences += RoomHeaderPartialUpdates.BURN_ON_READ
        if (oldItem.onlyMaster != newItem.onlyMaster)
            differences += RoomHeaderPartialUpdates.ONLY_MASTER
        if (oldItem.isMaster != newItem.isMaster)
            differences += RoomHeaderPartialUpdates.MASTER
        return if (differences.isEmpty()) null else differences
    }
}
