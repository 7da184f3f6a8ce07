package com.quavaria.spin.api.popcorn.listeners;

/**
 * Told of each video frame received, of a user's video format changing and of a user pausing or
 * resuming video.
 */
public interface PopcornVideoListener {

    void onVideoReceived(String userID, byte[] data);

    void onVideoFormatChanged(String userID, int width, int height, int angle);

    void onVideoPauseEvent(String userID, boolean paused);
}
