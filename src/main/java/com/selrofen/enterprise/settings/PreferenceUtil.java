/*
 * Reads and writes app settings kept in the default SharedPreferences of the given Context, with
 * each key name taken from a string resource. Most getters read with a fixed fallback and store
 * nothing. Others seed the fallback with commit() when the key is absent, so the stored value, and
 * any settings screen bound to that key, match what the getter returned. A few results also depend
 * on the build variant or on SelrofenConfig rather than on stored values alone.
 * applyUnsetDefaultValues runs three seeding getters early. Every write goes through commit(), and
 * the class keeps no state of its own.
 */
package com.selrofen.enterprise.settings;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.lanbetro.config.SelrofenConfig;
import com.selrofen.calling.media.audio.AECType;
import com.selrofen.enterprise.R;
import com.selrofen.enterprise.dashboard.DashboardListPresenter;
import com.selrofen.enterprise.util.BuildUtils;

import java.util.concurrent.TimeUnit;

/**
 * All members are static and the class has no fields, so every call fetches the preferences and
 * resolves its key again. A value written anywhere else to the same file is therefore seen on the
 * next call.
 */
public class PreferenceUtil {

    /**
     * Every accessor below uses this one app-wide file, the same default file that androidx
     * preference screens use, so a toggle and its getter share one key.
     */
    public static SharedPreferences getDefaultSharedPreferences(Context context) { return PreferenceManager.getDefaultSharedPreferences(context); }

    /**
     * Each of the three getters is called only for its side effect of storing a default when its
     * key is absent, and the return values are discarded. On a fresh install this leaves the map
     * style stored as the MAPS value in string form, file logs as true and leave notifications as
     * false. Keys that already hold a value are left unchanged, and the three calls are
     * independent, so their order does not matter.
     */
    public static void applyUnsetDefaultValues(Context context) {
        getMapRenderStyle(context);
        enableLogs(context);
        isParticipantLeaveNotificationEnabled(context);
    }

    // Dashboard Sort Mode
    public static DashboardListPresenter.SortMode getDashboardSortingPreference(Context context) {
        // The sort mode is stored as the enum's int value. When nothing is stored, fromValue
        // receives 0, and fromValue alone decides which mode that is.
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        return DashboardListPresenter.SortMode.fromValue(
                preferences.getInt(context.getString(R.string.pref_key_dashboard_sort_mode), 0));
    }

