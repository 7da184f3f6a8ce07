/*
 * Any click is forwarded to the fragment's onCallStartClicked, with no other work.
 */
package com.selrofen.enterprise.chat.privatechat

import android.view.View

internal class ToolbarCallClickListener(private val fragment: PrivateChatInfoFragment) :
    View.OnClickListener {
    override fun onClick(v: View) {
        fragment.onCallStartClicked()
    }
}
