/*
 * A one-argument function object whose invoke logs the Throwable at error level through Timber.e.
 * Its type matches what PopcornCallConsumer takes.
 */
package com.selrofen.calling.connection

import kotlin.jvm.internal.FunctionReferenceImpl

import timber.log.Timber

internal object PopcornCallOnVideoPlayerVisibleLogger2 : FunctionReferenceImpl(1, Timber::class.java, "e",
"e(Ljava/lang/Throwable;)V", 0), Function1<Throwable, Unit> {
    override fun invoke(e: Throwable) {
        Timber.e(e)
    }
}
