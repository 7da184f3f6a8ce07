// Stand-in for the maker's switchboard client library (com.selrofen.switchboard): a working
// replacement over the app's own ConnectionProvider (OkHttp WebSocket), members the app calls only.
package com.selrofen.switchboard

/**
 * Transport under the switchboard. Subclasses open and close the connection and move bytes; they
 * report what happens through onPreConnect / onConnect / onData / onDisconnect / onFailure, which
 * reach the Switchboard that owns this provider.
 */
abstract class ConnectionProvider {

    internal interface Listener {
        fun onPreConnect()
        fun onConnect()
        fun onData(data: ByteArray)
        fun onDisconnect(code: Int)
        fun onFailure(code: Int, throwable: Throwable?)
    }

    @Volatile
    internal var switchboardListener: Listener? = null

    abstract fun isConnected(): Boolean

    abstract fun connect()

    /**
     * Sends one frame; callback gets (and the call returns) whether it was accepted.
     */
    abstract fun write(data: ByteArray, callback: (Boolean) -> Unit): Boolean

    abstract fun disconnect()

    fun onPreConnect() {
        switchboardListener?.onPreConnect()
    }

    fun onConnect() {
        switchboardListener?.onConnect()
    }

    fun onData(data: ByteArray) {
        switchboardListener?.onData(data)
    }

    fun onDisconnect(code: Int) {
        switchboardListener?.onDisconnect(code)
    }

    fun onFailure(code: Int, throwable: Throwable?) {
        switchboardListener?.onFailure(code, throwable)
    }
}
