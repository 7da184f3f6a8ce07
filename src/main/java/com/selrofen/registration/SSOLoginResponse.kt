/*
 * Holds sign-in results: username and access token are required, while the refresh and ID tokens
 * are nullable.
 */
package com.selrofen.registration

data class SSOLoginResponse(val username: String, val accessToken:String, val refreshToken:String?, val idToken:String?)
