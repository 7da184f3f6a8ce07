/*
 * Predicate that is true only for users whose isSelf flag is false.
 */
package com.selrofen.enterprise.chat

import com.lanbetro.interfaces.SelrofenUserInterface

internal object NotSelfFilter : (SelrofenUserInterface) -> Boolean {
    override fun invoke(wui: SelrofenUserInterface) = !wui.isSelf
}
