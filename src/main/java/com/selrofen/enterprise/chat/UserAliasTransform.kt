/*
 * Function object returning a user's userAlias as is, the same mapping as
 * SpoofDialogAliasTransform.
 */
package com.selrofen.enterprise.chat

import com.lanbetro.interfaces.SelrofenUserInterface

internal object UserAliasTransform : (SelrofenUserInterface) -> CharSequence {
    override fun invoke(wui: SelrofenUserInterface) = wui.userAlias
}
