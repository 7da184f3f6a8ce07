package com.selrofen.enterprise.chat.privatechat

import com.selrofen.enterprise.coachmarks.BubbleShowCase
import com.selrofen.enterprise.coachmarks.BubbleShowCaseListener

/**
 * Every tap, whether on the bubble, target, close image or dim, ends the whole coach-mark
 * sequence, not only the current bubble.
 */
class CoachMarksListener internal constructor() : BubbleShowCaseListener {
    override fun onBubbleClick(bubbleShowCase: BubbleShowCase) {
        // Finish the sequence if we tapped on the bubble view
        bubbleShowCase.finishSequence()
    }

    override fun onTargetClick(bubbleShowCase: BubbleShowCase) {
        // Finish the sequence if we tapped on the target
        bubbleShowCase.finishSequence()
    }

    override fun onCloseActionImageClick(bubbleShowCase: BubbleShowCase) {
        // Finish the sequence if we tapped on the close `X` image
        bubbleShowCase.finishSequence()
    }

    override fun onBackgroundDimClick(bubbleShowCase: BubbleShowCase) {
        // Finish the sequence if we tapped on the background dim
        bubbleShowCase.finishSequence()
    }

    override fun onBubbleShown(bubbleShowCase: BubbleShowCase) {
        // No action needed once the bubble is shown
    }
}
