/*
 * Writes breadcrumbs and reports to the Timber log and is always enabled. Severity sets the log
 * level, and FATAL is logged at error level like ERROR.
 */
package com.selrofen.enterprise.bugreporting

import com.selrofen.bugreporter.BugReporter
import com.selrofen.bugreporter.Severity
import timber.log.Timber

class ConsoleBugReporter : BugReporter {

    init {
        Timber.d("Initializing Console BugReporter")
    }

    override val isEnabled: Boolean
        get() = true

    override fun addBreadcrumb(crumb: String) {
        // A Timber tag applies only to the next log call, so it must come just before the debug
        // line.
        Timber.tag(javaClass.simpleName)
        Timber.d(crumb)
    }

    override fun report(throwable: Throwable, severity: Severity) {
        when (severity) {
            Severity.INFO -> Timber.i(throwable)
            Severity.WARNING -> Timber.w(throwable)
            Severity.ERROR -> Timber.e(throwable)
            Severity.FATAL -> Timber.e(throwable)
        }
    }
}
