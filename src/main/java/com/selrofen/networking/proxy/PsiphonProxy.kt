/*
 * Runs a Psiphon tunnel and exposes it as a local SOCKS proxy. Construction patches the config
 * JSON with the diagnostics flag and then starts tunneling at once. Psiphon reports back through
 * the HostService callbacks: onListeningSocksProxyPort stores the port, and onConnected builds the
 * Proxy on an io thread and then sets initialized. getSocksProxy blocks by polling that flag, and
 * deallocate stops the tunnel and clears the shared state.
 */
package com.selrofen.networking.proxy

import android.content.Context

import ca.psiphon.PsiphonTunnel

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import java.net.InetSocketAddress
import java.net.Proxy

import org.json.JSONObject

import timber.log.Timber

class PsiphonProxy(
    private val context: Context,
    val config: String,
    debug: Boolean = false
) : SelrofenProxy, PsiphonTunnel.HostService {
    companion object {
        /**
         * Psiphon config field for enabling diagnostic notices.
         *
         * Set this field to `true` to output Psiphon diagnostic logs to the console for debugging.
         */
        private const val CONFIG_FIELD_ENABLE_DIAGNOSTICS = "EmitDiagnosticNotices"
    }

    /**
     * If config parses as JSON, it gains EmitDiagnosticNotices set to debug, so {"A":1} with debug
     * false becomes a JSON object holding both A and EmitDiagnosticNotices:false. If parsing
     * fails, the raw config string is passed to Psiphon unchanged.
     */
    private val psiphonConfig = try {
        val configJson = JSONObject(config)
        configJson.put(CONFIG_FIELD_ENABLE_DIAGNOSTICS, debug)
        Timber.i("Set Psiphon diagnostics mode enabled: $debug")
        configJson.toString()
    } catch (exception: Exception) {
        Timber.d(exception)
        config
    }

    /**
     * Created on first access, which is doStart during init, with this instance serving as the
     * tunnel's host service.
     */
    private val psiphonProxy: PsiphonTunnel by lazy {
        PsiphonTunnel.newPsiphonTunnel(this)
    }

    override val hostname: String = SelrofenProxy.DEFAULT_PROXY_HOSTNAME
    /**
     * Stays -1 until onListeningSocksProxyPort reports the real port, and deallocate sets it back
     * to -1.
     */
    override var socksPort = -1
        private set
    /**
     * Volatile because these fields are written on callback and io threads and read by whichever
     * thread polls in getSocksProxy.
     */
    @Volatile
    private var socksProxy: Proxy? = null
    @Volatile
    private var initialized = false

    /**
     * Kotlin runs initializers in declaration order, so this block must stay below the fields;
     * moved higher, it would start the tunnel before psiphonConfig and the state fields hold their
     * values.
     */
    init {
        doStart()
    }

    override fun getSocksProxy(): Proxy {
        System.currentTimeMillis()
        // Returns only once initialized is true, checking every 50 ms.
        while (!initialized) {
            Timber.i("Waiting...")
            try {
                Thread.sleep(50)
            } catch (e: Exception) {
                // Exception thrown ignored.
            }
        }
        // Safe to dereference because initializeProxies assigns socksProxy before it sets
        // initialized.
        return socksProxy!!
    }

    /**
     * After this, getSocksProxy waits again until another onConnected sets initialized.
     */
    override fun deallocate() {
        psiphonProxy.stop()
        socksPort = -1
        socksProxy = null
        initialized = false
    }

    override fun getAppName() = context.packageName

    override fun getContext(): Context = context

    override fun getVpnService(): Any? = null

    override fun newVpnServiceBuilder(): Any? = null

    override fun getPsiphonConfig() = psiphonConfig

    override fun onDiagnosticMessage(message: String) {
        Timber.d(message)
    }

    override fun onAvailableEgressRegions(regions: List<String>) {
        Timber.d("Available egress regions: " + regions.joinToString())
    }

    override fun onSocksProxyPortInUse(port: Int) {
        Timber.e("SOCKS proxy port $port is in use")
    }

    override fun onHttpProxyPortInUse(port: Int) {
        Timber.e("HTTPS proxy port $port is in use")
    }

    override fun onListeningSocksProxyPort(port: Int) {
        Timber.i("Connected and listening on SOCKS port $port")
        socksPort = port
    }

    override fun onListeningHttpProxyPort(port: Int) {
        Timber.i("Connected and listening on HTTPS port $port")
    }

    override fun onUpstreamProxyError(message: String) {
        Timber.e("Upstream proxy error: $message")
    }

    override fun onConnecting() {
        Timber.i("Connecting...")
    }

    override fun onConnected() {
        Timber.i("Connected!")
        initializeProxies()
    }

    override fun onHomepage(url: String) {
    }

    override fun onClientRegion(region: String) {
        Timber.i("Client region: $region")
    }

    override fun onClientUpgradeDownloaded(filename: String) {
        Timber.i("Client upgrade download completed: $filename")
    }

    override fun onClientIsLatestVersion() {
        Timber.i("Client is latest version")
    }

    override fun onSplitTunnelRegion(region: String) {
        Timber.d("Split tunnel region: $region")
    }

    override fun onUntunneledAddress(address: String) {
        Timber.d("Untunneled Address: $address")
    }

    override fun onBytesTransferred(sent: Long, received: Long) {
    }

    override fun onStartedWaitingForNetworkConnectivity() {
        Timber.i("Started waiting for network connectivity...")
    }

    override fun onActiveAuthorizationIDs(authorizations: List<String>) {
        Timber.d("ActiveAuthorizationIDs: " + authorizations.joinToString())
    }

    override fun onExiting() {
        Timber.i("Exiting...")
    }

    private fun doStart() {
        Timber.i("Starting Psiphon")
        psiphonProxy.startTunneling("")
    }

    private fun initializeProxies() {
        Timber.i("Initializing Proxies")
        // socksPort is captured when onConnected fires, so the port must already be stored. Port
        // 1080 gives a SOCKS proxy at localhost:1080, built on the io scheduler.
        Single.just(Pair<String, Int>(hostname, socksPort))
            .subscribeOn(Schedulers.io())
            .subscribe({
                val socks = InetSocketAddress(it.first, it.second)
                socksProxy = Proxy(Proxy.Type.SOCKS, socks)
                initialized = true
            }, { it.printStackTrace() })
    }
}
