/*
 * Logs the user out from the dashboard and can be invoked as a plain function. For an SSO session
 * it asks for confirmation. A positive click shows progress, calls the SSO logout endpoint on the
 * io scheduler and handles the result on the main thread. On success it cancels the FCM login
 * worker and restarts the app; on failure it logs the error and shows a warning. The session is
 * fixed at construction, so isSSO is read from that session, not from whatever is active later.
 */
package com.selrofen.enterprise.dashboard

import android.content.DialogInterface

import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.enterprise.util.SelrofenFCMLoginWorker
import com.selrofen.networking.model.DoSSOLogoutRequest
import com.selrofen.session.Session
import com.selrofen.util.logNetworkError

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

class DashboardLogoutAction(private val activity:DashboardListActivity, private val activeSession:Session):()->Unit{

    override fun invoke(){
        performLogout()
    }

    /**
     * SSO sessions need a confirmed server logout first; other sessions go straight to
     * SelrofenEnterpriseUtil.logout.
     */
    fun performLogout(){
        if (activeSession.isSSO) {
            // One listener serves both the OK and Cancel buttons, and it acts only on
            // BUTTON_POSITIVE, so a Cancel click does nothing here.
            val dialogListener = object:DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        activity.showProgressDialog()
                        // The request runs on the io scheduler, and both callbacks run on the main
                        // thread because they touch the activity's dialogs.
                        App.appContext.networkClient.selrofenRestAPI.doSSOLogout(DoSSOLogoutRequest())
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ _ ->
                                activity.dismissProgressDialog()
                                // The worker is cancelled before restartApp, which casts the
                                // application context to App.
                                SelrofenFCMLoginWorker.cancel()
                                (activity.applicationContext as App).restartApp()
                            }, { t ->
                                logNetworkError(t)
                                activity.dismissProgressDialog()
                                // On failure the app is not restarted; the warning's only button
                                // is OK, and its listener just dismisses the dialog.
                                activity.showAlertDialog(
                                    activity.getString(R.string.dialog_title_warning),
                                    activity.getString(R.string.dialog_message_unable_log_out_sso),
                                    false,
                                    activity.getString(R.string.dialog_button_ok),
                                    object : DialogInterface.OnClickListener {
                                        override fun onClick(dialog: DialogInterface?, which: Int) {
                                            dialog?.dismiss()
                                        }
                                    }
                                )
                            })
                    }
                }
            }

            activity.showAlertDialog(
                activity.getString(R.string.dialog_title_warning),
                activity.getString(R.string.dialog_message_sso_logout),
                false,
                activity.getString(R.string.dialog_button_ok),
                dialogListener,
                activity.getString(R.string.dialog_button_cancel),
                dialogListener
            )
        } else {
            // Non-SSO logout is handed entirely to SelrofenEnterpriseUtil.logout, with no
            // confirmation or server call here.
            SelrofenEnterpriseUtil.logout(activity)
        }
    }
}
