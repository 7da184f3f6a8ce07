/*
 * Shows the coachmark skip alert when skip is pressed in the coachmark dialog, but only while the
 * activity's shared flag is unset.
 */
package com.selrofen.enterprise.calling

import com.selrofen.enterprise.R
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkDialog
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkListener

class CoachmarkSkipListener(private val dialog : SelrofenCoachmarkDialog,private val callActivity: CallActivity) : SelrofenCoachmarkListener {
    override fun onSkipPressed() {
        if (callActivity.showedCoachMarksSkipDialog) {
            return
        }

        // The title and message strings are resolved through the dialog, not the activity.
        callActivity.showAlertDialog(dialog.getString(R.string.coachmarks_skip_title), dialog.getString(R.string.coachmarks_skip_message))
        callActivity.showedCoachMarksSkipDialog = true
    }
}
