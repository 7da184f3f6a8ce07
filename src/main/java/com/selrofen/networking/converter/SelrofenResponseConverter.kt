/*
 * Builds the value of type T from an HTTP body in a fixed order: read all the bytes, pick the JSON
 * text, parse it with the type adapter, check that nothing follows the JSON, then check the
 * apiCode for a fixed set of endpoints. A body of at most two bytes skips the cipher and is
 * treated as a bare numeric code, wrapped in a one-field JSON object. Longer bodies are decoded as
 * UTF-8, and are deciphered for the call's endpoint first when a cipher was supplied.
 */
package com.selrofen.networking.converter

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonToken
import com.selrofen.networking.NetworkCipher
import com.selrofen.networking.SelrofenAPIException
import com.selrofen.networking.SelrofenRestEndpoint
import com.selrofen.networking.model.SelrofenResponse
import okhttp3.MediaType
import okhttp3.ResponseBody
import retrofit2.Converter
import timber.log.Timber

/**
 * Turns a response body into T, deciphering it when a cipher is set, and throws SelrofenAPIException
 * when one of the listed endpoints reports a nonzero apiCode.
 */
public class SelrofenResponseConverter<T>(
    private val cipher: NetworkCipher?,
    private val gson: Gson,
    private val typeAdapter: TypeAdapter<T>,
    private val endpoint: SelrofenRestEndpoint
) : Converter<ResponseBody, T> {
    companion object {
        private val MEDIA_TYPE_PLAIN_TEXT = MediaType.parse("text/plain")
    }

    override fun convert(response: ResponseBody): T {
        val rawBytes = response.bytes() ?: run {
            response.close()
            throw IllegalStateException("Response has no data")
        }

        // For example, a body of "7" becomes {"apiCode": 7} and "12" becomes {"apiCode": 12}. A
        // zero-length body, or non-digit bytes such as "{}", make toInt throw
        // NumberFormatException.
        val data =
            if (rawBytes.size <= 2) {
                // Server returned an error code - so we need to create a fake response object with the appropriate apiCode
                val code = String(rawBytes).toInt()
                Timber.d("Server returned apiCode: $code")
                "{\"apiCode\": $code}"
            } else if (cipher == null) {
                String(rawBytes)
            } else {
                String(cipher.decipher(endpoint, rawBytes))
            }

        // The chosen text is wrapped in a new body so Gson can read it as a character stream.
        // Because the media type names no charset, the string is encoded as UTF-8.
        val body = ResponseBody.create(MEDIA_TYPE_PLAIN_TEXT, data)

        val jsonReader = gson.newJsonReader(body.charStream())

        val result = typeAdapter.read(jsonReader)
        body.close()

        // The adapter reads one JSON value, so anything after it, such as a second object, fails
        // the whole conversion.
        if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
            throw IllegalStateException("Unable to consume entire JSON response")
        }

        // If result is a SelrofenResponse - check for errors
        val throwExceptionForKnownEndpoints = when (endpoint) {
            // Only these endpoints turn a nonzero apiCode into an exception. Every other endpoint
            // gets its parsed result back as is, error code included.
            SelrofenRestEndpoint.IS_EMAIL_VERIFIED,
            SelrofenRestEndpoint.ADD_DEVICE,
            SelrofenRestEndpoint.ATO_UPDATE,
            SelrofenRestEndpoint.CHECK_ACCOUNT,
            SelrofenRestEndpoint.CONFIRM_EXTERNAL_ID_CONNECTION,
            SelrofenRestEndpoint.CREATE_ACCOUNT,
            SelrofenRestEndpoint.CREATE_PRO_NETWORK,
            SelrofenRestEndpoint.DO_SSO_LOGOUT,
            SelrofenRestEndpoint.GET_ADMIN_CONSOLE_TOKEN,
            SelrofenRestEndpoint.GET_APP_CONFIG,
            SelrofenRestEndpoint.GET_CALL_STATUS,
            SelrofenRestEndpoint.GET_NETWORK_CONFIG,
            SelrofenRestEndpoint.GET_OPEN_ID_CONNECT_INFO,
            SelrofenRestEndpoint.GET_QUICK_RESPONSES,
            SelrofenRestEndpoint.GET_SELF_DEVICES,
            SelrofenRestEndpoint.GET_USER_INFO,
            SelrofenRestEndpoint.ID_CONNECT_OPT_OUT,
            SelrofenRestEndpoint.MANAGE_EXTERNAL_ID_CONNECTION,
            SelrofenRestEndpoint.PROVISION_SSO_USER,
            SelrofenRestEndpoint.PUSH_NEW_DEVICE,
            SelrofenRestEndpoint.RESET_ACCOUNT,
            SelrofenRestEndpoint.START_CALL,
            SelrofenRestEndpoint.SUSPEND_DEVICE,
            SelrofenRestEndpoint.TERMINATE_ACCOUNT ->  true
            else -> false
        }

        Timber.d("Throwing exception: $throwExceptionForKnownEndpoints")

        if (throwExceptionForKnownEndpoints && result is SelrofenResponse) {
            with(result as SelrofenResponse) {
                // Zero is the only code that passes. For example, a body of "5" on GET_USER_INFO,
                // parsed into a SelrofenResponse, throws SelrofenAPIException(5).
                if (apiCode != 0) {
                    Timber.e("Server returned error code: $apiCode")
                    throw SelrofenAPIException(apiCode)
                }

            }
        }

        return result
    }
}
