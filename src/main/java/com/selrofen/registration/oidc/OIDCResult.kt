/*
 * Holds one outcome of the OIDC flow, the item type of the provider's subscribe stream; the
 * secondary constructors set success to false for errors and true for intent or token results.
 */
package com.selrofen.registration.oidc

import android.content.Intent
import com.lanbetro.selrofen.SelrofenAPICode
import com.selrofen.enterprise.util.BrowserInfo

/**
 * Unless a caller passes it, usernameField is "email"; only the token constructor below sets it.
 */
data class OIDCResult(val success: Boolean,
                      val errorMessage: String? = null,
                      val apiCode: SelrofenAPICode? = null,
                      val authIntent : Intent? = null,
                      val accessToken: String? = null,
                      val refreshToken: String? = null,
                      val idToken: String? = null,
                      val usernameField: String = "email",
                      val authData: OIDCAuthData? = null,
                      val availableBrowsers: List<BrowserInfo> = emptyList()) {

    /**
     * Error result: success is false and every token, intent and browser field keeps its default.
     */
    constructor(errorMessage: String?, apiCode: SelrofenAPICode? = null) : this(false, errorMessage, apiCode)
    constructor(authIntent: Intent) : this(true, authIntent = authIntent)
    /**
     * Success with authIntent, where it leads (authData) and the browsers that can open it.
     */
    constructor(authIntent: Intent, authData: OIDCAuthData, availableBrowsers: List<BrowserInfo>) :
            this(true, authIntent = authIntent, authData = authData, availableBrowsers = availableBrowsers)
    /**
     * Token result: the access token is required, while refresh and ID tokens may be null.
     */
    constructor(accessToken: String, refreshToken: String?, idToken: String?, usernameField: String) : this(
        true,
        accessToken = accessToken,
        refreshToken = refreshToken,
        idToken = idToken,
        usernameField = usernameField
    )
}
