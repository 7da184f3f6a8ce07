/*
 * Wraps the Android Intent that SSOManager.authenticateUser emits for authorization.
 */
package com.selrofen.registration

import android.content.Intent

data class SSOAuthorizationResponse(val authorizationIntent: Intent)
