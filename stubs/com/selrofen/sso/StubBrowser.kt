// Stand-in for the web browser that shows the identity provider's sign-in page during SSO: it
// opens the authorization page the way a browser would (the stand-in provider signs the user in at
// once and redirects), and hands the redirect back to the app the way AppAuth's redirect receiver
// does.
package com.selrofen.sso

import android.content.Intent
import android.net.Uri
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse

/**
 * @param sslSocketFactory trusts the provider's certificate (StubIdentityProvider.clientCertificates)
 */
class StubBrowser(private val sslSocketFactory: SSLSocketFactory? = null) {

    /**
     * Opens [url] without following its redirect and returns where it redirects to.
     */
    fun open(url: Uri): Uri {
        val connection = URL(url.toString()).openConnection() as HttpURLConnection
        if (connection is HttpsURLConnection && sslSocketFactory != null) {
            connection.sslSocketFactory = sslSocketFactory
        }
        connection.instanceFollowRedirects = false
        try {
            val location = connection.getHeaderField("Location")
                ?: throw IllegalStateException("No redirect from $url (HTTP ${connection.responseCode})")
            return Uri.parse(location)
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Completes an authorization started with AppAuth: [authIntent] is the intent the app starts
     * for the sign-in (AppAuth's management intent holding the browser intent and the request),
     * or the browser intent itself together with [request]. Returns the intent AppAuth delivers to
     * the app when the browser comes back (the data of onActivityResult): the authorization
     * response, or the error the provider redirected with.
     */
    @JvmOverloads
    fun authorize(authIntent: Intent, request: AuthorizationRequest? = null): Intent {
        val browserIntent = authIntent.getParcelableExtra<Intent>(KEY_AUTH_INTENT) ?: authIntent
        val pageUrl = browserIntent.data ?: throw IllegalArgumentException("No authorization URL in $authIntent")
        val authRequest = request
            ?: authIntent.getStringExtra(KEY_AUTH_REQUEST)?.let { AuthorizationRequest.jsonDeserialize(it) }
            ?: throw IllegalArgumentException("No authorization request in $authIntent")

        val redirect = open(pageUrl)
        return if (redirect.getQueryParameter("error") != null) {
            AuthorizationException.fromOAuthRedirect(redirect).toIntent()
        } else {
            AuthorizationResponse.Builder(authRequest).fromUri(redirect).build().toIntent()
        }
    }

    /**
     * The redirect as it reaches the app's redirect receiver (RedirectUriReceiverActivity).
     */
    fun redirectIntent(authIntent: Intent, packageName: String): Intent {
        val browserIntent = authIntent.getParcelableExtra<Intent>(KEY_AUTH_INTENT) ?: authIntent
        val pageUrl = browserIntent.data ?: throw IllegalArgumentException("No authorization URL in $authIntent")
        return Intent(Intent.ACTION_VIEW, open(pageUrl)).setPackage(packageName)
    }

    companion object {
        // Extras of AppAuth's AuthorizationManagementActivity start intent.
        private const val KEY_AUTH_INTENT = "authIntent"
        private const val KEY_AUTH_REQUEST = "authRequest"
    }
}
