/*
 * Converts SelrofenRequest objects into OkHttp request bodies for Retrofit. convert first fills
 * the session fields on session requests from SessionHeaders. It then serializes the object
 * through the Gson TypeAdapter into a UTF-8 string. With a cipher, the string goes to
 * NetworkCipher and the result is posted alongside the cipher's JSON ID as form or multipart
 * fields; with no cipher, the JSON is sent as is. Multipart is used when the request carries a
 * file or asks for it, and the file goes in a part named blob.
 */
package com.selrofen.networking.converter

import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.selrofen.networking.NetworkCipher
import com.selrofen.networking.SessionHeaders
import com.selrofen.networking.SelrofenRestEndpoint
import com.selrofen.networking.model.SelrofenRequest
import com.selrofen.networking.model.SelrofenSessionRequest
import okhttp3.FormBody
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.Buffer
import retrofit2.Converter
import timber.log.Timber
import java.io.OutputStreamWriter
import java.nio.charset.Charset

class SelrofenRequestConverter<T>(private val cipher: NetworkCipher? = null,
                               private val sessionHeaders: SessionHeaders?,
                               private val gson: Gson,
                               private val typeAdapter: TypeAdapter<T>,
                               private val endpoint: SelrofenRestEndpoint) : Converter<T, RequestBody> {

    companion object {
        private const val PARAM_JSON_ID = "json_id"
        private const val PARAM_JSON_SECURE = "json_secure"
        private const val HEADER_CONTENT_DISPOSITION = "Content-Disposition"
        private const val HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding"

        private val CHARSET_UTF_8 = Charset.forName("UTF-8")
        private val MEDIA_TYPE_APPLICATION_JSON = MediaType.parse("application/json")
        private val MEDIA_TYPE_PLAIN_TEXT = MediaType.parse("text/plain")
        private val MEDIA_TYPE_OCTET_STREAM = MediaType.parse("application/octet-stream")

        /**
         * Uses the default json_id and json_secure field names and never forces multipart, so the
         * body is multipart only when file is non-null.
         */
        fun generateRequestBody(jsonID: String, jsonSecure: String, file: ByteArray? = null): RequestBody {
            return generateRequestBody(
                PARAM_JSON_ID,
                jsonID,
                PARAM_JSON_SECURE,
                jsonSecure,
                file
            )
        }

        fun generateRequestBody(cipher: NetworkCipher, endpoint: SelrofenRestEndpoint, json: String, file: ByteArray? = null, forceMultiPart: Boolean = false): RequestBody {
            // DIRECTORY_SEARCH and DIRECTORY_INDEX post their fields as id and encrypted; every
            // other endpoint uses json_id and json_secure.
            val jsonIDParam: String = when (endpoint) {
                SelrofenRestEndpoint.DIRECTORY_SEARCH, SelrofenRestEndpoint.DIRECTORY_INDEX -> "id"
                else -> PARAM_JSON_ID
            }
            val jsonSecureParam = when (endpoint) {
                SelrofenRestEndpoint.DIRECTORY_SEARCH, SelrofenRestEndpoint.DIRECTORY_INDEX -> "encrypted"
                else -> PARAM_JSON_SECURE
            }

            // Both the ciphered payload and the JSON ID come from the cipher for this same
            // endpoint.
            val data = cipher.cipher(endpoint, json)
            val jsonID = cipher.getJsonID(endpoint)
            return generateRequestBody(jsonIDParam, jsonID, jsonSecureParam, data, file, forceMultiPart)
        }

        private fun generateRequestBody(jsonIDParam: String, jsonID: String, jsonSecureParam: String, jsonSecure: String, file: ByteArray? = null, forceMultiPart: Boolean = false): RequestBody {
            // For example, a null file with forceMultiPart false gives a URL-encoded form of two
            // fields; either condition set gives a multipart form.
            if (forceMultiPart || file != null) {
                val blobHeaders: Headers = Headers.of(
                    HEADER_CONTENT_DISPOSITION, "form-data; name=\"blob\"; filename=\"null\"",
                    HEADER_CONTENT_TRANSFER_ENCODING, "binary")

                val builder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(jsonIDParam, null, RequestBody.create(MEDIA_TYPE_PLAIN_TEXT, jsonID))
                    .addFormDataPart(jsonSecureParam, null, RequestBody.create(MEDIA_TYPE_PLAIN_TEXT, jsonSecure))

                // When multipart is only forced, the body holds just the two text parts and no
                // blob.
                file?.let {
                    builder.addPart(blobHeaders, RequestBody.create(MEDIA_TYPE_OCTET_STREAM, it))
                }
                return builder.build()
            }
            return FormBody.Builder()
                .add(jsonIDParam, jsonID)
                .add(jsonSecureParam, jsonSecure)
                .build()
        }

        /**
         * Without a cipher the JSON is sent as application/json. In the multipart branch it goes as
         * the json_secure part, followed by the blob part when there is a file.
         */
        private fun generateRawRequestBody(json: String, file: ByteArray? = null, forceMultiPart: Boolean = false): RequestBody {
            // Unlike the ciphered multipart form, this one carries no ID field.
            if (forceMultiPart || file != null) {
                val blobHeaders: Headers = Headers.of(
                    HEADER_CONTENT_DISPOSITION, "form-data; name=\"blob\"; filename=\"null\"",
                    HEADER_CONTENT_TRANSFER_ENCODING, "binary")

                val builder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart(PARAM_JSON_SECURE, null, RequestBody.create(MEDIA_TYPE_APPLICATION_JSON, json))

                file?.let {
                    builder.addPart(blobHeaders, RequestBody.create(MEDIA_TYPE_OCTET_STREAM, it))
                }
                return builder.build()
            }
            return RequestBody.create(MEDIA_TYPE_APPLICATION_JSON, json)

        }
    }


    /**
     * Session fields are filled before serialization so that they end up in the JSON; an empty
     * serialization throws IllegalStateException rather than sending an empty body.
     */
    override fun convert(value: T): RequestBody {
        // Only SelrofenRequest values are accepted. Anything else throws IllegalArgumentException.
        if (value is SelrofenRequest) {
            var request = value
            if (request is SelrofenSessionRequest) {
                Timber.d("Adding session headers to request")
                addSessionHeaders(request)
            }
            val jsonRequest = convertRequest(request)

            if (jsonRequest.isEmpty()) {
                throw IllegalStateException("Unable to convert request data")
            }
            // A non-null cipher selects the encrypted form body; a null cipher falls through to
            // the raw JSON body.
            return cipher?.let {
                generateRequestBody(cipher, endpoint, jsonRequest, request.file, request.useMultiPart)
            } ?: let {
                generateRawRequestBody(jsonRequest, request.file, request.useMultiPart)
            }

        } else {
            throw IllegalArgumentException("Invalid request object")
        }
    }

    /**
     * Overwrites the four session fields on the request; throws IllegalArgumentException when the
     * converter was built without SessionHeaders.
     */
    private fun addSessionHeaders(request: SelrofenSessionRequest) {
        sessionHeaders?.let { session ->
            request.userID = session.userID
            request.appID = session.appID
            request.deviceID = session.deviceID
            request.sessionID = session.sessionID
        } ?: throw IllegalArgumentException("Missing SessionHeaders")
    }

    private fun convertRequest(value: T): String {
        val buffer = Buffer()
        val writer =  gson.newJsonWriter(OutputStreamWriter(buffer.outputStream(), CHARSET_UTF_8))
        // use closes the writer, which flushes the OutputStreamWriter into the buffer; reading
        // before this block ends could miss buffered bytes.
        writer.use {
            typeAdapter.write(writer, value)
        }
        return buffer.readUtf8()
    }
}
