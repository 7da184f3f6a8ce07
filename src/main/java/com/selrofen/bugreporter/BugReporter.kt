package com.selrofen.bugreporter

/**
 * A destination for crash and problem reports (the console, a crash-reporting service).
 */
interface BugReporter {
    /** Whether reports may be sent right now; a disabled reporter is skipped. */
    val isEnabled: Boolean

    fun addBreadcrumb(crumb: String)

    fun report(throwable: Throwable, severity: Severity)
}
