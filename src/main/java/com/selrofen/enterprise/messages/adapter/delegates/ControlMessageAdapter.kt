/*
 * Binds control messages, such as room creation, leaving a room and room updates, as one delegate
 * of MessageAdapter. onCreateViewHolder inflates contentLayout into a ControlMessageViewHolder.
 * onBindViewHolder does a full bind when the payload is empty and otherwise refreshes only the
 * selection background. A full bind picks an icon from the message type or the update's contents,
 * sends taps to the MessageInteractor by message ID and sets the text. Selection is read from the
 * parent adapter's selectedMessages, so that set must be updated before a SELECTED_STATE payload
 * is sent.
 */
package com.selrofen.enterprise.messages.adapter.delegates

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.ViewGroup

import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.messages.adapter.MessageAdapter
import com.selrofen.enterprise.messages.adapter.MessageInteractor
import com.selrofen.enterprise.messages.model.ControlMessageModel
import com.selrofen.enterprise.messages.model.MessagePartialUpdate
import com.selrofen.enterprise.messages.viewholder.ControlMessageViewHolder
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.proto.MessageProto

/**
 * messageAdapter is kept as a property because bindSelectedState reads its selectedMessages on
 * every bind.
 */
class ControlMessageAdapter(val messageAdapter: MessageAdapter,
                            val context: Context,
                            private val messageInteractor: MessageInteractor,
                            private val contentLayout: Int = R.layout.layout_message_control_new) :
        DelegateAdapter<ControlMessageViewHolder, ControlMessageModel>(messageAdapter) {

    override fun onCreateViewHolder(parent: ViewGroup) =
            ControlMessageViewHolder(parent, contentLayout)

    override fun onBindViewHolder(holder: ControlMessageViewHolder, item: ControlMessageModel,
                                  payload: List<Any>) {

        // An empty payload list means a full bind; a non-empty one means only the listed partial
        // changes are applied.
        if (payload.isEmpty()) {
            val controlProto = item.controlProto
            // Holders are recycled, so the icon is cleared first; if no branch below matches, the
            // view stays empty instead of showing the previous item's icon.
            holder.controlMessageIcon?.setImageDrawable(null)
            // Branches are tried in order and the first match wins, so the create-room and
            // leave-room message type checks take priority over the update action check.
            when {
                item.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_CREATEROOM -> {
                    val icon = ViewUtil.getDrawable(context, R.drawable.cog, ViewUtil.getAttributeResID(context, R.attr.chat_bubble_control_text_color))
                    holder.controlMessageIcon?.setImageDrawable(icon)
                }
                item.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_LEAVEROOM -> {
                    val icon = ViewUtil.getDrawable(context, R.drawable.new_room, ViewUtil.getAttributeResID(context, R.attr.chat_bubble_control_text_color))
                    holder.controlMessageIcon?.setImageDrawable(icon)
                }
                controlProto.actionCase == MessageProto.MessageBody.Control.ActionCase.UPDATE -> {
                    val updateChanges = controlProto.update
                    val changedFields = updateChanges.changesList
                    val icon: Drawable
                    // Only one icon is set per update, even when it changes several things. For
                    // example, an update with addedMembersCount 2 and a TITLE change gets
                    // new_room, because the member checks come before the settings checks. An
                    // update that matches none of these leaves the icon cleared.
                    when {
                        updateChanges.addedMembersCount > 0 -> {
                            icon = ViewUtil.getDrawable(context, R.drawable.new_room, ViewUtil.getAttributeResID(context, R.attr.chat_bubble_control_text_color))
                            holder.controlMessageIcon?.setImageDrawable(icon)
                        }
                        updateChanges.deletedMembersCount > 0 -> {
                            icon = ViewUtil.getDrawable(context, R.drawable.new_room, ViewUtil.getAttributeResID(context, R.attr.chat_bubble_control_text_color))
                            holder.controlMessageIcon?.setImageDrawable(icon)
                        }
                        changedFields.contains(MessageProto.MessageBody.Control.Settings.Identifier.TITLE) || changedFields.contains(MessageProto.MessageBody.Control.Settings.Identifier.TTL) || changedFields.contains(MessageProto.MessageBody.Control.Settings.Identifier.BOR) || changedFields.contains(MessageProto.MessageBody.Control.Settings.Identifier.DESC) -> {
                            icon = ViewUtil.getDrawable(context, R.drawable.cog, ViewUtil.getAttributeResID(context, R.attr.chat_bubble_control_text_color))
                            holder.controlMessageIcon?.setImageDrawable(icon)
                        }
                        changedFields.contains(MessageProto.MessageBody.Control.Settings.Identifier.MASTERS) -> {
                            icon = ViewUtil.getDrawable(context, R.drawable.new_room, ViewUtil.getAttributeResID(context, R.attr.chat_bubble_control_text_color))
                            holder.controlMessageIcon?.setImageDrawable(icon)
                        }
                        changedFields.contains(MessageProto.MessageBody.Control.Settings.Identifier.FILEVAULT) -> {
                            icon = ViewUtil.getDrawable(context, R.drawable.saved_item, ViewUtil.getAttributeResID(context, R.attr.chat_bubble_control_text_color))
                            holder.controlMessageIcon?.setImageDrawable(icon)
                        }
                    }
                }
            }

            // The listener is set again on each full bind so that it captures the current item's
            // messageID rather than that of a recycled one.
            holder.messageContent.setOnClickListener {
                messageInteractor.controlMessageClicked(item.messageID)
            }
            holder.controlMessageText.text = item.controlMessage

            bindSelectedState(holder, item)
        } else {
            // Each payload entry is a list of partial update flags
            payload.forEach { payloadObject ->
                (payloadObject as List<*>).forEach { payloadItem ->
                    if (payloadItem === MessagePartialUpdate.SELECTED_STATE)
                        bindSelectedState(holder, item)
                }
            }
        }
    }

    /**
     * Selection depends on contains, and so on how ControlMessageModel defines equality.
     * Unselected items get a transparent background so that a recycled holder drops the selected
     * border.
     */
    private fun bindSelectedState(holder: ControlMessageViewHolder, item: ControlMessageModel) {
        if (messageAdapter.selectedMessages.contains(item)) {
            holder.messageContent.setBackgroundResource(R.drawable.msg_stroked_border_selected)
        } else {
            holder.messageContent.setBackgroundResource(android.R.color.transparent)
        }
    }
}
