package com.lanbetro.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanbetro.config.SelrofenConfig;
import com.lanbetro.helpers.SharedPreferencesHelper;

import timber.log.Timber;

/**
 * Utility for working with Device Lockout, Account Suspension, Offline Login lockout
 * and keeping track of failed login attempts.
 */
public class LockoutUtil {

    /**
     * A value stored under these keys takes precedence over the SelrofenConfig default, which is used
     * only when the key is absent.
     */
    public static final String PREF_FORCE_DEVICE_LOCKOUT = "forceDeviceLockoutValue";
    public static final String PREF_FORCE_ACCOUNT_SUSPENSION = "forceAccountSuspensionValue";
    public static final String PREF_FAILED_LOGIN_COUNT = "failedLoginCountValue";
    public static final String PREF_FAILED_OFFLINE_LOGIN_COUNT = "failedOfflineLoginCountValue";


    /**
     * Determines if we have reached the max failed login attempts allowed for device lockout.
     * @param context - needed for shared preferences
     * @return - True if the failed attempts is equal to or more than the max.
     */
    public static boolean isMaxFailedLoginAttemptsReached(final Context context)
    {
        boolean reached = false;

        final SharedPreferences prefs = SharedPreferencesHelper.getDefaultSharedPreferences(context);
        final long maxAttempts = prefs.getLong(PREF_FORCE_DEVICE_LOCKOUT, SelrofenConfig.INSTANCE.getForceDeviceLockout());
        final long failedAttempts = prefs.getLong(PREF_FAILED_LOGIN_COUNT, 0 );

        // A max of zero or less means there is no lockout limit, so the result stays false. With a
        // max of 5, the fifth failure already counts as reached.
        if(maxAttempts > 0) {
            reached = (failedAttempts >= maxAttempts);
        }

        return reached;
    }

    /**
     * Keep track of failed offline login attempts, separately from the device lockout and
     * account suspension count.
     * @param context needed for preferences.
     */
    public static void incrementFailedOfflineLoginAttempt(final Context context)
    {
        final SharedPreferences prefs = SharedPreferencesHelper.getDefaultSharedPreferences(context);
        final long failedAttempts = prefs.getLong(PREF_FAILED_OFFLINE_LOGIN_COUNT, 0 );

        long newCount = failedAttempts + 1;
        Timber.i("Updating failed offline login count to %d", newCount);
        // commit() writes synchronously, so the new count is persisted before this returns. The
        // offline count is never read by the lockout or suspension checks in this class.
        prefs.edit().putLong(PREF_FAILED_OFFLINE_LOGIN_COUNT, newCount).commit();
    }

    /**
     * Call to clear the failed offline login attempts.
     * @param context
     */
    public static void clearFailedOfflineLoginAttempts(final Context context)
    {
        Timber.i("Clearing failed offline login count");
        final SharedPreferences prefs = SharedPreferencesHelper.getDefaultSharedPreferences(context);
        prefs.edit().putLong(PREF_FAILED_OFFLINE_LOGIN_COUNT, 0).commit();
    }

    public static long getOfflineAttempts(final Context context)
    {
        final SharedPreferences prefs = SharedPreferencesHelper.getDefaultSharedPreferences(context);
        return  prefs.getLong(PREF_FAILED_OFFLINE_LOGIN_COUNT, 0 );
    }

    /**
     * Determines the number of remaining attempts before the device lockout max is reached.
     * @param context - needed for shared preferences.
     * @return - The max minus the failed attempts, or Integer.MAX_VALUE if no max is set.
     */
    public static long getRemainingFailedAttempts(final Context context)
    {
        long remaining = Integer.MAX_VALUE;

        final SharedPreferences prefs = SharedPreferencesHelper.getDefaultSharedPreferences(context);
        final long maxAttempts = prefs.getLong(PREF_FORCE_DEVICE_LOCKOUT, SelrofenConfig.INSTANCE.getForceDeviceLockout());
        final long failedAttempts = prefs.getLong(PREF_FAILED_LOGIN_COUNT, 0 );

        // The result goes negative once failures pass the max, e.g. a max of 5 with 7 failures
        // gives -2. Integer.MAX_VALUE is kept as the no-limit result.
        if(maxAttempts > 0) {
            remaining = maxAttempts - failedAttempts;
        }

        return remaining;
    }

    /**
     * Increments the failed login attempts count.
     * @param context - needed for shared preferences
     */
    public static void incrementFailedLoginAttempt(final Context context)
    {
        final SharedPreferences prefs = SharedPreferencesHelper.getDefaultSharedPreferences(context);
        final long failedAttempts = prefs.getLong(PREF_FAILED_LOGIN_COUNT, 0 );
        long newCount = failedAttempts + 1;
        Timber.i("Updating failed login count to %d", newCount);
        prefs.edit().putLong(PREF_FAILED_LOGIN_COUNT, newCount).commit();
    }

    /**
     * Call to clear the failed login attempts.
     * @param context
     */
    public static void clearFailedLoginAttempts(final Context context)
    {
        Timber.i("Clearing failed login count");
        final SharedPreferences prefs = SharedPreferencesHelper.getDefaultSharedPreferences(context);
        // Resetting this key also resets the suspension countdown, since both checks read
        // PREF_FAILED_LOGIN_COUNT.
        prefs.edit().putLong(PREF_FAILED_LOGIN_COUNT, 0).commit();
    }


    /**
     * Return a remaining count of the number of failed attempts before the account suspension
     * max is reached.
     * @param context - needed for shared preferences.
     */
    public static long getRemainingFailedAttemptsBeforeSuspension(final Context context)
    {
        long remaining = Integer.MAX_VALUE;

        final SharedPreferences prefs = SharedPreferencesHelper.getDefaultSharedPreferences(context);
        final long maxAttempts = prefs.getLong(PREF_FORCE_ACCOUNT_SUSPENSION, SelrofenConfig.INSTANCE.getForceAccountSuspension());
        // Shares the failed-login counter with device lockout; only the max differs.
        final long failedAttempts = prefs.getLong(PREF_FAILED_LOGIN_COUNT, 0 );

        if(maxAttempts > 0) {
            remaining = maxAttempts - failedAttempts;
        }

        return remaining;
    }
}
