package com.selrofen.enterprise.registration.refactor.ui.pro

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.disposables.Disposable
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * Tells the user a confirmation email was sent and waits for the link in it to be opened. While
 * started, it asks the host every few seconds whether the email was confirmed; the host moves on
 * once the server reports it.
 */
class Email2FAFragment : BaseFragment() {

    private var callback: Callback? = null
    private var pollDisposable: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_email_2fa_confirmation, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val email = arguments?.getString(EXTRA_EMAIL) ?: ""
        requireView().findViewById<TextView>(R.id.emailText).text = email

        requireView().findViewById<Button>(R.id.resendButton).setOnClickListener {
            clearError()
            callback?.onResendEmailConfirmationClicked()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement Callback, nothing is checked or resent.
        if (context is Callback) {
            callback = context
        }
    }

    override fun onStart() {
        super.onStart()
        startPolling()
    }

    override fun onStop() {
        pollDisposable?.dispose()
        pollDisposable = null
        super.onStop()
    }

    /**
     * Each check waits POLL_INTERVAL_SECONDS, then runs; a failed check is logged and the next one
     * still follows.
     */
    private fun startPolling() {
        pollDisposable?.dispose()
        pollDisposable = Completable
            .defer {
                (callback?.checkEmailConfirmationStatus() ?: Completable.complete())
                    .doOnError { Timber.e(it, "Unable to check the email confirmation") }
                    .onErrorComplete()
            }
            .delaySubscription(POLL_INTERVAL_SECONDS, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
            .repeat()
            .subscribe({}, Timber::e)
    }

    override fun showError(errorMessage: String) {
        requireView().findViewById<TextView>(R.id.errorText).text = errorMessage
    }

    override fun clearError() {
        requireView().findViewById<TextView>(R.id.errorText).text = null
    }

    interface Callback {
        /** Asks the server whether the email was confirmed; completes once the answer is handled. */
        fun checkEmailConfirmationStatus(): Completable

        fun onResendEmailConfirmationClicked()
    }

    companion object {
        private const val EXTRA_EMAIL = "email"
        private const val POLL_INTERVAL_SECONDS = 5L

        fun create(email: String): Email2FAFragment {
            return Email2FAFragment().apply {
                arguments = Bundle().apply {
                    putString(EXTRA_EMAIL, email)
                }
            }
        }
    }
}
