/*
 * Abstract Java side of the native npl library. The library is loaded once when the class
 * initializes, and nearly all stream, connection and configuration operations are native methods
 * implemented there. Incoming events such as received audio, video, packets and connection changes
 * are abstract methods that a concrete subclass must implement. The class also keeps five listener
 * lists and an optional encryption helper in protected fields that subclasses can read when
 * handling those events. Capture resolution, target resolution and rotation go through public
 * wrappers that delegate to private natives.
 */
package com.quavaria.spin.api.popcorn;

import com.quavaria.spin.api.popcorn.interfaces.PopcornAudioInterface;
import com.quavaria.spin.api.popcorn.interfaces.PopcornConnectionInterface;
import com.quavaria.spin.api.popcorn.interfaces.PopcornDataInterface;
import com.quavaria.spin.api.popcorn.interfaces.PopcornEncryptionInterface;
import com.quavaria.spin.api.popcorn.interfaces.PopcornVideoInterface;
import com.quavaria.spin.api.popcorn.listeners.PopcornAudioListener;
import com.quavaria.spin.api.popcorn.listeners.PopcornConnectionListener;
import com.quavaria.spin.api.popcorn.listeners.PopcornMonitorEventListener;
import com.quavaria.spin.api.popcorn.listeners.PopcornPacketListener;
import com.quavaria.spin.api.popcorn.listeners.PopcornVideoListener;

import java.util.ArrayList;

public abstract class PopcornNetwork implements PopcornEncryptionInterface, PopcornConnectionInterface, PopcornDataInterface, PopcornAudioInterface, PopcornVideoInterface {

    /**
     * Fixed key strings; the native setCommandLineProperty and setPortProperty at the end of the
     * class each take a string key and a string value.
     */
    public static final String PROPERTY_ENABLE_AECM = "enableAecm";
    public static final String PROPERTY_ENABLE_AEC = "enableAec";
    public static final String PROPERTY_VIDEO_OVERLAY_STATS = "videoOverlayStat";

    public static final String PROPERTY_BANDWIDTH_LOGGING = "bw-log";
    public static final String PROPERTY_NON_PRODUCTION_LOGGING = "nonProduction";

    public static final String PROPERTY_FALLBACK_PROTOCOL = "fallbackProtocol";
    public static final String PROPERTY_FALLBACK_PROXY_PORT = "fallbackProxyPort";
    public static final String PROPERTY_USE_FALLBACK_ONLY = "useFallbackOnly";
    public static final String PROPERTY_DISABLE_SCRAMBLING = "disable-scrambling";

    /**
     * Same text as the keys in ApiError, so ApiError.translatePopNetError maps each reason to a
     * Code; for example, maximum_users_in_room maps to MAXIMUM_USERS_IN_ROOM.
     */
    public static final String REASON_MAXCAPACITY = "maximum_users_in_room";
    public static final String REASON_MAXDEVICE = "maximum_device_per_user";
    public static final String REASON_NONPAIRED = "devices_cannot_be_paired";

    //initialize object handle to null for application that don't want to use encryption
    protected PopcornEncryptionHelper encryptionHelper = null;

    static {
        // Runs once during class initialization, before any native method below can be bound; if
        // the library cannot be found, loadLibrary throws UnsatisfiedLinkError and the class fails
        // to initialize.
        System.loadLibrary("npl");
    }

    /**
     * Event callbacks are left abstract, so each concrete subclass must supply them; the listener
     * lists below are available to those implementations.
     */
    @Override
    public abstract void audioReceived(byte[] audioFrame);

    @Override
    public abstract void connectionClosed(String user, boolean clearUserId);

    @Override
    public abstract void connectionEstablished(String user);

    @Override
    public abstract void isCongested(String streamId);

    @Override
    public abstract void isConnected(String streamId);

    @Override
    public abstract void onMonitorEvent(String streamId, int loss, boolean countingLost);

    /**
     * Unlike its neighbours this is not an interface override, so it exists only on this class and
     * its subclasses; it receives an integer level with each message.
     */
    public abstract void onLogMessage(final int level, final String message);

    @Override
    public abstract void onVideoPauseEvent(String userId, boolean isPause);

    @Override
    public abstract void packetReceived(String id, int channel, byte[] data);

    @Override
    public abstract void videoFormatChanged(String userId, int width, int height, int awidth);

    @Override
    public abstract void videoReceived(String userId, byte[] frameMeta);

    /**
     * Plain ArrayLists with no locking of their own; any thread coordination is up to callers and
     * subclasses.
     */
    protected ArrayList<PopcornConnectionListener> connectionListeners = new ArrayList<PopcornConnectionListener>();
    protected ArrayList<PopcornPacketListener> packetListeners = new ArrayList<PopcornPacketListener>();
    protected ArrayList<PopcornAudioListener> audioListeners = new ArrayList<PopcornAudioListener>();
    protected ArrayList<PopcornVideoListener> videoListeners = new ArrayList<PopcornVideoListener>();
    protected ArrayList<PopcornMonitorEventListener> monitorEventListeners = new ArrayList<PopcornMonitorEventListener>();

    /**
     * add does not check for duplicates, so registering the same listener twice stores it twice.
     */
    public void addConnectionListener(final PopcornConnectionListener listener) {
        connectionListeners.add(listener);
    }

