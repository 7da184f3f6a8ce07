/*
 * Runs an OpenID Connect sign-in in two phases through the AppAuth library, wrapped in RxJava
 * Singles. The first phase asks the backend for per-company OIDC settings and discovers the
 * issuer's endpoints. It combines both into an Intent that starts the authorization request in a
 * browser. The second phase takes the Intent the browser flow returns, checks it for errors and an
 * authorization code, and exchanges that code for tokens. The two phases share
 * cachedConfiguration, which is set during the first phase, so submitAuthenticationResult can only
 * succeed after an authenticateUser call has reached that point.
 */
package com.selrofen.registration

import android.content.Context
import android.content.Intent
import android.net.Uri

import com.lanbetro.R
import com.lanbetro.SelrofenCore
import com.selrofen.networking.NetworkClient
import com.selrofen.networking.model.GetOpenIDConnectInfoRequest
import com.selrofen.networking.model.GetOpenIDConnectInfoResponse

import io.reactivex.rxjava3.core.Single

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

import org.json.JSONObject

import timber.log.Timber

class SelrofenSSOManager(
    private val context: Context,
    networkClient: NetworkClient
) : SSOManager {

    companion object {
        /**
         * Key in the backend's extra parameters that is taken out of the map and passed through
         * setPrompt rather than as a generic additional parameter.
         */
        private const val OIDC_PROMPT = "prompt"
    }

    /**
     * Browser choice for the authorization flow is filtered through a BrowserBlacklist wrapping
     * CustomTabBrowserMatcher.
     */
    private val oidcConfig: AppAuthConfiguration = AppAuthConfiguration.Builder()
        .setBrowserMatcher(BrowserBlacklist(CustomTabBrowserMatcher()))
        .build()

    /**
     * One service per manager is used both to build the authorization Intent and to run the token
     * exchange, so both phases share the same browser configuration.
     */
    private val oidcService = AuthorizationService(context, oidcConfig)
    private val networkClient: NetworkClient = networkClient
    /**
     * Holds the backend settings and the discovered issuer configuration from the latest
     * authenticateUser call, and is null until then. processLoginResult reads only the backend
     * half (usernameTokenField and clientSecret). Each new authenticateUser call overwrites it, so
     * a returned result is always checked against the most recent settings.
     */
    private var cachedConfiguration: Pair<GetOpenIDConnectInfoResponse,
            AuthorizationServiceConfiguration>? = null

    /**
     * Runs fetch settings, then discover issuer, then cache, then build Intent, then wrap. An
     * error at any step skips the later ones, and the previous cache value is left in place.
     */
    override fun authenticateUser(request: SSOAuthorizationRequest): Single<SSOAuthorizationResponse> {
        return fetchOIDCConfiguration(request)
                .flatMap { authorizeOIDCUser(it) }
                .flatMap {
                    // The pair is cached before the Intent is built because the browser result
                    // must later be handled with the same settings. It stays stored even if
                    // building the Intent then fails.
                    cachedConfiguration = it
                    processConfigurationResponse(request.redirectUri, it)
                }
                .map { SSOAuthorizationResponse(it) }
    }

    /**
     * The argument is the Intent returned by the browser flow. A null value ends in an
     * SSOException, not a crash.
     */
    override fun submitAuthenticationResult(result: Intent?): Single<SSOLoginResponse> {
        return processLoginResult(result)
    }

    private fun fetchOIDCConfiguration(request: SSOAuthorizationRequest): Single<GetOpenIDConnectInfoResponse> {
        return Single.just(request)
                .map {
                    // A registration token is sent only when a device config exists. Otherwise the
                    // request carries the company ID with a null token.
                    val registrationToken = if (SelrofenCore.getDeviceConfig().exists()) {
                        SelrofenCore.getDeviceConfig().registrationToken
                    } else {
                        null
                    }

                    GetOpenIDConnectInfoRequest(it.companyID, registrationToken)
                }
                .flatMap {
                    // The network call's Single becomes the result, so its errors reach
                    // authenticateUser unchanged.
                    networkClient.selrofenRestAPI.getSSONetworkInfo(it)
                }
    }

    private fun authorizeOIDCUser(
        oidcInfo: GetOpenIDConnectInfoResponse
    ): Single<Pair<GetOpenIDConnectInfoResponse, AuthorizationServiceConfiguration>> {
        return Single.create<Pair<GetOpenIDConnectInfoResponse,
                AuthorizationServiceConfiguration>> { emitter ->
            Timber.i("Authorizing OIDC user")

            // Turns AppAuth's callback-based discovery into a Single, using the issuer URI
            // supplied by the backend. Each callback path emits exactly once: the library's error,
            // an error for a missing configuration, or success pairing the backend settings with
            // the discovered configuration.
            AuthorizationServiceConfiguration.fetchFromIssuer(
                Uri.parse(oidcInfo.issuer),
                object : AuthorizationServiceConfiguration.RetrieveConfigurationCallback {
                    override fun onFetchConfigurationCompleted(
                        configuration: AuthorizationServiceConfiguration?,
                        authorizationException: AuthorizationException?
                    ) {
                        if (authorizationException != null) {
                            Timber.e("An exception occurred while discovering the OIDC auth configuration")
                            Timber.e(authorizationException)
                            emitter.onError(SSOException(authorizationException.message!!))
                            return
                        }

                        if (configuration == null) {
                            Timber.e("No OIDC auth configuration was returned")
                            emitter.onError(SSOException(context.getString(R.string.error_sso_invalid_configuration_result)))
                            return
                        }

                        Timber.i("Successfully retrieved OIDC auth configuration")
                        emitter.onSuccess(Pair(oidcInfo, configuration))
                    }
                }
            )
        }
    }

    private fun processConfigurationResponse(
        appRedirectUri: String,
        response: Pair<GetOpenIDConnectInfoResponse, AuthorizationServiceConfiguration>
    ): Single<Intent> {
        return Single.just(response)
            .map {
                Timber.i("Processing configuration response")

                val (oidcConfig, authConfig) = response

                // The backend's redirect URI wins unless it is null, empty or the literal text
                // "null". For example, a value of "null" falls back to the caller's
                // appRedirectUri.
                val redirectUri: Uri = if (oidcConfig.redirectUri.isNullOrEmpty() ||
                    oidcConfig.redirectUri == "null") {
                    Uri.parse(appRedirectUri)
                } else {
                    Uri.parse(oidcConfig.redirectUri)
                }

                // Scopes follow the same rule. A null, empty or "null" value gives the four
                // default scopes; any other string is used as-is.
                val scopes: String? = if (oidcConfig.scopes.isNullOrEmpty() ||
                    oidcConfig.scopes == "null") {
                    "openid offline_access profile email"
                } else {
                    oidcConfig.scopes
                }

                val authorizationRequestIntent: Intent

                // Three branches build the same authorization-code request and differ only in
                // extra parameters. If a prompt entry exists, it goes through setPrompt and the
                // rest go as additional parameters. Without a prompt, the whole map is sent as
                // additional parameters. With no map, no extra parameters are sent.
                if (oidcConfig.extraAuthParams != null) {
                    if (oidcConfig.extraAuthParams!!.containsKey(OIDC_PROMPT)) {
                        val authRequestBuilder = AuthorizationRequest.Builder(
                            authConfig,
                            oidcConfig.clientID,
                            ResponseTypeValues.CODE,
                            redirectUri
                        )
                            .setScope(scopes)
                            .setPrompt(oidcConfig.extraAuthParams!![OIDC_PROMPT])

                        // For example, {prompt: login, foo: bar} sends "login" through setPrompt
                        // and {foo: bar} as additional parameters, so the prompt is not sent
                        // twice.
                        val additionalParams = oidcConfig.extraAuthParams!!.filter { it.key != OIDC_PROMPT }

                        val authRequest = authRequestBuilder
                            .setAdditionalParameters(additionalParams)
                            .build()

                        authorizationRequestIntent = oidcService.getAuthorizationRequestIntent(authRequest)
                    } else {
                        val authRequest = AuthorizationRequest.Builder(
                            authConfig,
                            oidcConfig.clientID,
                            ResponseTypeValues.CODE,
                            redirectUri
                        )
                            .setScope(scopes)
                            .setAdditionalParameters(oidcConfig.extraAuthParams)
                            .build()

                        authorizationRequestIntent = oidcService.getAuthorizationRequestIntent(authRequest)
                    }
                } else {
                    val authRequestBuilder = AuthorizationRequest.Builder(
                        authConfig,
                        oidcConfig.clientID,
                        ResponseTypeValues.CODE,
                        redirectUri
                    ).setScope(scopes)

                    val authRequest = authRequestBuilder.build()
                    authorizationRequestIntent = oidcService.getAuthorizationRequestIntent(authRequest)
                }

                authorizationRequestIntent
            }
    }

    /**
     * The checks run in a fixed order: cache present, Intent present, no error in the Intent,
     * response parsed, code present. Each failure emits an SSOException and returns, so the token
     * request runs only when every check passes.
     */
    private fun processLoginResult(result: Intent?): Single<SSOLoginResponse> {
        return Single.create<SSOLoginResponse> { emitter ->
            Timber.i("Processing OIDC login result")

            if (cachedConfiguration == null) {
                Timber.e("The cached request is missing")
                emitter.onError(SSOException(context.getString(R.string.error_sso_invalid_auth_result)))
                return@create
            }

            if (result == null) {
                Timber.e("No login response was returned")
                emitter.onError(SSOException(context.getString(R.string.error_sso_invalid_auth_result)))
                return@create
            }

            // An error that AppAuth placed in the result Intent is checked before parsing a
            // response, so a failed authorization is reported with its own message.
            var ex = AuthorizationException.fromIntent(result)
            if (ex != null) {
                Timber.e("An exception occurred while discovering the OIDC auth configuration")
                Timber.e(ex)
                emitter.onError(SSOException(ex.message!!))
                return@create
            }

            val response = AuthorizationResponse.fromIntent(result)
            if (response == null) {
                Timber.e("Could not generate response")
                emitter.onError(SSOException(context.getString(R.string.error_sso_invalid_auth_result)))
                return@create
            }

            // A parsed response without a code cannot be exchanged for tokens, so it is rejected
            // here.
            if (response.authorizationCode == null) {
                Timber.e("No authorization code was returned")
                emitter.onError(SSOException(context.getString(R.string.error_sso_invalid_auth_result)))
                return@create
            }

            // This callback runs when the token exchange finishes and emits the Single's final
            // value. Both token-request branches below share it.
            val callback = object : AuthorizationService.TokenResponseCallback {
                override fun onTokenRequestCompleted(
                    tokenResponse: TokenResponse?,
                    authorizationException: AuthorizationException?
                ) {
                    if (authorizationException != null) {
                        Timber.e("An exception occurred while refreshing tokens")
                        Timber.e(authorizationException)
                        emitter.onError(SSOException(authorizationException.message
                            ?: context.getString(R.string.error_sso_invalid_token_result)))
                        return
                    }

                    if (tokenResponse == null) {
                        Timber.e("No configuration was returned")
                        emitter.onError(SSOException(context.getString(R.string.error_sso_invalid_token_result)))
                        return
                    }

                    // An access token is required. The refresh token and ID token are passed on
                    // even when null.
                    if (tokenResponse.accessToken == null) {
                        Timber.d("Response has no access token")
                        emitter.onError(SSOException(context.getString(R.string.error_sso_invalid_token_result)))
                        return
                    }

                    // The username is read from the ID token's claims. If decoding yields null,
                    // the username stays empty and login still succeeds.
                    val jsonObject: JSONObject? = decodeJWTToken(tokenResponse.idToken)

                    // The claim name comes from the backend settings and defaults to "email" when
                    // null or empty. For example, a field of "preferred_username" present in the
                    // token gives its value as the username; if that claim is absent, the username
                    // is "".
                    var usernameTokenField: String? = cachedConfiguration!!.first.usernameTokenField
                    if (usernameTokenField.isNullOrEmpty()) {
                        usernameTokenField = "email"
                    }

                    val hasUsernameToken = jsonObject?.has(usernameTokenField) ?: false

                    var username: String = ""

                    if (hasUsernameToken) {
                        username = jsonObject!!.getString(usernameTokenField) ?: ""
                    }

                    Timber.i("Successfully retrieved fresh tokens")

                    emitter.onSuccess(
                        SSOLoginResponse(
                            username,
                            tokenResponse.accessToken!!,
                            tokenResponse.refreshToken,
                            tokenResponse.idToken
                        )
                    )
                }
            }

            // The token exchange request is built from the authorization response, which carries
            // the code obtained above.
            val configuration = cachedConfiguration!!.first
            val tokenRequest = response.createTokenExchangeRequest()
            // A client secret that is null, empty or the literal "null" uses the service's default
            // client authentication. Any other value is sent with ClientSecretPost, which places
            // the credentials in the POST body.
            if (configuration.clientSecret.isNullOrEmpty() || configuration.clientSecret == "null") {
                Timber.i("Performing token request using default authentication")

                oidcService.performTokenRequest(
                    tokenRequest,
                    callback
                )
            } else {
                val clientAuthentication = ClientSecretPost(configuration.clientSecret!!)

                Timber.i("Performing token request using client secret authentication")

                oidcService.performTokenRequest(
                    tokenRequest,
                    clientAuthentication,
                    callback
                )
            }
        }
    }
}
