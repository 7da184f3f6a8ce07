package com.selrofen.networking.util

import java.io.UnsupportedEncodingException
import okhttp3.Headers
import okhttp3.Request

interface AwsRequestSigner {

    companion object {
        /**
         * Default region and the service name for S3 request signing.
         */
        const val AWS_REGION_DEFAULT = "us-east-1"
        const val AWS_SERVICE = "s3"
    }

    /**
     * Signs a Request instance for AWS S3 usage and returns a Request
     */
    @Throws(UnsupportedEncodingException::class)
    fun signRequest(request: Request, payloadHash: String): Request

    /**
     * Generate signed request headers given payload hash and content type
     */
    fun generateHeaders(payloadHash: String, contentType: String? = null): Headers
}
