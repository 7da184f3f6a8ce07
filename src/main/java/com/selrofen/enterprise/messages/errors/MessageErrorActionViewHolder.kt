/*
 * Fills one action row of the message error list. For each action type, bind sets a tinted icon, a
 * label and a text color, and wires the row click to one listener method. Report and resend take
 * their color from the primary_1 attribute, while delete uses utility_1.
 */
package com.selrofen.enterprise.messages.errors

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.ViewUtil
import org.jetbrains.anko.textColor

class MessageErrorActionViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {

    /**
     * A recycled holder gets a new click listener on each bind, so a row only fires the callback
     * for the action type it was last bound to.
     */
    fun bind(actionType: MessageErrorActionType, handler: MessageErrorClickListener) {
        when (actionType) {
            MessageErrorActionType.REPORT_ERROR -> {
                // This one resolved color tints both the icon drawable and the label, so the two
                // always match within a row.
                val textColor = ViewUtil.getAttributeColor(itemView.context, R.attr.primary_1)
                itemView.findViewById<ImageView>(R.id.iconImageView).setImageDrawable(ViewUtil.getDrawable(itemView.context, R.drawable.ic_error_outline_white_24dp, textColor, true))
                itemView.findViewById<TextView>(R.id.messageTextView).text = itemView.context.getString(R.string.button_report_message_error)
                itemView.findViewById<TextView>(R.id.messageTextView).textColor = textColor
                itemView.setOnClickListener {
                    // The callback takes no arguments, so the handler knows which action was
                    // chosen only from which method is called, not from the row's position.
                    handler.onMessageErrorReportClicked()
                }
            }
            MessageErrorActionType.RESEND_MESSAGE -> {
                val textColor = ViewUtil.getAttributeColor(itemView.context, R.attr.primary_1)
                itemView.findViewById<ImageView>(R.id.iconImageView).setImageDrawable(ViewUtil.getDrawable(itemView.context, R.drawable.ic_resend_grey, textColor, true))
                itemView.findViewById<TextView>(R.id.messageTextView).text = itemView.context.getString(R.string.button_retry)
                itemView.findViewById<TextView>(R.id.messageTextView).textColor = textColor
                itemView.setOnClickListener {
                    // Resend calls its own listener method, separate from report and delete, so
                    // the handler decides what resending means for the message.
                    handler.onMessageErrorResendClicked()
                }
            }
            MessageErrorActionType.DELETE_MESSAGE -> {
                val textColor = ViewUtil.getAttributeColor(itemView.context, R.attr.utility_1)
                itemView.findViewById<ImageView>(R.id.iconImageView).setImageDrawable(ViewUtil.getDrawable(itemView.context, R.drawable.icon_trash, textColor, true))
                itemView.findViewById<TextView>(R.id.messageTextView).text = itemView.context.getString(R.string.button_info_delete_message)
                itemView.findViewById<TextView>(R.id.messageTextView).textColor = textColor
                itemView.setOnClickListener {
                    handler.onMessageErrorDeleteClicked()
                }
            }
        }
    }
}
