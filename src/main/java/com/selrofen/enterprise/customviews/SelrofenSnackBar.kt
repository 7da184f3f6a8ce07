/*
 * Builds a bottom bar whose content is a SelrofenSnackBarView and hosts it in a CoordinatorLayout.
 * make fills the view with an icon and a message, finds or inserts a CoordinatorLayout above the
 * given parent, and sets the duration. setActionButton optionally wires a button that also
 * dismisses the bar. show sets the bottom padding depending on whether an anchor view is set, and
 * hides an action button that has no text, before the base class displays the bar.
 */
package com.selrofen.enterprise.customviews

import android.graphics.Color
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.view.ViewCompat
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.selrofen.enterprise.R

@Suppress("DEPRECATION")
class SelrofenSnackBar(parentView: ViewGroup, private val content: SelrofenSnackBarView)
    : BaseTransientBottomBar<SelrofenSnackBar>(parentView, content, content) {

    @Suppress("DEPRECATION")
    companion object {
        fun make(
            parent: ViewGroup,
            @DrawableRes iconRes: Int,
            message: SpannableString,
            @BaseTransientBottomBar.Duration duration: Int
        ): SelrofenSnackBar {
            val context = parent.context
            val view = SelrofenSnackBarView(context)
            view.setIconRes(iconRes)
            view.setMessage(message)

            // This can change the view hierarchy, because the parent may be moved inside a newly
            // created CoordinatorLayout.
            val suitableParent = findOrCreateSuitableParent(parent)

            return SelrofenSnackBar(suitableParent, view).setDuration(duration)
        }

        /**
         * Returns a CoordinatorLayout to host the bar, wrapping the given parent in a new one
         * when neither it nor its own parent is a CoordinatorLayout.
         */
        private fun findOrCreateSuitableParent(currentParent: ViewGroup): ViewGroup {
            // The parent is returned unchanged when it is already a CoordinatorLayout or has no
            // parent of its own; in the second case no wrapper is made.
            if (currentParent !is CoordinatorLayout && currentParent.parent != null) {
                if (currentParent.parent is CoordinatorLayout) {
                    return currentParent.parent as CoordinatorLayout
                }

                val coordinatorLayout = CoordinatorLayout(currentParent.context)
                // This cast assumes the grandparent is a ViewGroup.
                val parentParent = currentParent.parent as ViewGroup
                // The view is removed first because a view that still has a parent cannot be added
                // to another one. The wrapper is appended at the end of the grandparent's children
                // with MATCH_PARENT. The parent is re-added with MATCH_PARENT too, so it can lose
                // its earlier position among siblings and its earlier layout params.
                parentParent.removeView(currentParent)
                parentParent.addView(coordinatorLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                coordinatorLayout.addView(currentParent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                return coordinatorLayout
            }

            return currentParent
        }
    }

    fun setActionButton(text: String, callback: View.OnClickListener): SelrofenSnackBar {
        // The caller's callback runs first, then the bar dismisses itself.
        content.setActionButton(text, View.OnClickListener {
            callback.onClick(it)
            dismiss()
        })
        return this
    }

    init {
        // A transparent background leaves only the content view's own drawing visible.
        view.setBackgroundColor(Color.TRANSPARENT)
        ViewCompat.setElevation(view, context.resources.getDimensionPixelSize(R.dimen.selrofen_snackbar_elevation).toFloat())
    }

    /**
     * Padding is set on every show, so a reused bar does not keep stale padding. Anchored bars get
     * the anchorPadding dimension at the bottom, and other bars get 0. The action button is
     * checked before super.show, so a bar without action text never shows an empty button.
     */
    override fun show() =
        if (anchorView != null) {
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight,
                    context.resources.getDimensionPixelSize(R.dimen.selrofen_snackbar_anchorPadding))
            content.hideActionButtonIfNeeded()
            super.show()
        } else {
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, 0)
            content.hideActionButtonIfNeeded()
            super.show()
        }
}
