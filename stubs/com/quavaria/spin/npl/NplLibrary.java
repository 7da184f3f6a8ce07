// Stand-in for the maker's native transport library "npl" (loaded by
// com.quavaria.spin.api.popcorn.PopcornNetwork with System.loadLibrary("npl")). The small JNI
// library stubs/native/npl.c, built as libnpl.so, binds each native method of PopcornNetwork to
// the same-named static method here, with the PopcornNetwork first. It lets the call flow run on
// the JVM: it connects to an in-process call hub (NplHubs), passes signalling packets both ways,
// hands out stream ids for published and subscribed streams, reports connection established,
// congestion and close through PopcornNetwork's callbacks, and passes pushed frames back as a
// loopback to the subscribed streams. No codec, no encryption, no real network.
package com.quavaria.spin.npl;

import com.quavaria.spin.api.popcorn.PopcornNetwork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import timber.log.Timber;

public final class NplLibrary {

    static final int MAJOR_VERSION = 1;
    static final int MINOR_VERSION = 0;
    static final int BUILD_NUMBER = 0;
    static final String REVISION = "stand-in";

    private static final AtomicInteger threadCount = new AtomicInteger();

    private static final Map<PopcornNetwork, Session> sessions = Collections.synchronizedMap(new WeakHashMap<>());

    private NplLibrary() {
    }

    /**
     * The library's state for one PopcornNetwork. Every callback into the PopcornNetwork runs on
     * the session's own thread, never on the caller's.
     */
    static final class Session {
        final PopcornNetwork network;
        volatile String userId = "";
        final Map<String, String> properties = Collections.synchronizedMap(new HashMap<>());
        final Map<String, NplLink> links = Collections.synchronizedMap(new LinkedHashMap<>());
        final Map<String, Stream> published = Collections.synchronizedMap(new LinkedHashMap<>());
        final Map<String, Stream> subscribed = Collections.synchronizedMap(new LinkedHashMap<>());
        final ExecutorService thread;
        volatile boolean logEnabled;
        volatile boolean encryptionEnabled;
        volatile long encryptRef;
        volatile long decryptRef;
        volatile boolean audioPaused;
        volatile boolean videoPaused;
        volatile int captureWidth;
        volatile int captureHeight;
        volatile int targetWidth;
        volatile int targetHeight;
        volatile int rotationAngle;
        volatile boolean destroyed;

