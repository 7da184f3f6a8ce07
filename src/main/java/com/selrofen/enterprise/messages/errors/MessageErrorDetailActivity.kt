/*
 * Opens a screen that hosts MessageErrorDetailFragment for a single message. start puts the
 * message ID into the intent extras under "messageID", and createFragment reads it back out and
 * passes it to the fragment.
 */
package com.selrofen.enterprise.messages.errors

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.selrofen.enterprise.base.BaseFragmentStarterActivity

class MessageErrorDetailActivity : BaseFragmentStarterActivity() {

    companion object {
        fun start(context: Context, messageID: Int) {
            val intent = Intent(context, MessageErrorDetailActivity::class.java)
            intent.putExtra("messageID", messageID)
            context.startActivity(intent)
        }
    }

    override val useDefaultExitAnimation: Boolean = true

    override fun createFragment(extra: Bundle?): Fragment {
        // With no extras bundle the ID becomes -1, while a bundle that lacks the key yields 0 from
        // getInt.
        val messageID = extra?.getInt("messageID") ?: -1
        return MessageErrorDetailFragment.newInstance(messageID)
    }
}
