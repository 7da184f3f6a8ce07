// Stand-in for the far end of the maker's native transport library "npl": the call hub that a
// PopcornNetwork connects to. The real library reaches a hub over the network; this stand-in
// reaches an in-process hub registered in NplHubs under the call host's address (the server
// replacement registers one for the call hosts it hands out). No media, no real network.
package com.quavaria.spin.npl;

/**
 * A call hub: told of each device that connects, of each signalling packet it sends (channel,
 * packet id = message type, body) and of each device that leaves. It answers through the
 * device's {@link NplLink}.
 */
public interface NplHub {

    /**
     * A device connected; false refuses it (the device is told its connection closed).
     */
    boolean onConnect(NplLink link);

    void onPacket(NplLink link, int channel, int packetId, byte[] data);

    /**
     * The device closed its connection, or was destroyed.
     */
    void onClose(NplLink link);
}
