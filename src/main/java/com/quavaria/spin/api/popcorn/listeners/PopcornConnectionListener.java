package com.quavaria.spin.api.popcorn.listeners;

/**
 * Told when the connection to a hub is established, congested or closed.
 */
public interface PopcornConnectionListener {

    void onConnectionEstablished(String address);

    void onConnectionCongested(String address);

    void onConnectionClosed(String address, boolean isReconnecting);
}
