/*
 * Decides whether a banner is dismissed: only a ContactsFoundBannerStyle returns true and logs at
 * info level, and any other style returns false.
 */
package com.selrofen.enterprise.dashboard

import com.selrofen.enterprise.views.BannerStyle
import com.selrofen.enterprise.views.ContactsFoundBannerStyle

import timber.log.Timber

object ContactsFoundBannerDismissCheck:(BannerStyle) -> Boolean{

    override fun invoke(bannerStyle: BannerStyle): Boolean {
        return if (bannerStyle is ContactsFoundBannerStyle) {
            Timber.i("Dismissing contact found banner")
            true
        } else false
    }
}
