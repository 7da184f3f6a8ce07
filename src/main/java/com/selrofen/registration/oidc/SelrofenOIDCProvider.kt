/*
 * Runs an OpenID Connect login through AppAuth and reports each outcome, success or failure, as an
 * OIDCResult on one stream instead of throwing. retrieveNetworkConfiguration fetches a network's
 * SSO settings from the server, turns them into an OIDCRequest and calls login. login caches that
 * request and starts issuer discovery, and onFetchConfigurationCompleted turns the discovered
 * configuration into an authorization intent for the caller to launch. The caller then passes the
 * returned Intent to processLoginResults, which exchanges the code for tokens that
 * onTokenRequestCompleted emits. The cached request is read by each later step, so login must run
 * before the callbacks and processLoginResults.
 */
package com.selrofen.registration.oidc

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.lanbetro.R
import com.lanbetro.SelrofenCore
import com.lanbetro.selrofen.SelrofenAPICode
import com.selrofen.enterprise.util.BrowserInfo
import com.selrofen.networking.NetworkClient
import com.selrofen.networking.SelrofenAPIException
import com.selrofen.networking.model.GetOpenIDConnectInfoRequest
import com.selrofen.registration.CustomTabBrowserMatcher
import com.selrofen.util.logNetworkError

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.PublishSubject

import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.ClientSecretPost
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenResponse
import net.openid.appauth.browser.BrowserBlacklist
import net.openid.appauth.browser.BrowserSelector

import timber.log.Timber

/**
 * Implements both AppAuth callback interfaces, so it passes itself as the callback for discovery
 * and for the token exchange.
 */
class SelrofenOIDCProvider(val context: Context, val networkClient: NetworkClient) : OIDCProvider, AuthorizationServiceConfiguration.RetrieveConfigurationCallback, AuthorizationService.TokenResponseCallback {

    companion object {
        private const val OIDC_PROMPT = "prompt"
        private const val OIDC_SCOPES_DEFAULTS = "openid offline_access profile email"
    }

    /**
     * BrowserBlacklist leaves out every browser that CustomTabBrowserMatcher matches when
     * AuthorizationService picks a browser to open the authorization page.
     */
    private val oidcConfig = AppAuthConfiguration.Builder().setBrowserMatcher(BrowserBlacklist(CustomTabBrowserMatcher())).build()

    private val service = AuthorizationService(context, oidcConfig)

    /**
     * A PublishSubject replays nothing, so a caller must subscribe before starting a flow or it
     * misses results. Every path reports through onNext and never calls onError, so the stream
     * stays open across logins.
     */
    private val results = PublishSubject.create<OIDCResult>()

    /**
     * Set only by login. A second login before the first finishes overwrites it, and the pending
     * callbacks then use the newer request.
     */
    private var cachedRequest: OIDCRequest? = null

    override fun subscribe(): Observable<OIDCResult> = results

