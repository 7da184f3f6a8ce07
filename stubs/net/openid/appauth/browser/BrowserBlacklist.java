// Stand-in for net.openid.appauth.browser.BrowserBlacklist (AppAuth's served 0.9.1 has no class of
// this name): a browser matcher that accepts every browser that none of its matchers matches.
package net.openid.appauth.browser;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

public class BrowserBlacklist implements BrowserMatcher {

    private final List<BrowserMatcher> mBrowserMatchers;

    public BrowserBlacklist(BrowserMatcher... matchers) {
        mBrowserMatchers = Arrays.asList(matchers);
    }

    @Override
    public boolean matches(@NonNull BrowserDescriptor descriptor) {
        for (BrowserMatcher matcher : mBrowserMatchers) {
            if (matcher.matches(descriptor)) {
                return false;
            }
        }
        return true;
    }
}
