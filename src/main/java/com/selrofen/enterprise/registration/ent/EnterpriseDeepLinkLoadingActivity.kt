/*
 * Starts RegistrationActivity with auto-config values read from a deep link's query parameters,
 * but only in an enterprise build with no device config yet. The activity finishes after this
 * single pass, whatever the outcome.
 */
package com.selrofen.enterprise.registration.ent

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lanbetro.SelrofenCore
import com.selrofen.enterprise.registration.RegistrationActivity
import com.selrofen.enterprise.util.BuildUtils
import timber.log.Timber

/**
 * ## EnterpriseDeepLinkLoadingActivity
 * Handles DeepLink Auto Config Entries on Apps
 * that are not yet configured
 */
class EnterpriseDeepLinkLoadingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Exit immediately if we're not enterprise
        when {
            !BuildUtils.isEnterpriseBuild() -> Timber.d("Ignoring deeplink auto-config in non-enterprise build")
            SelrofenCore.getDeviceConfig().exists() -> Timber.d("Ignoring deeplink auto-config because there is a config already setup")
            !processConfigFromIntent(intent) -> Timber.d("Ignoring deeplink auto-config since the deeplink is invalid ")
            else -> Timber.d("Processed deeplink auto-config from the intent")
        }

        Timber.d("Existing EnterpriseDeepLinkLoadingActivity")
        finish()
    }

    /**
     * A missing data URI or missing parameters become empty strings and an empty cert list, not
     * errors, so false comes only from a thrown exception. For example, a link carrying just
     * token=abc still starts registration with an empty serviceHost and path.
     */
    private fun processConfigFromIntent(intent: Intent?): Boolean {
        var successful = false
        try {
            Timber.i("Processing Deep Link Auto Config")
            val deepLinkUri = intent?.data
            val token: String = deepLinkUri?.getQueryParameter("token")?:""
            val serviceHost: String = deepLinkUri?.getQueryParameter("serviceHost")?:""
            // Keeps every cert value in order and drops blank ones, so cert=A&cert=&cert=B gives
            // [A, B].
            val certPems = deepLinkUri?.getQueryParameters("cert")?.filter { it.isNotBlank() } ?: emptyList()
            val serviceBasePath: String = deepLinkUri?.getQueryParameter("path")?:""

            // Logs only whether a token exists, never the token itself.
            Timber.d("Starting RegistrationActivity for DeepLink-AutoConfig. Host: $serviceHost  Token present: ${token.isNotEmpty()} Certs: ${certPems.size}")

            startActivity(RegistrationActivity.getIntentForEnterpriseDeepLinkConfig(this, serviceHost, token, certPems.toTypedArray(), serviceBasePath))
            successful = true
        } catch (ex: Exception) {
            Timber.e(ex)
        }
        return successful
    }

    companion object {}
}
