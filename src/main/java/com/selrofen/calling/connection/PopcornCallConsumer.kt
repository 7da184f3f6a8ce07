/*
 * Adapts a Kotlin function into an RxJava Consumer of Throwable and passes each error straight to
 * it.
 */
package com.selrofen.calling.connection

import io.reactivex.rxjava3.functions.Consumer

internal class PopcornCallConsumer(private val function: Function1<Throwable, Unit>) : Consumer<Throwable> {
    override fun accept(t: Throwable) {
        function.invoke(t)
    }
}
