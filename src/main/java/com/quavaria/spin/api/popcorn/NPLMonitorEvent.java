package com.quavaria.spin.api.popcorn;

/**
 * Monitor events the npl library reports through onMonitorEvent, each by its numeric value.
 */
public enum NPLMonitorEvent {
    ActiveSpeaker(0),
    EventPause(1),
    EventUnpause(2),
    SenderCongestion(3);

    private final int value;

    NPLMonitorEvent(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
