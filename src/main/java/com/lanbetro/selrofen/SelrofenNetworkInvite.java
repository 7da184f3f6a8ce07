package com.lanbetro.selrofen;

/**
 * A network the user belongs to or is invited to: its name, network code and last change time.
 */
public class SelrofenNetworkInvite {
    private final String name;
    private final String network;
    private final long modified;

    public SelrofenNetworkInvite(String name, String network, long modified) {
        this.name = name;
        this.network = network;
        this.modified = modified;
    }

    public String getName() {
        return name;
    }

    public String getNetwork() {
        return network;
    }

    public long getModified() {
        return modified;
    }
}
