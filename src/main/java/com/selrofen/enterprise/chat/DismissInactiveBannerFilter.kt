/*
 * A predicate on banner styles that is passed around as a plain function value; the two security
 * risk styles qualify only when their inactive flag is set.
 */
package com.selrofen.enterprise.chat

import com.selrofen.enterprise.views.BannerStyle
import com.selrofen.enterprise.views.SecurityRiskModeratorBannerStyle
import com.selrofen.enterprise.views.SecurityRiskNonModeratorBannerStyle
import com.selrofen.enterprise.views.UnverifiedUserBannerStyle

// Matches inactive security risk banners and unverified user banners.
internal object DismissInactiveBannerFilter : (BannerStyle) -> Boolean {
    override fun invoke(style: BannerStyle): Boolean {
        // Unverified user styles match regardless of state, and every other style returns false.
        return (style is SecurityRiskModeratorBannerStyle && style.isInactiveBanner)
                || (style is SecurityRiskNonModeratorBannerStyle && style.isInactiveBanner)
                || (style is UnverifiedUserBannerStyle)
    }
}
