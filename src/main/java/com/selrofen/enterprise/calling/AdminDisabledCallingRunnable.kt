/*
 * Runnable that reacts to calling being disabled by an administrator: it switches the proximity
 * sensor off and shows an alert whose OK button dismisses it and finishes the call activity.
 */
package com.selrofen.enterprise.calling

import android.content.DialogInterface
import com.selrofen.enterprise.R

internal class AdminDisabledCallingRunnable(private val callActivity: CallActivity) : Runnable {
    override fun run() {
        callActivity.enableProximitySensor(false)
        callActivity.showAlert(
            callActivity.getString(R.string.permissions_feature_disabled_title),
            callActivity.getString(R.string.call_status_admin_disabled_calls),
            true,
            callActivity.getString(android.R.string.ok),
            DialogInterface.OnClickListener { di, _ ->
                di.dismiss()
                callActivity.finish()
            })
    }
}
