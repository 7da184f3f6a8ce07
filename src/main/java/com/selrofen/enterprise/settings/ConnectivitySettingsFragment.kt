/*
 * Shows the connectivity settings: a server-management entry, the Open Access proxy switch and the
 * background message-retry switch. onCreatePreferences loads them only when a session is active
 * and attaches their listeners. onStart sets the title, refreshes visibility, checked and enabled
 * state, and registers through App.subscribe until onStop. Successful SelrofenConfig events
 * refresh only the server-management and Open Access preferences, on the UI thread.
 */
package com.selrofen.enterprise.settings

import android.app.job.JobScheduler
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.networking.requests.jobs.SelrofenMessageRetryJob
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.util.runOnUiThread
import com.selrofen.networking.SelrofenProxyConfig
import com.selrofen.registration.LoginDetails
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class ConnectivitySettingsFragment : BaseSettingsFragment() {

    private val serverManagementPref by lazy { findPreference<Preference>(getString(R.string.pref_key_server_management))!! }
    private val selrofenOpenAccessPref by lazy { findPreference<SwitchPreference>(getString(R.string.pref_key_enable_woa))!! }
    private val advancedMessageResendPref by lazy { findPreference<SwitchPreference>(getString(R.string.pref_key_enable_background_retry))!! }

    override fun onCreatePreferences(savedInstanceState: Bundle?, key: String?) {
        // Preferences are only loaded when there is an active session
        SelrofenSession.getActiveSession() ?: return
        Timber.d("Starting settings with key: $key")
        setPreferencesFromResource(R.xml.settings, key)

        // The fragment's arguments are replaced with an empty bundle before
        // ServerConnectionActivity is launched from the hosting activity.
        serverManagementPref.setOnPreferenceClickListener {
            requireActivity().let {
                val intent = Intent(requireContext(), ServerConnectionActivity::class.java)
                arguments = bundleOf()
                it.startActivity(intent)
            }
            true
        }
        // Toggling Open Access shows progress, then on an io thread logs analytics (only when
        // enabling), stores the proxy flag, reinitializes networking and starts a login with
        // default LoginDetails.
        selrofenOpenAccessPref.setOnPreferenceChangeListener { _, newValue ->
            val enableProxy = newValue as Boolean
            showProgress()
            Completable.fromRunnable {
                if (enableProxy) {
                    SelrofenAnalytics.logEvent(getString(R.string.countly_enabled_selrofen_open_access))
                }
                SelrofenProxyConfig.setProxyEnabled(enableProxy)
                App.initializeNetworking()
                // This login is subscribed but not waited on, so the runnable returns and the
                // progress is dismissed before the login ends.
                App.appContext.loginManager
                        .login(LoginDetails())
                        .subscribe()
            }.subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnComplete {
                        dismissProgress()
                    }
                    .subscribe()
            // Returning true stores the switch value at once, before the background work has
            // finished.
            true
        }
        // Sets the global retry flag. Enabling it schedules the retry job with the system
        // JobScheduler, while disabling it only clears the flag.
        advancedMessageResendPref.setOnPreferenceChangeListener { _, enable ->
            SelrofenCore.enableBackgroundRetry = enable as Boolean
            if (enable) {
                SelrofenMessageRetryJob.schedule(requireContext(), requireContext().getSystemService(JobScheduler::class.java))
            }
            true
        }
    }

    override fun onStart() {
        super.onStart()
        App.subscribe(this)
        (activity as BaseActivity?)?.supportActionBar?.title = getString(R.string.settings_title_connectivity)
        refreshServerManagementPref()
        refreshSelrofenOpenAccessPref()
        refreshAdvancedMessageResendPref()
    }

    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
    }

    private fun refreshServerManagementPref() {
        // Only enterprise builds show server management.
        serverManagementPref.isVisible = SelrofenCore.isEnterprise()
    }

    private fun refreshSelrofenOpenAccessPref() {
        // The switch appears only when the proxy is supported and configured. It mirrors the
        // stored proxy flag and is locked when the proxy is force-enabled or a call is active,
        // where having no session counts as not on a call.
        selrofenOpenAccessPref.isVisible = SelrofenProxyConfig.isSupported() && SelrofenProxyConfig.hasProxyConfig()
        selrofenOpenAccessPref.isChecked = SelrofenProxyConfig.isProxyEnabled()
        selrofenOpenAccessPref.isEnabled = !SelrofenProxyConfig.isForceEnabled()
                && !(App.appContext.sessionManager.activeSession?.callManager?.isOnCall ?: false)
    }

    private fun refreshAdvancedMessageResendPref() {
        // This value is read only in onStart, not on config events.
        advancedMessageResendPref.isChecked = PreferenceUtil.isAdvancedMessageResendEnabled(requireContext())
    }

    @Subscribe
    internal fun onSelrofenConfigUpdated(event: SelrofenConfig.Event) {
        // Failed events leave the preferences as they are.
        if (event.success) {
            runOnUiThread {
                refreshServerManagementPref()
                refreshSelrofenOpenAccessPref()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = ConnectivitySettingsFragment()
    }
}
