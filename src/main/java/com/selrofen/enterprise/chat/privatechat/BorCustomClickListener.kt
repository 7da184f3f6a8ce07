package com.selrofen.enterprise.chat.privatechat

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Listener for the custom row, which has no preset value.
 */
internal class BorCustomClickListener(
    private val owner: ShowBorOptionsLambda,
    private val bottomSheetDialog: BottomSheetDialog
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Sends CUSTOM_TIMER instead of a preset value, then closes the sheet.
        owner.fragment.presenter.borMessageTimerSelected(PrivateChatInfoPresenter.CUSTOM_TIMER)
        bottomSheetDialog.dismiss()
    }
}
