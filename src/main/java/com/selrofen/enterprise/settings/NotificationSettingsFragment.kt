/*
 * Shows the notification settings screen for the active session, where each switch writes its
 * choice to the session settings, the app switchboard or each cached conversation. After a change,
 * and again on every start, the refresh methods rebuild each switch's visibility, enabled state,
 * checked state and summary. The master switch drives most of this, so it is always refreshed
 * first. Turning on notification content goes through a warning dialog and a background update
 * before the switch is checked. App config events arrive only between onStart and onStop, and they
 * refresh the notification content switch.
 */
package com.selrofen.enterprise.settings

import android.content.DialogInterface
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.base.dialog.AlertDialogFragment
import com.selrofen.enterprise.util.runDelayedOnUiThread
import com.selrofen.session.Session
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.doAsync
import timber.log.Timber

class NotificationSettingsFragment : BaseSettingsFragment() {

    /**
     * Wiring happens only when an active session exists, and the preferences are inflated under
     * `key` only in that case. Each listener keeps a reference to this same session.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, key: String?) {
        val session = SelrofenSession.getActiveSession()
        if (session != null) {
            Timber.d("Starting settings with key: $key")
            setPreferencesFromResource(R.xml.settings, key)

            // All notifications setting
            notificationsPreference.onPreferenceChangeListener =
                    object : Preference.OnPreferenceChangeListener {

                        override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                            val enabled = newValue as Boolean
                            session.settings.setAllNotificationsEnabled(enabled)

                            // The change listener runs before the switch stores its new value, and
                            // the refresh methods read notificationsPreference.isChecked. The 100
                            // ms delay lets them see the new master state rather than the old one.
                            runDelayedOnUiThread(100L) {
                                refreshAllNotificationsPreferences(session)
                                refreshRoomNotificationPreference(session)
                                refreshInAppNotificationPreference()
                                refreshAnonymousNotificationPreference(session)
                                refreshNotificationContentPreference(session)
                            }
                            return true
                        }
                    }

            // Room notifications setting (the switch is stored inverted)
            roomNotificationsPreference.onPreferenceChangeListener =
                    object : Preference.OnPreferenceChangeListener {

                        override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                            val enabled = newValue as Boolean
                            // The switch is stored inverted, so turning it on stores false and
                            // turning it off stores true. refreshRoomNotificationPreference
                            // applies the same inversion when reading the value back.
                            session.settings.setRoomNotificationsEnabled(!enabled)
                            return true
                        }
                    }

            // Notification content setting
            notificationContentPreference.onPreferenceChangeListener =
                    object : Preference.OnPreferenceChangeListener {

                        override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                            val enabled = newValue as Boolean

                            // Saves the new value, shows progress, then updates every cached
                            // conversation off the UI thread. After that, it returns to the UI
                            // thread to finish.
                            val updateConvos: () -> Unit = {
                                session.settings.isNotificationContentEnabled = enabled
                                showProgress(getString(R.string.dialog_message_updating))

                                this@NotificationSettingsFragment.doAsync {
                                    // Each conversation in the repository cache gets the new flag
                                    // and is passed back to convoRepository.add. Conversations not
                                    // in the cache are not touched.
                                    for (wci in convoRepository.cache) {
                                        wci.notificationContentEnabled = enabled
                                        convoRepository.add(wci)
                                    }
                                    // The progress dialog is dismissed 200 ms after the loop
                                    // finishes.
                                    runDelayedOnUiThread(200L) {
                                        dismissProgress()
                                        // The switch must be set here because the listener returns
                                        // false, so the framework never flips it.
                                        notificationContentPreference.isChecked = enabled
                                    }
                                }
                            }

                            // If switching to enabled, show warning dialog. Otherwise allow immediately.
                            if (!notificationContentPreference.isChecked && enabled) {
                                // Warning button click behavior
                                val listener = DialogInterface.OnClickListener { dialogInterface, which ->
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // Only the positive button runs the update. Cancel leaves
                                        // the setting, the conversations and the switch unchanged.
                                        updateConvos()
                                    }
                                    // Both buttons share this listener, so the dialog is dismissed
                                    // either way.
                                    dialogInterface.dismiss()
                                }
                                // Warning
                                AlertDialogFragment
                                        .newInstance(
                                                getString(R.string.dialog_title_warning),
                                                getString(R.string.msg_notification_content_warning))
                                        .setPositiveButtonText(getString(R.string.dialog_button_ok))
                                        .setPositiveButtonListener(listener)
                                        .setNegativeButtonText(getString(R.string.dialog_button_cancel))
                                        .setNegativeButtonListener(listener)
                                        .show(childFragmentManager, AlertDialogFragment::class.simpleName)

                            } else {
                                // Turning the content off needs no warning and updates right away.
                                updateConvos()
                            }

                            // Returning false stops the framework from storing the value, so the
                            // checked state changes only through updateConvos. If the warning is
                            // cancelled, the switch stays off.
                            return false
                        }
                    }

            // Anonymous notifications setting
            anonymousNotificationsPreference.onPreferenceChangeListener =
                    object : Preference.OnPreferenceChangeListener {

                        override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                            val enabled = newValue as Boolean
                            // When anonymous notifications are on, the content switch is disabled.
                            // The content preference is recomputed once the new value is saved.
                            session.settings.isAnonymousNotificationsEnabled = enabled

                            runDelayedOnUiThread(100L) {
                                refreshNotificationContentPreference(session)
                            }
                            return true
                        }
                    }

            // In-app notifications setting
            inAppNotificationsPreference.setSummaryOn(getString(R.string.pref_summary_in_app_notifications_on, getString(R.string.app_name)))
            // Both summaries insert the app name into their format strings.
            inAppNotificationsPreference.setSummaryOff(getString(R.string.pref_summary_in_app_notifications_off, getString(R.string.app_name)))

            // Background connection setting
            backgroundConnectionPreference.onPreferenceChangeListener =
                    object : Preference.OnPreferenceChangeListener {

                        override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
                            val enabled = newValue as Boolean
                            // This value goes to the app switchboard, not the session settings. No
                            // refresh method touches this switch.
                            App.appContext.switchboard.allowBackgroundConnection = enabled
                            return true
                        }
                    }

        }
    }

    override fun onStart() {
        super.onStart()

        // Subscribing here and unsubscribing in onStop means onAppConfigChanged is called only
        // while the fragment is started.
        App.subscribe(this)

        (activity as BaseActivity?)?.supportActionBar?.title = getString(R.string.settings_title_notifications)

        // The order matters: the master switch is set first, because every later refresh reads its
        // checked state.
        val session = SelrofenSession.getActiveSession()
        if (session != null) {
            refreshAllNotificationsPreferences(session)
            refreshRoomNotificationPreference(session)
            refreshInAppNotificationPreference()
            refreshAnonymousNotificationPreference(session)
            refreshNotificationContentPreference(session)
        }
    }

    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
    }

    private fun refreshAllNotificationsPreferences(session: Session) {
        notificationsPreference.isChecked = session.settings.areAllNotificationsEnabled()
    }

    /**
     * When the master switch is off, this switch is hidden and disabled. Its checked state is the
     * inverse of the stored room setting.
     */
    private fun refreshRoomNotificationPreference(session: Session) {
        roomNotificationsPreference.isVisible = notificationsPreference.isChecked
        roomNotificationsPreference.isEnabled = notificationsPreference.isChecked
        roomNotificationsPreference.isChecked = !session.settings.areRoomNotificationsEnabled()
    }

