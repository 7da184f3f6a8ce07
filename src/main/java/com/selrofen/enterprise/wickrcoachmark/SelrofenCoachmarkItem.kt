package com.selrofen.enterprise.wickrcoachmark

import android.graphics.Color
import android.view.View
import androidx.constraintlayout.widget.ConstraintSet
import java.lang.ref.WeakReference

/**
 * Sealed, so DirectItem and ActionItem are the only kinds; each passes its own fields up so shared
 * code can read the title, colour and flags without checking which kind it holds.
 */
sealed class SelrofenCoachmarkItem(
    val titleText: String,
    val descriptionText: String,
    val targetViewBgColor: Int,
    val circle: Boolean,
    val direction: ArrowDirection,
    val bounceAnim: Boolean
) {

    /**
     * Data class, so two infos with equal fields compare equal.
     */
    data class AlignmentInfo(
        val messageBubbleId: Int,
        val arrowImageViewId: Int,
        val anchorImageViewId: Int,
        val isLeft: Boolean,
        val isTop: Boolean,
        val isRight: Boolean,
        val isBottom: Boolean,
        val offset: Int,
        val arrowOffset: Int
    )

    interface Alignment {
        /**
         * Works by changing the given ConstraintSet in place, using the ids in info.
         */
        fun updateConstraints(cs: ConstraintSet, info: AlignmentInfo)
    }

    // Direction of the coachmark arrow, with the alignment used to place the bubble
    // relative to the anchor view.
    enum class ArrowDirection(val alignment: Alignment) {
        /**
         * Each constant builds its alignment once, so every item with this direction shares that
         * one instance; an alignment must keep no per-item state.
         */
        UP_OR_DOWN(UpOrDownAlignment()),
        LEFT_OR_RIGHT(LeftOrRightAlignment())
    }

    // targetViewBackgroundColor is an ARGB color, e.g. #8000FF00: color #00FF00 with alpha 0x80.
    data class DirectItem(
        val targetView: WeakReference<View?>,
        val title: String,
        val description: String,
        val targetViewBackgroundColor: Int = Color.TRANSPARENT,
        val useCircle: Boolean = false,
        val arrowDirection: ArrowDirection = ArrowDirection.LEFT_OR_RIGHT,
        val enableBounceAnimation: Boolean = true
    ) : SelrofenCoachmarkItem(title, description, targetViewBackgroundColor, useCircle, arrowDirection, enableBounceAnimation)

    // preActionCallback receives a callback to be invoked with the anchor view once it is available.
    data class ActionItem(
        val title: String,
        val description: String,
        val anchorViewBackgroundColor: Int = Color.TRANSPARENT,
        val useCircle: Boolean = false,
        val arrowDirection: ArrowDirection = ArrowDirection.LEFT_OR_RIGHT,
        val enableBounceAnimation: Boolean = true,
        val preActionCallback: (actionCallback: (anchorView: WeakReference<View?>) -> Unit) -> Unit
    ) : SelrofenCoachmarkItem(title, description, anchorViewBackgroundColor, useCircle, arrowDirection, enableBounceAnimation)
}
