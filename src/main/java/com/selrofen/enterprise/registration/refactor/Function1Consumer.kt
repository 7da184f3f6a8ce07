/*
 * Wraps a one-argument Kotlin function as an RxJava Consumer, passing each accepted value, null
 * included, straight to it.
 */
package com.selrofen.enterprise.registration.refactor

import io.reactivex.rxjava3.functions.Consumer
import kotlin.jvm.functions.Function1

/** Adapts a Function1 to a Consumer. */
class Function1Consumer(private val function: Function1<@ParameterName(name = "value") Any?, Unit>) : Consumer<Any?> {
    override fun accept(t: Any?) {
        function.invoke(t)
    }
}
