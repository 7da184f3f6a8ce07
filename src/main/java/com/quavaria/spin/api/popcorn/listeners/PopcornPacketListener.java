package com.quavaria.spin.api.popcorn.listeners;

/**
 * Told of each signalling packet received from a hub.
 */
public interface PopcornPacketListener {

    void onPacketReceived(String address, int packetId, byte[] rawData);
}
