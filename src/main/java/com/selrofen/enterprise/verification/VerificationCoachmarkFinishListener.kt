/*
 * Ends the whole showcase sequence, not just the current bubble, when the target, close image,
 * dimmed background or bubble is tapped. Each handler calls finishSequence on the showcase it
 * receives.
 */
package com.selrofen.enterprise.verification

import com.selrofen.enterprise.coachmarks.BubbleShowCase
import com.selrofen.enterprise.coachmarks.BubbleShowCaseListener

/**
 * Finishes the sequence associated to the bubbleShowCase passed into it
 */
class VerificationCoachmarkFinishListener : BubbleShowCaseListener {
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

}
