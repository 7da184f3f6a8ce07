/*
 * Shows the coachmark skip alert on the call activity, then sets the activity's flag so that later
 * skip requests return without showing it again.
 */
package com.selrofen.enterprise.calling

import com.selrofen.enterprise.R
import com.selrofen.enterprise.coachmarks.CoachmarksHelper

class CallCoachmarksHelper1(private val callActivity: CallActivity) : CoachmarksHelper {
    override fun skipCoachMarks() {
        if (callActivity.showedCoachMarksSkipDialog) {
            return
        }

        callActivity.showAlertDialog(callActivity.getString(R.string.coachmarks_skip_title),callActivity.getString(R.string.coachmarks_skip_message))
        // The flag is set after the dialog shows and is shared with the other skip handlers, so
        // whichever one runs first suppresses the rest.
        callActivity.showedCoachMarksSkipDialog = true
    }
}
