/*
 * Callback for taps and long taps on a conversation row, passing that conversation.
 */
package com.selrofen.enterprise.adapters

import com.lanbetro.interfaces.SelrofenConvoInterface

interface SelrofenConvoInterfaceClickListener {
    fun onSelrofenConvoInterfaceClicked(convo: SelrofenConvoInterface)

    fun onSelrofenConvoInterfaceLongClicked(convo: SelrofenConvoInterface)
}
