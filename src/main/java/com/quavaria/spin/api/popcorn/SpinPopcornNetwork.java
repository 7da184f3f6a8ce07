/*
 * Wraps the base network class so most calls are logged with the microseconds since the previous
 * log line and then handed to the superclass unchanged. Events coming back from the base
 * (connection, packet, audio, video and monitor) are passed on to the inherited listener lists.
 * When a stream is published or subscribed, the stream ID is cut down to its last "/" part and
 * handed to encryptionHelper if one is set. Every log line reads and resets the shared
 * lastLogTime, so each printed gap depends on the order of calls across all methods.
 */
package com.quavaria.spin.api.popcorn;

import com.quavaria.spin.LogDog;
import com.quavaria.spin.api.popcorn.listeners.PopcornAudioListener;
import com.quavaria.spin.api.popcorn.listeners.PopcornConnectionListener;
import com.quavaria.spin.api.popcorn.listeners.PopcornMonitorEventListener;
import com.quavaria.spin.api.popcorn.listeners.PopcornPacketListener;
import com.quavaria.spin.api.popcorn.listeners.PopcornVideoListener;

import java.util.ArrayList;
import java.util.Locale;
import java.util.StringTokenizer;

import timber.log.Timber;

public class SpinPopcornNetwork extends PopcornNetwork
{
    /**
     * Turns on the log lines that audioReceived and videoReceived write for each buffer; being
     * static, it applies to every instance at once and is read on each received buffer.
     */
    public static boolean ENABLE_AV_FRAME_LOGS = false;

    private static final String TAG = "SpinPopcornNetwork";

    /**
     * Holds the System.nanoTime value of the previous log() call; zero means nothing has been
     * logged yet, and getLogTimeDiff then starts the clock so the first gap comes out near zero.
     */
    private long lastLogTime;

    @Override
    public void addConnectionListener(PopcornConnectionListener l)
    {
        log("addConnectionListener", "Adding connection listener: " + l);
        super.addConnectionListener(l);
    }

    @Override
    public void removeConnectionListener(PopcornConnectionListener l)
    {
        log("removeConnectionListener", "Removing connection listener: " + l);
        super.removeConnectionListener(l);
    }

    @Override
    public void clearConnectionListeners()
    {
        log("clearConnectionListeners", "Clearing all connection listeners");
        super.clearConnectionListeners();
    }

    @Override
    public void addPacketListener(PopcornPacketListener l)
    {
        log("addPacketListener", "Adding packet listener: " + l);
        super.addPacketListener(l);
    }

    @Override
    public void removePacketListener(PopcornPacketListener l)
    {
        log("removePacketListener", "Removing packet listener: " + l);
        super.removePacketListener(l);
    }

    @Override
    public void clearPacketListeners()
    {
        log("clearPacketListeners", "Clearing all packet listeners");
        super.clearPacketListeners();
    }

    @Override
    public void addAudioListener(PopcornAudioListener l)
    {
        log("addAudioListener", "Adding audio listener: " + l);
        super.addAudioListener(l);
    }

    @Override
    public void removeAudioListener(PopcornAudioListener l)
    {
        log("removeAudioListener", "Removing audio listener: " + l);
        super.removeAudioListener(l);
    }

    @Override
    public void clearAudioListeners()
    {
        log("clearAudioListeners", "Clearing all audio listeners");
        super.clearAudioListeners();
    }

    @Override
    public void addVideoListener(PopcornVideoListener l)
    {
        log("addVideoListener", "Adding video listener: " + l);
        super.addVideoListener(l);
    }

    @Override
    public void removeVideoListener(PopcornVideoListener l)
    {
        log("removeVideoListener", "Removing video listener: " + l);
        super.removeVideoListener(l);
    }

    @Override
    public void clearVideoListeners()
    {
        log("clearVideoListeners", "Clearing all video listeners");
        super.clearVideoListeners();
    }

    @Override
    public void addMonitorEventListener(PopcornMonitorEventListener l)
    {
        log("addMonitorEventListener", "Adding monitor event listener: " + l);
        super.addMonitorEventListener(l);
    }

    @Override
    public void removeMonitorEventListener(PopcornMonitorEventListener l)
    {
        log("removeMonitorEventListener", "Removing monitor event listener: " + l);
        super.removeMonitorEventListener(l);
    }

    @Override
    public void clearMonitorEventListeners()
    {
        log("clearMonitorEventListeners", "Clearing all monitor event listeners");
        super.clearMonitorEventListeners();
    }

    @Override
    public void enableLog(boolean enable)
    {
        log("enableLog", "Enabling logs: " + enable);
        super.enableLog(enable);
    }

