/*
 * Shows the supplied dim layout, with an animation attached, as the only content of a full-screen,
 * untitled, transparent dialog. showOverlayDialog dismisses any dialog already registered under
 * the shared tag before showing a new one under it, which lets findOverlayDialog find the current
 * overlay.
 */
package com.selrofen.enterprise.coachmarks

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.RelativeLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity

internal class CoachmarkOverlayDialog(val backgroundDimLayout: RelativeLayout) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        // Throws if the fragment is not attached, since context is null then.
        val dialog = Dialog(context!!)
        val animationDuration = BubbleShowCase.DURATION_BACKGROUND_ANIMATION
        val backgroundAlphaAnimation = AnimationUtils.getFadeInAnimation(0, animationDuration)
        val backgroundViewWithAnimation = AnimationUtils.setAnimationToView(backgroundDimLayout, backgroundAlphaAnimation)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(backgroundViewWithAnimation)
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        // Clearing dim-behind and setting a transparent background leaves the supplied layout as
        // the only dimming visible over the screen.
        dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return dialog
    }

    companion object {

        private const val TAG = "CoachmarkOverlayDialog"

        fun findOverlayDialog(activity: FragmentActivity): CoachmarkOverlayDialog? {
            // Null when no fragment has this tag or it has another type.
            return activity.supportFragmentManager.findFragmentByTag(TAG) as? CoachmarkOverlayDialog
        }

        fun showOverlayDialog(activity: FragmentActivity, backgroundDimLayout: RelativeLayout) {
            findOverlayDialog(activity)?.dismiss()

            CoachmarkOverlayDialog(backgroundDimLayout).show(activity.supportFragmentManager, TAG)
        }
    }
}
