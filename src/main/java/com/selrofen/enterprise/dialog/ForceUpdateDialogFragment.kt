package com.selrofen.enterprise.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil

/**
 * Shown while the server requires a newer version of the app. It cannot be dismissed: OK or back
 * closes the app (see [SelrofenEnterpriseUtil.logout]). Unlike [UpdateDialogFragment] it keeps the
 * stored update flag, so it comes back on every screen until the app is updated.
 */
class ForceUpdateDialogFragment : DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(): ForceUpdateDialogFragment = ForceUpdateDialogFragment()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        isCancelable = false
        val appName = getString(R.string.app_name)
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.dialog_title_notice)
            .setMessage(getString(R.string.update_is_required, appName, appName))
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_button_ok) { _, _ -> closeApp() }
            .setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    closeApp()
                }
                keyCode == KeyEvent.KEYCODE_BACK
            }
            .create()
            .apply { setCanceledOnTouchOutside(false) }
    }

    private fun closeApp() {
        val activity = activity
        dismissAllowingStateLoss()
        SelrofenEnterpriseUtil.logout(activity)
    }
}