    private fun refreshInAppNotificationPreference() {
        inAppNotificationsPreference.isVisible = notificationsPreference.isChecked
        inAppNotificationsPreference.isEnabled = notificationsPreference.isChecked
    }

    /**
     * Hidden and enabled follow the master switch. If unlock messages are off, the switch is
     * disabled even with the master on, and its off summary explains that locks prevent it.
     */
    private fun refreshAnonymousNotificationPreference(session: Session) {
        anonymousNotificationsPreference.isVisible = notificationsPreference.isChecked
        anonymousNotificationsPreference.isEnabled = notificationsPreference.isChecked

        if (!session.settings.isUnlockMessagesEnabled) {
            anonymousNotificationsPreference.setSummaryOff(getString(R.string.pref_summary_notifications_anonymous_disabled_locks))
            anonymousNotificationsPreference.isEnabled = false
        }
    }

    /**
     * Enabled only when all four hold: master on, previews allowed by config, unlock messages on,
     * and anonymous off. Example: with master on, previews allowed, unlock on and anonymous on,
     * the switch is disabled and shows the anonymous summary. With only the master off, no summary
     * branch matches, so the off summary stays as it was.
     */
    private fun refreshNotificationContentPreference(session: Session) {
        val allNotificationsEnabled = notificationsPreference.isChecked
        val notificationPreviewsEnabled = SelrofenConfig.areNotificationPreviewsEnabled()
        val unlockMessagesEnabled = session.settings.isUnlockMessagesEnabled
        val anonymousNotificationsEnabled = session.settings.isAnonymousNotificationsEnabled

        notificationContentPreference.isVisible = allNotificationsEnabled
        notificationContentPreference.isEnabled = allNotificationsEnabled && notificationPreviewsEnabled
                && unlockMessagesEnabled && !anonymousNotificationsEnabled

        if (!notificationContentPreference.isEnabled) {
            // The checked state is cleared only when config disallows previews. Other blocking
            // reasons leave it checked, just disabled.
            if(notificationContentPreference.isChecked && !notificationPreviewsEnabled) {
                notificationContentPreference.isChecked = false
            }
            // Summary priority when disabled: the admin config first, then locks, then anonymous
            // mode.
            if (!notificationPreviewsEnabled) {
                notificationContentPreference.setSummaryOff(getString(R.string.pref_summary_notifications_content_disabled_admin))
            } else if (!unlockMessagesEnabled) {
                notificationContentPreference.setSummaryOff(getString(R.string.pref_summary_notifications_content_disabled_locks))
            } else if (anonymousNotificationsEnabled) {
                notificationContentPreference.setSummaryOff(getString(R.string.pref_summary_notifications_content_disabled_anon))
            }
        } else {
            // Both normal summaries are restored, replacing any disabled-reason text set earlier.
            notificationContentPreference.setSummaryOn(getString(R.string.pref_summary_notifications_content_on))
            notificationContentPreference.setSummaryOff(getString(R.string.pref_summary_notifications_content_off))
        }
    }

