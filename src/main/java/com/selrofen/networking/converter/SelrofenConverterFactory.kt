package com.selrofen.networking.converter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selrofen.networking.NetworkCipher
import com.selrofen.networking.SessionHeaders
import com.selrofen.networking.SelrofenRestEndpoint
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type
import java.util.NoSuchElementException

/**
 * Custom Serializer to handle Selrofen Pro encryption before passing it to Retrofit.
 */
class SelrofenConverterFactory private constructor(
    private val gson: Gson,
    private val sessionHeaders: SessionHeaders?,
    private val cipher: NetworkCipher? = null) : Converter.Factory() {

    companion object {

        /**
         * Create a new [SelrofenConverterFactory] instance.
         * @param gson Gson to serialize/deserialize JSON
         * @param sessionHeaders Network session headers for the current user
         * @param cipher Encryption provider for Selrofen Pro server requests
         */
        fun create(gson: Gson, sessionHeaders: SessionHeaders?, cipher: NetworkCipher? = null): SelrofenConverterFactory {
            return SelrofenConverterFactory(gson, sessionHeaders, cipher)
        }

    }

    /**
     * Never returns null, so Retrofit never falls through to a later converter factory for request
     * bodies.
     */
    override fun requestBodyConverter(type: Type, parameterAnnotations: Array<out Annotation>, methodAnnotations: Array<out Annotation>, retrofit: Retrofit): Converter<*, RequestBody>? {
        val requestEndpoint = getSelrofenEndpoint(type)
        val gsonAdapter = gson.getAdapter(TypeToken.get(type))
        return SelrofenRequestConverter(cipher, sessionHeaders, gson, gsonAdapter, requestEndpoint)
    }

    /**
     * Response conversion needs no session headers. Like the request side it never returns null,
     * and it throws for unmapped types.
     */
    override fun responseBodyConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<ResponseBody, *>? {
        val responseEndpoint = getSelrofenEndpoint(type)
        val gsonAdapter = gson.getAdapter(TypeToken.get(type))
        return SelrofenResponseConverter(cipher, gson, gsonAdapter, responseEndpoint)
    }


    /**
     * Determine the endpoint based on the request or response class type
     */
    private fun getSelrofenEndpoint(type: Type): SelrofenRestEndpoint {
        for (endpoint in SelrofenRestEndpoint.values()) {
            // For a plain Class, toString() is "class com.example.Foo", so the text after the first
            // space is the fully qualified name that is compared with the endpoint's class names.
            val classType = type.toString().substringAfter(" ")
            // The first endpoint whose request or response class matches wins.
            if (endpoint.requestClass == classType || endpoint.responseClass == classType) {
                return endpoint
            }
        }
        // Thrown when no SelrofenRestEndpoint lists this type.
        throw NoSuchElementException("Array contains no element matching the predicate.")
    }

}
