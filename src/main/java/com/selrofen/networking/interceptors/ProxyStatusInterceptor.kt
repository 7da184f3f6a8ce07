/*
 * Before each outgoing request, asks the WarpProxy to restart if it needs to, then forwards the
 * request unchanged.
 */
package com.selrofen.networking.interceptors

import com.selrofen.networking.proxy.WarpProxy
import okhttp3.Interceptor
import okhttp3.Response

class ProxyStatusInterceptor(private val proxy: WarpProxy) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val newRequest = chain.request()
        proxy.restartIfNecessary()
        return chain.proceed(newRequest)
    }
}