    /**
     * Passes the caller's level on to log(level, ...) so it picks the LogDog method; levels
     * outside 1 to 5 are dropped, and nothing reaches the superclass.
     */
    @Override
    public void onLogMessage(int level, final String s)
    {
        log(level, "onLogMessage", s);
    }

    @Override
    public void setUserId(final String id)
    {
        log("setUserId", "Setting user ID to " + id);
        super.setUserId(id);
    }

    @Override
    public boolean setPortProperty(String key, String value)
    {
        log("setPortProperty", "Setting port property " + key + " to " + value);
        return super.setPortProperty(key, value);
    }

    @Override
    public boolean setCommandLineProperty(String key, String value)
    {
        log("setCommandLineProperty", "Setting command property " + key + " to " + value);
        return super.setCommandLineProperty(key, value);
    }

    /**
     * Goes through Timber rather than log(), so it does not move lastLogTime.
     */
    @Override
    public void destroy()
    {
        Timber.d("Destroying instance");

        super.destroy();

        // Runs after super.destroy, so any callback delivered while the base tears down still
        // finds the listeners registered.
        clearListeners();
    }

    /**
     * Calls the superclass four-argument method directly with ensureFIPSMode false; this skips the
     * logging override below, so connections made through this overload leave no
     * establishConnection line.
     */
    @Override
    public boolean establishConnection(String address, String addressSecondary, String[] serverCerts)
    {
        return super.establishConnection(address, addressSecondary, serverCerts, false);
    }

    @Override
    public boolean establishConnection(String address, String addressSecondary, String[] serverCerts, boolean ensureFIPSMode)
    {
        // Reading serverCerts.length throws NullPointerException for a null array before the
        // superclass is reached.
        log("establishConnection", "Establishing connection to " + address + " and " + addressSecondary
                                       + " with " + serverCerts.length + " certs. EnsureFIPS: " + ensureFIPSMode);
        return super.establishConnection(address, addressSecondary, serverCerts, ensureFIPSMode);
    }

    @Override
    public void closeConnection(String hubAddress)
    {
        log("closeConnection", "Closing connection to " + hubAddress);
        super.closeConnection(hubAddress);
    }

    @Override
    public void closeAllConnections()
    {
        log("closeAllConnections", "Closing all active connections");
        super.closeAllConnections();
    }

    /**
     * Only logs; unlike isCongested and connectionEstablished, it neither calls super nor notifies
     * connection listeners.
     */
    @Override
    public void isConnected(String hubID)
    {
        log("isConnected", "Connected to " + hubID);
    }

    @Override
    public void isCongested(String hubID)
    {
        log("isCongested", hubID + " is congested");

        // Walks the live list, unlike connectionClosed, so listeners should not add or remove
        // connection listeners inside onConnectionCongested.
        for (PopcornConnectionListener l : connectionListeners)
        {
            l.onConnectionCongested(hubID);
        }
    }

    @Override
    public void connectionEstablished(String hubID)
    {
        log("connectionEstablished", "Connection established to " + hubID);

        for (PopcornConnectionListener l : connectionListeners)
        {
            l.onConnectionEstablished(hubID);
        }
    }

    @Override
    public void connectionClosed(String hubID, boolean willTryToReconnect)
    {
        Timber.d("Connection to %s was closed. Reconnecting: %b", hubID, willTryToReconnect);

        // Iterates over a copy so a listener can remove itself or others inside onConnectionClosed
        // without disturbing this loop; listeners added during the loop are not called this time.
        for (PopcornConnectionListener l : new ArrayList<>(connectionListeners))
        {
            l.onConnectionClosed(hubID, willTryToReconnect);
        }
    }

    @Override
    public void hubEnableEncryption(boolean isEncrypted)
    {
        Timber.d("Enabling hub encryption: %b", isEncrypted);
        super.hubEnableEncryption(isEncrypted);
    }

    @Override
    public void hubSetEncryptionRefs(long encPtrValue, long decPtrValue)
    {
        Timber.d("Setting hub encryption pointers: %d, %d", encPtrValue, decPtrValue);
        super.hubSetEncryptionRefs(encPtrValue, decPtrValue);
    }

    @Override
    public void packetReceived(String hubID, int packetId, byte[] bytes)
    {
        // Not logged, unlike most callbacks, so a packet reaches listeners without touching
        // lastLogTime.
        for (PopcornPacketListener l : packetListeners)
        {
            l.onPacketReceived(hubID, packetId, bytes);
        }
    }

    @Override
    public void onMonitorEvent(String userID, int eventID, final boolean isAudio)
    {
        log("onMonitorEvent", "Received monitor event " + eventID + " from " + userID + ". isAudio: " + isAudio);
        for (PopcornMonitorEventListener l : monitorEventListeners)
        {
            l.onMonitorEvent(userID, eventID, isAudio);
        }
    }

