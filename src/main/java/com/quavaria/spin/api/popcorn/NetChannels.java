package com.quavaria.spin.api.popcorn;

/**
 * Channels of a hub connection that sendTo can send a packet over, each by its numeric value.
 */
public enum NetChannels {
    SERVICE(0),
    COMMAND(1);

    private final int value;

    NetChannels(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
