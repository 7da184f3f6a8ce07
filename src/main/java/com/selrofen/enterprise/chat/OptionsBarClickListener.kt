/*
 * On any click, refreshes the fragment's options bar with false, then clears focus from the
 * message input; the clicked view is ignored.
 */
package com.selrofen.enterprise.chat

import android.view.View

import com.selrofen.enterprise.R
import com.selrofen.enterprise.customviews.MessageInputEditText

internal class OptionsBarClickListener(private val view: View, private val fragment: ConversationFragment) : View.OnClickListener {
    override fun onClick(clicked: View?) {
        fragment.refreshOptionsBar(false)
        view.findViewById<MessageInputEditText>(R.id.messageInput).clearFocus()
    }
}
