package com.selrofen.enterprise.chat.privatechat

import android.view.View

import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * Listener for the custom expiration row, which has no preset value.
 */
internal class CustomExpirationClickListener(
    private val owner: ShowExpirationOptionsLambda,
    private val bottomSheetDialog: BottomSheetDialog
) : View.OnClickListener {

    override fun onClick(v : View) {
        // Sends CUSTOM_TIMER instead of a preset value, then closes the sheet.
        owner.fragment.presenter.ttlMessageTimerSelected(PrivateChatInfoPresenter.CUSTOM_TIMER)
        bottomSheetDialog.dismiss()
    }
}
