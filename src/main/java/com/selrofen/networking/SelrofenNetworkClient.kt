/*
 * Builds the OkHttp and Retrofit clients that talk to the configured server, and keeps them and an
 * optional SOCKS proxy in step with the latest NetworkConfiguration. initialize must run first,
 * because newHttpClient, convertRequestToJson and performRequest read the lateinit config and
 * trust managers. On each initialize, calls on the old client are cancelled, the config is stored,
 * and the trust managers are rebuilt. The Psiphon or Warp proxy is then started, replaced or shut
 * down before the new client is built, so the client picks up the proxy's SOCKS address.
 * isInProgress and cancelRequests look at the current client's dispatcher and match calls by URL
 * substring.
 */
package com.selrofen.networking

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.selrofen.networking.converter.ContactFinderResponseDeserializer
import com.selrofen.networking.converter.ContactFinderTargetsSerializer
import com.selrofen.networking.converter.DirectorySearchResponseDeserializer
import com.selrofen.networking.converter.GetSelfDevicesResponseDeserializer
import com.selrofen.networking.converter.GetUserInfoAppsSerializer
import com.selrofen.networking.converter.GetUserInfoResponseDeserializer
import com.selrofen.networking.converter.InviteProUsersResponseDeserializer
import com.selrofen.networking.converter.SelrofenConverterFactory
import com.selrofen.networking.converter.SelrofenRequestConverter
import com.selrofen.networking.interceptors.DebugInterceptor
import com.selrofen.networking.interceptors.ProxyStatusInterceptor
import com.selrofen.networking.interceptors.UserAgentInterceptor
import com.selrofen.networking.model.ContactFinderResponse
import com.selrofen.networking.model.ContactFinderTargets
import com.selrofen.networking.model.DirectorySearchResponse
import com.selrofen.networking.model.GetSelfDevicesResponse
import com.selrofen.networking.model.GetUserInfoApps
import com.selrofen.networking.model.GetUserInfoResponse
import com.selrofen.networking.model.InviteProUsersResponse
import com.selrofen.networking.model.SelrofenRequest
import com.selrofen.networking.proxy.PsiphonProxy
import com.selrofen.networking.proxy.WarpProxy
import com.selrofen.networking.proxy.SelrofenProxy
import com.selrofen.networking.socks.SocksDNS
import com.selrofen.networking.socks.SocksSocketFactory
import com.selrofen.networking.ssl.SelrofenTrustManager
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import okhttp3.CipherSuite
import okhttp3.ConnectionSpec
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.tls.OkHostnameVerifier
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.adapter.rxjava3.RxJava3CallAdapterFactory
import timber.log.Timber

/**
 * Handles all network operations related to the Selrofen platform
 */
class SelrofenNetworkClient(private val context: Context) : NetworkClient {
    companion object {
        /**
         * Only initializePlainRestApi uses this fixed timeout; clients from newHttpClient take
         * their timeouts from config instead.
         */
        const val DEFAULT_TIMEOUT_SECONDS = 15L

        /**
         * Both clients narrow MODERN_TLS to just these two suites, so a connection only succeeds
         * if the server negotiates one of them.
         */
        private val SUPPORTED_CIPHER_SUITES = listOf(
            CipherSuite.TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,
            CipherSuite.TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384
        )
    }

    // Local vars
    override lateinit var config: NetworkConfiguration
    /**
     * Replaced on every initialize; isInProgress, cancelRequests and initialize check
     * isInitialized before touching it, since reading it earlier throws.
     */
    override lateinit var httpClient: OkHttpClient
    override lateinit var retrofitClient: Retrofit
        private set
    override val networkMonitor: NetworkStatusMonitor = SelrofenNetworkMonitor(context)

    /**
     * Shared by both client builders, which read its SOCKS address; only the start/update helpers
     * and shutdownProxy change it.
     */
    override var proxy: SelrofenProxy? = null
        private set
    /**
     * Built with an empty certificate list, as opposed to pinnedCertTrustManager, which gets the
     * server's certificates.
     */
    override lateinit var systemCertTrustManager: SelrofenTrustManager
        private set
    override lateinit var pinnedCertTrustManager: SelrofenTrustManager
        private set
    override lateinit var selrofenRestAPI: SelrofenRestAPI
        private set
    override lateinit var selrofenPlainRestApi: SelrofenPlainRestApi
        private set
    // region: Network Setup

