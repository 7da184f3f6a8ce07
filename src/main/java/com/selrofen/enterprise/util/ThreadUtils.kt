package com.selrofen.enterprise.util

import android.os.Handler
import android.os.Looper

/**
 * Runs the action on the UI thread, directly when already on it, otherwise by posting it to the main looper
 */
fun runOnUiThread(action: () -> Unit) {
    if (isMainLooperAlive()) {
        action()
    } else {
        Handler(Looper.getMainLooper()).post(action)
    }
}

/**
 * Run an action on the UI thread after a period of time
 */
fun runDelayedOnUiThread(delayMillis: Long, action: () -> Unit): Boolean {
    return Handler(Looper.getMainLooper()).postDelayed(action, delayMillis)
}

/**
 * True only on the main thread; a thread without a looper gets null here, so its action is posted.
 */
private fun isMainLooperAlive() = Looper.myLooper() == Looper.getMainLooper()
