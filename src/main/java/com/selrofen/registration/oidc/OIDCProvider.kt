package com.selrofen.registration.oidc

import android.content.Intent
import io.reactivex.rxjava3.core.Observable

/**
 * None of these methods return a value. Every outcome, including failures, arrives as an
 * OIDCResult on the subscribe() stream, so callers must observe it to learn whether a call
 * succeeded.
 */
interface OIDCProvider {

    /**
     * Subscribe to OIDC Flow results, returns an [Observable] of type [OIDCResult]
     * @return [Observable] of type [OIDCResult]
     */
    fun subscribe(): Observable<OIDCResult>

    /**
     * Request the OIDC configuration of a network, which can contain:
     * Issuer
     * Client ID
     * Scope (Optional)
     * Client Secret (Optional)
     * Username Field
     * Extra Auth Params (Optional)
     * @param [networkID] The Network ID
     * @param [appRedirectUri] The application redirect URI, used by the identity provider to redirect back to the application
     * @param [loginHint] The username to suggest to the identity provider, if known
     */
    fun retrieveNetworkConfiguration(networkID: String, appRedirectUri : String, loginHint: String? = null)

    /**
     * Login with the identity provider
     * @param [oidcRequest] The [OIDCRequest] to making the login request
     */
    fun login(oidcRequest: OIDCRequest)

    /**
     * Process the login results from the Open ID Connect identity provider
     * On success returns:
     * 1. The Access Token
     * 2. The ID Token
     * 3. The Refresh Token
     * 4. The Username Field from the network configuration
     *
     * On failure returns:
     * 1. Error message
     * 2. Selrofen API code: [com.lanbetro.selrofen.SelrofenAPICode]
     *
     * @param [data] The [Intent] used to pass data
     */
    fun processLoginResults(data: Intent)
}
