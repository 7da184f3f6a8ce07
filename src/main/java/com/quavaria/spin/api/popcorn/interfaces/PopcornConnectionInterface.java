package com.quavaria.spin.api.popcorn.interfaces;

/**
 * Connecting to a call hub and the connection events the library reports back.
 */
public interface PopcornConnectionInterface {

    boolean establishConnection(String serverHost, String channel, String[] args, boolean keepAlive);

    boolean establishConnection(String serverHost, String channel, String[] args);

    void closeConnection(String hostname);

    void closeAllConnections();

    void connectionEstablished(String user);

    void connectionClosed(String user, boolean clearUserId);

    void isConnected(String streamId);

    void isCongested(String streamId);

    void onMonitorEvent(String streamId, int loss, boolean countingLost);
}
