package com.selrofen.enterprise.chat

import io.reactivex.rxjava3.functions.Consumer

/**
 * Adapts a Kotlin function to an RxJava [Consumer].
 */
class FunctionConsumerAdapter<T>(private val function: (T) -> Unit) : Consumer<T> {
    /**
     * Any exception the function throws propagates to the RxJava caller unchanged.
     */
    override fun accept(param: T) = function(param)
}
