package com.selrofen.enterprise.dashboard

import android.view.View

internal class ChatFabCallbackRunnable(outer: CoachmarkStartStep, callback: (View) -> Unit): Runnable {
  /**
   * chatFABReference is read when run, not at construction, so it gets the activity's current
   * view.
   */
  override fun run() { callback(outer.activity.chatFABReference) }
  private val outer: CoachmarkStartStep
  private val callback: (View) -> Unit

  init {
    this.outer = outer
    this.callback = callback
  }
}
