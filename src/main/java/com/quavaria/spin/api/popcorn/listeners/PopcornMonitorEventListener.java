package com.quavaria.spin.api.popcorn.listeners;

/**
 * Told of each monitor event (see NPLMonitorEvent) for an audio or video stream.
 */
public interface PopcornMonitorEventListener {

    void onMonitorEvent(String userID, int event, boolean isAudio);
}
