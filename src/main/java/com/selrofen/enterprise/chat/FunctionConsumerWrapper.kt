package com.selrofen.enterprise.chat

import io.reactivex.rxjava3.functions.Consumer

/**
 * Adapts a Kotlin function to an RxJava [Consumer].
 */
internal class FunctionConsumerWrapper<T>(private val function: (T) -> Unit) : Consumer<T> {
    /**
     * Exceptions from the function propagate to the caller; nothing is caught here.
     */
    override fun accept(param: T) {
        function(param)
    }
}
