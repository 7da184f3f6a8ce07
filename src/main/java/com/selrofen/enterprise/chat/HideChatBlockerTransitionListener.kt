/*
 * Drives the view changes around the chat blocker's hide animation and reports completion to the
 * fragment. When the animation starts, it shows the options, content and compose buttons and hides
 * the shadow, so the compose area appears as the blocker slides away. When it ends, it removes the
 * blocker and shows the divider. Each callback rechecks the fragment's lifecycle, because the
 * fragment can stop being resumed while the animation runs.
 */
package com.selrofen.enterprise.chat

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.transition.Transition
import com.selrofen.enterprise.R
import com.selrofen.enterprise.customviews.MessageInputEditText

/**
 * Restores the compose views while the chat blocker is hidden and
 * finishes the update once the slide animation has completed
 */
internal class HideChatBlockerTransitionListener(private val blocker: HideChatBlockerRunnable) : Transition.TransitionListener {
    override fun onTransitionEnd(transition: Transition) {
        if (blocker.fragment.isResumed && blocker.fragment.isAdded && !blocker.fragment.isDetached &&
                !blocker.fragment.isRemoving) {
            blocker.guardChatBlock.visibility = View.GONE
            blocker.fragment.view!!.findViewById<View>(R.id.message_input_divider).visibility = View.VISIBLE
            // When the blocker was dismissed from the button, focus moves to the message input,
            // the caret goes to the end of its text and the soft keyboard is requested.
            if (blocker.dismissFromButton) {
                blocker.fragment.view!!.findViewById<MessageInputEditText>(R.id.messageInput).requestFocus()
                // A null text falls back to position 0.
                blocker.fragment.view!!.findViewById<MessageInputEditText>(R.id.messageInput).setSelection(blocker.fragment.view!!.findViewById<MessageInputEditText>(R.id.messageInput).text?.length
                        ?: 0)
                (blocker.fragment.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.showSoftInput(blocker.fragment.view!!.findViewById(R.id.messageInput), InputMethodManager.SHOW_IMPLICIT)
                blocker.fragment.finishedProcessingUpdate()
            } else {
                // The other path passes true to finishedProcessingUpdate and then runs the
                // caller's callback after the update is reported.
                blocker.fragment.finishedProcessingUpdate(true)
                blocker.doneCallback()
            }
        } else {
            // If the fragment is no longer usable, the blocker is flagged for refresh and the
            // update is still ended.
            blocker.fragment.guardChatBlockerNeedRefresh = true
            blocker.fragment.finishedProcessingUpdate()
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
            blocker.fragment.view!!.findViewById<LinearLayout>(R.id.optionsLayout).visibility = View.VISIBLE
            blocker.fragment.view!!.findViewById<RelativeLayout>(R.id.contentLayout).visibility = View.VISIBLE
            blocker.fragment.view!!.findViewById<RelativeLayout>(R.id.compose_action_buttons).visibility = View.VISIBLE
            blocker.fragment.view!!.findViewById<View>(R.id.chatBlockShadow).visibility = View.GONE
        } else {
            blocker.fragment.guardChatBlockerNeedRefresh = true
            blocker.fragment.finishedProcessingUpdate()
        }
    }
}
