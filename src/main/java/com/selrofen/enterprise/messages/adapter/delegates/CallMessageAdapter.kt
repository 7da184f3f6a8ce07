/*
 * Binds call-summary messages in the chat list. It sets the caller title, status, an optional
 * summary line, and an icon and tap action that depend on whether the call is started or ended.
 * Full binds and partial updates both go through bindCallInfo. A tap on a started call opens
 * CallActivity to join it using the message's group and meeting IDs.
 */
package com.selrofen.enterprise.messages.adapter.delegates

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.calling.CallActivity
import com.selrofen.enterprise.messages.adapter.MessageAdapter
import com.selrofen.enterprise.messages.adapter.MessageInteractor
import com.selrofen.enterprise.messages.model.CallMessageModel
import com.selrofen.enterprise.messages.model.CallState
import com.selrofen.enterprise.messages.model.MessagePartialUpdate
import com.selrofen.enterprise.messages.viewholder.CallMessageViewHolder
import com.selrofen.enterprise.util.ViewUtil
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textColor
import timber.log.Timber

internal class CallMessageAdapter(adapter: MessageAdapter,
                                  val context: Context,
                                  val messageInteractor: MessageInteractor,
                                  private val containerLayout: Int = R.layout.layout_message_chat_bubble,
                                  private val contentLayout: Int = R.layout.layout_message_content_call)
    : DelegateAdapter<CallMessageViewHolder, CallMessageModel>(adapter) {

    /**
     * Theme colors are resolved once from the context at construction and reused for every bind.
     */
    private val startedSummaryColor: Int = ViewUtil.getAttributeColor(context, R.attr.colorAccent)
    private val endedSummaryColor: Int = ViewUtil.getAttributeColor(context, R.attr.chat_bubble_call_summary_text_color)

    override fun onCreateViewHolder(parent: ViewGroup): CallMessageViewHolder =
            CallMessageViewHolder(parent, containerLayout, contentLayout)

    override fun onBindViewHolder(holder: CallMessageViewHolder,
                                  item: CallMessageModel,
                                  payload: List<Any>) {
        // An empty payload means a full bind; otherwise each payload entry is read as a list of
        // MessagePartialUpdate flags and every CALL_STATE flag triggers a rebind. For example,
        // [[CALL_STATE]] rebinds once, [[CALL_STATE],[CALL_STATE]] rebinds twice, and a payload
        // without CALL_STATE leaves the views untouched.
        if (payload.isEmpty()) {
            bindCallInfo(holder, item)
        } else {
            payload.map { it as List<*> }
                    .forEach {
                        it.forEach { itemFlag ->
                            if (itemFlag == MessagePartialUpdate.CALL_STATE) {
                                bindCallInfo(holder, item)
                            }
                        }
                    }
        }
    }

    private fun bindCallInfo(holder: CallMessageViewHolder, item: CallMessageModel) {
        holder.caller.text = item.metaData.title
        holder.status.text = item.metaData.status
        holder.summary.text = item.metaData.summary
        // isBlank also hides a summary made only of whitespace.
        if (item.metaData.summary.isBlank()) {
            holder.summary.visibility = View.GONE
        } else {
            holder.summary.visibility = View.VISIBLE
        }

        when (item.metaData.state) {
            CallState.STARTED -> {
                holder.icon.imageResource = R.drawable.btn_call
                holder.summary.textColor = startedSummaryColor
                holder.messageContent.setOnClickListener { handleClick(item) }
            }
            CallState.ENDED -> {
                holder.icon.imageResource = R.drawable.btn_call_done
                holder.summary.textColor = endedSummaryColor
                // Holders are recycled, so a listener left by an earlier started-call binding is
                // cleared here; otherwise an ended call would still try to join on tap.
                holder.messageContent.setOnClickListener(null)
            }
        }
    }

    private fun handleClick(item: CallMessageModel) {
        // Guards against a listener firing for an item whose state is not STARTED; it logs the
        // state name and returns instead of launching.
        if (item.metaData.state != CallState.STARTED) {
            Timber.e("Unable to route to call because state is unexpected: ${item.metaData.state.name}")
            return
        }

        context.startActivity(CallActivity.intentForJoinCall(context,
                item.vGroupID, item.metaData.meetingID!!))
    }
}
