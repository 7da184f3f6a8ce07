package com.selrofen.messaging

import io.reactivex.rxjava3.functions.Consumer

// Adapts a Kotlin function to an RxJava Consumer.
internal class FunctionConsumer<T>(private val function: (T) -> Unit) : Consumer<T> {
    /**
     * Exceptions from the function propagate unchanged to the RxJava caller.
     */
    override fun accept(item: T) = function(item)
}
