/*
 * Slides the chat blocker out of view by rewriting the constraints of the message text layout and
 * animating the change with ChangeBounds. When the fragment is usable, the blocker's top is pinned
 * to the parent's bottom, and a HideChatBlockerTransitionListener holding this runnable finishes
 * the work when the animation ends. Otherwise it only flags the blocker for refresh and ends the
 * update at once.
 */
package com.selrofen.enterprise.chat

import android.view.View
import android.widget.RelativeLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.transition.ChangeBounds
import androidx.transition.TransitionManager
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.visible

internal class HideChatBlockerRunnable(val fragment: ConversationFragment,
                                      val guardChatBlock: ConstraintLayout,
                                      val dismissFromButton: Boolean,
                                      val doneCallback: () -> Unit) : Runnable {
    override fun run() {
        // All four lifecycle checks must pass, because the code below dereferences the fragment's
        // view with !! and reads its resources.
        if (fragment.isResumed && fragment.isAdded && !fragment.isDetached && !fragment.isRemoving) {
            val set = ConstraintSet()
            set.clone(fragment.view!!.findViewById<ConstraintLayout>(R.id.message_text_layout)) //get constraint set based on current layout

            // Pinning the top to the parent's bottom and clearing the bottom pushes the blocker
            // past the lower edge, the reverse of ShowChatBlockerRunnable.
            set.connect(guardChatBlock.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM)
            set.clear(guardChatBlock.id, ConstraintSet.BOTTOM)

            if (fragment.view!!.findViewById<View>(R.id.replyLayout).visible) {
                set.connect(fragment.view!!.findViewById<View>(R.id.replyLayout).id, ConstraintSet.BOTTOM, fragment.view!!.findViewById<RelativeLayout>(R.id.contentLayout).id, ConstraintSet.TOP) //keep the reply layout above the content layout
            }
            val slideTransition = ChangeBounds()
            slideTransition.duration = fragment.resources.getInteger(R.integer.long_animation_duration).toLong()
            slideTransition.addListener(HideChatBlockerTransitionListener(this))
            // The delayed transition must begin before applyTo, so ChangeBounds captures the old
            // bounds and animates to the new ones.
            TransitionManager.beginDelayedTransition(fragment.view!!.findViewById(R.id.content), slideTransition)
            set.applyTo(fragment.view!!.findViewById<ConstraintLayout>(R.id.message_text_layout)) //apply the newly set constraintset to the current layout
        } else {
            // No listener is registered on this path, so the refresh flag is set and the update is
            // ended here.
            fragment.guardChatBlockerNeedRefresh = true
            fragment.finishedProcessingUpdate()
        }
    }
}
