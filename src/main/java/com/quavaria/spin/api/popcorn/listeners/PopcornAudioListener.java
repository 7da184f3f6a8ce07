package com.quavaria.spin.api.popcorn.listeners;

/**
 * Told of each decoded audio frame received.
 */
public interface PopcornAudioListener {

    void onAudioReceived(byte[] audio);
}
