/*
 * RxJava filter that keeps every message except any whose id matches the given update message's
 * id.
 */
package com.selrofen.calling

import com.lanbetro.interfaces.SelrofenMessageInterface

internal class ExcludeUpdateMessage<T>(private val updateMessage: SelrofenMessageInterface) : io.reactivex.rxjava3.functions.Predicate<SelrofenMessageInterface> {
    override fun test(m: SelrofenMessageInterface): Boolean {
        return m.id != updateMessage.id
    }
}
