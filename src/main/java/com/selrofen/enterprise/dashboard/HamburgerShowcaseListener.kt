/*
 * Handles the final coach-mark bubble. onBubbleShown keeps the interface's default. Each of the
 * four click callbacks logs the coach-marks-finished analytics event and then calls
 * finishSequence, so any way of leaving this bubble counts as completing the tour.
 */
package com.selrofen.enterprise.dashboard

import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.R
import com.selrofen.enterprise.coachmarks.BubbleShowCase
import com.selrofen.enterprise.coachmarks.BubbleShowCaseListener

class HamburgerShowcaseListener(private val activity: DashboardListActivity) : BubbleShowCaseListener {
  override fun onBubbleShown(bubbleShowCase: BubbleShowCase) {
    super.onBubbleShown(bubbleShowCase)
  }

  override fun onTargetClick(bubbleShowCase: BubbleShowCase) {
    // The four handlers are identical, so changing the logged event or the ending action means
    // editing each of them.
    SelrofenAnalytics.logEvent(activity.getString(R.string.countly_coachmarks_finished))
    bubbleShowCase.finishSequence()
  }

  override fun onCloseActionImageClick(bubbleShowCase: BubbleShowCase) {
    SelrofenAnalytics.logEvent(activity.getString(R.string.countly_coachmarks_finished))
    bubbleShowCase.finishSequence()
  }

  override fun onBackgroundDimClick(bubbleShowCase: BubbleShowCase) {
    SelrofenAnalytics.logEvent(activity.getString(R.string.countly_coachmarks_finished))
    bubbleShowCase.finishSequence()
  }

  override fun onBubbleClick(bubbleShowCase: BubbleShowCase) {
    SelrofenAnalytics.logEvent(activity.getString(R.string.countly_coachmarks_finished))
    bubbleShowCase.finishSequence()
  }
}
