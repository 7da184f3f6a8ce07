package com.selrofen.networking

import com.selrofen.networking.model.SelrofenRequest
import com.selrofen.networking.proxy.SelrofenProxy
import com.selrofen.networking.ssl.SelrofenTrustManager

import okhttp3.OkHttpClient
import okhttp3.Response

import org.json.JSONException

import retrofit2.Retrofit

/**
 * Holds the HTTP stack built from a NetworkConfiguration: the OkHttp client, Retrofit, the two
 * REST APIs and the trust managers.
 */
interface NetworkClient {

    val proxy: SelrofenProxy?

    val httpClient: OkHttpClient

    val retrofitClient: Retrofit

    val selrofenRestAPI: SelrofenRestAPI

    val selrofenPlainRestApi: SelrofenPlainRestApi

    /**
     * This is nullable, unlike systemCertTrustManager, so callers must handle the case where no
     * pinned trust manager exists.
     */
    val pinnedCertTrustManager: SelrofenTrustManager?

    val systemCertTrustManager: SelrofenTrustManager

    val networkMonitor: NetworkStatusMonitor

    val config: NetworkConfiguration

    /**
     * userAgent is optional and defaults to null. useCertPinning chooses whether pinning is
     * applied to the returned client.
     */
    fun newHttpClient(
        useCertPinning: Boolean,
        userAgent: String? = null
    ): OkHttpClient

    /**
     * This needs only a Server, whereas initialize takes the full configuration including the
     * cipher and session headers.
     */
    fun initializePlainRestApi(server: Server)

    fun initialize(networkConfiguration: NetworkConfiguration)

    /**
     * Check if number of active requests for a specified endpoint is greater than 0 [SelrofenRestEndpoint]
     *
     * @param endpoint - specified endpoint to perform query on
     *
     * @return true if requests still active, false if not
     */
    fun isInProgress(endpoint: SelrofenRestEndpoint? = null): Boolean

    /**
     * Cancel all requests for a given endpoint [SelrofenRestEndpoint]. If endpoint is
     * not specified, all requests will be canceled.
     */
    fun cancelRequests(endpoint: SelrofenRestEndpoint? = null)

    /** As [cancelRequests], keeping the requests of [excludedEndpoints] when all are canceled. */
    fun cancelRequests(endpoint: SelrofenRestEndpoint?, excludedEndpoints: List<SelrofenRestEndpoint>)


    /**
     * Convert a [SelrofenRequest] to json
     *
     * @param jsonObject - the [SelrofenRequest] to convert
     * @param cls - the class of the object we are going to use to convert it to json String
     * @param addSessionHeaders - whether session headers are added
     *
     * @return json string representation of object
     */
    @Throws(JSONException::class)
    fun <T: SelrofenRequest> convertRequestToJson(jsonObject : T, cls : Class<T>, addSessionHeaders: Boolean = false ) : String

    /**
     * Perform a network request to a given endpoint and optionally attach a file
     *
     * @param endpoint - the endpoint to perform request on
     * @param jsonID - the json id to send with the request
     * @param jsonSecure - the request body
     * @param file - the file (optional) to attach to request
     *
     * @return the response
     */
    fun performRequest(endpoint: String, jsonID: String, jsonSecure: String,file : ByteArray? = null): Response
}
