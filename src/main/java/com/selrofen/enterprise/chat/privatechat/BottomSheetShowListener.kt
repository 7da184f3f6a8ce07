/*
 * Makes a bottom sheet dialog open fully expanded once shown; other dialog types, or a missing
 * sheet view, are skipped.
 */
package com.selrofen.enterprise.chat.privatechat

import android.content.DialogInterface
import android.view.View

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.selrofen.enterprise.R

internal object BottomSheetShowListener : DialogInterface.OnShowListener {

    override fun onShow(dialog: DialogInterface) {
        (dialog as? BottomSheetDialog)?.findViewById<View>(R.id.design_bottom_sheet)?.let { bottomSheet ->
            BottomSheetBehavior.from(bottomSheet).run {
                setState(BottomSheetBehavior.STATE_EXPANDED)
                // Peek height equal to the measured height keeps a collapsed sheet at full height.
                peekHeight = bottomSheet.measuredHeight
            }
        }
    }
}
