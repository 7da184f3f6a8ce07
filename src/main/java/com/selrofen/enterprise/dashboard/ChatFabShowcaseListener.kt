/*
 * Drives one coach-mark step. When its bubble appears, it switches the dashboard's bottom
 * navigation to the tab_dms item. Every click on the bubble, its target, its close image or the
 * dimmed background is passed unchanged to the shared CoachMarkContinueListener, which dismisses
 * the bubble.
 */
package com.selrofen.enterprise.dashboard

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.coachmarks.BubbleShowCase
import com.selrofen.enterprise.coachmarks.BubbleShowCaseListener

class ChatFabShowcaseListener(private val activity: DashboardListActivity, private val continueListener: CoachMarkContinueListener) :
    BubbleShowCaseListener {
    override fun onBubbleShown(bubbleShowCase: BubbleShowCase) {
        val bottomNav = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // Setting selectedItemId behaves like tapping that item, so the activity's own selection
        // handling runs while the bubble is up.
        bottomNav.selectedItemId = R.id.tab_dms
    }

    override fun onTargetClick(bubbleShowCase: BubbleShowCase) {
      continueListener.onTargetClick(bubbleShowCase)
    }

    override fun onCloseActionImageClick(bubbleShowCase: BubbleShowCase) {
      continueListener.onCloseActionImageClick(bubbleShowCase)
    }

    override fun onBackgroundDimClick(bubbleShowCase: BubbleShowCase) {
      continueListener.onBackgroundDimClick(bubbleShowCase)
    }

    override fun onBubbleClick(bubbleShowCase: BubbleShowCase) {
      continueListener.onBubbleClick(bubbleShowCase)
    }
}
