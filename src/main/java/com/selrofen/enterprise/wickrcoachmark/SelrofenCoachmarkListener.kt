package com.selrofen.enterprise.wickrcoachmark

/**
 * Hears how a [SelrofenCoachmarkDialog] ends.
 */
interface SelrofenCoachmarkListener {
    /** The skip button was pressed; [onDismissedCoachmark] follows. */
    fun onSkipPressed() {}

    /** The dialog closed, [skipped] when it was skipped or cancelled rather than finished. */
    fun onDismissedCoachmark(skipped: Boolean) {}
}
