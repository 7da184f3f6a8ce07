package com.selrofen.networking.websockets

import com.lanbetro.SelrofenCore
import com.selrofen.networking.NetworkClient
import com.selrofen.registration.LoginDetails
import com.selrofen.switchboard.ConnectionProvider
import com.selrofen.util.logNetworkError
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import timber.log.Timber

/**
 * Network connection provider which communicates with Selrofen's servers over a websocket connection.
 *
 * Arguments:
 * @param networkClient HTTP client used to power the websocket connection
 * @param requestGenerator Generates the request used to establish a connection with the server's switchboard
 */
class WebSocketConnectionProvider(private val networkClient: NetworkClient, private val requestGenerator: () -> Request) : ConnectionProvider() {
    private lateinit var httpClient: OkHttpClient
    private var connected = false
    private var socket: WebSocket? = null

    private val listener = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Timber.d("Connected to socket")
            connected = true
            onConnect()
        }

        override fun onMessage(webSocket: WebSocket, text: String?) {
            // Intentional Stub
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString?) {
            if (bytes != null) this@WebSocketConnectionProvider.onData(bytes.toByteArray())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String?) {
            Timber.e("Socket is being closed, reason: %d %s", code, reason ?: "")
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String?) {
            Timber.e("Socket was closed, reason: %d %s", code, reason ?: "")
            if (webSocket !== socket) return
            connected = false
            onDisconnect(code)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            logNetworkError(t)
            Timber.e("Socket failed, reason: ${t.javaClass}, code: ${response?.code() ?: 0}")
            if (webSocket !== socket) return
            connected = false
            // Code 0 stands for a failure with no HTTP response, such as an unreachable host.
            this@WebSocketConnectionProvider.onFailure(response?.code() ?: 0, t)
        }
    }

    /**
     * Configures client for websocket connections, sets up ping timer for websocket connection.
     */
    fun initialize() {
        if (isConnected()) {
            Timber.e("Disconnecting before initializing connection provider")
            disconnect()
        }

        // A read timeout of 0 lets the socket sit idle indefinitely, so a quiet server is not
        // mistaken for a dead one. The 15-second ping still detects a lost connection, which then
        // reaches onFailure.
        httpClient = networkClient.httpClient.newBuilder()
                .readTimeout(0, TimeUnit.SECONDS)
                .pingInterval(15, TimeUnit.SECONDS)
                .build()
    }

    /**
     * Both checks are needed: socket is assigned as soon as the connection starts, but connected
     * only turns true in onOpen.
     */
    override fun isConnected(): Boolean = socket != null && connected

    /**
     * Initiates a websocket connection that the client can immediately begin working with.
     * In case of socket failure, callbacks from this class provide a mechanism for handling the error.
     *
     * Exceptions that occur while connecting (e.g. during requestGenerator invocation) schedule a new login through the LoginManager.
     */
    override fun connect() {
        if (isConnected()) {
            Timber.e("Disconnecting before connecting again")
            disconnect()
        }

        try {
            // A socket that is still opening, or has failed, is not counted by isConnected(). It
            // is cancelled here before being replaced.
            socket?.cancel()
            connected = false
            onPreConnect()
            socket = httpClient.newWebSocket(requestGenerator(), listener)
        } catch (e: Exception) {
            Timber.e(e)
            Timber.e("Scheduling new login because switchboard request could not be generated")
            SelrofenCore.coreContext.sessionManager.activeSession?.completedServerLogin = false
            val loginDetails = LoginDetails()
            SelrofenCore.coreContext.loginManager.login(loginDetails)
        }
    }

    /**
     * Writes a packet to the websocket connection.
     * Returns the success of the send operation and notifies the caller.
     */
    override fun write(data: ByteArray, callback: (Boolean) -> Unit): Boolean {
        // Yields false when there is no socket, or when OkHttp refuses the frame because the
        // socket is closing or its send buffer is full.
        val success = socket?.send(ByteString.of(data, 0, data.size)) ?: false
        callback(success)
        return success
    }

    override fun disconnect() {
        // close() returns false when there is no socket or it is already closing or closed. No
        // onClosed callback follows in that case, so state is reset and listeners are told
        // directly with the normal-closure code 1000.
        if (socket?.close(1000, null) != true) {
            connected = false
            onDisconnect(1000)
        }
    }
}