    /**
     * ArrayList.remove matches by equals and drops only the first occurrence; removing a listener
     * that was never added does nothing.
     */
    public void removeConnectionListener(final PopcornConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public void clearConnectionListeners() {
        connectionListeners.clear();
    }

    public void addPacketListener(final PopcornPacketListener listener) {
        packetListeners.add(listener);
    }

    public void removePacketListener(final PopcornPacketListener listener) {
        packetListeners.remove(listener);
    }

    public void clearPacketListeners() {
        packetListeners.clear();
    }

    public void addAudioListener(final PopcornAudioListener listener) {
        audioListeners.add(listener);
    }

    public void removeAudioListener(final PopcornAudioListener listener) {
        audioListeners.remove(listener);
    }

    public void clearAudioListeners() {
        audioListeners.clear();
    }

    public void addVideoListener(final PopcornVideoListener listener) {
        videoListeners.add(listener);
    }

    public void removeVideoListener(final PopcornVideoListener listener) {
        videoListeners.remove(listener);
    }

    public void clearVideoListeners() {
        videoListeners.clear();
    }

    public void addMonitorEventListener(final PopcornMonitorEventListener listener) {
        monitorEventListeners.add(listener);
    }

    public void removeMonitorEventListener(final PopcornMonitorEventListener listener) {
        monitorEventListeners.remove(listener);
    }

    public void clearMonitorEventListeners() {
        monitorEventListeners.clear();
    }

    /**
     * Removes all listeners and the encryption helper.
     */
    public void clearListeners() {
        // Order has no effect here, because each step only empties a list or nulls a field.
        clearConnectionListeners();
        clearPacketListeners();
        clearAudioListeners();
        clearVideoListeners();
        clearMonitorEventListeners();
        clearEncryptionHelper();
    }

    /**
     * Overwrites any earlier helper; passing null has the same effect as clearEncryptionHelper.
     */
    public void setEncryptionHelper(PopcornEncryptionHelper encryptionHelper) {
        this.encryptionHelper = encryptionHelper;
    }

    public void clearEncryptionHelper() {
        encryptionHelper = null;
    }

    /**
     * Public interface method delegating to the private native SetCaptureResolution, so only the
     * capitalized name is bound to native code.
     */
    @Override
    public void setCaptureResolution(int width, int height) {
        SetCaptureResolution(width, height);
    }

    @Override
    public void setTargetResolution(int width, int height) {
        SetTargetResolution(width, height);
    }

    @Override
    public boolean setRotationAngle(int rotationAngle) {
        // Returns the native result unchanged.
        return SetRotationAngle(rotationAngle);
    }

    /**
     * Enables or disables native lib logging.
     *
     * @param enabled true to enable logging
     */
    public native void enableLog(final boolean enabled);

    /**
     * sendViaRealTimeChannel is an int rather than a boolean, and the packet id and data are
     * handed to native code as given.
     */
    @Override
    public native void sendTo(final String connectionId, final int sendViaRealTimeChannel, final int packetId, final byte[] data);

    /**
     * @return stream id
     */
    @Override
    public native String subscribeAudioStream(String user, String clientId);

    /**
     * @return stream id
     */
    @Override
    public native String subscribeVideoStream(String user, String clientId);

    /**
     * @return The stream id.
     */
    @Override
    public native String publishAudioStream(String username, String codec, boolean rtcp_mux_policy_required);

    /**
     * Unlike publishAudioStream it takes no codec or RTCP flag, only the user name.
     */
    @Override
    public native String publishVideoStream(String username);

    @Override
    public native boolean unpublishAudioStream(String streamId);

    @Override
    public native boolean unpublishVideoStream(String streamId);

    @Override
    public native boolean unsubscribeFromAudioStream(String streamId);

    @Override
    public native boolean unsubscribeFromVideoStream(String streamId);

    @Override
    public native boolean pushAudioData(byte[] audioFrame);

    @Override
    public native boolean pushVideoData(byte[] videoFrame);

    @Override
    public native void pauseAudioStream(boolean pause);

    @Override
    public native void pauseVideoStream(boolean pause);

    /**
     * Remote audio pause is keyed by user id, while remote video pause below is keyed by stream
     * id.
     */
    @Override
    public native boolean pauseRemoteAudioStream(String userId, boolean pause);

    @Override
    public native boolean pauseRemoteVideoStream(String streamId, boolean pause);

    /**
     * Destroys the native npl lib.
     */
    public native void destroy();

    private native void SetCaptureResolution(int width, int height);

    private native void SetTargetResolution(int width, int height);

    private native boolean SetRotationAngle(int rotationAngle);

    /**
     * Two overloads: this one adds an explicit keepAlive flag, and the other passes none, leaving
     * it to native code.
     */
    @Override
    public native boolean establishConnection(String serverHost, String channel, String[] args, boolean keepAlive);

    @Override
    public native boolean establishConnection(String serverHost, String channel, String[] args);

    @Override
    public native void closeConnection(String hostname);

    @Override
    public native void closeAllConnections();

    @Override
    public native void hubEnableEncryption(boolean isEncryptionEnabled);

    /**
     * Both handles are raw longs passed straight to native code; nothing on the Java side checks
     * them.
     */
    @Override
    public native void hubSetEncryptionRefs(long encHandle, long encHandle2);

    public native void setUserId(String userId);

    /**
     * These version getters are native, so they work only after the static initializer has loaded
     * the library.
     */
    public native int getLibNplMajorVersion();

    public native int getLibNplMinorVersion();

    public native int getLibNplBuildNumber();

    public native String getLibNplRevision();

    /**
     * Both setters take a string key and a string value and return the native call's boolean.
     */
    public native boolean setCommandLineProperty(String property, String value);

    public native boolean setPortProperty(String property, String value);

}
