package com.selrofen.enterprise.coachmarks

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/**
 * One coach mark bubble of a sequence, shown over a dimmed background ([CoachmarkOverlayDialog]).
 * While it is shown it is registered for its activity, so that back can skip it
 * ([skipIfFound]).
 */
class BubbleShowCase internal constructor(
    activity: Activity,
    /** True for the last bubble of its sequence. */
    val isLastOfSequence: Boolean,
    private val sequenceListener: SequenceShowCaseListener? = null
) {

    companion object {
        /** Duration of the background dim fade-in, in milliseconds. */
        const val DURATION_BACKGROUND_ANIMATION = 700

        private val shownShowCases = WeakHashMap<Activity, BubbleShowCase>()

        /**
         * Ends the coach mark sequence shown in [activity], if there is one. Returns true when one
         * was found, e.g. so that back closes the coach marks instead of the screen.
         */
        @JvmStatic
        fun skipIfFound(activity: Activity): Boolean {
            val showCase = synchronized(shownShowCases) { shownShowCases[activity] }
            if (showCase != null) {
                showCase.finishSequence()
                return true
            }
            val overlay = (activity as? FragmentActivity)?.let { CoachmarkOverlayDialog.findOverlayDialog(it) }
            if (overlay != null) {
                overlay.dismissAllowingStateLoss()
                return true
            }
            return false
        }
    }

    private val activityRef = WeakReference(activity)

    init {
        synchronized(shownShowCases) { shownShowCases[activity] = this }
    }

    /**
     * Removes this bubble and its background. The next bubble of the sequence, if any, follows.
     */
    fun dismiss() {
        val activity = activityRef.get() ?: return
        synchronized(shownShowCases) {
            if (shownShowCases[activity] === this) {
                shownShowCases.remove(activity)
            }
        }
        (activity as? FragmentActivity)?.let { CoachmarkOverlayDialog.findOverlayDialog(it)?.dismissAllowingStateLoss() }
        if (isLastOfSequence) {
            sequenceListener?.onDismiss()
        }
    }

    /**
     * Removes this bubble and ends the whole sequence, so no further bubble is shown.
     */
    fun finishSequence() {
        val activity = activityRef.get()
        if (activity != null) {
            synchronized(shownShowCases) { shownShowCases.remove(activity) }
            (activity as? FragmentActivity)?.let { CoachmarkOverlayDialog.findOverlayDialog(it)?.dismissAllowingStateLoss() }
        }
        sequenceListener?.onDismiss()
    }
}
