/*
 * Shows a registration dialog that asks the user to agree to the terms of use before continuing.
 * Its Continue button logs an analytics event, stores false under PREF_NEEDS_GDPR_CONSENT in the
 * default shared preferences and dismisses the dialog. Each time onDismiss runs, the attached
 * context is told through Callback if it implements it.
 */
package com.selrofen.enterprise.registration.refactor.ui

import android.content.Context
import android.content.DialogInterface
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import com.lanbetro.helpers.SharedPreferencesHelper
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.R
import com.selrofen.enterprise.registration.dialog.BaseRegistrationDialog
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil

class GDPRConsentDialog : BaseRegistrationDialog() {

    private var callback: Callback? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Only a context that implements Callback is kept; otherwise callback stays null and
        // dismissals go unreported.
        if (context is Callback) {
            callback = context
        }
    }

    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        val view =
            layoutInflater.inflate(R.layout.dialog_gdpr_consent, parent, false)

        val title = view.findViewById<TextView>(R.id.title)
        title.text = getString(R.string.registration_title_agree_and_continue, getString(R.string.app_name))

        val message = view.findViewById<TextView>(R.id.contentMessage)
        message.text = SelrofenEnterpriseUtil.formatTermsOfUseText(message.context)
        // Without LinkMovementMethod the links in the formatted terms text would show but not
        // respond to taps.
        message.movementMethod = LinkMovementMethod.getInstance()

        view.findViewById<Button>(R.id.continueButton).setOnClickListener {
            SelrofenAnalytics.logEvent(getString(R.string.countly_pro_gdpr_accept_continue))
            // commit() writes synchronously, so the flag is already stored when dismiss() triggers
            // onDismiss and the callback.
            SharedPreferencesHelper.getDefaultSharedPreferences(view.context).edit()
                .putBoolean(PREF_NEEDS_GDPR_CONSENT, false).commit()
            dismiss()
        }

        return view
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // This also runs on dismissals that skip Continue, and those leave the consent preference
        // unchanged.
        callback?.onGDPRDialogDismissed()
    }

    interface Callback {
        fun onGDPRDialogDismissed()
    }

    companion object {
        fun create() = GDPRConsentDialog()
    }
}
