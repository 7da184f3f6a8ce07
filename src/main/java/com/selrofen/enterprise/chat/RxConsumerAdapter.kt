package com.selrofen.enterprise.chat

import io.reactivex.rxjava3.functions.Consumer

// Lets a Kotlin function be passed where an RxJava Consumer is expected.
internal class RxConsumerAdapter<T>(private val function: (T) -> Unit) : Consumer<T> {
    /**
     * Forwards each emitted item unchanged; any exception from the function propagates.
     */
    override fun accept(t: T) { function(t) }
}
