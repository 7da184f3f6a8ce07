/*
 * Callbacks taking a stream id, one each for publishing local video or audio and subscribing to a
 * user's.
 */
package com.quavaria.spin.api.popcorn;

public interface PopcornEncryptionHelper {

    void onSelfVideoPublished(final String streamId);

    void onSelfAudioPublished(final String streamId);

    void onUserVideoSubscribed(final String streamId);

    void onUserAudioSubscribed(final String streamId);

}
