package com.selrofen.registration

import net.openid.appauth.browser.BrowserDescriptor
import net.openid.appauth.browser.BrowserMatcher

/**
 * Matches browsers that would be opened as a custom tab. Used inside a BrowserBlacklist, so the
 * SSO authorization page opens in a full browser.
 */
class CustomTabBrowserMatcher : BrowserMatcher {

    override fun matches(descriptor: BrowserDescriptor): Boolean = descriptor.useCustomTab
}
