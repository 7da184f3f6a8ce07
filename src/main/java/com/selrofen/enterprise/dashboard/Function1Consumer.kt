/*
 * Adapts a Throwable handler lambda to an RxJava Consumer for error callbacks.
 */
package com.selrofen.enterprise.dashboard

import io.reactivex.rxjava3.functions.Consumer

fun Function1Consumer(function: (Throwable) -> Unit): Consumer<Throwable> = Consumer { function(it) }
