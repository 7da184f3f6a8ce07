/*
 * Fills a bottom sheet with one tappable row per default expiration value of the fragment,
 * followed by a final custom-timer row. Every row is inflated from the same option layout and
 * appended in order to the sheet's root LinearLayout, so the custom row always comes last. Clicks
 * go to listener objects that are given this lambda and the dialog.
 */
package com.selrofen.enterprise.chat.privatechat

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lanbetro.util.CoreUtils
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.ViewUtil

internal class ShowExpirationOptionsLambda(val fragment: PrivateChatInfoFragment) : (View, BottomSheetDialog) -> Unit {
    override fun invoke(view: View, bottomSheetDialog: BottomSheetDialog) {
        for (expirationOption in fragment.defaultExpirationValues) {
            // The converted Long goes both to the label formatter and to the row's click listener.
            val expirationOptionInSeconds: Long = expirationOption.toLong()

            // Inflated with a null parent, so the row stays detached until addView; each option
            // needs a fresh view because a view can have only one parent.
            val expirationOptionView: View =
                fragment.layoutInflater.inflate(R.layout.layout_room_info_bottomsheet_option, null)
            val expirationTextView = expirationOptionView.findViewById<TextView>(R.id.expirationBorTextView)
            expirationTextView.text = CoreUtils.formatTTLForLabel(view.context, expirationOptionInSeconds, true)
            val expirationContainer = expirationOptionView.findViewById<ConstraintLayout>(R.id.expirationBorLayout)
            // The whole row container is the click target, not just its text.
            expirationContainer.setOnClickListener(
                ExpirationOptionClickListener(
                    expirationOptionInSeconds,
                    this,
                    view,
                    bottomSheetDialog
                )
            )

            view.findViewById<LinearLayout>(R.id.root)
                .addView(expirationOptionView)
        }

        // Reuses the option layout, but the icon is the cog resolved with the theme attribute
        // primary_1, and the label is a fixed string.
        val expirationOptionView: View =
            fragment.layoutInflater.inflate(R.layout.layout_room_info_bottomsheet_option, null)
        val expirationOptionIcon = expirationOptionView.findViewById<ImageView>(R.id.expirationBorIcon)
        expirationOptionIcon.setImageDrawable(
            ViewUtil.getDrawable(
                view.context,
                R.drawable.cog,
                ViewUtil.getAttributeResID(view.context, R.attr.primary_1)
            )
        )
        val expirationOptionTextView =
            expirationOptionView.findViewById<TextView>(R.id.expirationBorTextView)
        expirationOptionTextView.text =
            fragment.getString(R.string.message_timer_custom)
        val expirationContainer: ConstraintLayout = expirationOptionView.findViewById(R.id.expirationBorLayout)
        // Unlike the preset rows, this listener gets no expiration value and no sheet view.
        expirationContainer.setOnClickListener(CustomExpirationClickListener(this, bottomSheetDialog))

        view.findViewById<LinearLayout>(R.id.root).addView(expirationOptionView)
    }
}