    @Override
    public void sendTo(String address, int channelId, int packetId, byte[] body)
    {
        // Passes straight through with no log line, as pushAudioData does, so outgoing traffic
        // leaves the log timing alone.
        super.sendTo(address, channelId, packetId, body);
    }

    @Override
    public String publishAudioStream(String hubId, String codecName, boolean isOwnerOfMeeting)
    {
        log("publishAudioStream", "Publishing " + codecName + " audio stream to " + hubId + ". User is host: " + isOwnerOfMeeting);

        String streamID = super.publishAudioStream(hubId, codecName, isOwnerOfMeeting);

        // The helper is told about the ID that the superclass returned, after the publish call, so
        // it only learns of streams the base actually created.
        if (encryptionHelper != null)
        {
            // For example "hub/room/42" becomes "42"; a null ID makes parseStreamID return "".
            String parsedStreamID = parseStreamID(streamID);
            Timber.d("Adding %s self audio stream to encryption helper", parsedStreamID);
            encryptionHelper.onSelfAudioPublished(parsedStreamID);
        }

        return streamID;
    }

    @Override
    public boolean unpublishAudioStream(String streamId)
    {
        log("unpublishAudioStream", "Unpublishing " + streamId);
        return super.unpublishAudioStream(streamId);
    }

    @Override
    public void pauseAudioStream(boolean pause)
    {
        log("pauseAudioStream", "Pausing audio stream: " + pause);
        super.pauseAudioStream(pause);
    }

    @Override
    public boolean pushAudioData(byte[] buffer)
    {
        return super.pushAudioData(buffer);
    }

    @Override
    public String subscribeAudioStream(String streamId, String toUserWithId)
    {
        log("subscribeAudioStream", "Subscribing to audio stream from " + toUserWithId + ": " + streamId);

        // The helper below is keyed by the requested streamId, not the userStreamId the superclass
        // returns.
        String userStreamId = super.subscribeAudioStream(streamId, toUserWithId);

        if (encryptionHelper != null)
        {
            // The encryption helper is keyed by the last "/"-separated part of the stream ID
            streamId = parseStreamID(streamId);
            Timber.d("Adding %s user audio stream to encryption helper", streamId);
            encryptionHelper.onUserAudioSubscribed(streamId);
        }

        return userStreamId;
    }

    @Override
    public boolean unsubscribeFromAudioStream(String streamId)
    {
        log("unsubscribeFromAudioStream", "Unsubscribing from audio stream " + streamId);
        return super.unsubscribeFromAudioStream(streamId);
    }

    @Override
    public boolean pauseRemoteAudioStream(String subscriptionID, boolean pause)
    {
        if (pause)
            log("pauseRemoteAudioStream", "Pausing audio stream " + subscriptionID);
        else
            log("pauseRemoteAudioStream", "Unpausing audio stream " + subscriptionID);

        return super.pauseRemoteAudioStream(subscriptionID, pause);
    }

    @Override
    public void audioReceived(byte[] buffer)
    {
        // String concatenation is only built when the flag is on, so the hot path costs one static
        // read when it is off.
        if (ENABLE_AV_FRAME_LOGS)
            log("audioReceived", "Received audio packet with length " + buffer.length);

        for (PopcornAudioListener l : audioListeners)
        {
            l.onAudioReceived(buffer);
        }
    }

    @Override
    public String publishVideoStream(String hubAddress)
    {
        log("publishVideoStream", "Publishing video stream to " + hubAddress);

        // Follows the same order as publishAudioStream: publish first, then register the parsed ID
        // with the helper, but without a Timber line.
        String streamID = super.publishVideoStream(hubAddress);

        if (encryptionHelper != null)
        {
            String parsedStreamID = parseStreamID(streamID);
            encryptionHelper.onSelfVideoPublished(parsedStreamID);
        }

        return streamID;
    }

    @Override
    public boolean unpublishVideoStream(String streamId)
    {
        log("unpublishVideoStream", "Unpublishing video stream " + streamId);
        return super.unpublishVideoStream(streamId);
    }

    @Override
    public void setCaptureResolution(int width, int height)
    {
        Timber.i("Setting new capture resolution to %dx%d", width, height);
        super.setCaptureResolution(width, height);
    }

    @Override
    public void setTargetResolution(int width, int height)
    {
        Timber.i("Setting new target resolution to %dx%d", width, height);
        super.setTargetResolution(width, height);
    }

    @Override
    public boolean setRotationAngle(int angle)
    {
        Timber.i("Setting new rotation angle to %d", angle);
        return super.setRotationAngle(angle);
    }

    @Override
    public void pauseVideoStream(boolean pause)
    {
        log("pauseVideoStream", "Pausing video stream: " + pause);
        super.pauseVideoStream(pause);
    }

