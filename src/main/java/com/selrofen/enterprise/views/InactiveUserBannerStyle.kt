/*
 * Supplies a large banner's title and message from string resources on every access, formatting
 * the message with the user's primary name and the app name.
 */
package com.selrofen.enterprise.views

import android.content.Context

import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.enterprise.R

class InactiveUserBannerStyle(private val context: Context, private val user: SelrofenUserInterface) :
    BannerStyle.Large() {

    override val title: String
        get() = context.getString(R.string.header_deleted_user_banner)

    override val message: String
        get() = context.getString(
            R.string.msg_deleted_user_banner,
            user.primaryName,
            context.getString(R.string.selrofen_app_name)
        )
}
