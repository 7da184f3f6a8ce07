package com.selrofen.enterprise.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import timber.log.Timber;

/**
 * Follows the activities of the app (registered with registerActivityLifecycleCallbacks) to tell
 * whether the app is in the background. The app is in the background while no activity is
 * started. Moving between activities of the app keeps it in the foreground, because the next
 * activity starts before the previous one stops.
 */
public class LifecycleMonitor implements Application.ActivityLifecycleCallbacks {

    private int startedActivities = 0;

    /**
     * Activities stopped for a configuration change and still counted as started until they restart.
     */
    private int changingActivities = 0;

    /**
     * Set when the app goes to the background and kept until a caller clears it with
     * {@link #wasBackground(boolean)}. A cold start is not a return from the background.
     */
    private boolean wasBackground = false;

    private final PublishSubject<Boolean> updates = PublishSubject.create();

    /**
     * True while no activity of the app is started.
     */
    public synchronized boolean isBackground() {
        return startedActivities <= 0;
    }

    /**
     * True when the app has been in the background since the flag was last cleared.
     *
     * @param clear clears the flag after reading it
     */
    public synchronized boolean wasBackground(boolean clear) {
        boolean result = wasBackground;
        if (clear) {
            wasBackground = false;
        }
        return result;
    }

    /**
     * Reads the flag without clearing it.
     */
    public boolean wasBackground() {
        return wasBackground(false);
    }

    /**
     * Emits true when the app goes to the background and false when it comes back.
     */
    public Observable<Boolean> getUpdates() {
        return updates;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        boolean cameToForeground;
        synchronized (this) {
            if (changingActivities > 0) {
                changingActivities--;
                cameToForeground = false;
            } else {
                startedActivities++;
                cameToForeground = startedActivities == 1;
            }
        }
        if (cameToForeground) {
            Timber.d("App came to the foreground");
            updates.onNext(false);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        boolean wentToBackground;
        synchronized (this) {
            // A configuration change stops and restarts the activity without leaving the app.
            if (activity.isChangingConfigurations()) {
                changingActivities++;
            } else if (startedActivities > 0) {
                startedActivities--;
            }
            wentToBackground = startedActivities == 0 && !activity.isChangingConfigurations();
            if (wentToBackground) {
                wasBackground = true;
            }
        }
        if (wentToBackground) {
            Timber.d("App went to the background");
            updates.onNext(true);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
