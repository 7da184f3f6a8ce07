/*
 * Maps each SelrofenConvoUser to its serverIDHash, as a function object that can be passed
 * wherever a selector is needed.
 */
package com.selrofen.messaging

import com.lanbetro.selrofen.SelrofenConvoUser

internal object ServerIdHashSelector : (SelrofenConvoUser) -> CharSequence {
    override fun invoke(user: SelrofenConvoUser): CharSequence = user.serverIDHash
}
