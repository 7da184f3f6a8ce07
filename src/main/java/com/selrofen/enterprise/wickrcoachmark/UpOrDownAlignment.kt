package com.selrofen.enterprise.wickrcoachmark

import androidx.constraintlayout.widget.ConstraintSet

/**
 * Places the message bubble below the anchor, with the arrow pointing up at it, or above the
 * anchor when the anchor is in the lower part of the screen. Horizontally the bubble keeps to the
 * screen side the anchor is on, or is centred on the anchor.
 */
class UpOrDownAlignment : SelrofenCoachmarkItem.Alignment {

    override fun updateConstraints(cs: ConstraintSet, info: SelrofenCoachmarkItem.AlignmentInfo) {
        val arrow = info.arrowImageViewId
        val bubble = info.messageBubbleId
        val anchor = info.anchorImageViewId
        val below = !info.isBottom || info.isTop

        listOf(arrow, bubble).forEach {
            cs.clear(it, ConstraintSet.TOP)
            cs.clear(it, ConstraintSet.BOTTOM)
            cs.clear(it, ConstraintSet.START)
            cs.clear(it, ConstraintSet.END)
        }

        // The arrow sits between anchor and bubble, centred on the anchor.
        cs.connect(arrow, ConstraintSet.START, anchor, ConstraintSet.START)
        cs.connect(arrow, ConstraintSet.END, anchor, ConstraintSet.END)
        if (below) {
            cs.connect(arrow, ConstraintSet.TOP, anchor, ConstraintSet.BOTTOM, info.arrowOffset)
            cs.connect(bubble, ConstraintSet.TOP, arrow, ConstraintSet.BOTTOM)
            cs.setRotation(arrow, 0f)
        } else {
            cs.connect(arrow, ConstraintSet.BOTTOM, anchor, ConstraintSet.TOP, info.arrowOffset)
            cs.connect(bubble, ConstraintSet.BOTTOM, arrow, ConstraintSet.TOP)
            cs.setRotation(arrow, 180f)
        }

        when {
            info.isLeft -> {
                cs.connect(bubble, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, info.offset)
            }
            info.isRight -> {
                cs.connect(bubble, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, info.offset)
            }
            else -> {
                cs.connect(bubble, ConstraintSet.START, anchor, ConstraintSet.START)
                cs.connect(bubble, ConstraintSet.END, anchor, ConstraintSet.END)
            }
        }
    }
}
