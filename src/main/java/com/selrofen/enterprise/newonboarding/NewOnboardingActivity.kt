package com.selrofen.enterprise.newonboarding

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selrofen.enterprise.registration.RegistrationActivity
import com.selrofen.enterprise.registration.refactor.pro.ProRegistrationActivity
import timber.log.Timber

/**
 * Entry of the onboarding screens. It holds no screens of its own: a forgotten password is handed
 * to the registration's forgot-password flow with the account's email, everything else starts the
 * registration.
 */
class NewOnboardingActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_FORGOT_PASSWORD = "forgotPassword"
        private const val EXTRA_EMAIL = "email"

        // Read by ProRegistrationActivity as the username to start from.
        private const val EXTRA_CURRENT_USERNAME = "currentUsername"

        fun intentForForgotPassword(context: Context, email: String): Intent {
            return Intent(context, NewOnboardingActivity::class.java).apply {
                putExtra(EXTRA_FORGOT_PASSWORD, true)
                putExtra(EXTRA_EMAIL, email)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val next = if (intent?.getBooleanExtra(EXTRA_FORGOT_PASSWORD, false) == true) {
            Timber.i("Starting forgot password flow")
            ProRegistrationActivity.intentForForgotPassword(this).apply {
                putExtra(EXTRA_CURRENT_USERNAME, intent?.getStringExtra(EXTRA_EMAIL) ?: "")
            }
        } else {
            RegistrationActivity.getIntent(this)
        }
        startActivity(next)
        finish()
    }
}