    @Override
    public String subscribeVideoStream(String streamId, String toUserWithId)
    {
        log("subscribeVideoStream", "Subscribing to video stream from " + toUserWithId + ": " + streamId);

        String userStreamId =  super.subscribeVideoStream(streamId, toUserWithId);

        if (encryptionHelper != null)
        {
            // Reassigns the parameter after the superclass call, so the superclass always saw the
            // full ID while the helper gets only its last part.
            streamId = parseStreamID(streamId);
            log("subscribeVideoStream", "Adding " + streamId + " user video stream to encryption helper");
            encryptionHelper.onUserVideoSubscribed(streamId);
        }

        return userStreamId;
    }

    @Override
    public boolean unsubscribeFromVideoStream(String streamId)
    {
        log("unsubscribeFromVideoStream", "Unsubscribing from video stream " + streamId);
        return super.unsubscribeFromVideoStream(streamId);
    }

    @Override
    public boolean pauseRemoteVideoStream(String subscriptionID, boolean pause)
    {
        if (pause)
            log("pauseRemoteVideoStream", "Pausing video stream " + subscriptionID);
        else
            log("pauseRemoteVideoStream", "Unpausing video stream " + subscriptionID);

        return super.pauseRemoteVideoStream(subscriptionID, pause);
    }

    @Override
    public void videoReceived(String userAttached, byte[] buffer)
    {
        if (ENABLE_AV_FRAME_LOGS)
            log("videoReceived", "Received video packet from " + userAttached + " with length " + buffer.length);

        for (PopcornVideoListener l : videoListeners)
        {
            l.onVideoReceived(userAttached, buffer);
        }
    }

    @Override
    public void videoFormatChanged(String userAttached, int width, int height, int angle)
    {
        log("videoFormatChanged", userAttached + " changed their video: "
                                      + width + "x" + height + "@" + angle);

        for (PopcornVideoListener l : videoListeners)
        {
            l.onVideoFormatChanged(userAttached, width, height, angle);
        }
    }

    @Override
    public void onVideoPauseEvent(final String userAttached, boolean paused)
    {
        log("onVideoPauseEvent", userAttached + " paused their video: " + paused);
        for (PopcornVideoListener l : videoListeners)
        {
            l.onVideoPauseEvent(userAttached, paused);
        }
    }

    /**
     * Returns the last "/"-separated token of the ID by walking every token and keeping the final
     * one. "a/b/c" gives "c", and "abc" with no separator gives "abc". An ID made only of
     * separators, or empty, has no tokens and returns null. A null ID makes the StringTokenizer
     * constructor throw; the exception is caught, its stack trace printed, and "" is returned.
     */
    private String parseStreamID(final String streamID)
    {
        try
        {
            log("parseStreamID", "Parsing streamID: " + streamID);

            // StringTokenizer skips empty tokens, so "a//b/" still yields "b" rather than an empty
            // last part.
            StringTokenizer st = new StringTokenizer(streamID, "/");

            String next = null;

            while (st.hasMoreElements())
            {
                next = st.nextToken();
            }

            log("parseStreamID", "Parsed streamID: " + next);

            return next;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Measures the time since the previous log() call in microseconds by integer division of the
     * nanosecond gap. For example, a previous stamp of 5,000,000 ns and a current reading of
     * 7,500,000 ns gives 2500. The gap spans any two logged calls, whatever methods made them, and
     * Timber lines do not count.
     */
    private long getLogTimeDiff()
    {
        if (lastLogTime == 0)
            lastLogTime = System.nanoTime();

        long diff = (System.nanoTime() - lastLogTime) / 1000;
        // Reads the clock a second time, so the stored stamp is slightly later than the reading
        // used for the diff and the next gap is a little short.
        lastLogTime = System.nanoTime();

        return diff;
    }

    /**
     * Logs at level 1, which the switch sends to debug output.
     */
    private void log(final String function, final String message)
    {
        log(1, function, message);
    }

    private void log(int level, final String function, final String message)
    {
        // The gap is computed before the level is checked, so even a message dropped by the
        // default branch resets lastLogTime. Locale.US keeps the digit format the same whatever
        // the device locale.
        String formatted = String.format(Locale.US, "[%d micro] %s: %s", getLogTimeDiff(), function, message);

        // Maps levels 1 and 2 to debug, 3 to info, and 4 and 5 to error; any other level is
        // formatted but never printed.
        switch (level)
        {
            case 1:
            case 2:
                LogDog.d(TAG, formatted);
                break;
            case 3:
                LogDog.i(TAG, formatted);
                break;
            case 4:
            case 5:
                LogDog.e(TAG, formatted);
                break;
            default:
                break;
        }
    }
}
