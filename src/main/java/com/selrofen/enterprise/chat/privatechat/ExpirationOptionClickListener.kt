/*
 * Handles a tap on one expiration option row: passes its value to
 * presenter.ttlMessageTimerSelected, then closes the bottom sheet so one tap makes one choice.
 */
package com.selrofen.enterprise.chat.privatechat

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class ExpirationOptionClickListener(
    private val value: Long,
    private val owner: ShowExpirationOptionsLambda,
    private val view: View,
    private val bottomSheetDialog: BottomSheetDialog
) : View.OnClickListener {

    override fun onClick(v: View) {
        owner.fragment.presenter.ttlMessageTimerSelected(value)
        bottomSheetDialog.dismiss()
    }
}
