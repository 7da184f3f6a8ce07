package com.selrofen.bugreporter

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Hands problems and breadcrumbs to every reporter the app has plugged in with [use].
 * With no reporter plugged in, reports go nowhere.
 */
object SelrofenBugReporter {
    private val reporters = CopyOnWriteArrayList<BugReporter>()

    @JvmStatic
    fun use(reporter: BugReporter) {
        reporters.addIfAbsent(reporter)
    }

    @JvmStatic
    fun addBreadcrumb(crumb: String) {
        for (reporter in reporters) {
            if (reporter.isEnabled) {
                reporter.addBreadcrumb(crumb)
            }
        }
    }

    @JvmStatic
    @JvmOverloads
    fun report(throwable: Throwable, severity: Severity = Severity.ERROR) {
        for (reporter in reporters) {
            if (reporter.isEnabled) {
                reporter.report(throwable, severity)
            }
        }
    }
}
