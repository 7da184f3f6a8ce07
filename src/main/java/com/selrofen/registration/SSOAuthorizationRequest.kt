/*
 * Pairs a company identifier with a redirect URI for single sign-on authorization.
 */
package com.selrofen.registration

data class SSOAuthorizationRequest(val companyID: String, val redirectUri: String)
