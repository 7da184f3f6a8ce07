package com.selrofen.enterprise.chat

import io.reactivex.rxjava3.functions.Consumer

/**
 * Adapts a [Function1] to an RxJava [Consumer]
 */
class FunctionConsumer<T>(private val function: (T) -> Unit) : Consumer<T> {
    /**
     * Any exception from the function propagates to RxJava as this consumer's failure.
     */
    override fun accept(t: T) = function(t)
}