        Session(PopcornNetwork network) {
            this.network = network;
            int number = threadCount.incrementAndGet();
            this.thread = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "npl-" + number);
                t.setDaemon(true);
                return t;
            });
        }

        void post(Runnable task) {
            if (destroyed) {
                return;
            }
            try {
                thread.execute(() -> {
                    if (destroyed) {
                        return;
                    }
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        Timber.e(e, "npl callback failed");
                    }
                });
            } catch (RejectedExecutionException e) {
                // destroyed meanwhile
            }
        }

        /**
         * Removes the link; the hub is told unless it closed the link itself, the device unless
         * it is being destroyed.
         */
        void closeLink(NplLink link, boolean byHub, boolean silent) {
            NplLink removed;
            synchronized (links) {
                removed = links.get(key(link.getAddress())) == link ? links.remove(key(link.getAddress())) : null;
            }
            if (removed == null) {
                return;
            }
            link.markClosed();
            if (!byHub) {
                NplHub hub = NplHubs.find(link.getAddress());
                if (hub != null) {
                    hub.onClose(link);
                }
            }
            if (!silent) {
                post(() -> network.connectionClosed(link.getAddress(), false));
            }
        }
    }

    static final class Stream {
        final String id;
        final boolean audio;
        final String userId;
        volatile boolean paused;
        volatile boolean formatSent;

        Stream(String id, boolean audio, String userId) {
            this.id = id;
            this.audio = audio;
            this.userId = userId;
        }
    }

    private static Session session(PopcornNetwork network) {
        synchronized (sessions) {
            Session s = sessions.get(network);
            if (s == null) {
                s = new Session(network);
                sessions.put(network, s);
            }
            return s;
        }
    }

    private static String key(String address) {
        return NplHubs.normalize(address);
    }

    private static String newStreamId(String hubAddress, String prefix) {
        String id = prefix + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        return (hubAddress == null || hubAddress.isEmpty()) ? id : hubAddress + "/" + id;
    }

    // ---------------------------------------------------------------- general

    public static void enableLog(PopcornNetwork network, boolean enabled) {
        session(network).logEnabled = enabled;
    }

    public static void setUserId(PopcornNetwork network, String userId) {
        session(network).userId = userId == null ? "" : userId;
    }

    public static int getLibNplMajorVersion(PopcornNetwork network) {
        return MAJOR_VERSION;
    }

    public static int getLibNplMinorVersion(PopcornNetwork network) {
        return MINOR_VERSION;
    }

    public static int getLibNplBuildNumber(PopcornNetwork network) {
        return BUILD_NUMBER;
    }

    public static String getLibNplRevision(PopcornNetwork network) {
        return REVISION;
    }

    public static boolean setCommandLineProperty(PopcornNetwork network, String property, String value) {
        if (property == null) {
            return false;
        }
        session(network).properties.put(property, value == null ? "" : value);
        return true;
    }

    public static boolean setPortProperty(PopcornNetwork network, String property, String value) {
        return setCommandLineProperty(network, property, value);
    }

    public static void hubEnableEncryption(PopcornNetwork network, boolean enabled) {
        session(network).encryptionEnabled = enabled;
    }

    public static void hubSetEncryptionRefs(PopcornNetwork network, long encryptRef, long decryptRef) {
        Session s = session(network);
        s.encryptRef = encryptRef;
        s.decryptRef = decryptRef;
    }

    /**
     * Closes every connection without telling the PopcornNetwork and stops the library's thread;
     * nothing is reported after this.
     */
    public static void destroy(PopcornNetwork network) {
        Session s;
        synchronized (sessions) {
            s = sessions.remove(network);
        }
        if (s == null) {
            return;
        }
        List<NplLink> open;
        synchronized (s.links) {
            open = new ArrayList<>(s.links.values());
        }
        for (NplLink link : open) {
            s.closeLink(link, false, true);
        }
        s.destroyed = true;
        s.thread.shutdownNow();
    }

    // ---------------------------------------------------------------- connection

    public static boolean establishConnection(PopcornNetwork network, String serverHost, String secondaryHost, String[] certificates) {
        return establishConnection(network, serverHost, secondaryHost, certificates, false);
    }

    /**
     * Connects to the hub registered for serverHost (else secondaryHost). False when there is
     * none; otherwise the connection is reported established, or closed when the hub refuses it,
     * on the library's thread.
     */
    public static boolean establishConnection(PopcornNetwork network, String serverHost, String secondaryHost, String[] certificates, boolean keepAlive) {
        Session s = session(network);
        String address = serverHost;
        NplHub hub = NplHubs.find(serverHost);
        if (hub == null && secondaryHost != null && !secondaryHost.isEmpty()) {
            hub = NplHubs.find(secondaryHost);
            address = secondaryHost;
        }
        if (hub == null) {
            Timber.w("npl: no call hub at %s / %s", serverHost, secondaryHost);
            return false;
        }
        NplLink link = new NplLink(s, address);
        NplLink previous = s.links.put(key(address), link);
        if (previous != null) {
            previous.markClosed();
            hub.onClose(previous);
        }
        final NplHub connected = hub;
        final String reported = address;
        s.post(() -> {
            if (!link.isOpen()) {
                return;
            }
            if (connected.onConnect(link)) {
                network.connectionEstablished(reported);
            } else {
                s.closeLink(link, true, false);
            }
        });
        return true;
    }

    public static void closeConnection(PopcornNetwork network, String address) {
        Session s = session(network);
        NplLink link = s.links.get(key(address));
        if (link != null) {
            s.closeLink(link, false, false);
        }
    }

    public static void closeAllConnections(PopcornNetwork network) {
        Session s = session(network);
        List<NplLink> open;
        synchronized (s.links) {
            open = new ArrayList<>(s.links.values());
        }
        for (NplLink link : open) {
            s.closeLink(link, false, false);
        }
    }

    /**
     * Hands a signalling packet to the hub of the connection; dropped when not connected.
     */
    public static void sendTo(PopcornNetwork network, String address, int channel, int packetId, byte[] data) {
        Session s = session(network);
        NplLink link = s.links.get(key(address));
        if (link == null || !link.isOpen()) {
            Timber.w("npl: not connected to %s, dropping packet %d", address, packetId);
            return;
        }
        NplHub hub = NplHubs.find(link.getAddress());
        if (hub == null) {
            return;
        }
        byte[] copy = data == null ? new byte[0] : data.clone();
        hub.onPacket(link, channel, packetId, copy);
    }

    // ---------------------------------------------------------------- streams

    public static String publishAudioStream(PopcornNetwork network, String hubAddress, String codec, boolean host) {
        return publish(network, hubAddress, true);
    }

    public static String publishVideoStream(PopcornNetwork network, String hubAddress) {
        return publish(network, hubAddress, false);
    }

    private static String publish(PopcornNetwork network, String hubAddress, boolean audio) {
        Session s = session(network);
        String id = newStreamId(hubAddress, audio ? "a" : "v");
        s.published.put(id, new Stream(id, audio, s.userId));
        s.post(() -> network.isConnected(id));
        return id;
    }

    public static boolean unpublishAudioStream(PopcornNetwork network, String streamId) {
        return streamId != null && session(network).published.remove(streamId) != null;
    }

    public static boolean unpublishVideoStream(PopcornNetwork network, String streamId) {
        return unpublishAudioStream(network, streamId);
    }

    public static String subscribeAudioStream(PopcornNetwork network, String streamId, String userId) {
        return subscribe(network, streamId, userId, true);
    }

    public static String subscribeVideoStream(PopcornNetwork network, String streamId, String userId) {
        return subscribe(network, streamId, userId, false);
    }

    private static String subscribe(PopcornNetwork network, String streamId, String userId, boolean audio) {
        if (streamId == null) {
            return null;
        }
        Session s = session(network);
        String id = "sub-" + (audio ? "a" : "v") + UUID.randomUUID().toString().replace("-", "").substring(0, 12);
        s.subscribed.put(id, new Stream(id, audio, userId));
        s.post(() -> network.isConnected(id));
        return id;
    }

    public static boolean unsubscribeFromAudioStream(PopcornNetwork network, String subscriptionId) {
        return subscriptionId != null && session(network).subscribed.remove(subscriptionId) != null;
    }

    public static boolean unsubscribeFromVideoStream(PopcornNetwork network, String subscriptionId) {
        return unsubscribeFromAudioStream(network, subscriptionId);
    }

    public static void pauseAudioStream(PopcornNetwork network, boolean pause) {
        session(network).audioPaused = pause;
    }

    public static void pauseVideoStream(PopcornNetwork network, boolean pause) {
        session(network).videoPaused = pause;
    }

    public static boolean pauseRemoteAudioStream(PopcornNetwork network, String subscriptionId, boolean pause) {
        return pauseRemote(network, subscriptionId, pause);
    }

    public static boolean pauseRemoteVideoStream(PopcornNetwork network, String subscriptionId, boolean pause) {
        return pauseRemote(network, subscriptionId, pause);
    }

    private static boolean pauseRemote(PopcornNetwork network, String subscriptionId, boolean pause) {
        Stream stream = subscriptionId == null ? null : session(network).subscribed.get(subscriptionId);
        if (stream == null) {
            return false;
        }
        stream.paused = pause;
        return true;
    }

    // ---------------------------------------------------------------- frames (loopback)

    /**
     * Loopback: a pushed audio frame comes back as received audio while audio is published,
     * not paused, and some audio stream is subscribed and not paused.
     */
    public static boolean pushAudioData(PopcornNetwork network, byte[] frame) {
        Session s = session(network);
        if (frame == null || s.audioPaused || !hasStream(s.published, true)) {
            return false;
        }
        if (hasActiveSubscription(s, true)) {
            byte[] copy = frame.clone();
            s.post(() -> network.audioReceived(copy));
        }
        return true;
    }

    /**
     * Loopback: a pushed video frame comes back as the video of each subscribed, unpaused video
     * stream, after that stream's format (the capture size and angle) is reported once.
     */
    public static boolean pushVideoData(PopcornNetwork network, byte[] frame) {
        Session s = session(network);
        if (frame == null || s.videoPaused || !hasStream(s.published, false)) {
            return false;
        }
        List<Stream> targets = new ArrayList<>();
        synchronized (s.subscribed) {
            for (Stream stream : s.subscribed.values()) {
                if (!stream.audio && !stream.paused) {
                    targets.add(stream);
                }
            }
        }
        if (targets.isEmpty()) {
            return true;
        }
        byte[] copy = frame.clone();
        int width = s.captureWidth;
        int height = s.captureHeight;
        int angle = s.rotationAngle;
        s.post(() -> {
            for (Stream stream : targets) {
                if (!stream.formatSent) {
                    stream.formatSent = true;
                    network.videoFormatChanged(stream.userId, width, height, angle);
                }
                network.videoReceived(stream.userId, copy);
            }
        });
        return true;
    }

    private static boolean hasStream(Map<String, Stream> streams, boolean audio) {
        synchronized (streams) {
            for (Stream stream : streams.values()) {
                if (stream.audio == audio) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasActiveSubscription(Session s, boolean audio) {
        synchronized (s.subscribed) {
            for (Stream stream : s.subscribed.values()) {
                if (stream.audio == audio && !stream.paused) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void SetCaptureResolution(PopcornNetwork network, int width, int height) {
        Session s = session(network);
        s.captureWidth = width;
        s.captureHeight = height;
        resetFormats(s);
    }

    public static void SetTargetResolution(PopcornNetwork network, int width, int height) {
        Session s = session(network);
        s.targetWidth = width;
        s.targetHeight = height;
    }

    public static boolean SetRotationAngle(PopcornNetwork network, int angle) {
        Session s = session(network);
        s.rotationAngle = angle;
        resetFormats(s);
        return true;
    }

    private static void resetFormats(Session s) {
        synchronized (s.subscribed) {
            for (Stream stream : s.subscribed.values()) {
                stream.formatSent = false;
            }
        }
    }
}
