/*
 * Wraps a Kotlin lambda as an RxJava Function, returning the lambda's result unchanged for each
 * item.
 */
package com.selrofen.enterprise.calling

import io.reactivex.rxjava3.functions.Function

class CallActivityFunction(private val function: (Any?) -> Any?) : Function<Any?, Any?> {
    override fun apply(t: Any?): Any? = function(t)

}
