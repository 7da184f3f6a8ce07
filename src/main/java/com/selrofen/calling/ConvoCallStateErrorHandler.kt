/*
 * RxJava error consumer that sends each throwable it receives to the bug reporter at warning
 * severity.
 */
package com.selrofen.calling

import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter

internal object ConvoCallStateErrorHandler : io.reactivex.rxjava3.functions.Consumer<Throwable> {
    override fun accept(t: Throwable) {
        SelrofenBugReporter.report(t, Severity.WARNING)
    }
}