    public static void setDashboardSortingPreference(Context context,
            DashboardListPresenter.SortMode sortMode) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        // commit() writes to disk on the calling thread and returns whether the write succeeded.
        // That result is ignored here and in every setter below.
        preferences.edit()
                .putInt(context.getString(R.string.pref_key_dashboard_sort_mode),
                        sortMode.getValue())
                .commit();
    }

    public static boolean useCompactDashboardUI(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        // An absent key reads as false, and nothing is stored on read.
        return preferences
                .getBoolean(context.getString(R.string.pref_key_dashboard_use_compact_ui), false);
    }

    public static void setUseCompactDashboardUI(Context context, boolean useCompactDashboardUI) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        preferences.edit()
                .putBoolean(context.getString(R.string.pref_key_dashboard_use_compact_ui),
                        useCompactDashboardUI)
                .commit();
    }

    public static boolean useCloudflareWarpProxy(Context context) {
        // Production builds return false before the preferences are touched, so a stored true has
        // no effect there.
        if (BuildUtils.isProductionVariant()) {
            return false;
        } else {
            SharedPreferences preferences = getDefaultSharedPreferences(context);
            String key = context.getString(R.string.pref_key_use_cloudflare);
            // Alpha and beta builds default to true. Any other non-production build defaults to
            // false.
            boolean defaultVal = BuildUtils.isAlphaVariant() || BuildUtils.isBetaVariant();
            // Seeding writes the variant default on first read, so a toggle bound to this key
            // shows the value this method has just returned.
            if (!preferences.contains(key)) {
                preferences.edit().putBoolean(key, defaultVal).commit();
            }
            return preferences.getBoolean(key, defaultVal);
        }
    }

    // Returns the negation of the screenshots preference: screenshots allowed means no secure flag.
    public static boolean useFlagSecure(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        // With no stored value the read gives false, so the method returns true and the secure
        // flag applies by default.
        return !preferences.getBoolean(context.getString(R.string.pref_key_screenshots), false);
    }

    public static void disableScreenshots(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        // Storing false turns the screenshots preference off, so useFlagSecure returns true from
        // then on.
        preferences.edit().putBoolean(context.getString(R.string.pref_key_screenshots), false).commit();
    }

    public static boolean preventOverlays(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        // This uses the same inverted read as useFlagSecure. An absent or false tapjacking
        // preference returns true, and only a stored true makes this return false.
        return !preferences.getBoolean(context.getString(R.string.pref_key_tapjacking), false);
    }

    public static boolean isAuthenticationEnabled(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String authenticationKey = context.getString(R.string.pref_key_authentication);
        // The value is read before any write below, so isEnabled reflects what the user had
        // stored.
        boolean isEnabled = preferences.getBoolean(authenticationKey,false);
        boolean shouldAlwaysReauthenticate = SelrofenConfig.INSTANCE.shouldAlwaysReauthenticate();
        // When the config forces re-authentication but the stored value is false, true is written
        // so the setting on disk matches the forced result. For example, stored false with forcing
        // on writes true and returns true. That stored true remains even if forcing is later
        // turned off.
        if(shouldAlwaysReauthenticate && !isEnabled) {
            preferences.edit().putBoolean(context.getString(R.string.pref_key_authentication), true).commit();
        }
        // Because isEnabled was read before the write, this OR is what makes the first forced call
        // return true.
        return isEnabled || shouldAlwaysReauthenticate;
    }

    public static boolean isFingerprintAuthenticationEnabled(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.pref_key_authentication_fingerprint),false);
    }

    public static boolean isSendLinkPreviewsEnabled(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String previewKey = context.getString(R.string.pref_key_send_link_preview);
        // True is only the default. The seed below stores it on first read, and after that the
        // stored value wins.
        boolean isEnabled = true;
        if (!preferences.contains(previewKey)) {
            preferences.edit().putBoolean(previewKey, isEnabled).commit();
        }
        return preferences.getBoolean(previewKey, isEnabled);
    }

    public static boolean shouldUseSystemLockScreen(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.pref_key_use_system_lockscreen),false);
    }

    public static boolean isAdvancedMessageResendEnabled(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.pref_key_enable_background_retry), false);
    }

    public static boolean isInAppNotificationsEnabled(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.pref_key_in_app_notifications), false);
    }

    public static boolean enableTCPCalling(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.pref_key_enable_tcp_calling), false);
    }

    public static boolean shouldAllowPersistentSwitchboard(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        // The fallback here is true, but nothing is seeded, so the key stays absent until
        // something writes it.
        return preferences.getBoolean(context.getString(R.string.pref_key_background_connection), true);
    }

    /**
     * The style is stored as the decimal string of the MapRenderStyle int, not as an int. Reading
     * this key with getInt would therefore throw ClassCastException.
     */
    public static MapRenderStyle getMapRenderStyle(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String mapRenderTypeKey = context.getString(R.string.pref_key_location_render_type);
        if (!preferences.contains(mapRenderTypeKey)) {
            // For example, if MAPS has value n, the string "n" is stored, parsed back to n below
            // and handed to fromValue.
            preferences.edit().putString(mapRenderTypeKey, Integer.toString(MapRenderStyle.MAPS.getValue())).commit();
        }
        // Integer.parseInt throws NumberFormatException if the stored string is not a decimal
        // integer, so anything written to this key must stay numeric text.
        int mapRenderStyleInt = Integer.parseInt(preferences.getString(mapRenderTypeKey, Integer.toString(MapRenderStyle.MAPS.getValue())));
        // What fromValue returns for an unrecognised int is decided by MapRenderStyle, not here.
        return MapRenderStyle.Companion.fromValue(mapRenderStyleInt);
    }

    public static boolean isPresenceEnabled(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String presenceKey = context.getString(R.string.pref_key_presence_enabled);
        // Presence defaults to true and is stored on first read. setPresenceEnabled below
        // overwrites the same key.
        if (!preferences.contains(presenceKey)) {
            preferences.edit().putBoolean(presenceKey, true).commit();
        }
        return preferences.getBoolean(presenceKey, true);
    }

    public static void setPresenceEnabled(Context context, boolean isPresenceEnabled) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String presenceKey = context.getString(R.string.pref_key_presence_enabled);
        preferences.edit().putBoolean(presenceKey, isPresenceEnabled).commit();
    }

    public static boolean areDraftsEnabled(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String draftsKey = context.getString(R.string.pref_key_enable_drafts);
        // Drafts follow the same seed-on-first-read pattern, with a default of true.
        if (!preferences.contains(draftsKey)) {
            preferences.edit().putBoolean(draftsKey, true).commit();
        }
        return preferences.getBoolean(draftsKey, true);
    }

    /**
     * Each coach-mark getter uses its own key and seeds true on first read. A tutorial keeps
     * showing until its matching setter stores false.
     */
    public static boolean shouldShowCoachMarksTutorial(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String tutorialKey = context.getString(R.string.pref_key_restart_guided_tour);
        if (!preferences.contains(tutorialKey)) {
            // Once seeded, a tutorial can be shown again by storing true through the setter below.
            preferences.edit().putBoolean(tutorialKey, true).commit();
        }
        return preferences.getBoolean(tutorialKey, true);
    }

    public static void setShouldShowCoachMarksTutorial(Context context, boolean shouldShowCoachmarks) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String tutorialKey = context.getString(R.string.pref_key_restart_guided_tour);
        preferences.edit().putBoolean(tutorialKey, shouldShowCoachmarks).commit();
    }

    public static boolean shouldShowContactsScreenCoachMarks(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String tutorialKey = context.getString(R.string.pref_key_contacts_screen_coachmarks);
        // The contacts-screen marks are independent of the guided tour, so finishing one does not
        // hide the other.
        if (!preferences.contains(tutorialKey)) {
            preferences.edit().putBoolean(tutorialKey, true).commit();
        }
        return preferences.getBoolean(tutorialKey, true);
    }

    public static void setShouldShowContactsScreenCoachMarks(Context context, boolean isContactsScreenShowCoachMarks) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String tutorialKey = context.getString(R.string.pref_key_contacts_screen_coachmarks);
        preferences.edit().putBoolean(tutorialKey, isContactsScreenShowCoachMarks).commit();
    }

    public static boolean shouldShowUserProfileCoachMarks(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String tutorialKey = context.getString(R.string.pref_key_user_profile_coachmarks);
        // Same pattern for the user profile screen, with a separate key.
        if (!preferences.contains(tutorialKey)) {
            preferences.edit().putBoolean(tutorialKey, true).commit();
        }
        return preferences.getBoolean(tutorialKey, true);
    }

    public static void setShouldShowUserProfileCoachMarks(Context context, boolean shouldShowUserProfileCoachMarks) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String tutorialKey = context.getString(R.string.pref_key_user_profile_coachmarks);
        preferences.edit().putBoolean(tutorialKey, shouldShowUserProfileCoachMarks).commit();
    }

    public static boolean shouldShowVerificationCoachMarks(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String tutorialKey = context.getString(R.string.pref_key_verification_coachmarks);
        // Same pattern for verification, with a separate key.
        if (!preferences.contains(tutorialKey)) {
            preferences.edit().putBoolean(tutorialKey, true).commit();
        }
        return preferences.getBoolean(tutorialKey, true);
    }

    public static void setShouldShowVerificationCoachMarks(Context context, boolean shouldShowVerificationCoachMarks) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String tutorialKey = context.getString(R.string.pref_key_verification_coachmarks);
        preferences.edit().putBoolean(tutorialKey, shouldShowVerificationCoachMarks).commit();
    }

    public static boolean shouldShowMyAccountCoachMarks(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String tutorialKey = context.getString(R.string.pref_key_my_account_coachmarks);
        // Same pattern for the account screen, with a separate key.
        if (!preferences.contains(tutorialKey)) {
            preferences.edit().putBoolean(tutorialKey, true).commit();
        }
        return preferences.getBoolean(tutorialKey, true);
    }

    public static void setShouldShowMyAccountCoachMarks(Context context, boolean shouldShowMyAccountCoachMarks) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String tutorialKey = context.getString(R.string.pref_key_my_account_coachmarks);
        preferences.edit().putBoolean(tutorialKey, shouldShowMyAccountCoachMarks).commit();
    }

    public static boolean shouldShowPinnedFilesCoachMarks(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String tutorialKey = context.getString(R.string.pref_key_pinned_files_coachmarks);
        // Same pattern for pinned files, with a separate key.
        if (!preferences.contains(tutorialKey)) {
            preferences.edit().putBoolean(tutorialKey, true).commit();
        }
        return preferences.getBoolean(tutorialKey, true);
    }

    public static void setShouldShowPinnedFilesCoachMarks(Context context, boolean shouldShowPinnedFilesCoachMarks) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String tutorialKey = context.getString(R.string.pref_key_pinned_files_coachmarks);
        preferences.edit().putBoolean(tutorialKey, shouldShowPinnedFilesCoachMarks).commit();
    }

    public static boolean shouldShowReactionMessageCoachMarks(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_key_reaction_message_coachmarks);
        // Same pattern for message reactions, with a separate key.
        if (!preferences.contains(key)) {
            preferences.edit().putBoolean(key, true).commit();
        }
        return preferences.getBoolean(key, true);
    }

    public static void setShouldShowReactionMessageCoachMarks(Context context, boolean shouldShowReactionMessageCoachMarks) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String key = context.getString(R.string.pref_key_reaction_message_coachmarks);
        preferences.edit().putBoolean(key, shouldShowReactionMessageCoachMarks).commit();
    }

    /**
     * This generic form takes a string resource id and, unlike the named getters, only falls back
     * to true without seeding. Given one of the ids above, for example
     * R.string.pref_key_restart_guided_tour, it reads the same entry as the named getter.
     * Context.getString throws Resources.NotFoundException if the id is not a string resource.
     */
    public static boolean shouldShowCoachmarks(Context context, int coachmarkKey) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(coachmarkKey), true);
    }

    public static void setShouldShowCoachMarks(Context context, int coachmarkKey, boolean shouldShowCoachmarks) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        // The key is resolved the same way as in shouldShowCoachmarks, so a value written here is
        // what that method reads back.
        String key = context.getString(coachmarkKey);
        preferences.edit().putBoolean(key, shouldShowCoachmarks).commit();
    }


    public static boolean enableLogs(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String enablePrivateLogs = context.getString(R.string.pref_key_enable_file_logs);
        // File logs default to true and are seeded here, which applyUnsetDefaultValues also
        // triggers at startup. setEnableLogs writes the same key.
        if (!preferences.contains(enablePrivateLogs)) {
            preferences.edit().putBoolean(enablePrivateLogs, true).commit();
        }
        return preferences.getBoolean(enablePrivateLogs, true);
    }

    public static boolean useSwipeBackLayout(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        // This and the two getters below read absent keys as false and store nothing.
        return preferences.getBoolean(context.getString(R.string.pref_key_swipe_back), false);
    }
    public static boolean useSwipeBackEdgeOnly(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.pref_key_swipe_back_edge_only), false);
    }
    public static boolean enableRotation(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.pref_key_rotation), false);
    }

    // Always enabled; no preference is consulted.
    public static boolean enableStretchToFitMessages(Context context) {
        return true;
    }

    public static boolean shouldPrefetchPhotos(Context context) {
        // An absent key reads as false and nothing is seeded.
        return getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_prefetch_photos), false);
    }

    public static boolean shouldRenderPDFLocally(Context context) {
        // An absent key reads as false and nothing is seeded.
        return getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_in_app_pdf), false);
    }

    public static void setEnableLogs(Context context, boolean enable) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        // This is the same key enableLogs seeds, so once it has been written, that seed no longer
        // fires.
        preferences.edit().putBoolean(context.getString(R.string.pref_key_enable_file_logs), enable).commit();
    }


    /**
     * Whether the client should emulate production logging. Stores the default on first read.
     */
    public static boolean emulateProdLogs(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String emulateProdKey = context.getString(R.string.pref_key_emulate_prod_logs);
        // The default is false, so seeding stores an explicit false rather than leaving the key
        // absent.
        boolean defaultValue = false;
        if (!preferences.contains(emulateProdKey)) {
            preferences.edit().putBoolean(emulateProdKey, defaultValue).commit();
        }
        return preferences.getBoolean(emulateProdKey, defaultValue);
    }

    public static void setEmulateProdLogs(Context context, boolean status) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String emulateProdKey = context.getString(R.string.pref_key_emulate_prod_logs);
        // This writes the key emulateProdLogs reads, so the seeding step there is skipped
        // afterwards.
        preferences.edit().putBoolean(emulateProdKey, status).commit();
    }

    public static long getKeyPairExpirationTimeOverride(final Context context) {
        final SharedPreferences preferences = getDefaultSharedPreferences(context);
        final String keypairExpirationTimeKey = context.getString(R.string.pref_key_keypair_expiration_time);
        // The default is TimeUnit.HOURS.toSeconds(1), which is 3600, stored as a long on first
        // read.
        final long defaultValue = TimeUnit.HOURS.toSeconds(1);
        if (!preferences.contains(keypairExpirationTimeKey)) {
            preferences.edit().putLong(keypairExpirationTimeKey, defaultValue).commit();
        }
        // The stored value is returned as written. The setter below stores its argument unchanged
        // under this key, so a value stored under this key as any type other than a long makes
        // getLong throw ClassCastException.
        return preferences.getLong(keypairExpirationTimeKey, defaultValue);
    }

    public static void setKeyPairExpirationTimeOverride(final Context context, final long hours) {
        final SharedPreferences preferences = getDefaultSharedPreferences(context);
        final String keypairExpirationTimeKey = context.getString(R.string.pref_key_keypair_expiration_time);
        // This writes the argument as given, with no conversion, and
        // getKeyPairExpirationTimeOverride returns it as is.
        preferences.edit().putLong(keypairExpirationTimeKey, hours).commit();
    }

    public static boolean useOpenGLRendering(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        // An absent key reads as false. None of the calling getters down to
        // enableCallBandwidthLogging seed their key.
        return preferences.getBoolean(context.getString(R.string.pref_key_caling_use_opengl),
                false);
    }

    public static boolean enableCallingPiP(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.pref_key_calling_enable_pip),
                false);
    }

    public static boolean enableAudioOnlyCalls(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.pref_key_calling_audio_only),
                false);
    }

    public static boolean enableCallsStartWithAudio(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        // Audio-first defaults to true while video-first defaults to false, so with no stored
        // values calls start with audio only.
        return preferences.getBoolean(context.getString(R.string.pref_key_calling_start_with_audio),
                true);
    }

    public static boolean enableCallsStartWithVideo(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        return preferences
                .getBoolean(context.getString(R.string.pref_key_calling_start_with_video), false);
    }

    public static boolean enableCallVideoStats(Context context) {
        final SharedPreferences preferences = getDefaultSharedPreferences(context);
        return preferences.getBoolean(
                context.getString(R.string.pref_key_calling_show_video_stats),
                false
        );
    }

    public static boolean enableCallBandwidthLogging(Context context) {
        final SharedPreferences preferences = getDefaultSharedPreferences(context);
        return preferences.getBoolean(context.getString(R.string.pref_key_calling_enable_bw_logs),
                false);
    }

    public static AECType getCallAECOverride(Context context) {
        final SharedPreferences preferences = getDefaultSharedPreferences(context);
        // Enum valueOf needs the stored string to match a constant name exactly, including case,
        // and otherwise throws IllegalArgumentException. An absent key falls back to the DEFAULT
        // name, which always parses.
        return AECType.valueOf(
                preferences.getString(context.getString(R.string.pref_key_calling_aec_override),
                        AECType.DEFAULT.name())
        );
    }

    public static boolean isParticipantLeaveNotificationEnabled(Context context) {
        SharedPreferences preferences = getDefaultSharedPreferences(context);
        String enablePrivateLogs = context.getString(R.string.pref_key_calling_enable_leave_notify);
        // The leave notification defaults to false but is still seeded, so the key exists after
        // applyUnsetDefaultValues runs.
        if (!preferences.contains(enablePrivateLogs)) {
            preferences.edit().putBoolean(enablePrivateLogs, false).commit();
        }
        return preferences.getBoolean(enablePrivateLogs, false);
    }

    public static boolean enableMemoryLeakDetection(final Context context) {
        final SharedPreferences preferences = getDefaultSharedPreferences(context);
        // This and the two getters below read absent keys as false and store nothing.
        return preferences.getBoolean(context.getString(R.string.pref_key_enable_mem_leak_detection),
                false);
    }

    public static boolean enableListErrorDetection(final Context context) {
        final SharedPreferences preferences = getDefaultSharedPreferences(context);
        return preferences
                .getBoolean(context.getString(R.string.pref_key_enable_list_error_detection), false);
    }

    public static boolean enableNoCameraMode(final Context context) {
        final SharedPreferences preferences = getDefaultSharedPreferences(context);
        return preferences
                .getBoolean(context.getString(R.string.pref_key_enable_no_camera_mode),
                        false);
    }

}
