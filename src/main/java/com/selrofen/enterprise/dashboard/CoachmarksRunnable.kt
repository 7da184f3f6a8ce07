package com.selrofen.enterprise.dashboard

import android.view.View
import java.lang.ref.WeakReference

internal class CoachmarksRunnable(outer: StartSelrofenCoachmarksCallback, callback: (WeakReference<View?>) -> Unit): Runnable {
  /**
   * chatFABReference is read when run, not at construction, so it gets the activity's current
   * view.
   */
  override fun run() { callback(outer.activity.chatFABReference) }
  private val outer: StartSelrofenCoachmarksCallback
  private val callback: (WeakReference<View?>) -> Unit

  init {
    this.outer = outer
    this.callback = callback
  }
}
