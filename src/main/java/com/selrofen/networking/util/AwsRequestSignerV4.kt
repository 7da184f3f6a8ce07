/*
 * Computes AWS Signature Version 4 headers. generateHeaders is meant to be called first so that
 * its x-amz-date and x-amz-content-sha256 are on the request. signRequest then builds the
 * canonical request and the string to sign, and derives a date-scoped HMAC key from the secret.
 * The same payload hash has to go to both calls, since it is both a signed header and the last
 * line of the canonical request.
 */
package com.selrofen.networking.util

import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.Headers
import okhttp3.Request

/**
 * AWS Signature Version 4 for S3 requests. generateHeaders stamps the request time and payload hash
 * (x-amz-date, x-amz-content-sha256); signRequest signs every header of the request plus host and
 * adds the Authorization header. A null region signs for AWS_REGION_DEFAULT.
 */
class AwsRequestSignerV4(
    private val endpoint: String,
    private val apiKey: String,
    private val secretKey: String,
    region: String?
) : AwsRequestSigner {

    /**
     * An empty region is treated like null, so "" also signs for the default region.
     */
    private val region: String = if (region.isNullOrEmpty()) AwsRequestSigner.AWS_REGION_DEFAULT else region

    companion object {
        private const val ALGORITHM = "AWS4-HMAC-SHA256"
        private const val HEADER_DATE = "x-amz-date"
        private const val HEADER_CONTENT_SHA256 = "x-amz-content-sha256"
        private const val HEADER_AUTHORIZATION = "Authorization"
        private const val HEADER_CONTENT_TYPE = "Content-Type"
    }

    /**
     * A new formatter is made per call because SimpleDateFormat is not thread-safe. Using UTC with
     * a literal Z yields a fixed 16-character yyyyMMddTHHmmssZ value.
     */
    private fun timestamp(date: Date): String = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }
        .format(date)

    override fun generateHeaders(payloadHash: String, contentType: String?): Headers {
        val builder = Headers.Builder()
            .add(HEADER_DATE, timestamp(Date()))
            .add(HEADER_CONTENT_SHA256, payloadHash)
        if (contentType != null) builder.add(HEADER_CONTENT_TYPE, contentType)
        return builder.build()
    }

    override fun signRequest(request: Request, payloadHash: String): Request {
        val url = request.url()
        // Reuses the time stamped by generateHeaders so the signed time matches the header. Only
        // when that header is absent is the current time taken, and it is then set on the request
        // below.
        val amzDate = request.header(HEADER_DATE) ?: timestamp(Date())
        // The first eight characters are the yyyyMMdd day used in the credential scope and the
        // first key step.
        val dateStamp = amzDate.substring(0, 8)

        // Canonical headers: host plus every header already on the request, lower-case and sorted.
        val host = if (url.port() == okhttp3.HttpUrl.defaultPort(url.scheme())) url.host() else "${url.host()}:${url.port()}"
        // A sorted map gives the lexicographic header order the canonical form needs, and
        // duplicate names collapse into one key.
        val headerMap = sortedMapOf<String, String>()
        headerMap["host"] = host
        headerMap[HEADER_DATE] = amzDate
        for (name in request.headers().names()) {
            // Repeated headers are trimmed and joined with commas. A request header named host or
            // x-amz-date overwrites the value set above.
            headerMap[name.toLowerCase(Locale.US)] = request.headers(name).joinToString(",") { it.trim() }
        }
        // Names are joined with semicolons in the same sorted order, for example
        // host;x-amz-content-sha256;x-amz-date.
        val signedHeaders = headerMap.keys.joinToString(";")
        val canonicalHeaders = headerMap.entries.joinToString("") { "${it.key}:${it.value}\n" }

        // Each query name and value is encoded, then the pairs are sorted by name and then by
        // value. A parameter with no value gets an empty one, as in a=&b=1.
        val canonicalQuery = (0 until url.querySize())
            .map { encode(url.queryParameterName(it)) to encode(url.queryParameterValue(it) ?: "") }
            .sortedWith(compareBy({ it.first }, { it.second }))
            .joinToString("&") { "${it.first}=${it.second}" }

        // canonicalHeaders already ends with its own newline, so joining with newline leaves a
        // blank line before signedHeaders.
        val canonicalRequest = listOf(
            request.method(),
            url.encodedPath(),
            canonicalQuery,
            canonicalHeaders,
            signedHeaders,
            payloadHash
        ).joinToString("\n")

        // The scope binds the signature to the day, region and service, and it is repeated in the
        // Credential part of Authorization.
        val scope = "$dateStamp/$region/${AwsRequestSigner.AWS_SERVICE}/aws4_request"
        val stringToSign = listOf(ALGORITHM, amzDate, scope, hex(sha256(canonicalRequest.toByteArray(Charsets.UTF_8))))
            .joinToString("\n")

        // The signing key is a chain of HMACs over date, region, service and the fixed terminator,
        // with each step keyed by the previous result.
        var key = hmac("AWS4$secretKey".toByteArray(Charsets.UTF_8), dateStamp)
        key = hmac(key, region)
        key = hmac(key, AwsRequestSigner.AWS_SERVICE)
        key = hmac(key, "aws4_request")
        val signature = hex(hmac(key, stringToSign))

        // header() replaces any existing Authorization or x-amz-date value instead of adding a
        // second one.
        val authorization = "$ALGORITHM Credential=$apiKey/$scope, SignedHeaders=$signedHeaders, Signature=$signature"
        return request.newBuilder()
            .header(HEADER_DATE, amzDate)
            .header(HEADER_AUTHORIZATION, authorization)
            .build()
    }

    /**
     * URLEncoder does form encoding, so + becomes %20, * becomes %2A and %7E goes back to ~,
     * matching RFC 3986 percent-encoding.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")

    private fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)

    private fun hmac(key: ByteArray, data: String): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            init(SecretKeySpec(key, "HmacSHA256"))
            doFinal(data.toByteArray(Charsets.UTF_8))
        }

    /**
     * Writes lower-case hex with two digits per byte, used for both the canonical-request hash and
     * the signature.
     */
    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
