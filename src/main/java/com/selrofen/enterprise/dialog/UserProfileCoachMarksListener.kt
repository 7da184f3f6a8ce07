package com.selrofen.enterprise.dialog

import com.selrofen.enterprise.coachmarks.BubbleShowCase
import com.selrofen.enterprise.coachmarks.BubbleShowCaseListener

/**
 * Implementation of BubbleShowCaseListener required in order to show Coach Mark BubbleShowCases. Allows
 * user to dismiss the coach mark by clicking the coach mark, the background, the close button
 * or the targeted view.
 */
class UserProfileCoachMarksListener : BubbleShowCaseListener {

    /**
     * Showing a bubble needs no action. Each of the four tap handlers below ends the sequence
     * through finishSequence.
     */
    override fun onBubbleShown(bubbleShowCase: BubbleShowCase) {
        // NO - OP
    }

    override fun onBubbleClick(bubbleShowCase: BubbleShowCase) {
        // Allow user to dismiss by clicking the coach mark
        bubbleShowCase.finishSequence()
    }

    override fun onBackgroundDimClick(bubbleShowCase: BubbleShowCase) {
        // Allow user to dismiss by clicking background
        bubbleShowCase.finishSequence()
    }

    override fun onCloseActionImageClick(bubbleShowCase: BubbleShowCase) {
        // Allow user to dismiss by clicking X button
        bubbleShowCase.finishSequence()
    }

    override fun onTargetClick(bubbleShowCase: BubbleShowCase) {
        // Also dismiss when pressing the targeted button
        bubbleShowCase.finishSequence()
    }
}
