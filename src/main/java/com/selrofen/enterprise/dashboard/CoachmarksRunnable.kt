package com.selrofen.enterprise.dashboard

import android.view.View
import java.lang.ref.WeakReference

/**
 * Runs after the tab switch of [StartSelrofenCoachmarksCallback]: hands the coachmark the
 * activity's create-chat button, which the newly shown tab has set by then.
 */
internal class CoachmarksRunnable(
    private val outer: StartSelrofenCoachmarksCallback,
    private val callback: (WeakReference<View?>) -> Unit
) : Runnable {
    override fun run() {
        callback(outer.activity.chatFABReference)
    }
}
