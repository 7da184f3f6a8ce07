package com.selrofen.registration.oidc

import android.net.Uri

/**
 * Where an authorization request leads: the identity provider's sign-in host and the URI it
 * redirects back to when done.
 */
class OIDCAuthData(private val authorizationEndpoint: Uri, private val redirect: Uri) {

    /** Host of the identity provider's authorization endpoint. */
    fun domain(): String = authorizationEndpoint.host ?: ""

    /** The redirect URI of the request. */
    fun redirectUri(): String = redirect.toString()
}