    init {
        Timber.i("Initializing SelrofenNetworkClient")
    }

    /**
     * Because most requests are JSON, we initialize this gson object with ability to convert objects to JSON.
     * The `excludeFieldsWithoutExposeAnnotation` method allows gson to exclude fields that aren't annotated with `@Expose`
     */
    private val gson: Gson by lazy {
        // Request types such as ContactFinderTargets get serializers, and response types get
        // deserializers. Being lazy, it is created on the first call to initialize,
        // initializePlainRestApi or convertRequestToJson.
        GsonBuilder()
            .excludeFieldsWithoutExposeAnnotation()
            .registerTypeAdapter(ContactFinderTargets::class.java, ContactFinderTargetsSerializer())
            .registerTypeAdapter(GetUserInfoApps::class.java, GetUserInfoAppsSerializer())
            .registerTypeAdapter(ContactFinderResponse::class.java, ContactFinderResponseDeserializer())
            .registerTypeAdapter(DirectorySearchResponse::class.java, DirectorySearchResponseDeserializer())
            .registerTypeAdapter(InviteProUsersResponse::class.java, InviteProUsersResponseDeserializer())
            .registerTypeAdapter(GetUserInfoResponse::class.java, GetUserInfoResponseDeserializer())
            .registerTypeAdapter(GetSelfDevicesResponse::class.java, GetSelfDevicesResponseDeserializer())
            .create()
    }

    /**
     * Used to compare Psiphon configs as parsed JSON trees, so differences only in whitespace or
     * key order do not force a proxy restart.
     */
    private val jsonParser = JsonParser()

    override fun initialize(networkConfiguration: NetworkConfiguration) {
        Timber.i("Initializing network client")
        Timber.d("Configuration: $networkConfiguration")


        // Cancel pending requests
        if (this::httpClient.isInitialized) {
            Timber.e("Cancelling pending requests on old client")
            // Runs before config is replaced, so it cancels the calls still on the client built
            // from the previous configuration.
            cancelRequests()
        }

        config = networkConfiguration

        val server = config.server

        // Certs
        systemCertTrustManager = SelrofenTrustManager(context, emptyList(), true)
        // Built from the current server's certificates; newHttpClient picks this one when
        // useCertPinning is true.
        pinnedCertTrustManager = SelrofenTrustManager(context, server.certificates, true)

        // Proxy
        if (server.proxyConfig == null) {
            // The proxy must be settled before newHttpClient runs, because the client reads
            // proxy's SOCKS address at build time. A proxyConfig of any other type leaves the
            // current proxy untouched.
            shutdownProxy()
        } else if (server.proxyConfig is PsiphonConfig) {
            startOrUpdatePsiphonProxy(server.proxyConfig)
        } else if (server.proxyConfig is WarpConfig) {
            startOrUpdateWarpProxy(server.proxyConfig)
        }

        // HTTP Client
        httpClient = newHttpClient(useCertPinning = true)
        // Calls are subscribed on the RxJava io scheduler. The converter gets the session headers
        // and network cipher from the config just stored, so requests are converted with this
        // initialize's values.
        retrofitClient = Retrofit.Builder()
            .baseUrl(server.baseURL)
            .client(httpClient)
            .addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
            .addConverterFactory(SelrofenConverterFactory.create(gson, config.sessionHeaders, config.networkCipher))
            .build()
        // selrofenRestAPI is recreated on each initialize; references taken from an earlier call keep
        // using the old client.
        selrofenRestAPI = retrofitClient.create(SelrofenRestAPI::class.java)
    }

    /**
     * Builds a separate client that needs only the given server, not config. It has its own pinned
     * trust manager, the fixed 15-second timeouts and none of the configured interceptors. A proxy
     * started by an earlier initialize is reused.
     */
    override fun initializePlainRestApi(server: Server) {
        Timber.i("Initializing plain rest api")

        // Create new http client
        val httpClientBuilder = OkHttpClient.Builder()

        // certs
        val certTrustManager = SelrofenTrustManager(context, server.certificates, true)
        httpClientBuilder.hostnameVerifier(OkHostnameVerifier())
        // Pins against the given server's base URL, not config.server, so it works even if
        // initialize has never run.
        httpClientBuilder.certificatePinner(certTrustManager.pinCertificates(server.baseURL))
        httpClientBuilder.sslSocketFactory(certTrustManager.socketFactory, certTrustManager)

        // proxy
        val socksProxyAddress = proxy?.getSocksProxy()?.address()
        // The SOCKS socket factory and SocksDNS are attached only when a proxy exists and reports
        // a SOCKS address; otherwise connections go direct.
        if (socksProxyAddress != null) {
            Timber.d("Attaching proxy server to the new plain rest api")
            httpClientBuilder.dns(SocksDNS())
            httpClientBuilder.socketFactory(SocksSocketFactory(socksProxyAddress))
        }

        // Protocol / Cipher
        httpClientBuilder.protocols(listOf(Protocol.HTTP_1_1))
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).cipherSuites(*SUPPORTED_CIPHER_SUITES.toTypedArray()).build()
        httpClientBuilder.connectionSpecs(listOf(spec))

