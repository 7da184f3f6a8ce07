/*
 * Timber debug tree that stays silent until enabled, drops messages below a minimum priority, and
 * prefixes each tag with the current thread id.
 */
package com.selrofen.enterprise.logs

import android.util.Log as AndroidLog

import com.selrofen.enterprise.util.BuildUtils

import timber.log.Timber

open class VerboseDebugTree: Timber.DebugTree() {

    open var enabled = false
    /**
     * The INFO default means debug and verbose lines are dropped until this is lowered.
     */
    var minimumPriority = AndroidLog.INFO

    /**
     * For example, the tag is 12:MainActivity in production and 12:MainActivity.onCreate
     * otherwise.
     */
    override fun createStackElementTag(element: StackTraceElement): String? {
        val maskedTag = if (BuildUtils.isProductionVariant()) {
            "${Thread.currentThread().id}:${super.createStackElementTag(element)}"
        }
        else {
            "${Thread.currentThread().id}:${super.createStackElementTag(element)}.${element.methodName}"
        }

        return maskedTag
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        if (!enabled) {
            return
        }

        if (priority < minimumPriority) {
            return
        }

        super.log(priority, tag, message, t)
    }
}
