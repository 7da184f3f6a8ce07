package com.selrofen.enterprise.registration.refactor

import io.reactivex.rxjava3.core.CompletableEmitter
import io.reactivex.rxjava3.core.CompletableOnSubscribe
import kotlin.jvm.internal.Ref

// Stores the subscribed emitter so it can be completed later.
private class ProvisionUserCompletableOnSubscribe(private val completableEmitter : Ref.ObjectRef<CompletableEmitter?>) : CompletableOnSubscribe {
    /**
     * Each subscription overwrites the shared ref, so only the latest subscriber's emitter is
     * completed later.
     */
    override fun subscribe(emitter: CompletableEmitter) {
        completableEmitter.element = emitter
    }
}
