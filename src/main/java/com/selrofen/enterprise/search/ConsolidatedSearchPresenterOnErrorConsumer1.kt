/*
 * Handles a stream error by logging it with Timber and reporting it to the bug reporter at warning
 * severity. The error is not rethrown.
 */
package com.selrofen.enterprise.search

import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter

import io.reactivex.rxjava3.functions.Consumer

import timber.log.Timber

internal object ConsolidatedSearchPresenterOnErrorConsumer1 : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        Timber.e(t)
        SelrofenBugReporter.report(t, Severity.WARNING)

    }

}
