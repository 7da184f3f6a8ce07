/*
 * A Runnable that, when run, passes the activity's chatFABReference to the callback. The reference
 * is read at run time rather than at construction, so it reflects whatever the activity holds
 * then.
 */
package com.selrofen.enterprise.dashboard

import android.view.View
import java.lang.ref.WeakReference

internal class CoachmarksRunnable(startCallback: StartSelrofenCoachmarksCallback, callback: (WeakReference<View?>) -> Unit): Runnable {
  override fun run() { callback(startCallback.activity.chatFABReference) }
  private val startCallback: StartSelrofenCoachmarksCallback
  private val callback: (WeakReference<View?>) -> Unit

  init {
    this.startCallback = startCallback
    this.callback = callback
  }
}
