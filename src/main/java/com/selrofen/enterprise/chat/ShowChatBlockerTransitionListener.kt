/*
 * Reacts to the chat blocker's show animation. The shadow appears when the animation starts, and
 * the options, content, compose buttons and input divider are removed once it ends. Both callbacks
 * read the fragment from the ShowChatBlockerRunnable and first recheck its lifecycle, because the
 * animation finishes after the runnable has returned.
 */
package com.selrofen.enterprise.chat

import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.transition.Transition
import com.selrofen.enterprise.R

/**
 * Hides the compose views once the chat blocker is displayed
 * and the slide animation has completed
 */
internal class ShowChatBlockerTransitionListener(private val blocker: ShowChatBlockerRunnable) : Transition.TransitionListener {
    override fun onTransitionEnd(transition: Transition) {
        if (blocker.fragment.isResumed && blocker.fragment.isAdded && !blocker.fragment.isDetached &&
                !blocker.fragment.isRemoving) {
            blocker.fragment.view!!.findViewById<LinearLayout>(R.id.optionsLayout).visibility = View.GONE
            blocker.fragment.view!!.findViewById<RelativeLayout>(R.id.contentLayout).visibility = View.GONE
            blocker.fragment.view!!.findViewById<RelativeLayout>(R.id.compose_action_buttons).visibility = View.GONE
            blocker.fragment.view!!.findViewById<View>(R.id.message_input_divider).visibility = View.GONE
            // The update is reported finished only after the compose views are hidden, with the
            // same true argument that the non-button hide path uses.
            blocker.fragment.finishedProcessingUpdate(true)
        } else {
            blocker.fragment.guardChatBlockerNeedRefresh = true
        }
    }

    override fun onTransitionResume(transition: Transition) {
    }

    override fun onTransitionPause(transition: Transition) {
    }

    override fun onTransitionCancel(transition: Transition) {
    }

    override fun onTransitionStart(transition: Transition) {
        if (blocker.fragment.isResumed && blocker.fragment.isAdded && !blocker.fragment.isDetached &&
                !blocker.fragment.isRemoving) {
            // The ?. skips a missing shadow view instead of failing.
            blocker.fragment.view!!.findViewById<View>(R.id.chatBlockShadow)?.visibility = View.VISIBLE
        } else {
            blocker.fragment.guardChatBlockerNeedRefresh = true
            blocker.fragment.finishedProcessingUpdate()
        }
    }
}
