/*
 * Sets the User-Agent header on each request to the configured string, replacing any existing
 * value, and forwards the rebuilt request down the chain.
 */
package com.selrofen.networking.interceptors

import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

class UserAgentInterceptor(private val userAgent: String) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Timber.d("Adding header: $userAgent")
        return chain.proceed(request.newBuilder().header("User-Agent", userAgent).build())
    }
}
