/*
 * Shows the call-feature switches from the shared settings XML, loading them only when a session
 * is active. The preference fields are looked up by key on first use. onStart sets each switch's
 * enabled, checked and summary state from the forced-TCP config, the proxy setting, device audio
 * routes and whether a call is in progress, and attaches change listeners. Between onStart and
 * onStop the fragment is registered through App.subscribe. While registered, each successful
 * SelrofenConfig.Event re-runs the TCP and audio-only refreshes on the UI thread.
 */
package com.selrofen.enterprise.settings

import android.os.Bundle
import androidx.preference.SwitchPreference
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.calling.CallUtils
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.util.runOnUiThread
import com.selrofen.networking.SelrofenProxyConfig
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class CallSettingsFragment : BaseSettingsFragment() {

    /**
     * Each lookup happens on first access; the !! turns a key missing from the loaded hierarchy
     * into a NullPointerException.
     */
    private val tcpCallingPref by lazy { findPreference<SwitchPreference>(getString(R.string.pref_key_enable_tcp_calling))!! }
    private val audioOnlyCallingPref by lazy { findPreference<SwitchPreference>(getString(R.string.pref_key_calling_audio_only))!! }
    private val autoSpeakerphonePref by lazy { findPreference<SwitchPreference>(getString(R.string.pref_key_calling_enable_auto_speaker))!! }
    private val participantLeaveNotifierPref by lazy { findPreference<SwitchPreference>(getString(R.string.pref_key_calling_enable_leave_notify))!! }

    override fun onCreatePreferences(savedInstanceState: Bundle?, key: String?) {
        // Preferences are only loaded when there is an active session
        SelrofenSession.getActiveSession() ?: return
        Timber.d("Starting settings with key: $key")
        // The key picks which sub-screen of R.xml.settings becomes the root; with a null key the
        // whole file is loaded.
        setPreferencesFromResource(R.xml.settings, key)
    }

    override fun onStart() {
        super.onStart()
        // Paired with App.unsubscribe in onStop, so config events only reach this fragment while
        // it is started.
        App.subscribe(this)

        (activity as BaseActivity?)?.supportActionBar?.title = getString(R.string.settings_title_call_features)

        refreshTCPCallingPref()

        refreshAudioOnlyCallingPref()


        refreshAutoSpeakerPhonePref()

        // Only logs which audio route the user chose; returning true lets the switch store the new
        // value.
        autoSpeakerphonePref.setOnPreferenceChangeListener { _, newValue ->
            if (newValue as Boolean)
                SelrofenAnalytics.logEvent(getString(R.string.countly_call_setting_speakerphone))
            else
                SelrofenAnalytics.logEvent(getString(R.string.countly_call_setting_earpiece))
            true
        }

        // The choice goes straight to the active call manager; when there is no session or call
        // manager the safe calls skip it, but returning true still stores the value.
        participantLeaveNotifierPref.setOnPreferenceChangeListener { _, newValue ->
            App.appContext.sessionManager.activeSession?.callManager?.setParticipantLeaveNotifierEnabled(newValue as Boolean)
            true
        }
    }

    private fun refreshAutoSpeakerPhonePref() {
        // `and` evaluates both checks. Earpiece without speaker locks the switch off; speaker
        // without earpiece locks it on; with both or neither, the switch keeps the user's setting
        // and stays editable.
        if (CallUtils.hasEarpieceSupport(requireContext()) and !CallUtils.hasSpeakerPhoneSupport(requireContext())) {
            autoSpeakerphonePref.isChecked = false
            autoSpeakerphonePref.isEnabled = false
        }

        if (CallUtils.hasSpeakerPhoneSupport(requireContext()) and !CallUtils.hasEarpieceSupport(requireContext())) {
            autoSpeakerphonePref.isChecked = true
            autoSpeakerphonePref.isEnabled = false
        }
    }

    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
    }

    private fun refreshTCPCallingPref() {
        val forceTCPEnabled = SelrofenConfig.isForceTCPCallingEnabled()
        val proxyEnabled = SelrofenProxyConfig.isProxyEnabled()
        // Having no active session or call manager counts as not on a call.
        val onCall = App.appContext.sessionManager.activeSession?.callManager?.isOnCall ?: false
        // Disabled if forcibly turned on, Open Access is enabled or a call is active.
        tcpCallingPref.isEnabled = !proxyEnabled && !forceTCPEnabled && !onCall
        // Checked if forcibly turned on or set by the user, unless Open Access is enabled.
        context?.let {
            // If the fragment has no context, the checked state and summaries keep their previous
            // values.
            val prefEnabled = PreferenceUtil.enableTCPCalling(it) || forceTCPEnabled
            // The proxy overrides forcing: with the proxy enabled the switch shows unchecked even
            // when TCP is forced.
            tcpCallingPref.isChecked = !proxyEnabled && prefEnabled
            // During a call both summaries switch to the on-call wording, which matches the switch
            // being disabled.
            if (onCall) {
                tcpCallingPref.summaryOn = getString(R.string.pref_summary_enable_tcp_calling_on_oncall)
                tcpCallingPref.summaryOff = getString(R.string.pref_summary_enable_tcp_calling_off_oncall)
            } else {
                tcpCallingPref.summaryOn = getString(R.string.pref_summary_enable_tcp_calling_on)
                tcpCallingPref.summaryOff = getString(R.string.pref_summary_enable_tcp_calling_off)
            }
        }
    }

    private fun refreshAudioOnlyCallingPref() {
        val onCall = App.appContext.sessionManager.activeSession?.callManager?.isOnCall ?: false
        // The audio-only switch can only be changed while no call is in progress.
        audioOnlyCallingPref.isEnabled = !onCall
    }

    @Subscribe
    internal fun onSelrofenConfigUpdated(event: SelrofenConfig.Event) {
        // Failed config events are ignored. The refresh goes through runOnUiThread because
        // EventBus may deliver the event on a non-UI thread.
        if (event.success) {
            runOnUiThread {
                refreshTCPCallingPref()
                refreshAudioOnlyCallingPref()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = CallSettingsFragment()
    }
}
