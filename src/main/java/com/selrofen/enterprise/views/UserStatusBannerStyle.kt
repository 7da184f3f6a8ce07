package com.selrofen.enterprise.views

import android.content.Context
import android.content.Intent
import com.selrofen.enterprise.R
import com.selrofen.enterprise.status.UserStatusManagementActivity

/**
 * Tells that the status of a member of the conversation changed. Tapping it opens the user status
 * screen of the conversation [vgroupID].
 */
class UserStatusBannerStyle(private val context: Context, private val vgroupID: String) : BannerStyle.Slim() {

    override val title: String
        get() = context.getString(R.string.header_user_status_changed_banner)

    override val isClickable: Boolean
        get() = true

    override val clickText: String
        get() = context.getString(R.string.button_tap_to_view)

    override val clickAction: () -> Unit = {
        context.startActivity(Intent(context, UserStatusManagementActivity::class.java).apply { putExtra("vgroupID", vgroupID) })
    }
}
