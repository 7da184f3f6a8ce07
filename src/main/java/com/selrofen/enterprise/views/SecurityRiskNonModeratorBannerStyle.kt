/*
 * Describes a large banner whose primary button opens UserStatusManagementActivity with vgroupID
 * under the extra key "vgroupID". Unlike the moderator style, it shows the non-moderator message
 * and the view label, read from resources on each access.
 */
package com.selrofen.enterprise.views

import android.content.Context
import android.content.Intent

import com.selrofen.enterprise.R
import com.selrofen.enterprise.status.UserStatusManagementActivity

class SecurityRiskNonModeratorBannerStyle(
    private val context: Context,
    private val vgroupID: String,
    val isInactiveBanner: Boolean
): BannerStyle.Large() {
    override fun hasPrimaryButton(): Boolean = true

    override val title: String
        get() = context.getString(R.string.header_unverified_banner)

    override val message: String
        get() = context.getString(R.string.msg_unverified_nonmoderator_banner)

    override val primaryButtonText: String
        get() = context.getString(R.string.button_view)

    /**
     * Built once per instance; startActivity runs on the stored context, with no flags added to
     * the intent.
     */
    override val primaryButtonAction: () -> Unit = {
        context.startActivity(Intent(context, UserStatusManagementActivity::class.java).apply { putExtra("vgroupID", vgroupID) })
    }

}
