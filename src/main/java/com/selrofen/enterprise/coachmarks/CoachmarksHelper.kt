package com.selrofen.enterprise.coachmarks

import android.view.View

/**
 * Every method defaults to a no-op, so implementations override only what they use.
 */
interface CoachmarksHelper {

    /**
     * Skips the coach marks.
     */
    fun skipCoachMarks() {}

    fun startCoachMarks() {}

    /**
     * Sets the view for coach marks highlight the convo fab.
     */
    fun setConvoFAB(fab: View) {}

    /**
     * Sets the view for coach marks highlight the room fab.
     */
    fun setRoomFAB(fab: View) {}

    /**
     * Sets the view for coach marks highlighting user info button.
     */
    fun setUserInfoButton(userInfoButton: View) {}

}
