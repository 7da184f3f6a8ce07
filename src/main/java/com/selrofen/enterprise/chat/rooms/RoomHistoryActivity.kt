/*
 * Hosts the room history fragment for one group, with an optional message ID to highlight.
 * startActivity writes both values under the "vGroupID" and "messageID" extras, and createFragment
 * reads the same keys back, so the two must stay in step.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.fragment.app.Fragment

import com.selrofen.enterprise.base.BaseFragmentStarterActivity

class RoomHistoryActivity : BaseFragmentStarterActivity() {
    override val useDefaultExitAnimation = true

    companion object {
        fun startActivity(context: Context, vGroupId: String, messageID: String? = null) {
            val intent = Intent(context, RoomHistoryActivity::class.java)
            intent.putExtra("vGroupID", vGroupId)
            intent.putExtra("messageID", messageID)
            context.startActivity(intent)
        }
    }

    override fun createFragment(extra: Bundle?): Fragment {
        // A missing bundle or extra gives an empty group ID instead of null.
        val vGroupID = extra?.getString("vGroupID") ?: ""
        return RoomHistoryFragment.newInstance(vGroupID, extra?.getString("messageID"))
    }
}
