package com.quavaria.spin.api.popcorn.interfaces;

/**
 * Signalling packets sent to and received from a connected hub.
 */
public interface PopcornDataInterface {

    void sendTo(String connectionId, int sendViaRealTimeChannel, int packetId, byte[] data);

    void packetReceived(String id, int channel, byte[] data);
}
