/*
 * Maps a user to its unchanged userAlias, as a CharSequence transform.
 */
package com.selrofen.enterprise.chat

import com.lanbetro.interfaces.SelrofenUserInterface

internal object SpoofDialogAliasTransform : (SelrofenUserInterface) -> CharSequence {
    override fun invoke(it: SelrofenUserInterface) = it.userAlias
}
