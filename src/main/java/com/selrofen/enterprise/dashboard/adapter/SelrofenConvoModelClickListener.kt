/*
 * Callback contract for dashboard rows: the implementer gets the affected SelrofenConvoModel for a
 * tap, a long press or a press on the row's call button.
 */
package com.selrofen.enterprise.dashboard.adapter

interface SelrofenConvoModelClickListener {
    fun onSelrofenConvoModelClicked(convo: SelrofenConvoModel)

    fun onSelrofenConvoModelLongClicked(convo: SelrofenConvoModel)

    fun onCallButtonClicked(convo: SelrofenConvoModel)
}
