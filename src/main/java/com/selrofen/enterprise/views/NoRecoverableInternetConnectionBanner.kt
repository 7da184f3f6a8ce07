/*
 * Describes a slim banner with the same title and colors as NoInternetConnectionBanner but with no
 * click text or action of its own; dismissOnClickAction() returns false when isEnterprise() is
 * true.
 */
package com.selrofen.enterprise.views

import android.content.Context

import com.lanbetro.SelrofenCore
import com.selrofen.enterprise.R

class NoRecoverableInternetConnectionBanner(private val context: Context) : BannerStyle.Slim() {
    override fun dismissOnClickAction(): Boolean {
        return !SelrofenCore.isEnterprise()
    }

    override val title: String
        get() = context.getString(R.string.header_no_internet_banner)

    override val backgroundColorRes: Int
        get() = R.attr.primary_4

    override val titleColorRes: Int
        get() = R.attr.primary_2
}
