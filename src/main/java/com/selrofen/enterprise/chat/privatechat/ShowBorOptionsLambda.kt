/*
 * Fills the given view's LinearLayout with id root with one row per entry of
 * fragment.defaultBorValues, then a last custom row. Each row's click listener reports its choice
 * to fragment.presenter and dismisses bottomSheetDialog. Rows are appended in list order, so
 * invoking twice on the same view adds them twice.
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

internal class ShowBorOptionsLambda(
    val fragment: PrivateChatInfoFragment
) :
    Function2<View, BottomSheetDialog, Unit> {
    override fun invoke(view: View, bottomSheetDialog: BottomSheetDialog) {
        // Each entry is converted once with toLong, and that one value picks the icon, builds the
        // label and is sent on click.
        for (value in fragment.defaultBorValues) {
            val longValue = value.toLong()
            val optionView = fragment.layoutInflater.inflate(
                R.layout.layout_room_info_bottomsheet_option, null
            )
            // Zero gets the disabled icon and any other value the bor icon; e.g. 0 shows disabled,
            // 60 shows bor.
            if (longValue == 0L) {
                optionView.findViewById<ImageView>(R.id.expirationBorIcon).setImageDrawable(
                    ViewUtil.getDrawable(
                        view.context,
                        R.drawable.disabled,
                        ViewUtil.getAttributeResID(view.context, R.attr.primary_1)
                    )
                )
            } else {
                optionView.findViewById<ImageView>(R.id.expirationBorIcon).setImageDrawable(
                    ViewUtil.getDrawable(
                        view.context,
                        R.drawable.bor,
                        ViewUtil.getAttributeResID(view.context, R.attr.primary_1)
                    )
                )
            }
            val optionLabel = optionView.findViewById<TextView>(R.id.expirationBorTextView)
            optionLabel.text = CoreUtils.formatTTLForLabel(view.context, longValue, true)
            // The listener keeps this row's longValue, so a tap sends exactly that value to
            // borMessageTimerSelected.
            optionView.findViewById<ConstraintLayout>(R.id.expirationBorLayout)
                .setOnClickListener(BorOptionClickListener(longValue, this, view, bottomSheetDialog))
            view.findViewById<LinearLayout>(R.id.root).addView(optionView)
        }
        // The custom row reuses the same option layout but takes its text from a string resource,
        // not formatTTLForLabel, and clicks go to BorCustomClickListener.
        val customLayout = fragment.layoutInflater.inflate(
            R.layout.layout_room_info_bottomsheet_option, null
        )
        customLayout.findViewById<ImageView>(R.id.expirationBorIcon).setImageDrawable(
            ViewUtil.getDrawable(
                view.context, R.drawable.cog, ViewUtil.getAttributeResID(
                    view.context, R.attr.primary_1
                )
            )
        )
        val customLabel = customLayout.findViewById<TextView>(R.id.expirationBorTextView)
        customLabel.text = fragment.getString(R.string.message_timer_custom)
        customLayout.findViewById<ConstraintLayout>(R.id.expirationBorLayout)
            .setOnClickListener(BorCustomClickListener(this, bottomSheetDialog))

        view.findViewById<LinearLayout>(R.id.root).addView(customLayout)
    }
}
