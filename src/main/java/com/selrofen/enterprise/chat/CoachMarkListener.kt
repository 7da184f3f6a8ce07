/*
 * Handles every tap on a coach-mark bubble the same way: the four callbacks are identical. Each
 * one clears the fragment's showingCoachMarks flag only for the last bubble of a sequence,
 * dismisses the bubble, then asks the fragment to restart coach marks if needed.
 */
package com.selrofen.enterprise.chat

import com.selrofen.enterprise.coachmarks.BubbleShowCase
import com.selrofen.enterprise.coachmarks.BubbleShowCaseListener

class CoachMarkListener(private val starter: CoachMarksStarter) : BubbleShowCaseListener {
    override fun onBubbleClick(bubbleShowCase: BubbleShowCase) {
        // The flag changes before the restart call, so for the final bubble showingCoachMarks is
        // already false when restartCoachMarksIfNeeded runs.
        if (bubbleShowCase.isLastOfSequence) {
            starter.fragment.showingCoachMarks = false
        }
        bubbleShowCase.dismiss()
        starter.fragment.restartCoachMarksIfNeeded()
    }

    override fun onBackgroundDimClick(bubbleShowCase: BubbleShowCase) {
        if (bubbleShowCase.isLastOfSequence) {
            starter.fragment.showingCoachMarks = false
        }
        bubbleShowCase.dismiss()
        starter.fragment.restartCoachMarksIfNeeded()
    }

    override fun onCloseActionImageClick(bubbleShowCase: BubbleShowCase) {
        if (bubbleShowCase.isLastOfSequence) {
            starter.fragment.showingCoachMarks = false
        }
        bubbleShowCase.dismiss()
        starter.fragment.restartCoachMarksIfNeeded()
    }

    override fun onTargetClick(bubbleShowCase: BubbleShowCase) {
        if (bubbleShowCase.isLastOfSequence) {
            starter.fragment.showingCoachMarks = false
        }
        bubbleShowCase.dismiss()
        starter.fragment.restartCoachMarksIfNeeded()
    }
}
