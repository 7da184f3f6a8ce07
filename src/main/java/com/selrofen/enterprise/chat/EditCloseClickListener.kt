/*
 * On a click, logs an analytics event named by a string resource through the anchor view's
 * context, then tells the fragment's presenter to stop editing.
 */
package com.selrofen.enterprise.chat

import android.view.View
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.R
import com.selrofen.enterprise.messages.model.MessageModel

internal class EditCloseClickListener(private val anchorView: View, private val fragment: ConversationFragment, private val message: MessageModel) : View.OnClickListener {
    override fun onClick(view: View?) {
        anchorView.context.getString(R.string.countly_start_edit_flow).also {
            SelrofenAnalytics.logEvent(it)
        }
        fragment.presenter.stopEditing()
    }
}