    /**
     * Handle changes in the notification preview settings.
     */
    @Subscribe
    fun onAppConfigChanged(event: SelrofenConfig.Event) {
        val session = SelrofenSession.getActiveSession()
        // The fragment must still be attached, and a session must exist, before its preferences
        // are touched.
        if (isAdded && activity != null && context != null && session != null) {
            // With a plain @Subscribe, EventBus delivers on the poster's thread, so the preference
            // update is moved onto the UI thread.
            activity!!.runOnUiThread {
                refreshNotificationContentPreference(session)
            }
        }
    }

    /**
     * Created on first use, which happens inside the background loop of the content update.
     */
    private val convoRepository: ConvoRepository by lazy {
        createConvoRepository()
    }

    /**
     * The app-wide repository, so the per-conversation settings see the loaded conversations.
     */
    private fun createConvoRepository(): ConvoRepository = App.appContext.convoRepository

    /**
     * Lookups happen on first access and need the preferences to be inflated already. The `!!`
     * throws if the key is missing from the hierarchy.
     */
    private val notificationsPreference: SwitchPreference by lazy {
        findPreference<SwitchPreference>(getString(R.string.pref_key_notifications_all))!!
    }

    private val roomNotificationsPreference: SwitchPreference by lazy {
        findPreference<SwitchPreference>(getString(R.string.pref_key_notifications_room))!!
    }

    private val inAppNotificationsPreference: SwitchPreference by lazy {
        findPreference<SwitchPreference>(getString(R.string.pref_key_in_app_notifications))!!
    }

    private val anonymousNotificationsPreference: SwitchPreference by lazy {
        findPreference<SwitchPreference>(getString(R.string.pref_key_notifications_anonymous))!!
    }

    private val notificationContentPreference: SwitchPreference by lazy {
        findPreference<SwitchPreference>(getString(R.string.pref_key_notifications_content))!!
    }

    private val backgroundConnectionPreference: SwitchPreference by lazy {
        findPreference<SwitchPreference>(getString(R.string.pref_key_background_connection))!!
    }

    companion object {

        /**
         * Lets Java callers use NotificationSettingsFragment.newInstance() without going through
         * Companion.
         */
        @JvmStatic
        fun newInstance(): NotificationSettingsFragment {
            return NotificationSettingsFragment()
        }
    }
}
