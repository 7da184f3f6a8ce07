package com.selrofen.enterprise.registration.refactor

import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.functions.Consumer
import kotlin.jvm.internal.Ref

// Completes the stored emitter, if any, when provisioning the user fails.
private class ProvisionUserErrorConsumer<T>(private val completableEmitter : Ref.ObjectRef<CompletableEmitter?>) : Consumer<Throwable> {
    override fun accept(t: Throwable?) {
        completableEmitter.element?.onComplete()
    }
}
