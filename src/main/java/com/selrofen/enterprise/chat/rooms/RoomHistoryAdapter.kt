/*
 * Shows a room's control-message history, one row per RoomHistoryControlModel, with row creation
 * delegated to a RoomHistoryControlAdapter registered under TYPE_CONTROL. onBindViewHolder fills
 * in the avatar, name and timestamp, plus a summary line chosen from the control action and the
 * room type, then calls the superclass bind. The row whose server message ID matches messageID is
 * highlighted once; a second later the ID is cleared and the row is rebound with the normal
 * background. In non-production builds, a long press copies the raw control message to the
 * clipboard.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.ClipData
import android.content.Context
import android.os.Handler
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.lanbetro.util.CoreUtils
import com.lanbetro.selrofen.SelrofenConvo
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.control
import com.selrofen.proto.MessageProto

import org.jetbrains.anko.clipboardManager

class RoomHistoryAdapter(private val context: Context, private val roomType: SelrofenConvo.RoomType, private var messageID: String?) : DelegateRecyclerAdapter() {

    companion object {
        /**
         * This view type is shared by the delegate registered in init and by getViewType.
         */
        const val TYPE_CONTROL = 100
    }
    init {
        addAdapter(TYPE_CONTROL, RoomHistoryControlAdapter(this, context, roomType))
    }

    /**
     * Only RoomHistoryControlModel items are supported; any other object in the data throws
     * IllegalArgumentException.
     */
    override fun getViewType(item: Any): Int {
        if (item is RoomHistoryControlModel) {
            return TYPE_CONTROL
        } else {
            throw IllegalArgumentException("Unknown object: ${item::class.simpleName}")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        val item = data[position]

        // A holder or item of another kind skips the custom binding and gets only the superclass
        // bind.
        if (holder is RoomHistoryViewHolder && item is RoomHistoryControlModel) {
            //Profile image
            val contact = item.controlMessage.sender

            ViewUtil.setupProfileImageView(context, null, holder.avatarView, holder.userDeletedImage, contact)

            //Contact Name
            holder.contactUsername.text = contact.primaryName

            //Time
            holder.dateText.text = CoreUtils.formatTimestamp(item.controlMessage.msgTimestamp, false, false)

            bindControlMessageText(holder, item.controlMessage.control)

            // The long-press copy is attached only outside production builds, and it copies the
            // proto's toString text under the app name as the clip label.
            if (!BuildUtils.isProductionVariant()) {
                holder.itemView.setOnLongClickListener {
                    val msgStr = item.controlMessage.control.toString()
                    context.clipboardManager.setPrimaryClip(ClipData.newPlainText(context.getString(R.string.app_name), msgStr))
                    Toast.makeText(context, context.getString(R.string.context_menu_copy_log_success), Toast.LENGTH_SHORT).show()
                    return@setOnLongClickListener true
                }
            }

            // For example, if messageID and srvMsgID are both "abc", the row is tinted. After 1000
            // ms messageID is null, so rebinding that position takes the else branch and restores
            // windowBackground, and no later row is highlighted again.
            if (!messageID.isNullOrEmpty() && messageID == item.controlMessage.srvMsgID) {
                holder.roomHistoryLayout.setBackgroundColor(ViewUtil.getAttributeColor(context, R.attr.secondary_1_alpha_12))
                Handler().postDelayed({
                    messageID = null
                    // adapterPosition is read when the delayed task runs, not when the row was
                    // bound.
                    notifyItemChanged(holder.adapterPosition)
                }, 1000)
            } else {
                // Both branches set the background because holders are recycled, so a reused
                // highlighted holder would otherwise keep the tint.
                holder.roomHistoryLayout.setBackgroundColor(ViewUtil.getAttributeColor(context, R.attr.windowBackground))
            }
        }
        // Runs for every holder, after the custom fields are set.
        super.onBindViewHolder(holder, position, payloads)
    }

    /**
     * Picks a summary string from the control's action case, and uses room type to choose between
     * group and room wording.
     */
    private fun bindControlMessageText(holder: RoomHistoryViewHolder, controlMessage: MessageProto.MessageBody.Control) {
        //Control message text
        val text = when (controlMessage.actionCase) {
            MessageProto.MessageBody.Control.ActionCase.LEAVE -> {
                if (roomType == SelrofenConvo.RoomType.GROUP_CONVERSATION) context.getString(R.string.room_history_group_leave)
                else context.getString(R.string.room_history_room_leave)
            }

            MessageProto.MessageBody.Control.ActionCase.UPDATE -> {
                val update = controlMessage.update

                // Branches are tested in order, so an update that is justCreated shows only the
                // created text, even if it also adds members. One that both adds and deletes
                // members shows only the added text.
                when {
                    update.justCreated -> {
                        if (roomType == SelrofenConvo.RoomType.GROUP_CONVERSATION) context.getString(R.string.room_history_group_created)
                        else context.getString(R.string.room_history_room_created)
                    }

                    update.addedMembersCount > 0 -> {
                        val usersAddedCount = update.addedMembersList
                        // reAdded counts only when the field is present. One added user gives the
                        // singular string; three give the plural string with 3 as its format
                        // argument.
                        if (update.hasReAdded() && update.reAdded) {
                            if (usersAddedCount.size == 1) context.getString(R.string.room_history_readded_member)
                            else context.getString(R.string.room_history_readded_members, usersAddedCount.size)
                        } else {
                            if (usersAddedCount.size == 1) context.getString(R.string.room_history_added_member)
                            else context.getString(R.string.room_history_added_members, usersAddedCount.size)
                        }
                    }

                    update.deletedMembersCount > 0 -> {
                        val usersDeletedCount = update.deletedMembersList
                        if (usersDeletedCount.size == 1) context.getString(R.string.room_history_removed_member)
                        else context.getString(R.string.room_history_removed_members, usersDeletedCount.size)
                    }

                    else -> {
                        val changes = update.changesList
                        var mText = context.getString(R.string.room_history_changed_room_settings)
                        // The last recognised identifier wins: changes [MASTERS, FILEVAULT] gives
                        // the saved-items text, and an empty or unrecognised list keeps the
                        // generic settings text.
                        changes.forEach {
                            when (it) {
                                MessageProto.MessageBody.Control.Settings.Identifier.MASTERS -> mText = context.getString(R.string.room_history_changed_moderators)
                                MessageProto.MessageBody.Control.Settings.Identifier.FILEVAULT -> mText = context.getString(R.string.room_history_changed_saved_items)
                                else -> {}
                            }
                        }
                        mText
                    }
                }
            }
            else -> ""
        }
        // Other action cases set empty text, which also clears text left over on a recycled
        // holder.
        holder.controlMessageText.text = text
    }
}
