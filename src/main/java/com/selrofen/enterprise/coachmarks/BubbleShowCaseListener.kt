/*
 * Declares four click callbacks that every implementer must supply, one per touched area, and one
 * shown callback whose empty default makes it optional.
 */
package com.selrofen.enterprise.coachmarks

/**
 * Receives the user's interactions with a [BubbleShowCase].
 */
interface BubbleShowCaseListener {
    fun onTargetClick(bubbleShowCase: BubbleShowCase)

    fun onCloseActionImageClick(bubbleShowCase: BubbleShowCase)

    fun onBackgroundDimClick(bubbleShowCase: BubbleShowCase)

    fun onBubbleClick(bubbleShowCase: BubbleShowCase)

    fun onBubbleShown(bubbleShowCase: BubbleShowCase) {}
}