    override fun login(oidcRequest: OIDCRequest) {
        cachedRequest = oidcRequest
        Timber.d("Queuing OIDC discovery using issuer: ${oidcRequest.issuer}")
        // Discovery runs asynchronously, and its outcome arrives in onFetchConfigurationCompleted.
        AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(oidcRequest.issuer), this)
    }

    override fun processLoginResults(data: Intent) {
        // Copied to a local so the null check below smart-casts. The mutable field could not be
        // smart-cast.
        val cachedRequest = this.cachedRequest
        val authResponse = AuthorizationResponse.fromIntent(data)
        val exception = AuthorizationException.fromIntent(data)

        // The checks run in order: missing request, AppAuth error, missing response, missing code.
        // Only a response that passes all of them reaches the token exchange.
        if (cachedRequest == null) {
            Timber.e("The cached request is missing")
            results.onNext(OIDCResult(context.getString(R.string.error_sso_invalid_auth_result)))
        } else if (exception != null) {
            Timber.e("An exception occurred while processing the OIDC login")
            Timber.e(exception)
            results.onNext(OIDCResult(exception.errorDescription))
        } else if (authResponse == null) {
            Timber.e("No response was returned")
            results.onNext(OIDCResult(context.getString(R.string.error_sso_invalid_auth_result)))
        } else if (authResponse.authorizationCode == null) {
            Timber.e("No authorization code was returned")
            results.onNext(OIDCResult(context.getString(R.string.error_sso_invalid_auth_result)))
        } else {
            Timber.i("Successfully authorized user")
            val tokenRequest = authResponse.createTokenExchangeRequest()
            val clientSecret = cachedRequest.clientSecret
            // A null or empty secret, or the literal text "null", all count as no secret. Any
            // other value is sent with ClientSecretPost, which puts it in the form body of the
            // token request.
            if (clientSecret.isNullOrEmpty() || clientSecret == "null") {
                Timber.i("Performing token request using default authentication")
                service.performTokenRequest(tokenRequest, this)
            } else {
                Timber.i("Performing token request using client secret authentication")
                service.performTokenRequest(tokenRequest, ClientSecretPost(clientSecret), this)
            }
        }
    }

    override fun retrieveNetworkConfiguration(networkID: String, appRedirectUri: String, loginHint: String?) {
        Timber.i("Searching for Selrofen SSO configuration for network: $networkID")
        // A registration token is sent only when a device config exists. Otherwise the request
        // carries null.
        val deviceRegistrationToken = if (SelrofenCore.getDeviceConfig().exists()) {
            SelrofenCore.getDeviceConfig().getRegistrationToken()
        } else {
            null
        }
        val request = GetOpenIDConnectInfoRequest(networkID, deviceRegistrationToken)
        // The success and error handlers run on the IO scheduler, so login and every result
        // emitted here happen on that thread.
        networkClient.selrofenRestAPI.getSSONetworkInfo(request).observeOn(Schedulers.io()).subscribe({
            Timber.d("Provisioning request returned")
            // Any settings the server leaves unset are resolved later in
            // onFetchConfigurationCompleted and onTokenRequestCompleted, where they fall back to
            // defaults.
            val loginRequest = OIDCRequest(it.issuer, it.clientID, networkID, appRedirectUri, it.redirectUri, it.clientSecret, it.scopes, it.usernameTokenField, it.extraAuthParams, loginHint)

            Timber.d("Parsed login request for issuer: ${loginRequest.issuer}, client: ${loginRequest.clientID}")

            login(loginRequest)
        }, {
            logNetworkError(it)
            // Server errors keep their SelrofenAPICode in the result. Any other failure gets the
            // generic network message.
            if (it is SelrofenAPIException) {
                val code = SelrofenAPICode(it)
                Timber.e("Server threw an error: ${code.toString(context)}")
                results.onNext(OIDCResult(code.toString(context), code))
            } else {
                Timber.e("A network error occurred")
                results.onNext(OIDCResult(context.getString(R.string.api_error_network)))
            }
        })
    }

    override fun onFetchConfigurationCompleted(configuration: AuthorizationServiceConfiguration?, exception: AuthorizationException?) {
        val request = this.cachedRequest
        if (request == null) {
            Timber.e("The cached request is missing")
            results.onNext(OIDCResult(context.getString(R.string.error_sso_invalid_auth_result)))
        } else if (exception != null) {
            Timber.e("An exception occurred while discovering the OIDC configuration")
            Timber.e(exception)
            // Unlike the other failures, this passes the description as a named errorMessage with
            // success set to false.
            results.onNext(OIDCResult(success = false, errorMessage = exception.errorDescription))
        } else if (configuration == null) {
            Timber.e("No configuration was returned")
            results.onNext(OIDCResult(context.getString(R.string.error_sso_invalid_configuration_result)))
        } else {
            Timber.i("Successfully discovered configuration. Generating login intent")
            val webUriValue = request.webRedirectURI
            // The web redirect URI wins when present. If it is null, empty or the text "null", the
            // app redirect URI is used instead.
            val redirectUrl = if (webUriValue.isNullOrEmpty() || webUriValue == "null") {
                Uri.parse(request.appRedirectURI)
            } else {
                Uri.parse(webUriValue)
            }
            // Empty, null or "null" scopes fall back to OIDC_SCOPES_DEFAULTS. Any other value is
            // passed through unchanged as one space-separated string.
            val scopes = if (request.scopes.isNullOrEmpty() || request.scopes == "null") {
                OIDC_SCOPES_DEFAULTS
            } else {
                request.scopes
            }
            val params = request.extraAuthParams
            // AppAuth's builder rejects built-in parameter names such as prompt inside its
            // additional parameters. So prompt goes through setPrompt and is filtered out of the
            // rest. For example, {prompt=login, foo=1} becomes setPrompt("login") plus {foo=1}.
            if (params?.containsKey(OIDC_PROMPT) == true) {
                val intent = service.getAuthorizationRequestIntent(
                        AuthorizationRequest.Builder(configuration, request.clientID, ResponseTypeValues.CODE, redirectUrl)
                                .setScope(scopes).setPrompt(params[OIDC_PROMPT])
                                .setLoginHint(request.loginHint)
                                .setAdditionalParameters(params.filterKeys { it != OIDC_PROMPT }).build())
                // Besides the intent, the result carries the authorization endpoint, the chosen
                // redirect and the browsers the caller may offer.
                results.onNext(OIDCResult(intent, OIDCAuthData(configuration.authorizationEndpoint, redirectUrl), availableBrowsers()))
            } else {
                // extraAuthParams may be null on this branch and is passed to
                // setAdditionalParameters as it is.
                val intent = service.getAuthorizationRequestIntent(
                        AuthorizationRequest.Builder(configuration, request.clientID, ResponseTypeValues.CODE, redirectUrl)
                                .setScope(scopes)
                                .setLoginHint(request.loginHint)
                                .setAdditionalParameters(params)
                                .build())
                results.onNext(OIDCResult(intent, OIDCAuthData(configuration.authorizationEndpoint, redirectUrl), availableBrowsers()))
            }
        }
    }

    /**
     * The browsers that can open the authorization page, one entry per app (custom tab variants
     * are left out, as the browser matcher excludes them).
     */
    private fun availableBrowsers(): List<BrowserInfo> {
        val packageManager = context.packageManager
        return BrowserSelector.getAllBrowsers(context)
            .filter { !it.useCustomTab }
            .map {
                // The label and icon are looked up separately for each browser package that
                // BrowserSelector reports.
                val info = packageManager.getApplicationInfo(it.packageName, 0)
                BrowserInfo(packageManager.getApplicationLabel(info), packageManager.getApplicationIcon(it.packageName), it.packageName)
            }
    }

    /**
     * Called by AppAuth once the token exchange started in processLoginResults finishes.
     */
    override fun onTokenRequestCompleted(response: TokenResponse?, exception: AuthorizationException?) {
        if (exception != null) {
            Timber.e("An exception occurred while refreshing tokens")
            Timber.e(exception)
            // This branch reports exception.message, while the login and discovery failures report
            // errorDescription.
            results.onNext(OIDCResult(exception.message))
        } else if (response == null) {
            Timber.e("No configuration was returned")
            results.onNext(OIDCResult(context.getString(R.string.error_sso_invalid_token_result)))
        } else if (response.accessToken == null) {
            Timber.e("Response has no access token")
            results.onNext(OIDCResult(context.getString(R.string.error_sso_invalid_token_result)))
        } else {

            // The refresh and ID tokens are optional. They are only logged here and passed through
            // even when null.
            response.refreshToken?.run { Timber.d("Response returned a valid refreshToken") }
            response.idToken?.run { Timber.d("Response returned a valid idToken") }

            Timber.d("Successfully retrieved fresh tokens")
            // Grab the token field if available, otherwise use the default
            val usernameField = if (cachedRequest?.usernameField.isNullOrEmpty()) {
                "email"
            } else {
                // Reached only when usernameField is neither null nor empty. A null or empty field
                // falls back to "email" above.
                cachedRequest?.usernameField!!
            }
            // accessToken was checked for null in the branch above, so this branch only runs with
            // a token present.
            results.onNext(OIDCResult(response.accessToken!!, response.refreshToken, response.idToken, usernameField))
        }
    }
}
