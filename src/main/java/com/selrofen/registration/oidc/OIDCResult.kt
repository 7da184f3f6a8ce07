package com.selrofen.registration.oidc

import android.content.Intent
import com.lanbetro.selrofen.SelrofenAPICode

data class OIDCResult(val success: Boolean,
                      val errorMessage: String? = null,
                      val apiCode: SelrofenAPICode? = null,
                      val authIntent : Intent? = null,
                      val accessToken: String? = null,
                      val refreshToken: String? = null,
                      val idToken: String? = null,
                      val usernameField: String = "email") {

    /**
     * Failure: success is false, and authIntent and all tokens stay null.
     */
    constructor(errorMessage: String?, apiCode: SelrofenAPICode? = null) : this(false, errorMessage, apiCode)
    /**
     * Success with only authIntent set; no tokens yet.
     */
    constructor(authIntent: Intent) : this(true, authIntent = authIntent)
    /**
     * Token success. usernameField must be passed, so the "email" default only applies to the
     * other constructors.
     */
    constructor(accessToken: String, refreshToken: String?, idToken: String?, usernameField: String) : this(
        true,
        accessToken = accessToken,
        refreshToken = refreshToken,
        idToken = idToken,
        usernameField = usernameField
    )
}
