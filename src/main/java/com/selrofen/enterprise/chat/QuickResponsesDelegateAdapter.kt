/*
 * Builds and binds the rows for quick responses. Each new holder gets a click handler that looks
 * up the holder's item through getItem when tapped and passes it to the listener. Binding copies
 * the model's text into the row.
 */
package com.selrofen.enterprise.chat

import android.view.ViewGroup
import com.selrofen.enterprise.adapters.DelegateAdapter

internal class QuickResponsesDelegateAdapter(
    adapter: QuickResponsesAdapter,
    private val clickListener: QuickResponsesClickListener
) :
    DelegateAdapter<QuickResponsesViewHolder, QuickResponsesModel>(adapter) {

    override fun onCreateViewHolder(parent: ViewGroup): QuickResponsesViewHolder {
        return QuickResponsesViewHolder(parent).also { holder ->
            holder.itemView.setOnClickListener {
                clickListener.onQuickResponseClicked(getItem(holder))
            }
        }
    }

    /**
     * The payload is ignored, so every bind sets the full text.
     */
    override fun onBindViewHolder(holder: QuickResponsesViewHolder, item: QuickResponsesModel, payload: List<Any>) {
        holder.apply {
            quickResponseText.text = item.text
        }
    }
}
