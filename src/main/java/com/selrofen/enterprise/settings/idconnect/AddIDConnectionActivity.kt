/*
 * Runs the phone-number ID connection flow on a registration screen: a number-entry fragment, then
 * a confirmation-code fragment, with the user able to opt out. On first creation it shows the
 * entry fragment and, if Play services are available, opens the phone-number hint picker, whose
 * result fills in the entry fragment. Fragment callbacks start IDConnectionService calls behind a
 * progress dialog. Their results come back as IDConnectionService.Event through the subscription
 * held from onStart to onStop. Each result either advances to confirmation, finishes the activity,
 * or shows an error.
 */
package com.selrofen.enterprise.settings.idconnect

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.google.android.gms.auth.api.Auth
import com.google.android.gms.auth.api.credentials.Credential
import com.google.android.gms.auth.api.credentials.HintRequest
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.lanbetro.helpers.SharedPreferencesHelper
import com.lanbetro.networking.requests.IDConnectionService
import com.lanbetro.selrofen.SelrofenIDConnectionType
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.settings.Theme
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import kotlinx.android.synthetic.main.activity_pro_registration.*
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class AddIDConnectionActivity : ValidSessionActivity(), AddIDConnectionFragment.Callback, ConfirmIDConnectionFragment.Callback {

    /**
     * Read from the "idConnectRequired" preference; while true, back navigation cannot leave this
     * activity.
     */
    private var isRequired: Boolean = false
    /**
     * The last submitted number, reused when confirming and resending; null until the first
     * submit.
     */
    private var cachedPhoneNumber: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pro_registration)

        lockOrientation()
        setupAppLogo()

        isRequired = SharedPreferencesHelper.getDefaultSharedPreferences(this).getBoolean("idConnectRequired", false)

        // Only on first creation, so a recreated activity keeps its restored fragment and does not
        // reopen the hint picker.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, AddIDConnectionFragment.create(isRequired), AddIDConnectionFragment::class.java.simpleName)
                    .commit()

            requestPhoneNumber()
        }
    }

    override fun setTheme(resid: Int) {
        super.setTheme(
            if (!BuildUtils.isEnterpriseBuild() && !Theme.fromThemeRes(resid).isLight()) {
                R.style.AppTheme_Registration_Dark
            } else {
                R.style.AppTheme_Registration_Light
            }
        )
    }

    override fun onBackPressed() {
        // When required, back only pops the confirmation fragment to return to number entry; on
        // the entry fragment it does nothing.
        if (isRequired) {
            val isConfirmFragment = supportFragmentManager.fragments.any { it is ConfirmIDConnectionFragment }

            if (isConfirmFragment) {
                supportFragmentManager.popBackStack()
            }
        } else {
            super.onBackPressed()
        }
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow follows the same back rules.
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_PHONE_NUMBER_HINT && resultCode == Activity.RESULT_OK) {
            val credential: Credential? = data?.getParcelableExtra(Credential.EXTRA_KEY)

            credential?.let {
                Timber.d("Retrieved phone number: ${it.id}")

                // Parsing with a null region needs a leading "+", so only such numbers are reduced
                // to their national part. For example, "+14155550123" becomes "4155550123",
                // dropping the country code.
                val phoneNumber = if (it.id.startsWith("+")) {
                    PhoneNumberUtil.getInstance().parse(it.id, null).nationalNumber.toString()
                } else {
                    it.id
                }

                // If no entry fragment is attached, the hinted number is dropped.
                supportFragmentManager.fragments.firstOrNull { it is AddIDConnectionFragment }?.let {
                    if (it is AddIDConnectionFragment) {
                        it.setPhoneNumber(phoneNumber)
                    }
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        App.subscribe(this)
    }

    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
    }

    private fun setupAppLogo() {
        // Tablets pin the logo's bottom to the top guideline. Phones set the logo's top margin to
        // 4% of the screen height, so 2000 px gives 80 px.
        if (isTablet) {
            ConstraintSet().apply {
                clone(root)
                connect(appLogo.id, ConstraintSet.BOTTOM, guidelineTop.id, ConstraintSet.TOP)
                applyTo(root)
            }
        } else {
            val height = resources.displayMetrics.heightPixels
            val params = appLogo.layoutParams as ConstraintLayout.LayoutParams
            params.topMargin = (height * 0.04f).toInt()
        }
    }

    override fun onSubmitIDConnectPhoneNumber(phoneNumber: String) {
        cachedPhoneNumber = phoneNumber
        // While SMS sending is locked out, no request is made and the remaining lockout time is
        // shown in the error instead.
        if (SelrofenEnterpriseUtil.canSendConfirmationSMS(this)) {
            showProgressDialog()
            IDConnectionService.addConnection(this, cachedPhoneNumber, SelrofenIDConnectionType.SELROFEN_IDC_PHONE)
        } else {
            val timeRemaining = SelrofenEnterpriseUtil.getSMSLockoutTimeRemaining(this)
            val error = getString(R.string.error_sms_lockout, timeRemaining)
            showError(error)
        }
    }

    override fun onSkipIDConnect() {
        showProgressDialog()
        IDConnectionService.optOut(this)
    }

    override fun onSubmitIDConnectConfirmationCode(code: String) {
        showProgressDialog()
        // The code is sent together with the number cached at submit time.
        IDConnectionService.confirmConnection(this, cachedPhoneNumber, code, SelrofenIDConnectionType.SELROFEN_IDC_PHONE)
    }

    override fun onResendIDConnectConfirmationCode() {
        // Resend goes through the submit path, so the lockout check applies again; it does nothing
        // before any number was submitted.
        cachedPhoneNumber?.let {
            onSubmitIDConnectPhoneNumber(it)
        }
    }

    private fun requestPhoneNumber() {
        // The picker result returns to onActivityResult under REQUEST_PHONE_NUMBER_HINT.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
            Timber.i("Requesting phone number")
            val googleApiClient = GoogleApiClient.Builder(this)
                    .addApi(Auth.CREDENTIALS_API)
                    .build()

            val hintRequest = HintRequest.Builder()
                    .setPhoneNumberIdentifierSupported(true)
                    .build()
            val intent = Auth.CredentialsApi.getHintPickerIntent(googleApiClient, hintRequest)
            startIntentSenderForResult(intent.intentSender, REQUEST_PHONE_NUMBER_HINT, null, 0, 0, 0)
        }
    }

    @SuppressLint("CommitTransaction")
    @Subscribe
    internal fun onIDConnectionServiceEvent(event: IDConnectionService.Event) {
        // Fragment and dialog work is posted to the UI thread, and the progress dialog is
        // dismissed before any outcome is handled.
        runOnUiThread {
            dismissProgressDialog()
            if (!event.success) {
                Timber.e("ID Connect threw an error")
                supportFragmentManager.popBackStack(AddIDConnectionFragment::class.java.simpleName, 0)
                showError(getString(R.string.error_generic))
                return@runOnUiThread
            }
            Timber.i("Processing action: ${event.action}")
            when (event.action) {
                // The confirmation fragment goes on the back stack, so back returns to number
                // entry.
                IDConnectionService.Action.ADD -> {
                    supportFragmentManager.beginTransaction()
                            .replace(R.id.container, ConfirmIDConnectionFragment.create())
                            .addToBackStack(null)
                            .commit()
                }

                IDConnectionService.Action.CONFIRM,
                IDConnectionService.Action.OPT_OUT -> {
                    Timber.i("Setting ID Connect Required to false")
                    // commit() writes the flag synchronously before finish, so the next read of
                    // "idConnectRequired" sees false.
                    SharedPreferencesHelper.getDefaultSharedPreferences(this).edit().putBoolean("idConnectRequired", false).commit()
                    finish()
                }
                else -> {
                }
            }
        }
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the hint picker's result.
         */
        private const val REQUEST_PHONE_NUMBER_HINT = 1000
    }
}
