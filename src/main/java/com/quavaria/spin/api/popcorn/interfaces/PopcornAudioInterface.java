/*
 * Declares the audio side of a call transport: publishing or subscribing returns a stream id
 * string that unpublish and unsubscribe take back, pushAudioData sends outgoing frames and
 * audioReceived delivers incoming ones.
 */
package com.quavaria.spin.api.popcorn.interfaces;

/**
 * Publishing, subscribing and pausing audio streams, and the audio frames received.
 */
public interface PopcornAudioInterface {

    String publishAudioStream(String username, String codec, boolean rtcp_mux_policy_required);

    boolean unpublishAudioStream(String streamId);

    String subscribeAudioStream(String user, String clientId);

    boolean unsubscribeFromAudioStream(String streamId);

    boolean pushAudioData(byte[] audioFrame);

    void pauseAudioStream(boolean pause);

    boolean pauseRemoteAudioStream(String userId, boolean pause);

    void audioReceived(byte[] audioFrame);
}
