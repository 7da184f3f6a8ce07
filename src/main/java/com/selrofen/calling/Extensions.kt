/*
 * Shared helpers for the calling code: logging switches, an exception-swallowing wrapper,
 * SparseArray iteration, stream-id trimming and a Chrome OS check.
 */
package com.selrofen.calling

import android.content.Context
import android.util.SparseArray
import timber.log.Timber

var ENABLE_EXCEPTION_LOGS = true

var VERBOSE_LOGGING = false

/**
 * Discards func's result; an Exception is caught and logged only while ENABLE_EXCEPTION_LOGS is
 * true.
 */
inline fun <R> suppress(func: () -> R) {
    try {
        func()
    } catch (e: Exception) {
        if (ENABLE_EXCEPTION_LOGS) {
            Timber.e(e)
        }
    }
}

inline val Any.TAG: String
    get() = this.toString().substringAfterLast(".")

inline val <T> SparseArray<T>.isEmpty: Boolean
    get() = size() == 0

inline fun <T> SparseArray<T>.forEach(func: (key: Int, value: T) -> Unit) {
    for (i in 0 until size()) {
        func(keyAt(i), valueAt(i))
    }
}

/**
 * Returns the part of the stream id after the first "/", or "null" when the id is null.
 */
fun String?.sanitizeStreamID(): String {
    // "room/a/b" gives "a/b"; an id without "/" comes back whole.
    return this?.substringAfter("/") ?: "null"
}

inline fun Context.isChromeOS(): Boolean {
    return packageManager.hasSystemFeature("org.chromium.arc.device_management")
}
