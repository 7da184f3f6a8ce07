/*
 * Hosts the QR-scanning verification screen. startActivity stores a verification code and a user
 * id in the intent under two keys. onCreate reads both back, and either may be null. On first
 * creation only, it builds a VerificationScanQRFragment from them and places it in the container.
 */
package com.selrofen.enterprise.verification

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity

class VerificationScanQRActivity : ValidSessionActivity() {

    override val useDefaultExitAnimation: Boolean
        get() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verification_scan_qr)

        // Unlike VerificationActivity, missing extras are not rejected here, and nulls reach the
        // fragment unchanged.
        val verificationCode = intent?.getStringExtra(ARG_VERIFICATION_CODE)
        val userHash = intent?.getStringExtra(EXTRA_SERVERIDHASH)

        // Skipped on recreation, because the fragment manager restores the fragment already in the
        // container.
        if (savedInstanceState == null) {
            val fragment = VerificationScanQRFragment.newInstance(verificationCode, userHash)
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, fragment, fragment.javaClass.simpleName)
                    .commit()
        }
    }

    companion object {
        private const val ARG_VERIFICATION_CODE = "ARG_VERIFICATION_CODE"
        /**
         * Same key string as VerificationActivity's hash extra, although callers here pass a
         * parameter named userId.
         */
        private const val EXTRA_SERVERIDHASH = "userHash"

        fun startActivity(context: Context, verificationCode: String?, userId: String?) {
            val intent = Intent(context, VerificationScanQRActivity::class.java)
            intent.putExtra(ARG_VERIFICATION_CODE, verificationCode)
            intent.putExtra(EXTRA_SERVERIDHASH, userId)
            context.startActivity(intent)
        }
    }
}
