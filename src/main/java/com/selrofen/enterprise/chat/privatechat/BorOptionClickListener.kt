/*
 * Handles a tap on one option row of the bor sheet: reports that row's value to the presenter,
 * then dismisses the bottom sheet.
 */
package com.selrofen.enterprise.chat.privatechat

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog

internal class BorOptionClickListener(
    private val value: Long,
    private val owner: ShowBorOptionsLambda,
    private val view: View,
    private val bottomSheetDialog: BottomSheetDialog
) : View.OnClickListener {

    override fun onClick(v: View) {
        owner.fragment.presenter.borMessageTimerSelected(value)
        bottomSheetDialog.dismiss()
    }
}
