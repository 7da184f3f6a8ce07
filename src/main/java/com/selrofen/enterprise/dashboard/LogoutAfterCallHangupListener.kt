/*
 * On a positive click, disconnects the active call if there is a session, call manager and call,
 * then runs the given action's performLogout on the main thread 1000 ms later; other buttons do
 * nothing.
 */
package com.selrofen.enterprise.dashboard

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper

import com.selrofen.enterprise.App

class LogoutAfterCallHangupListener(private val logout:DashboardLogoutAction):DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {

            // Disconnect call
            App.appContext.sessionManager.activeSession?.callManager?.activeCall?.disconnect()

            // Wait a second, then logout
            Handler(Looper.getMainLooper()).postDelayed({ logout.performLogout() }, 1000)
        }
    }
}
