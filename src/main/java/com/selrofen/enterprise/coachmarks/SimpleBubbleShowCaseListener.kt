/*
 * Ends the whole show-case sequence on any target, close-icon, dim-background or bubble click, and
 * does nothing when a bubble is shown.
 */
package com.selrofen.enterprise.coachmarks

class SimpleBubbleShowCaseListener : BubbleShowCaseListener{
    override fun onTargetClick(bubbleShowCase: BubbleShowCase) {
        bubbleShowCase.finishSequence()
    }

    override fun onCloseActionImageClick(bubbleShowCase: BubbleShowCase) {
        bubbleShowCase.finishSequence()
    }

    override fun onBackgroundDimClick(bubbleShowCase: BubbleShowCase) {
        bubbleShowCase.finishSequence()
    }

    override fun onBubbleClick(bubbleShowCase: BubbleShowCase) {
        bubbleShowCase.finishSequence()
    }

    /**
     * Left empty, so showing a bubble needs no reaction.
     */
    override fun onBubbleShown(bubbleShowCase: BubbleShowCase) {

    }
}
