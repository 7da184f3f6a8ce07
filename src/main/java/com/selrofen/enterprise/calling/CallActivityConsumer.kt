/*
 * Adapts a Kotlin lambda to an RxJava Consumer, passing each item straight through.
 */
package com.selrofen.enterprise.calling

import io.reactivex.rxjava3.functions.Consumer

class CallActivityConsumer(private val function: (Any?) -> Unit) : Consumer<Any?> {
    override fun accept(t: Any?) = function(t)

}
