/*
 * Opens a screen listing who reacted to a message: startActivity packs the conversation and
 * message IDs into intent extras, and createFragment reads them back under the same keys to build
 * the fragment.
 */
package com.selrofen.enterprise.chat.reaction

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.selrofen.enterprise.base.BaseFragmentStarterActivity

class MessageReactionListActivity : BaseFragmentStarterActivity() {
	override val useDefaultExitAnimation: Boolean = true

	override fun createFragment(extra: Bundle?): Fragment {
		// A missing extra turns into an empty string, not null.
		val vGroupId = extra?.getString("vGroupID") ?: ""
		val messageId = extra?.getString("messageID") ?: ""
		return MessageReactionListFragment.newInstance(vGroupId, messageId)
	}

	companion object {
		fun startActivity(context: Context, convoServerID: String, messageServerID: String) {
			val intent = Intent(context, MessageReactionListActivity::class.java).apply {
				putExtra("vGroupID", convoServerID)
				putExtra("messageID", messageServerID)
			}
			context.startActivity(intent)
		}
	}
}
