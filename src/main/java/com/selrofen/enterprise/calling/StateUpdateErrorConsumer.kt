/*
 * RxJava error consumer that logs each throwable with Timber and also passes it to the bug
 * reporter.
 */
package com.selrofen.enterprise.calling

import com.selrofen.bugreporter.SelrofenBugReporter
import io.reactivex.rxjava3.functions.Consumer
import timber.log.Timber

internal object StateUpdateErrorConsumer : Consumer<Throwable> {
    override fun accept(error: Throwable) {
        Timber.e(error)
        SelrofenBugReporter.report(error)
    }
}
