/*
 * Reacts to the end of the coach-mark dialog. If it was skipped, the activity's skipCoachMarks
 * runs and no event is logged. Otherwise the coach-marks-finished analytics event is logged, with
 * its name read from the dialog's resources. onSkipPressed only keeps the interface default.
 */
package com.selrofen.enterprise.dashboard

import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.R
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkDialog
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkListener

class SelrofenCoachmarkDismissListener(
  private val dialog: SelrofenCoachmarkDialog,
  private val activity: DashboardListActivity
) : SelrofenCoachmarkListener {
  override fun onSkipPressed() {
    super.onSkipPressed()
  }

  override fun onDismissedCoachmark(skipped: Boolean) {
    super.onDismissedCoachmark(skipped)
    if (skipped) {
      activity.skipCoachMarks()
    } else {
      SelrofenAnalytics.logEvent(dialog.getString(R.string.countly_coachmarks_finished))
    }
  }
}
