package com.selrofen.networking.interceptors

import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Network interceptor for debug builds: logs each request line and headers, and the response
 * status with its timing. Bodies are not logged (they are ciphered).
 */
class DebugInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Timber.d("--> ${request.method()} ${request.url()}")
        Timber.d("${request.headers()}")
        val start = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            Timber.d("<-- HTTP FAILED: $e")
            throw e
        }
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
        Timber.d("<-- ${response.code()} ${response.message()} ${response.request().url()} (${tookMs}ms)")
        return response
    }
}
