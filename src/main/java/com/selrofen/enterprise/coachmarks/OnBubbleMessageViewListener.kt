/*
 * Callbacks for a bubble view: a tap on the close icon versus a tap on the bubble itself.
 */
package com.selrofen.enterprise.coachmarks

internal interface OnBubbleMessageViewListener {
    fun onCloseActionImageClick()

    fun onBubbleClick()
}
