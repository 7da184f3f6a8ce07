/*
 * Bundles the server, cipher, session headers, OkHttp interceptor lists and timeouts that
 * NetworkClient.initialize receives.
 */
package com.selrofen.networking

import java.util.ArrayList
import java.util.concurrent.TimeUnit

import okhttp3.Interceptor

data class NetworkConfiguration @JvmOverloads constructor(val server: Server,

                                val networkCipher: NetworkCipher,

                                val sessionHeaders: SessionHeaders,

                                val interceptors: ArrayList<Interceptor> = java.util.ArrayList(),

                                val networkInterceptors: ArrayList<Interceptor> = java.util.ArrayList(),

                                val connectTimeout: Pair<Long, TimeUnit> = Pair(15, TimeUnit.SECONDS),

                                val readTimeout: Pair<Long, TimeUnit> = Pair(15, TimeUnit.SECONDS),

                                val writeTimeout: Pair<Long, TimeUnit> = Pair(15, TimeUnit.SECONDS))
