// Stand-in for one hub connection of the maker's native transport library "npl", seen from the
// hub's side: what the hub sends reaches the device's PopcornNetwork callbacks, on the library's
// own thread, as the real library reports packets received from the network.
package com.quavaria.spin.npl;

/**
 * One device's connection to an {@link NplHub}.
 */
public final class NplLink {

    private final NplLibrary.Session session;
    private final String address;
    private volatile boolean open = true;

    NplLink(NplLibrary.Session session, String address) {
        this.session = session;
        this.address = address;
    }

    /**
     * The user id the device set with setUserId.
     */
    public String getUserId() {
        return session.userId;
    }

    /**
     * The address the device connected to.
     */
    public String getAddress() {
        return address;
    }

    public boolean isOpen() {
        return open;
    }

    /**
     * Sends a signalling packet (packet id = message type) to the device.
     */
    public void deliver(int packetId, byte[] data) {
        if (open) {
            session.post(() -> session.network.packetReceived(address, packetId, data));
        }
    }

    /**
     * Reports a monitor event (see NPLMonitorEvent) about a user's audio or video to the device.
     */
    public void monitorEvent(String userId, int event, boolean isAudio) {
        if (open) {
            session.post(() -> session.network.onMonitorEvent(userId, event, isAudio));
        }
    }

    /**
     * Reports the connection as congested to the device.
     */
    public void congested() {
        if (open) {
            session.post(() -> session.network.isCongested(address));
        }
    }

    /**
     * Closes the connection from the hub's side; the device is told it closed.
     */
    public void close() {
        session.closeLink(this, true, false);
    }

    void markClosed() {
        open = false;
    }
}
