/*
 * Slides the chat blocker into view by pinning its bottom to the parent's bottom in the message
 * text layout's constraints and animating the change with ChangeBounds. A
 * ShowChatBlockerTransitionListener holding this runnable handles the start and end of the
 * animation. If the fragment is not resumed, attached and staying, the runnable only flags the
 * blocker for refresh and ends the update.
 */
package com.selrofen.enterprise.chat

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.visible

internal class ShowChatBlockerRunnable(val fragment: ConversationFragment,
                                      val guardChatBlock: View) : Runnable {
    override fun run() {
        if (fragment.isResumed && fragment.isAdded && !fragment.isDetached && !fragment.isRemoving) {
            val set = ConstraintSet()
            set.clone(fragment.view!!.findViewById<ConstraintLayout>(R.id.message_text_layout)) //get constraint set based on current layout

            set.connect(guardChatBlock.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            set.clear(guardChatBlock.id, ConstraintSet.TOP)

            // A visible reply layout is chained to the blocker's top, so it stays above the
            // blocker instead of being covered.
            if (fragment.view!!.findViewById<View>(R.id.replyLayout).visible) {
                set.connect(fragment.view!!.findViewById<View>(R.id.replyLayout).id, ConstraintSet.BOTTOM, guardChatBlock.id, ConstraintSet.TOP) //keep the reply layout above the chat blocker
            }
            val slideTransition = ChangeBounds()
            // Uses the xlong duration, while hiding uses the long one.
            slideTransition.duration = fragment.resources.getInteger(R.integer.xlong_animation_duration).toLong()
            slideTransition.addListener(ShowChatBlockerTransitionListener(this))
            TransitionManager.beginDelayedTransition(fragment.view!!.findViewById(R.id.content), slideTransition)
            set.applyTo(fragment.view!!.findViewById<ConstraintLayout>(R.id.message_text_layout)) //apply the newly set constraintset to the current layout
        } else {
            fragment.guardChatBlockerNeedRefresh = true
            fragment.finishedProcessingUpdate()
        }
    }
}
