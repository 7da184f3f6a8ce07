package com.selrofen.enterprise.settings

/**
 * Receives the server row the user tapped in a [ServerAdapter] list.
 */
interface ServerClickListener {
    fun onServerClicked(server: ServerModel)
}
