package com.selrofen.enterprise.wickrcoachmark

import androidx.constraintlayout.widget.ConstraintSet

/**
 * Places the message bubble beside the anchor: to its right with the arrow pointing left at it,
 * or to its left when the anchor is on the right side of the screen. Vertically the bubble is
 * centred on the anchor, or kept to the top or bottom of it near the screen edges.
 */
class LeftOrRightAlignment : SelrofenCoachmarkItem.Alignment {

    override fun updateConstraints(cs: ConstraintSet, info: SelrofenCoachmarkItem.AlignmentInfo) {
        val arrow = info.arrowImageViewId
        val bubble = info.messageBubbleId
        val anchor = info.anchorImageViewId
        val toTheRight = !info.isRight || info.isLeft

        listOf(arrow, bubble).forEach {
            cs.clear(it, ConstraintSet.TOP)
            cs.clear(it, ConstraintSet.BOTTOM)
            cs.clear(it, ConstraintSet.START)
            cs.clear(it, ConstraintSet.END)
        }

        // The arrow sits between anchor and bubble, centred on the anchor.
        cs.connect(arrow, ConstraintSet.TOP, anchor, ConstraintSet.TOP)
        cs.connect(arrow, ConstraintSet.BOTTOM, anchor, ConstraintSet.BOTTOM)
        if (toTheRight) {
            cs.connect(arrow, ConstraintSet.START, anchor, ConstraintSet.END, info.arrowOffset)
            cs.connect(bubble, ConstraintSet.START, arrow, ConstraintSet.END)
            cs.setRotation(arrow, -90f)
        } else {
            cs.connect(arrow, ConstraintSet.END, anchor, ConstraintSet.START, info.arrowOffset)
            cs.connect(bubble, ConstraintSet.END, arrow, ConstraintSet.START)
            cs.setRotation(arrow, 90f)
        }

        when {
            info.isTop -> cs.connect(bubble, ConstraintSet.TOP, anchor, ConstraintSet.TOP)
            info.isBottom -> cs.connect(bubble, ConstraintSet.BOTTOM, anchor, ConstraintSet.BOTTOM)
            else -> {
                cs.connect(bubble, ConstraintSet.TOP, anchor, ConstraintSet.TOP)
                cs.connect(bubble, ConstraintSet.BOTTOM, anchor, ConstraintSet.BOTTOM)
            }
        }
    }
}
