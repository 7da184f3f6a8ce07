/*
 * Checks each response for a one-byte suspension code and posts a matching Event through
 * SelrofenCore; the response itself is passed back whether or not a code is found. The body is
 * rebuilt around its original source before any bytes are peeked, so the bytes buffered by the
 * check are still there when later code reads the body. Registration and login paths are passed
 * through without inspection.
 */
package com.selrofen.networking.interceptors

import com.lanbetro.SelrofenCore
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody
import okio.ByteString

class UserSuspensionMonitor : Interceptor {
    companion object {
        private val USER_SUSPEND_VALUE: ByteString = ByteString.encodeUtf8("3")
        private val DEVICE_SUSPEND_VALUE: ByteString = ByteString.encodeUtf8("4")
    }

    /**
     * This interceptor only ever posts USER_SUSPENDED or DEVICE_SUSPENDED, and always leaves
     * needsDeviceReset false.
     */
    enum class Reason { DEVICE_DELETED, USER_SUSPENDED, DEVICE_SUSPENDED, CHANGE_PASSWORD }
    data class Event(val reason: Reason? = null, val needsDeviceReset: Boolean = false)

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        var response = chain.proceed(request)

        if (response == null) {
            return response
        }

        val responseBody = response.body()
            ?: return response

        // Rebuild the response around the original body's source so the body stays readable downstream
        val source = responseBody.source()
        val newBody = ResponseBody.create(
            responseBody.contentType(),
            responseBody.contentLength(),
            source
        )
        response = response.newBuilder().body(newBody)
            .build()

        val path = request.url().encodedPath()
        if (path.endsWith("registerUser.php") ||
            path.endsWith("registerUserCheck.php") ||
            path.endsWith("doLogin.php")) {
            return response
        }

        // Suspension codes are a single byte long, so longer bodies are not inspected
        if (responseBody.contentLength() > 1 || source.request(2)) {
            // A body is inspected only when its declared length is at most one byte (or -1 when
            // unknown) and two bytes cannot be buffered. For example, "3" posts USER_SUSPENDED,
            // "4" posts DEVICE_SUSPENDED, and any other single byte posts nothing.
            return response
        }

        // Filter based on binary content
        if (source.rangeEquals(0, USER_SUSPEND_VALUE)) {
            SelrofenCore.postEvent(Event(Reason.USER_SUSPENDED))
        } else if (source.rangeEquals(0, DEVICE_SUSPEND_VALUE)) {
            SelrofenCore.postEvent(Event(Reason.DEVICE_SUSPENDED))
        }

        return response
    }
}
