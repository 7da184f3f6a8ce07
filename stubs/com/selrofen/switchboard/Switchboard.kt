// Stand-in for the maker's switchboard client library (com.selrofen.switchboard): a working
// replacement over the app's own ConnectionProvider (OkHttp WebSocket), members the app calls only.
package com.selrofen.switchboard

import com.selrofen.proto.SwitchboardProto.SwitchboardMessage
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The switchboard client: keeps one connection through the ConnectionProvider, encrypts each
 * outgoing SwitchboardMessage and decrypts/parses each incoming frame, and reports both to the
 * delegate. When the connection drops or fails without disconnect() having been asked for, it
 * reconnects after the RetryProvider's delay (state RECONNECTING).
 */
class Switchboard(
    private val connectionProvider: ConnectionProvider,
    private val encryptionProvider: EncryptionProvider,
    private val retryProvider: RetryProvider
) {
    private var delegate: SwitchboardDelegate? = null

    @Volatile
    private var status = ConnectionStatus.DISCONNECTED

    /** Set by connect(), cleared by disconnect(): whether the connection should be kept up. */
    @Volatile
    private var wanted = false
    private var attempt = 0
    private var pendingRetry: ScheduledFuture<*>? = null

    private val scheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "switchboard-retry").apply { isDaemon = true }
    }

    private val listener = object : ConnectionProvider.Listener {
        override fun onPreConnect() {
            if (status != ConnectionStatus.RECONNECTING) setStatus(ConnectionStatus.CONNECTING)
        }

        override fun onConnect() {
            synchronized(this@Switchboard) { attempt = 0 }
            setStatus(ConnectionStatus.CONNECTED)
        }

        override fun onData(data: ByteArray) {
            val message = try {
                SwitchboardMessage.parseFrom(encryptionProvider.decrypt(data))
            } catch (e: Exception) {
                return
            }
            delegate?.onMessageEvent(SwitchboardEvent.Message(message))
        }

        override fun onDisconnect(code: Int) {
            connectionLost()
        }

        override fun onFailure(code: Int, throwable: Throwable?) {
            connectionLost()
        }
    }

    init {
        connectionProvider.switchboardListener = listener
    }

    fun setDelegate(delegate: SwitchboardDelegate?) {
        this.delegate = delegate
        delegate?.onConnectionEvent(SwitchboardEvent.Connection(status))
    }

    fun isConnected(): Boolean = connectionProvider.isConnected()

    @Synchronized
    fun connect() {
        wanted = true
        pendingRetry?.cancel(false)
        pendingRetry = null
        if (connectionProvider.isConnected()) return
        connectionProvider.connect()
    }

    @Synchronized
    fun disconnect() {
        wanted = false
        pendingRetry?.cancel(false)
        pendingRetry = null
        attempt = 0
        connectionProvider.disconnect()
        setStatus(ConnectionStatus.DISCONNECTED)
    }

    /**
     * Encrypts and sends one packet. While not connected nothing is sent: callback(false), and
     * false is returned.
     */
    fun write(packet: SwitchboardMessage, callback: (Boolean) -> Unit): Boolean {
        if (!connectionProvider.isConnected()) {
            callback(false)
            return false
        }
        return connectionProvider.write(encryptionProvider.encrypt(packet.toByteArray()), callback)
    }

    @Synchronized
    private fun connectionLost() {
        if (!wanted) {
            setStatus(ConnectionStatus.DISCONNECTED)
            return
        }
        if (pendingRetry != null) return
        val delay = retryProvider.nextDelay(attempt++)
        if (delay == null) {
            wanted = false
            setStatus(ConnectionStatus.DISCONNECTED)
            return
        }
        setStatus(ConnectionStatus.RECONNECTING)
        pendingRetry = scheduler.schedule({
            synchronized(this) {
                pendingRetry = null
                if (wanted && !connectionProvider.isConnected()) connectionProvider.connect()
            }
        }, delay, TimeUnit.MILLISECONDS)
    }

    private fun setStatus(newStatus: ConnectionStatus) {
        if (status == newStatus) return
        status = newStatus
        delegate?.onConnectionEvent(SwitchboardEvent.Connection(newStatus))
    }
}
