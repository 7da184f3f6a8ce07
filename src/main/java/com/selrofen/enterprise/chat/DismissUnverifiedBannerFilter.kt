/*
 * Counterpart of the inactive filter: the two security risk styles qualify only while their
 * inactive flag is false.
 */
package com.selrofen.enterprise.chat

import com.selrofen.enterprise.views.BannerStyle
import com.selrofen.enterprise.views.SecurityRiskModeratorBannerStyle
import com.selrofen.enterprise.views.SecurityRiskNonModeratorBannerStyle
import com.selrofen.enterprise.views.UnverifiedUserBannerStyle

// Matches active security risk banners and unverified user banners.
internal object DismissUnverifiedBannerFilter : (BannerStyle) -> Boolean {
    override fun invoke(style: BannerStyle): Boolean {
        // Unverified user styles match in both filters; styles of any other type never match.
        return (style is SecurityRiskModeratorBannerStyle && !style.isInactiveBanner)
                || (style is SecurityRiskNonModeratorBannerStyle && !style.isInactiveBanner)
                || (style is UnverifiedUserBannerStyle)
    }
}
