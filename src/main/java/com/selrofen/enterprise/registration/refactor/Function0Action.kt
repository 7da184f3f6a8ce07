package com.selrofen.enterprise.registration.refactor

import io.reactivex.rxjava3.functions.Action
import kotlin.jvm.functions.Function0

/** Adapts a Function0 to an Action. */
class Function0Action(private val function: Function0<Unit>) : Action {
    /**
     * The Unit result is dropped, and exceptions reach the Action caller.
     */
    override fun run() {
        function.invoke()
    }
}
