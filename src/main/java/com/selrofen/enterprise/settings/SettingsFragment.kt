/*
 * Builds the top-level settings screen from the settings XML and decides which sections are
 * visible. If no session is active, the host activity is finished before any preference is loaded.
 * Section visibility is recomputed both at creation and on every resume, so it follows settings
 * changed elsewhere. When the arguments carry the server-settings flag, whose key matches the
 * activity's extra, the fragment opens the connectivity screen once on creation.
 */
package com.selrofen.enterprise.settings

import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.networking.SelrofenProxyConfig
import org.jetbrains.anko.internals.AnkoInternals

/**
 * Fragment that provides the view for the settings.xml preferences
 */
class SettingsFragment : PreferenceFragmentCompat() {
    /**
     * Each lookup runs on first access, so it must come after setPreferencesFromResource has
     * loaded the tree; before that the lookup finds nothing and the !! throws.
     */
    private val deviceManagementPref: Preference by lazy { findPreference<Preference>(getString(R.string.pref_key_device_management))!! }
    private val connectivityPrefScreen: PreferenceScreen by lazy { findPreference<PreferenceScreen>(getString(R.string.pref_screen_connectivity))!! }
    private val callSettingsPrefScreen: PreferenceScreen by lazy { findPreference<PreferenceScreen>(getString(R.string.pref_screen_calling_features))!! }
    private val appearancePref: PreferenceScreen by lazy { findPreference<PreferenceScreen>(getString(R.string.pref_screen_appearance))!! }
    private val betaFeaturesPrefScreen: PreferenceScreen by lazy { findPreference<PreferenceScreen>(getString(R.string.pref_screen_beta_features))!! }
    private val devFeaturesPrefScreen: PreferenceScreen by lazy { findPreference<PreferenceScreen>(getString(R.string.pref_screen_dev_features))!! }

    override fun onCreatePreferences(savedInstance: Bundle?, rootKey: String?) {
        // If there's no session, don't allow any settings to be shown
        if (SelrofenSession.getActiveSession() == null) {
            // Returning here skips loading the tree, so none of the lazy preference fields are
            // touched.
            activity!!.finish()
            return
        }

        setPreferencesFromResource(R.xml.settings, rootKey)

        deviceManagementPref.setOnPreferenceClickListener {
            AnkoInternals.internalStartActivity(requireActivity(), DeviceManagementActivity::class.java, emptyArray<Pair<String, Any?>>())
            true
        }

        refreshSections()

        // Route to the server settings if requested
        if (arguments?.getBoolean(EXTRA_SERVER_SETTINGS, false) == true) {
            // The flag is removed before the click, so a later call to this method with the same
            // arguments does not open the connectivity screen again.
            arguments?.remove(EXTRA_SERVER_SETTINGS)
            // Clicking a nested screen goes to the host activity's onPreferenceStartScreen, which
            // pushes the connectivity fragment onto the back stack.
            connectivityPrefScreen.performClick()
        }
    }

    override fun onResume() {
        super.onResume()
        // The title is set again on each resume.
        activity?.let { (it as BaseActivity).supportActionBar?.title = getString(R.string.settings_title_settings) }
        refreshSections()
    }

    private fun refreshSections() {
        // In the non-enterprise build only show Connectivity settings if it is supported
        // and either Cloudflare Warp is enabled or custom proxy config is set
        if (!BuildUtils.isEnterpriseBuild()) {
            val isCloudflareWarpProxy = PreferenceUtil.useCloudflareWarpProxy(context!!)
            // Example: with proxy support present, Warp off and an empty proxy config, the result
            // is true && (false || false), so the screen is hidden.
            connectivityPrefScreen.isVisible = SelrofenProxyConfig.isSupported() && (isCloudflareWarpProxy || SelrofenProxyConfig.getProxyConfig().isNotEmpty())
        }
        // The "Appearance" screen stays hidden
        appearancePref.isVisible = false

        // Beta features show only in non-production variants, while developer features stay hidden
        // in every build.
        betaFeaturesPrefScreen.isVisible = !BuildUtils.isProductionVariant
        devFeaturesPrefScreen.isVisible = false
    }

    companion object {
        @JvmStatic
        fun newInstance() = SettingsFragment()
        const val EXTRA_SERVER_SETTINGS = "routeToServerSettings"
    }
}
