/*
 * Ends a BubbleShowCase sequence for MyAccountDialogFragment. Any click calls finishSequence, and
 * so does showing a bubble while the fragment's showMyStatusLayout row is not VISIBLE.
 */
package com.selrofen.enterprise.status

import android.view.View
import android.widget.RelativeLayout

import com.selrofen.enterprise.R
import com.selrofen.enterprise.coachmarks.BubbleShowCase
import com.selrofen.enterprise.coachmarks.BubbleShowCaseListener

internal class MyAccountCoachMarkSequenceListener constructor(private val fragment: MyAccountDialogFragment) : BubbleShowCaseListener {
    override fun onBubbleShown(bubbleShowCase: BubbleShowCase) {
        // requireView throws if the fragment has no view at this moment. Both INVISIBLE and GONE
        // end the sequence.
        if (fragment.requireView().findViewById<RelativeLayout>(R.id.showMyStatusLayout).visibility != View.VISIBLE) {
            bubbleShowCase.finishSequence()
        }
    }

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
