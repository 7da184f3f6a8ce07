/*
 * Detects wall-clock changes and derives server-aligned time from two offsets kept in the active
 * session's settings. storeDifferentials saves server time minus wall-clock time, and also
 * boot-elapsed time minus wall-clock time. startClockLocally seeds the app clock with wall-clock
 * time plus the saved server offset. clockTampered compares the saved boot-minus-wall value with a
 * fresh one. Elapsed and wall time normally advance together, so that value stays fixed unless the
 * wall clock is set or the device reboots.
 */
package com.lanbetro.util;

import android.os.SystemClock;

import com.lanbetro.SelrofenCore;
import com.lanbetro.selrofen.SelrofenSession;
import com.lanbetro.selrofen.SelrofenSettings;
import com.selrofen.session.Session;

import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class LoginUtil {

    public static final double SYSTEM_UPSTART_DEFAULT = 0;
    /**
     * One second of slack absorbs truncation in the integer-second divisions.
     */
    public static final double TOLERANCE = 1;

    public static void startClockLocally(Session session) {
        long systemTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());

        Timber.i("Current system time: %d", systemTime);

        if (session != null) {
            long offsetTime = session.getSettings().getLocalServerDifference();
            Timber.i("Adjusting system time with offset: %d", offsetTime);
            systemTime += offsetTime;
        }
        SelrofenCore.coreContext.getAppClock().seed(systemTime);
    }

    public static boolean clockTampered() {
        Timber.i("Checking if clock was tampered with");

        Session session = SelrofenSession.getActiveSession();
        if (session != null) {

            // The pref may not have a value if this is 1st time used (note: if a value was stored this upstartTime will also have a non zero value)
            long storedSystemLocalUpstartDifference = session.getSettings().getSystemLocalDifference();
            Timber.d("stored systemLocalDifference: " + storedSystemLocalUpstartDifference);

            // Zero means nothing has been stored yet, so the check passes until storeDifferentials
            // has run.
            if (storedSystemLocalUpstartDifference == SYSTEM_UPSTART_DEFAULT) {
                return false;
            }

            // Example: stored value -1000000; after the wall clock moves forward an hour, the
            // current value is -1003600. The delta is 3600, which exceeds 1, so the clock counts
            // as tampered.
            final long systemLocalUpstartDifferenceDelta = Math.abs(
                            storedSystemLocalUpstartDifference - getCurrentSystemLocalDifference());
                            Timber.d("System difference: %d", systemLocalUpstartDifferenceDelta);
                return systemLocalUpstartDifferenceDelta > TOLERANCE;
        } else {
                    Timber.e("Assuming clock is tampered because session is null");
            return  true;
        }
    }

    public static void storeDifferentials(long systemTimeSecs) {

        long now = System.currentTimeMillis() / 1000L;
        // Positive when the given time is ahead of the device: 1010 against a current 1000 stores
        // 10, which startClockLocally adds back.
        long localServerDifference = systemTimeSecs - now;
        long systemLocalDifference = getCurrentSystemLocalDifference();

        Timber.i("Persisting localServerDifference: %d and " +
                "systemLocalDifference: %d", localServerDifference, systemLocalDifference);

        // Needs an active session, because getSettings is called on it directly.
        Session session = SelrofenSession.getActiveSession();
        SelrofenSettings settings = session.getSettings();
        settings.setLocalServerDifference(localServerDifference);
        settings.setSystemLocalDifference(systemLocalDifference);
        settings.save();
    }

    private static long getCurrentSystemLocalDifference() {
        final long systemTimeFromBootSecs = SystemClock.elapsedRealtime()/1000;
        Timber.d("elapsed time: " + systemTimeFromBootSecs);

        final long currentTimeSecs = System.currentTimeMillis() / 1000L;
        Timber.d("current time: " + currentTimeSecs);

        final long currentSystemLocalDifference = systemTimeFromBootSecs - currentTimeSecs;
        Timber.d("differential: " + currentSystemLocalDifference);
        return currentSystemLocalDifference;
    }
}
