/*
 * Builds a settings screen of beta options, inflating the settings XML and attaching listeners to
 * preferences that are looked up lazily. Most entries open another activity. The proxy switch sets
 * a core flag and may restart the app. The expiration entry opens a number dialog whose value is
 * saved, applied to the key pair factory and shown as the summary. The lazy lookups only work
 * after setPreferencesFromResource, so onCreatePreferences inflates first.
 */
package com.selrofen.enterprise.settings

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.SwitchPreference
import com.lanbetro.SelrofenCore
import com.lanbetro.selrofen.SelrofenKeyPairFactory
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.dialog.NumberInputDialogFragment
import com.selrofen.enterprise.registration.onboarding.InviteNewUsersActivity
import org.jetbrains.anko.internals.AnkoInternals
import timber.log.Timber

class BetaFeaturesFragment : BaseSettingsFragment() {
    /**
     * Each lookup runs on first access; if the key is absent from the inflated XML, the cast of
     * the null result fails.
     */
    private val useWarpProxyPref: SwitchPreference by lazy { findPreference(getString(R.string.pref_key_use_cloudflare)) as SwitchPreference }
    private val viewAppInfoScreenPref: Preference by lazy { findPreference(getString(R.string.pref_key_view_app_info)) as Preference }
    private val viewInviteScreenPref: Preference by lazy { findPreference(getString(R.string.pref_key_view_invite_screen)) as Preference }
    private val fileManagementPref: Preference by lazy { findPreference(getString(R.string.pref_key_manage_files)) as Preference }
    private val keyManagementPref: Preference by lazy { findPreference(getString(R.string.pref_key_key_management)) as Preference }
    internal val keypairExpirationTimePref: Preference by lazy { findPreference(getString(R.string.pref_key_keypair_expiration_time)) as Preference }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // With no active session it returns before inflating, so no preferences or listeners are
        // set.
        if (SelrofenSession.getActiveSession() == null) return
        Timber.d("Starting settings with key: $rootKey")

        setPreferencesFromResource(R.xml.settings, rootKey)

        useWarpProxyPref.setOnPreferenceChangeListener { _, newValue ->
            SelrofenCore.useWarpProxy = newValue as Boolean

            // A restart happens only when the network client already has a proxy; returning true
            // lets the switch store its new value.
            if (App.appContext.networkClient.proxy != null) {
                restartApp()
            }
            true
        }

        // Returning true marks the click as handled, so the preference does no default handling.
        viewAppInfoScreenPref.setOnPreferenceClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), AppInfoActivity::class.java, emptyArray())
            true
        }

        viewInviteScreenPref.setOnPreferenceClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), InviteNewUsersActivity::class.java, emptyArray())
            true
        }

        fileManagementPref.setOnPreferenceClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), FileManagementActivity::class.java, emptyArray())
            true
        }

        keyManagementPref.setOnPreferenceClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), KeyManagementActivity::class.java, emptyArray())
            true
        }

        // The summary shows the factory's current value, which may already be an earlier override.
        val defaultExpiredTime = SelrofenKeyPairFactory.keyExpirationTimeNormal
        keypairExpirationTimePref.summary = getString(R.string.pref_summary_keypair_expiration_time, defaultExpiredTime)
        keypairExpirationTimePref.setOnPreferenceClickListener {
            NumberInputDialogFragment.newInstance().apply {
                setCallback(object : NumberInputDialogFragment.Callback {
                    override fun onValueEntered(expiredTime: Long) {
                        Timber.d("Setting new keypair expiration time to $expiredTime seconds")
                        // The override is persisted before the in-memory factory value changes, so
                        // the two match once the callback finishes.
                        PreferenceUtil.setKeyPairExpirationTimeOverride(context!!, expiredTime)
                        SelrofenKeyPairFactory.keyExpirationTimeNormal = expiredTime
                        // The summary update is posted to the UI thread, whichever thread the
                        // dialog calls back on.
                        requireActivity().runOnUiThread {
                            keypairExpirationTimePref.summary = getString(R.string.pref_summary_keypair_expiration_time, expiredTime)
                        }
                    }
                })
                // The dialog uses this fragment's child manager, tagged with its class name.
                show(this@BetaFeaturesFragment.childFragmentManager, NumberInputDialogFragment::class.simpleName)
            }
            true
        }
    }

    override fun onStart() {
        super.onStart()
        // The host activity is cast to BaseActivity; the title is set only when an action bar
        // exists.
        activity?.let {
            (it as BaseActivity).supportActionBar?.apply {
                title = getString(R.string.settings_title_beta_features)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): BetaFeaturesFragment {
            return BetaFeaturesFragment()
        }
    }
}
