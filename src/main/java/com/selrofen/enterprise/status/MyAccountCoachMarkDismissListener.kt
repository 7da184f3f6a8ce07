/*
 * Dismisses the BubbleShowCase whenever the user clicks the bubble, the dimmed background, the
 * close image or the target. When a bubble is shown it only runs the interface's default
 * onBubbleShown.
 */
package com.selrofen.enterprise.status

import com.selrofen.enterprise.coachmarks.BubbleShowCase
import com.selrofen.enterprise.coachmarks.BubbleShowCaseListener

internal class MyAccountCoachMarkDismissListener: BubbleShowCaseListener {
    override fun onBubbleShown(bubbleShowCase: BubbleShowCase) {
        super.onBubbleShown(bubbleShowCase)
    }

    override fun onBubbleClick(bubbleShowCase: BubbleShowCase) {
        bubbleShowCase.dismiss()
    }

    override fun onBackgroundDimClick(bubbleShowCase: BubbleShowCase) {
        bubbleShowCase.dismiss()
    }

    override fun onCloseActionImageClick(bubbleShowCase: BubbleShowCase) {
        bubbleShowCase.dismiss()
    }

    override fun onTargetClick(bubbleShowCase: BubbleShowCase) {
        bubbleShowCase.dismiss()
    }
}
