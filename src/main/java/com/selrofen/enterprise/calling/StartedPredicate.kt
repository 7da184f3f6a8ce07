/*
 * Accepts a call state only when its start time is greater than zero.
 */
package com.selrofen.enterprise.calling

import com.selrofen.calling.connection.CallState

import io.reactivex.rxjava3.functions.Predicate

object StartedPredicate : Predicate<CallState> {
    override fun test(state: CallState) = state.startTime > 0
}
