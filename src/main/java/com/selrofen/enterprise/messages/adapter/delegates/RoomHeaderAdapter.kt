/*
 * Binds the welcome header at the top of a room's message list: a title, a description built from
 * the room's settings, and a button that opens the room info screen. A full bind fills all three
 * parts. A partial bind reads lists of RoomHeaderPartialUpdates markers from the payload and
 * refreshes only the parts those markers affect.
 */
package com.selrofen.enterprise.messages.adapter.delegates

import android.app.Activity
import android.content.Intent
import android.view.ViewGroup

import com.lanbetro.util.CoreUtils
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.chat.ConversationFragment
import com.selrofen.enterprise.convo.rooms.SecureRoomInfoActivity
import com.selrofen.enterprise.messages.adapter.MessageAdapter
import com.selrofen.enterprise.messages.model.RoomHeaderModel
import com.selrofen.enterprise.messages.model.RoomHeaderPartialUpdates
import com.selrofen.enterprise.messages.viewholder.RoomHeaderViewHolder
import com.selrofen.enterprise.util.inflate

class RoomHeaderAdapter(adapter: MessageAdapter) :
    DelegateAdapter<RoomHeaderViewHolder, RoomHeaderModel>(adapter) {
    override fun onCreateViewHolder(parent: ViewGroup): RoomHeaderViewHolder {
        return RoomHeaderViewHolder(parent.inflate(R.layout.layout_room_welcome_header))
    }

    /**
     * An empty payload means a full bind. Otherwise each payload entry must be a list of markers,
     * and markers not named in the when are ignored.
     */
    override fun onBindViewHolder(holder: RoomHeaderViewHolder, item: RoomHeaderModel, payload: List<Any>) {
        if (payload.isEmpty()) {
            bindTitle(holder, item)
            bindDescription(holder, item)
            bindButton(holder, item)
        } else {
            payload.forEach { p ->
                (p as List<*>).forEach {partialUpdate ->
                    when (partialUpdate) {
                        RoomHeaderPartialUpdates.TITLE -> bindTitle(holder, item)
                        RoomHeaderPartialUpdates.DESCRIPTION -> bindDescription(holder, item)
                        // Expiration, burn-on-read and master-only changes all rebuild the whole
                        // description, because those settings are segments of the same composed
                        // text.
                        RoomHeaderPartialUpdates.EXPIRATION -> bindDescription(holder, item)
                        RoomHeaderPartialUpdates.BURN_ON_READ -> bindDescription(holder, item)
                        RoomHeaderPartialUpdates.ONLY_MASTER -> bindDescription(holder, item)
                        // Only the button depends on the master flag, so a MASTER change rebinds
                        // just its label and click handler.
                        RoomHeaderPartialUpdates.MASTER -> bindButton(holder, item)
                    }
                }
            }
        }
    }

    private fun bindTitle(holder: RoomHeaderViewHolder, item: RoomHeaderModel) {
        holder.title.text = holder.itemView.context.getString(R.string.room_welcome_to_format, item.title)
    }

    /**
     * Appends segments in a fixed order: purpose (only for a non-empty description), TTL (always),
     * burn-on-read, then the master-only warning. For example, a room with no description, bor 0
     * and onlyMaster false shows the TTL segment followed by the burn-on-read off text.
     */
    private fun bindDescription(holder:RoomHeaderViewHolder, item: RoomHeaderModel) {
        val appendBuilder = StringBuilder()
        if(!item.description.isNullOrEmpty()) {
            appendBuilder.append(holder.itemView.context.getString(R.string.room_welcome_purpose_format, item.description))
        }
        appendBuilder.append(holder.itemView.context.getString(R.string.room_welcome_ttl_format, CoreUtils.formatTTLForLabel(holder.itemView.context, item.ttl, true)))
        if(item.bor > 0){
            appendBuilder.append(holder.itemView.context.getString(R.string.room_welcome_bor_format, CoreUtils.formatTTLForLabel(holder.itemView.context, item.bor, true)))
        }else{
            appendBuilder.append(holder.itemView.context.getString(R.string.room_welcome_bor_format_off))
        }
        if(item.onlyMaster){
            appendBuilder.append(holder.itemView.context.getString(R.string.room_master_only_warning))
        }
        holder.description.text = appendBuilder
    }

    private fun bindButton(holder: RoomHeaderViewHolder, item: RoomHeaderModel) {
        // Masters get the edit label and everyone else gets the view-details label; both open the
        // same screen.
        holder.editButton.setText(if(item.isMaster) R.string.room_edit else R.string.room_view_details)
        holder.editButton.setOnClickListener {
            val context = holder.itemView.context
            // startActivityForResult needs an Activity, so the click does nothing when the view's
            // context is not one.
            if (context is Activity) {
                val intent = Intent(holder.itemView.context, SecureRoomInfoActivity::class.java)
                intent.putExtra("vGroupID", item.vGroupID)
                // Passes the room's vGroupID under the key "vGroupID", and the result returns to
                // the activity under ConversationFragment.REQUEST_VIEW_SETTINGS.
                context.startActivityForResult(intent, ConversationFragment.REQUEST_VIEW_SETTINGS)
            }
        }
    }
}
