/*
 * Describes a slim, clickable banner whose click text and action depend on
 * SelrofenCore.isEnterprise(): when it is true, a click opens ServerConnectionActivity; otherwise
 * a click starts a login with a default LoginDetails.
 */
package com.selrofen.enterprise.views

import android.content.Context
import android.content.Intent

import com.lanbetro.SelrofenCore
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.settings.ServerConnectionActivity
import com.selrofen.registration.LoginDetails

class NoInternetConnectionBanner(private val context: Context) : BannerStyle.Slim() {
    override val title: String
        get() = context.getString(R.string.header_no_internet_banner)

    override val isClickable: Boolean
        get() = true

    override val clickText: String
        get() = if (SelrofenCore.isEnterprise()) {
            context.getString(R.string.button_tap_to_manage)
        } else {
            context.getString(R.string.button_tap_to_retry)
        }

    /**
     * The lambda is created once per instance, but it calls isEnterprise() on each click, so it
     * follows the current value rather than the value at construction.
     */
    override val clickAction: () -> Unit = {
        if (SelrofenCore.isEnterprise()) {
            val intent = Intent(context, ServerConnectionActivity::class.java)
            context.startActivity(intent)
        } else {
            App.appContext.loginManager.login(LoginDetails()).subscribe()
        }
    }

    /**
     * Returns false exactly when clickAction opens ServerConnectionActivity, and true when it
     * starts a login.
     */
    override fun dismissOnClickAction(): Boolean {
        return !SelrofenCore.isEnterprise()
    }

    override val backgroundColorRes: Int
        get() = R.attr.primary_4

    override val titleColorRes: Int
        get() = R.attr.primary_2

    override val clickTextColorRes: Int
        get() = R.attr.primary_2
}
