/*
 * Default handler for a coach-mark bubble. onBubbleShown keeps the interface's default, and each
 * of the four click callbacks (target, close image, dimmed background, bubble) dismisses that
 * bubble. ChatFabShowcaseListener forwards its clicks here.
 */
package com.selrofen.enterprise.dashboard

import com.selrofen.enterprise.coachmarks.BubbleShowCase
import com.selrofen.enterprise.coachmarks.BubbleShowCaseListener

class CoachMarkContinueListener : BubbleShowCaseListener {
  override fun onBubbleShown(bubbleShowCase: BubbleShowCase) {
    super.onBubbleShown(bubbleShowCase)
  }

  override fun onTargetClick(bubbleShowCase: BubbleShowCase) {
    bubbleShowCase.dismiss()
  }

  override fun onCloseActionImageClick(bubbleShowCase: BubbleShowCase) {
    bubbleShowCase.dismiss()
  }

  override fun onBackgroundDimClick(bubbleShowCase: BubbleShowCase) {
    bubbleShowCase.dismiss()
  }

  override fun onBubbleClick(bubbleShowCase: BubbleShowCase) {
    bubbleShowCase.dismiss()
  }
}
