/*
 * Adapts a Kotlin function to an RxJava Consumer for use within this module.
 */
package com.selrofen.enterprise.chat

import io.reactivex.rxjava3.functions.Consumer

internal class InternalFunctionConsumer<T>(private val function: (T) -> Unit) : Consumer<T> {
    override fun accept(retrievedObject: T) = function(retrievedObject)
}
