/*
 * Call message row: wraps the shared message container and adds a call layout with an icon plus
 * caller, status and summary text, turning off resend, recall, star, pin and delete.
 */
package com.selrofen.enterprise.messages.viewholder

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate
import kotterknife.bindView

class CallMessageViewHolder(parent: ViewGroup, containerLayout: Int, contentLayout: Int) : MessageViewHolder(parent, containerLayout) {

    override val supportsResend = false
    override val supportsRecall = false
    override val supportsStar = false
    override val supportsPin = false
    override val supportsDelete = false

    val icon: ImageView by bindView(R.id.callIcon)
    val caller: TextView by bindView(R.id.call_info_msg_caller)
    val status: TextView by bindView(R.id.call_info_msg_status)
    val summary: TextView by bindView(R.id.call_info_msg_summary)

    /**
     * Runs after the base constructor, so messageContent already exists when the call layout is
     * added into it.
     */
    init {
        messageContent.inflate(contentLayout, true)
    }
}
