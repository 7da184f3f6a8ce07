/*
 * Declares the video side of a call transport: publishing or subscribing returns a stream id
 * string that unpublish, unsubscribe and pauseRemoteVideoStream take back; pushVideoData sends
 * outgoing frames, the resolution and rotation setters configure them, and videoReceived,
 * videoFormatChanged and onVideoPauseEvent report incoming video per user.
 */
package com.quavaria.spin.api.popcorn.interfaces;

/**
 * Publishing, subscribing and pausing video streams, the capture format, and the video events
 * received.
 */
public interface PopcornVideoInterface {

    String publishVideoStream(String username);

    boolean unpublishVideoStream(String streamId);

    String subscribeVideoStream(String user, String clientId);

    boolean unsubscribeFromVideoStream(String streamId);

    boolean pushVideoData(byte[] videoFrame);

    void pauseVideoStream(boolean pause);

    boolean pauseRemoteVideoStream(String streamId, boolean pause);

    void setCaptureResolution(int width, int height);

    void setTargetResolution(int width, int height);

    boolean setRotationAngle(int rotationAngle);

    void videoReceived(String userId, byte[] frameMeta);

    void videoFormatChanged(String userId, int width, int height, int awidth);

    void onVideoPauseEvent(String userId, boolean isPause);
}
