/*
 * Shows a dialog asking whether the user signed in, with both buttons handled by one click
 * listener. The positive button opens AtoCodeDialogFragment with the code passed into this
 * fragment's arguments. The negative button does two things: it opens AtoDenyDialogFragment
 * whether or not a session exists, and, only when a session is active, it sends an
 * AtoUpdateRequest built from the session's username hash, app ID and device ID. That request runs
 * on an IO thread and its result is handled on the main thread. In every case this dialog then
 * dismisses itself.
 */
package com.selrofen.enterprise.settings

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.networking.model.AtoUpdateRequest
import com.selrofen.networking.model.AtoUpdateResponse

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlin.jvm.JvmStatic

import timber.log.Timber

/**
 * DialogFragment in response to ATO messages being received.
 */
class AtoPromptDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val click = DialogInterface.OnClickListener { dialog, which ->

            when (which) {
                DialogInterface.BUTTON_POSITIVE -> {

                    // Both branches check fragmentManager first. If it is null, no follow-up
                    // dialog is shown and the click only dismisses this dialog.
                    if (fragmentManager != null) {

                        // Falls back to an empty string when the arguments or the key are missing,
                        // so the code dialog then shows an empty code.
                        val code = arguments?.getString(EXTRA_ATO_CODE, "") ?: ""

                        // show ATO Code dialog which provides the code to user
                        val fragment = AtoCodeDialogFragment.newInstance(code)
                        fragment.show(fragmentManager!!, AtoCodeDialogFragment::class.java.simpleName)
                    }
                }
                DialogInterface.BUTTON_NEGATIVE -> {

                    // the cancel button is being re-used for "Deny" for this prompt
                    if (fragmentManager != null) {

                        val session = SelrofenSession.getActiveSession()

                        if(session != null) {
                            // send an ATO deny request to the API
                            val request = AtoUpdateRequest(
                                session.usernameHash,
                                session.appID,
                                session.deviceID,
                                0,
                                1,
                                0
                            )
                            // The call runs on Schedulers.io, and its response or error is
                            // delivered on the main thread. Neither handler touches the UI; an
                            // error is only logged.
                            App.appContext.networkClient.selrofenRestAPI.atoUpdate(request).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(this::handleAtoResponse, this::handleAtoError)
                        }

                        // show "Deny" prompt which offers the user a password change
                        val fragment = AtoDenyDialogFragment.newInstance()
                        // Shown right after the request starts, without waiting for its result.
                        fragment.show(fragmentManager!!, AtoDenyDialogFragment::class.java.simpleName)
                    }
                }
            }

            // Runs after either branch, so this dialog closes once any follow-up dialog has been
            // shown.
            dismiss()
        }

        return AlertDialog.Builder(activity!!)
                .setTitle(getString(R.string.dialog_title_did_you_sign_in))
                .setMessage(getString(R.string.dialog_message_ato_verify_prompt))
                .setPositiveButton(getString(R.string.dialog_button_get_code), click)
                .setNegativeButton(getString(R.string.dialog_button_deny), click)
                .create()
    }

    private fun handleAtoResponse(atoUpdateResponse: AtoUpdateResponse) {
        // nothing to do on success
    }

    private fun handleAtoError(throwable: Throwable) {
        Timber.d("Error when denying ATO verification: $throwable")
    }

    companion object {

        /**
         * Same key string as in AtoCodeDialogFragment, but each class reads only its own bundle.
         * The code is passed across explicitly through AtoCodeDialogFragment.newInstance.
         */
        private const val EXTRA_ATO_CODE = "code"

        @JvmStatic
        fun newInstance(atoCode: String = ""): AtoPromptDialogFragment {
            return AtoPromptDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_ATO_CODE, atoCode)
                }
            }
        }
    }
}
