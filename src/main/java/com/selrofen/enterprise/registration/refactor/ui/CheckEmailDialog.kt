/*
 * Shows a registration dialog that asks the user to confirm their email, and checks for that
 * confirmation while the dialog is visible. `create` puts the mode and the address into the
 * arguments. A `Callback` is taken from the host context in `onAttach`, or from the parent
 * fragment in `onCreate`. `initializeUI` lays out the message and buttons for the chosen mode.
 * `onStart` and `onStop` start and dispose a polling stream that asks the callback, every three
 * seconds, to check whether the email was validated. The progress methods switch a bar inside the
 * dialog's own view, so they need that view to exist.
 */
package com.selrofen.enterprise.registration.refactor.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.os.bundleOf
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.R
import com.selrofen.enterprise.registration.dialog.BaseRegistrationDialog
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ProgressAware
import com.selrofen.enterprise.util.setVisible
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class CheckEmailDialog : BaseRegistrationDialog(),
    ProgressAware {

    companion object {
        private const val EXTRA_MODE = "mode"
        private const val EXTRA_EMAIL = "email"

        fun create(mode: Mode, email: String): CheckEmailDialog {
            return CheckEmailDialog().apply {
                arguments = bundleOf(EXTRA_MODE to mode, EXTRA_EMAIL to email)
            }
        }
    }

    private var callback: Callback? = null

    /**
     * Holds the polling subscription. It is a `var` because `onStart` swaps in a new one after
     * `onStop` has disposed the old one.
     */
    private var bag = CompositeDisposable()

    private var mode: Mode = Mode.FPN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Falls back to FPN when there are no arguments or the stored value is not a `Mode`.
        mode = arguments?.getSerializable(EXTRA_MODE) as? Mode ?: mode
        // `onAttach` runs before `onCreate`, so a host context that implements `Callback` wins and
        // the parent fragment is used only when that did not happen.
        if (parentFragment != null && callback == null && parentFragment is Callback) {
            callback = parentFragment as Callback
        }
    }

    override fun initializeUI(
        layoutInflater: LayoutInflater,
        parent: ViewGroup
    ): View {
        val dialogView = layoutInflater.inflate(R.layout.dialog_email_confirmation, parent, false)

        // enterprise builds hide the email input
        if (BuildUtils.isEnterpriseBuild()) {
            // `INVISIBLE` keeps the field's space in the layout, and the field is still filled
            // with the address below.
            dialogView.findViewById<EditText>(R.id.emailInput).visibility = View.INVISIBLE
        }

        dialogView.findViewById<EditText>(R.id.emailInput).setText(arguments?.getString(EXTRA_EMAIL, ""))
        dialogView.findViewById<Button>(R.id.openEmailClientButton).setOnClickListener {
            SelrofenAnalytics.logEvent(getString(R.string.countly_pro_open_email))
            // A selector intent opens any app in the email category. `NEW_TASK` starts it apart
            // from this app's task.
            val emailAppIntent = Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
            emailAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // When no app resolves, the user gets a toast instead of a crash from `startActivity`.
            if (emailAppIntent.resolveActivity(dialogView.context.packageManager) != null) {
                startActivity(emailAppIntent)
            } else {
                Toast.makeText(dialogView.context, getString(R.string.file_no_app_to_handle_request), Toast.LENGTH_SHORT).show()
            }
        }
        dialogView.findViewById<Button>(R.id.enterCodeManuallyButton).setOnClickListener {
            callback?.onEnterCodeManuallyClicked()
        }

        val textMessage = StringBuilder()
        if (mode == Mode.FPN) {
            // convert margin to pixels
            val marginInDps = 8f
            // dp is converted to px with the screen density, then truncated. For example, 8dp at
            // density 2.0 gives 16px, and at 2.625 gives 21px.
            val marginInPx = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                marginInDps,
                dialogView.context.resources.displayMetrics
            ).toInt()
            (dialogView.findViewById<Button>(R.id.openEmailClientButton).layoutParams as ConstraintLayout.LayoutParams).setMargins(
                0,
                0,
                0,
                marginInPx
            )

            // FPN shows the manual-code button below the open-email button, with the 8dp gap. The
            // message then covers both the link and the code.
            dialogView.findViewById<Button>(R.id.enterCodeManuallyButton).setVisible(true)
            textMessage
                .append(dialogView.context.getString(R.string.registration_message_click_link_in_email))
                .append("\n\n")
                .append(dialogView.context.getString(R.string.registration_message_enter_code_manually))
        } else {
            (dialogView.findViewById<Button>(R.id.openEmailClientButton).layoutParams as ConstraintLayout.LayoutParams).setMargins(
                0,
                0,
                0,
                0
            )

            // SSO hides the manual-code button and removes the gap. Only the link message is
            // shown.
            dialogView.findViewById<Button>(R.id.enterCodeManuallyButton).setVisible(false)
            textMessage
                .append(dialogView.context.getString(R.string.registration_message_click_link_in_email_sso))
        }

        dialogView.findViewById<TextView>(R.id.contentMessage).text = textMessage

        return dialogView
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (callback == null && context is Callback) {
            callback = context
        }
    }

    override fun onStart() {
        super.onStart()
        // A disposed `CompositeDisposable` disposes anything added to it straight away, so each
        // start needs a fresh one.
        bag = CompositeDisposable()
        // check for email was confirmed at regular interval
        val autoCheckEmailConfirmedDisposable = Flowable.interval(
            3,
            TimeUnit.SECONDS
        ).subscribeOn(Schedulers.io()).subscribe {
            // `Flowable.interval` first fires after 3 s and then every 3 s, not on the main
            // thread. Callback code that touches the UI must switch threads itself.
            callback?.checkIfEmailValidated(mode)
        }

        bag.add(autoCheckEmailConfirmedDisposable)
    }

    override fun onStop() {
        super.onStop()
        // Stops polling whenever the dialog is not visible.
        bag.dispose()
    }

    override fun showProgressDialog(message: String?) {
        // The message is ignored. Only the bar inside the dialog is shown.
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.VISIBLE
    }

    override fun dismissProgressDialog() {
        val progressBar = requireView().findViewById<ProgressBar>(R.id.progressBar)
        progressBar.visibility = View.GONE
    }

    /**
     * Implemented by the host activity or by the parent fragment.
     */
    interface Callback {
        fun onEnterCodeManuallyClicked()

        fun checkIfEmailValidated(mode: Mode)
    }

    /**
     * FPN offers both the link and a manual code. SSO offers only the link.
     */
    enum class Mode {
        FPN, SSO
    }
}
