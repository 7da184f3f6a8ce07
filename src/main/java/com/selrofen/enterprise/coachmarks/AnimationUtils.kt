package com.selrofen.enterprise.coachmarks

import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation

/**
 * Animations of the coach mark overlay.
 */
object AnimationUtils {

    /**
     * Fades from transparent to opaque over [duration] ms, starting after [startOffset] ms.
     */
    @JvmStatic
    fun getFadeInAnimation(startOffset: Int, duration: Int): Animation = AlphaAnimation(0f, 1f).apply {
        this.startOffset = startOffset.toLong()
        this.duration = duration.toLong()
        fillAfter = true
    }

    /**
     * Gives [view] the animation, to run when it is drawn, and returns the view.
     */
    @JvmStatic
    fun <T : View> setAnimationToView(view: T, animation: Animation): T {
        view.animation = animation
        return view
    }
}
