/*
 * Date header row for the message list. onBindDateHeader writes the date, shows the divider, and
 * shows the unread-count line only when messages are unread.
 */
package com.selrofen.enterprise.messages.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.messages.model.DateHeader
import kotterknife.bindOptionalView

class DateHeaderViewHolder(
    parent: ViewGroup,
    layout: Int = R.layout.layout_message_date_header_with_unread_count
) : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {

    /**
     * Each view is optional, so a layout may leave any of them out and the matching binding step
     * is skipped.
     */
    val unreadMessageTextView: TextView? by bindOptionalView(R.id.unreadMessageText)
    val messageDivider: View? by bindOptionalView(R.id.messageDivider)
    val messageDate: TextView? by bindOptionalView(R.id.messageDateText)

    fun onBindDateHeader(item: DateHeader) {
        messageDate?.text = item.date
        messageDate?.visibility = View.VISIBLE
        messageDivider?.visibility = View.VISIBLE
        unreadMessageTextView?.text =
            itemView.resources.getQuantityString(R.plurals.convo_unread_message_count, item.unreadMessageCount)
        // Count 0 hides the line, though its text is still set; count 3 shows it.
        unreadMessageTextView?.visibility = if (item.unreadMessageCount > 0) View.VISIBLE else View.GONE
    }
}
