/*
 * Behaves the same as the Logger2 object: invoke passes the Throwable to Timber.e, so it can also
 * be wrapped in PopcornCallConsumer.
 */
package com.selrofen.calling.connection

import kotlin.jvm.internal.FunctionReferenceImpl

import timber.log.Timber

internal object PopcornCallOnVideoPlayerVisibleLogger4 : FunctionReferenceImpl(1, Timber::class.java, "e",
"e(Ljava/lang/Throwable;)V", 0), Function1<Throwable, Unit> {
    override fun invoke(e: Throwable) {
        Timber.e(e)
    }
}
