/*
 * Binds a screenshot notice in the message list. The notice has an icon tinted with the theme's
 * chat-bubble control text color and a line naming who took the screenshot. A full bind sets the
 * icon, text and selection border. A partial bind only reacts to SELECTED_STATE markers in the
 * payload lists and refreshes the border. Selection is read from the shared MessageAdapter's
 * selectedMessages, so that collection must contain an equal model for the border to show.
 */
package com.selrofen.enterprise.messages.adapter.delegates

import android.content.Context
import android.view.ViewGroup

import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.messages.adapter.MessageAdapter
import com.selrofen.enterprise.messages.model.MessagePartialUpdate
import com.selrofen.enterprise.messages.model.ScreenshotMessageModel
import com.selrofen.enterprise.messages.viewholder.ScreenshotMessageViewHolder
import com.selrofen.enterprise.util.ViewUtil

class ScreenshotMessageAdapter(
    val messageAdapter: MessageAdapter,
    val context: Context,
    private val contentLayout: Int = R.layout.layout_message_screenshot
) : DelegateAdapter<ScreenshotMessageViewHolder, ScreenshotMessageModel>(messageAdapter) {

    override fun onCreateViewHolder(parent: ViewGroup): ScreenshotMessageViewHolder =
        ScreenshotMessageViewHolder(parent, contentLayout)

    override fun onBindViewHolder(holder: ScreenshotMessageViewHolder, item: ScreenshotMessageModel, payload: List<Any>) {
        if (payload.isEmpty()) {
            val drawable = ViewUtil.getDrawable(
                context, R.drawable.screenshot_control, ViewUtil.getAttributeResID(context, R.attr.chat_bubble_control_text_color)
            )
            // The icon view is nullable; when it is absent, only the text and border are bound.
            holder.screenshotMessageIcon?.setImageDrawable(drawable)
            //First check if we are the Sender of the screenshot message
            if (item.senderIDHash == App.appContext.sessionManager.activeSession?.usernameHash) {
                // Reached when senderIDHash equals the active session's usernameHash. With no
                // active session the right side is null, so the other-person text is used unless
                // senderIDHash is null too.
                holder.screenshotMessageText.text = context.getString(R.string.screenshot_title_you)
            } else {
                holder.screenshotMessageText.text =
                        context.getString(R.string.screenshot_title_other, item.senderName)
            }
            bindSelectedState(holder, item)
        } else {
            // Each payload entry must be a list of markers; any marker other than SELECTED_STATE
            // is skipped, so the icon and text stay as they were.
            payload.forEach { p ->
                (p as List<*>).forEach { partialUpdate ->
                    if (partialUpdate == MessagePartialUpdate.SELECTED_STATE) {
                        bindSelectedState(holder, item)
                    }
                }
            }
        }
    }

    /**
     * Sets the background in both branches so a recycled holder never keeps another item's
     * selected border.
     */
    private fun bindSelectedState(holder: ScreenshotMessageViewHolder, item: ScreenshotMessageModel) {
        if (messageAdapter.selectedMessages.contains(item)) {
            holder.messageContent.setBackgroundResource(R.drawable.msg_stroked_border_selected)
        } else {
            holder.messageContent.setBackgroundResource(android.R.color.transparent)
        }
    }
}
