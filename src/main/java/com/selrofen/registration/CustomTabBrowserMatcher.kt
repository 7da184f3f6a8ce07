package com.selrofen.registration

import net.openid.appauth.browser.BrowserDescriptor
import net.openid.appauth.browser.BrowserMatcher

/**
 * Matches a browser when AppAuth would open it as a Custom Tab. Put in a BrowserBlacklist, it
 * keeps the sign-in page out of Custom Tabs, so it opens in a full browser.
 */
class CustomTabBrowserMatcher : BrowserMatcher {
    override fun matches(descriptor: BrowserDescriptor): Boolean = descriptor.useCustomTab
}
