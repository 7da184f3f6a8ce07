/*
 * Defines a single sign-on contract in which authenticateUser emits an authorization Intent
 * wrapper and submitAuthenticationResult turns a returned Intent into login tokens, both as RxJava
 * Singles. A default method decodes a JWT payload into JSON.
 */
package com.selrofen.registration

import android.content.Intent

import com.selrofen.utils.Base64Utils

import io.reactivex.rxjava3.core.Single

import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

interface SSOManager {
    @Throws(JSONException::class)
    fun decodeJWTToken(token: String?): JSONObject? {
        if (token == null) return null
        val splitString = token.split(".")
        // Returns null for a token with no dot; for "a.b.c", only segment b is decoded.
        if (splitString.size < 2) return null
        val base64EncodedString = splitString[1]
        val body = Base64Utils.fromBase64(base64EncodedString)
        val decodedToken = String(body)
        Timber.d("Decoded json: $decodedToken")
        // Throws JSONException if the decoded text is not a JSON object.
        return JSONObject(decodedToken)
    }

    fun authenticateUser(request: SSOAuthorizationRequest): Single<SSOAuthorizationResponse>

    fun submitAuthenticationResult(result: Intent?): Single<SSOLoginResponse>

    companion object {
        const val JWT_TOKEN_USERNAME_FIELD_DEFAULT = "email"
        const val OIDC_SCOPES_DEFAULTS = "openid offline_access profile email"
    }
}
