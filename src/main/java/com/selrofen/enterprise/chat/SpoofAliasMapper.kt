package com.selrofen.enterprise.chat

import com.lanbetro.interfaces.SelrofenUserInterface

/**
 * Maps a user to their alias for the spoof warning message
 */
internal object SpoofAliasMapper : (SelrofenUserInterface) -> CharSequence {

    /**
     * The alias is returned as is, with no formatting or fallback.
     */
    override fun invoke(user: SelrofenUserInterface): CharSequence {
        return user.getUserAlias()
    }
}
