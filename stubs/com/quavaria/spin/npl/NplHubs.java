// Stand-in for the name/address lookup of the maker's native transport library "npl": where the
// real library connects to a call host over the network, this stand-in looks the host's address
// up here and connects to the in-process hub registered for it.
package com.quavaria.spin.npl;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The in-process call hubs, by address ("host:port"). Addresses are compared in the form
 * {@link #normalize} gives, so "host:port", "host/1.2.3.4:port" and "host/&lt;unresolved&gt;:port"
 * (InetSocketAddress.toString()) name the same hub.
 */
public final class NplHubs {

    private static final ConcurrentHashMap<String, NplHub> hubs = new ConcurrentHashMap<>();

    private NplHubs() {
    }

    public static void register(String address, NplHub hub) {
        hubs.put(normalize(address), hub);
    }

    public static void unregister(String address) {
        hubs.remove(normalize(address));
    }

    public static NplHub find(String address) {
        if (address == null || address.isEmpty()) {
            return null;
        }
        return hubs.get(normalize(address));
    }

    /**
     * "host/anything:port" and "host:port" both give "host:port"; brackets of a v6 host are
     * dropped.
     */
    public static String normalize(String address) {
        String value = address.trim();
        int slash = value.indexOf('/');
        if (slash >= 0) {
            int colon = value.lastIndexOf(':');
            String port = colon > slash ? value.substring(colon + 1) : "";
            value = value.substring(0, slash) + (port.isEmpty() ? "" : ":" + port);
        }
        return value.replace("[", "").replace("]", "").toLowerCase(java.util.Locale.ROOT);
    }
}
