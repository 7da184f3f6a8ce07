/*
 * Predicate over users that returns whatever the util extension containsMultipleCharSets reports
 * for the user's alias.
 */
package com.selrofen.enterprise.chat

import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.enterprise.util.containsMultipleCharSets

internal object MultipleCharSetsFilter : (SelrofenUserInterface) -> Boolean {
    override fun invoke(wui: SelrofenUserInterface) = wui.userAlias.containsMultipleCharSets()
}