        // Timeouts
        httpClientBuilder.connectTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        httpClientBuilder.readTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
        httpClientBuilder.writeTimeout(DEFAULT_TIMEOUT_SECONDS, TimeUnit.SECONDS)

        // interceptors
        if (server.debugMode) {
            Timber.d("Attaching debug network interceptors")
            httpClientBuilder.networkInterceptors().add(DebugInterceptor())
        }

        val plainHttpClient = httpClientBuilder.build()

        // Plain Rest Api Client / Retrofit
        val plainRetrofitClient = Retrofit.Builder().apply {
            baseUrl(server.baseURL)
            client(plainHttpClient)
            addCallAdapterFactory(RxJava3CallAdapterFactory.createWithScheduler(Schedulers.io()))
            // The isInitialized check lets this run before initialize, in which case the converter
            // gets null session headers. Unlike the main client, no network cipher is passed.
            addConverterFactory(SelrofenConverterFactory.create(gson, if (this@SelrofenNetworkClient::config.isInitialized) config.sessionHeaders else null))
        }.build()
        selrofenPlainRestApi = plainRetrofitClient.create(SelrofenPlainRestApi::class.java)
    }

    /**
     * Needs initialize to have set config and both trust managers first. Otherwise the lateinit
     * reads throw.
     */
    override fun newHttpClient(useCertPinning: Boolean, userAgent: String?): OkHttpClient {
        // Create new http client
        val httpClientBuilder = OkHttpClient.Builder()

        // certs
        val certTrustManager = if (useCertPinning) pinnedCertTrustManager else systemCertTrustManager
        httpClientBuilder.hostnameVerifier(OkHostnameVerifier())
        // Pinning always targets config.server.baseURL, whichever trust manager was chosen above.
        httpClientBuilder.certificatePinner(certTrustManager.pinCertificates(config.server.baseURL))
        httpClientBuilder.sslSocketFactory(certTrustManager.socketFactory, certTrustManager)

        // Proxy
        val socksProxyAddress = proxy?.getSocksProxy()?.address()
        if (socksProxyAddress != null) {
            httpClientBuilder.dns(SocksDNS())
            httpClientBuilder.socketFactory(SocksSocketFactory(socksProxyAddress))
        }

        // Protocol / Cipher
        httpClientBuilder.protocols(listOf(Protocol.HTTP_1_1))
        val spec = ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).cipherSuites(*SUPPORTED_CIPHER_SUITES.toTypedArray()).build()
        httpClientBuilder.connectionSpecs(listOf(spec))

        // Timeouts
        httpClientBuilder.connectTimeout(config.connectTimeout.first.toLong(), config.connectTimeout.second)
        // Each timeout is an (amount, unit) pair; for example, a pair of 30 and SECONDS gives a
        // 30-second read timeout.
        httpClientBuilder.readTimeout(config.readTimeout.first.toLong(), config.readTimeout.second)
        httpClientBuilder.writeTimeout(config.writeTimeout.first.toLong(), config.writeTimeout.second)

        // interceptors
        config.interceptors.forEach { interceptor -> httpClientBuilder.interceptors().add(interceptor) }
        // Application interceptors run in the order added: configured ones, then the Warp status
        // interceptor, then the user agent one. Network interceptors run as configured ones, then
        // DebugInterceptor.
        config.networkInterceptors.forEach { interceptor -> httpClientBuilder.networkInterceptors().add(interceptor) }
        if (proxy is WarpProxy) {
            // The explicit cast is needed because proxy is a mutable property, so Kotlin cannot
            // smart-cast it after the is check.
            httpClientBuilder.interceptors().add(ProxyStatusInterceptor(proxy as WarpProxy))
        }
        if (config.server.debugMode) {
            httpClientBuilder.networkInterceptors().add(DebugInterceptor())
        }
        // Add the UserAgentInterceptor only when a user agent is given
        if (userAgent != null) {
            httpClientBuilder.interceptors().add(UserAgentInterceptor(userAgent))
        }

        return httpClientBuilder.build()
    }

    override fun <T: SelrofenRequest> convertRequestToJson(jsonObject: T, cls: Class<T>, addSessionHeaders: Boolean): String {
        // Convert object to Json string
        var json = gson.toJson(jsonObject, cls)
        if (addSessionHeaders) {
            // Manually add session header fields into json
            val jsonObj = JSONObject(json)
            jsonObj.put("uname", config.sessionHeaders.userID)
            jsonObj.put("appid", config.sessionHeaders.appID)
            jsonObj.put("devid", config.sessionHeaders.deviceID)
            jsonObj.put("ctr", config.sessionHeaders.sessionID)
            json = jsonObj.toString()
        }

        return json
    }
    // endregion

    override fun performRequest(endpoint: String, jsonID: String, jsonSecure: String, file: ByteArray?): Response {
        // Skips Retrofit and the converter factory. The body comes straight from
        // SelrofenRequestConverter, and the URL is base URL + MESSAGING path + "/" + endpoint, so
        // for endpoint "send" the path ends in "/send".
        Timber.i("Performing manual network request for endpoint: $endpoint")
        val requestBody = SelrofenRequestConverter.generateRequestBody(jsonID, jsonSecure, file)
        val request = Request.Builder()
            .url(config.server.baseURL + SelrofenRestService.MESSAGING.path + "/" + endpoint)
            .post(requestBody)
            .build()

        // execute() blocks the calling thread until the response arrives, so this must not run on
        // Android's main thread. The caller receives the open Response and must close it.
        return httpClient.newCall(request).execute()
    }

    /**
     * A null endpoint means "is anything queued or running at all". Otherwise a call matches when
     * its full URL contains endpoint.endpoint as a substring, so a short endpoint string can match
     * URLs of other endpoints too.
     */
    override fun isInProgress(endpoint: SelrofenRestEndpoint?): Boolean {
        // Make sure client is initialized or it'll throw uninitialized property accessed
        if (!this::httpClient.isInitialized) return false


        // The loops do not stop at the first match; the result is the same, since found is only
        // ever set to true.
        var found = false
        if (endpoint != null) {
            // Find queued calls
            httpClient.dispatcher().queuedCalls().forEach { call ->
                if (call.request().url().toString().contains(endpoint.endpoint)) {
                    found = true
                }
            }
            // Find running calls
            httpClient.dispatcher().runningCalls().forEach { call ->
                if (call.request().url().toString().contains(endpoint.endpoint)) {
                    found = true
                }
            }
        } else {
            //  No end point if is passed in
            if ((httpClient.dispatcher().runningCalls().size > 0) || (httpClient.dispatcher().queuedCalls().size > 0)) {
                found = true
            }
        }

        return found
    }

    /**
     * Passes no exclusions, so a null endpoint cancels every queued and running call.
     */
    override fun cancelRequests(endpoint: SelrofenRestEndpoint?) = cancelRequests(endpoint, emptyList())

    /**
     * Exclusions apply only when endpoint is null; with a specific endpoint, only calls whose URL
     * contains it are cancelled, and excludedEndpoints is ignored.
     */
    override fun cancelRequests(endpoint: SelrofenRestEndpoint?, excludedEndpoints: List<SelrofenRestEndpoint>) {
        // Make sure client is initialized or it'll throw uninitialized property accessed
        if (!this::httpClient.isInitialized) return

        Timber.i("Cancelling network requests for endpoint: ${endpoint ?: "all"}")
        if (endpoint == null) {
            // Cancel all but the excluded endpoints
            val excluded = { call: okhttp3.Call -> excludedEndpoints.any { call.request().url().toString().contains(it.endpoint) } }
            // A call is kept if its URL contains any excluded endpoint string; queued calls are
            // cancelled before running ones.
            for (call in httpClient.dispatcher().queuedCalls().filterNot(excluded)) {
                Timber.e("Cancelling queued network call for ${call.request().url().encodedPath()}")
                call.cancel()
            }
            for (call in httpClient.dispatcher().runningCalls().filterNot(excluded)) {
                Timber.e("Cancelling running network call for ${call.request().url().encodedPath()}")
                call.cancel()
            }
        } else {
            // Cancel calls that match endpoint
            for (call in httpClient.dispatcher().queuedCalls()) {
                if (call.request().url().toString().contains(endpoint.endpoint)) {
                    Timber.e("Cancelling queued network call for ${call.request().url().encodedPath()}")
                    call.cancel()
                }
            }
            for (call in httpClient.dispatcher().runningCalls()) {
                if (call.request().url().toString().contains(endpoint.endpoint)) {
                    Timber.e("Cancelling running network call for ${call.request().url().encodedPath()}")
                    call.cancel()
                }
            }
        }
    }

    // region: Proxy
    /**
     * Creates and initializes or updates psiphon proxy if we need to
     * Restart or replace proxy in these cases:
     * - the proxy is of wrong type, we must shutdown and start the right type
     * - the proxy is uninitialized, we should start it up and populate local var
     * - the the proxy is initialized, but the config json has changed, we should update
     */
    private fun startOrUpdatePsiphonProxy(config: PsiphonConfig) {
        // After the wrong-type shutdown below, proxy is either null or a PsiphonProxy, so one of
        // the next two branches always applies.
        Timber.i("Starting or updating psiphon proxy")
        if (proxy != null && proxy !is PsiphonProxy) {
            Timber.w("Existing non-psiphon proxy was already running, shutting it down")
            shutdownProxy()
        }

        // Start or update psiphon proxy
        if (proxy == null) {
            Timber.i("Creating new psiphon proxy")
            proxy = PsiphonProxy(context, config.config, config.debugMode)
        } else if (proxy is PsiphonProxy) {
            val psiphonProxy = proxy as PsiphonProxy

            // Restart Psiphon Proxy if it has changed
            if (jsonParser.parse(psiphonProxy.config) != jsonParser.parse(config.config)) {
                // The old proxy is deallocated before the replacement is created, so the two are
                // never held at the same time.
                Timber.i("Deallocating old psiphon proxy because config changed")
                proxy?.deallocate()
                Timber.i("Starting up new psiphon proxy after config changed")
                proxy = PsiphonProxy(context, config.config, config.debugMode)
            } else {
                Timber.i("Skipping psiphon proxy init because config hasn't changed")
            }
        } else {
            // We should never hit this
            Timber.e("Unable to start psiphon proxy because existing proxy is still initialized")
        }
    }

    /**
     * Creates and initializes or updates the warp proxy if we need to
     * Restart or replace proxy in these cases:
     * - the proxy is of wrong type, we must shutdown and start the right type
     * - the proxy is uninitialized, we should start it up and populate local var
     * - the proxy is initialized, but the registration json has changed, we should update
     */
    private fun startOrUpdateWarpProxy(config: WarpConfig) {
        // Same steps as the Psiphon helper, but the registration JSON is compared as a plain
        // string, so any textual difference triggers a restart.
        Timber.i("Starting or updating warp proxy")
        if (proxy != null && proxy !is WarpProxy) {
            Timber.w("Existing non-warp proxy was already running, shutting it down")
            shutdownProxy()
        }

        // this.config is needed because the parameter named config shadows the property. Debug
        // mode comes from the server settings, which initialize stores before calling this.
        val debugMode = this.config.server.debugMode

        // Start or update warp proxy
        if (proxy == null) {
            Timber.i("Creating new warp proxy")
            proxy = WarpProxy(context, networkMonitor, config.registrationJson, config.helper, debugMode)
        } else if (proxy is WarpProxy) {
            // Restart Warp Proxy if it has changed
            if ((proxy as WarpProxy).config != config.registrationJson) {
                // The old Warp proxy is deallocated before the new one is built; the next
                // newHttpClient then attaches a ProxyStatusInterceptor for the new instance.
                Timber.i("Deallocating old warp proxy because config changed")
                proxy?.deallocate()
                Timber.i("Starting up new warp proxy after config changed")
                proxy = WarpProxy(context, networkMonitor, config.registrationJson, config.helper, debugMode)
            }
        }
    }

    /**
     * Does nothing if no proxy is running, and clearing the field afterwards makes later client
     * builds connect without SOCKS.
     */
    private fun shutdownProxy() {
        Timber.i("Shutting down existing proxy if initialized")
        proxy?.deallocate()
        proxy = null
    }
    // endregion
}
