/*
 * Given a callback, clicks the chat tab, then posts a CoachmarksRunnable built from itself and
 * that callback on the dashboard's view pager after 200 ms.
 */
package com.selrofen.enterprise.dashboard

import android.view.View
import com.selrofen.enterprise.R
import com.selrofen.enterprise.customviews.SwipeEnabledViewPager
import java.lang.ref.WeakReference

internal class StartSelrofenCoachmarksCallback(val activity: DashboardListActivity, private val chatTab: View) : (((WeakReference<View?>) -> Unit) -> Unit) {
    override fun invoke(callback: (WeakReference<View?>) -> Unit) {
        // The click happens before the delayed runnable is scheduled.
        chatTab.performClick()
        activity.findViewById<SwipeEnabledViewPager>(R.id.viewpager)
                .postDelayed(CoachmarksRunnable(this, callback), 200)
    }
}
