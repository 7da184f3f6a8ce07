/*
 * Builds the privacy and safety settings screen, but only when an active session exists. When it
 * does, each preference is wired to session settings, core toggles, the conversation repository or
 * activity launches. Preferences are looked up lazily from the inflated XML, so they can only be
 * used after setPreferencesFromResource has run in onCreatePreferences. onStart re-syncs checked,
 * visible and enabled states from the session and app config, and registers for config events that
 * rerun the same refresh helpers until onStop unregisters. Several listeners post their follow-up
 * work to the view so it reads the stored state, and the screenshot and overlay toggles recreate
 * the activity.
 */
package com.selrofen.enterprise.settings

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings

import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.SwitchPreference

import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.helpers.PermissionManager
import com.selrofen.session.Session

import io.reactivex.rxjava3.core.Flowable

import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity

import timber.log.Timber

class PrivacySettingsFragment : BaseSettingsFragment() {

    /**
     * Assigned only when an active session exists during onCreatePreferences.
     * updateAuthenticationDescription reads it, so that method must not run before this
     * assignment.
     */
    private lateinit var session: Session

    /**
     * Each lookup runs on first access and throws through !! if the key is missing from the
     * inflated hierarchy, so none of these may be touched before setPreferencesFromResource.
     */
    private val unlockMessagesPref by lazy { findPreference<SwitchPreference>(getString(R.string.pref_key_unlock_messages))!! }
    private val authenticationPref by lazy { findPreference<SwitchPreference>(getString(R.string.pref_key_authentication))!! }
    private val fingerprintPref by lazy { findPreference<SwitchPreference>(getString(R.string.pref_key_authentication_fingerprint))!! }
    private val sendLinkPreviewPref by lazy { findPreference<SwitchPreference>(getString(R.string.pref_key_send_link_preview))!! }
    private val enableDraftsPref by lazy { findPreference<SwitchPreference>(getString(R.string.pref_key_enable_drafts))!! }
    private val locationSharingPref by lazy { findPreference<ListPreference>(getString(R.string.pref_key_location_render_type))!! }
    private val blockedUsersPref by lazy { findPreference<Preference>(getString(R.string.pref_key_blocked_users))!! }
    private val secureShredderPref by lazy { findPreference<Preference>(getString(R.string.pref_key_secure_shredder))!! }
    private val screenshotsPref by lazy { findPreference<SwitchPreference>(getString(R.string.pref_key_screenshots))!! }
    private val screenOverlayPref by lazy { findPreference<SwitchPreference>(getString(R.string.pref_key_tapjacking))!! }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // With no active session, nothing is inflated or wired and session stays unassigned.
        SelrofenSession.getActiveSession()?.also { session ->
            this.session = session

            Timber.d("Starting settings with key: $rootKey")
            setPreferencesFromResource(R.xml.settings, rootKey)

            unlockMessagesPref.setOnPreferenceChangeListener { _, value ->
                session.settings.isUnlockMessagesEnabled = value as Boolean
                SelrofenAnalytics.logEvent(getString(R.string.countly_select_unlock_lock_option))
                true
            }

            authenticationPref.setOnPreferenceChangeListener { _, _ ->
                view?.post {
                    if (isAdded && context != null) {
                        refreshFingerprintPref()
                        updateAuthenticationDescription()
                    }
                }
                true
            }

            fingerprintPref.setOnPreferenceChangeListener { _, _ ->
                view?.post { updateAuthenticationDescription() }
                true
            }

            sendLinkPreviewPref.setOnPreferenceChangeListener { _, value ->
                SelrofenCore.enableSendLinkPreviews(value as Boolean)
                view?.post { refreshLinkPreviewsPref() }
                true
            }

            enableDraftsPref.run {
                setOnPreferenceChangeListener { _, _ ->
                    App.appContext.convoRepository.apply {
                        // Subscribing walks every cached conversation synchronously, showing a
                        // progress dialog first and dismissing it on completion or error. Only
                        // conversations with a non-empty draft are changed and added back to the
                        // repository. The new switch value is not consulted, so toggling either
                        // way clears drafts.
                        Flowable
                            .fromIterable(cache)
                            .doOnSubscribe { showProgress(getString(R.string.dialog_message_updating)) }
                            .doOnError { dismissProgress() }
                            .doOnComplete { dismissProgress() }
                            .subscribe { wci ->
                                // Clear all drafts
                                if (!wci.currentDraft.isNullOrEmpty()) {
                                    wci.currentDraft = null
                                    this.add(wci)
                                }
                            }
                    }
                    true
                }
            }

            // Location Sharing
            listOf(MapRenderStyle.LINKS, MapRenderStyle.MAPS).let { itr ->
                val lstDescriptions = mutableListOf<CharSequence>()
                val lstValues = mutableListOf<CharSequence>()
                // Entries and entryValues line up by index in list order: index 0 holds the LINKS
                // label and its value as a string, and index 1 holds the same for MAPS.
                itr.forEach { code ->
                    lstDescriptions.add(getString(code.nameRes))
                    lstValues.add(code.value.toString())
                }
                locationSharingPref.entries = lstDescriptions.toTypedArray()
                locationSharingPref.entryValues = lstValues.toTypedArray()
            }

            blockedUsersPref.setOnPreferenceClickListener {
                requireActivity().startActivity<BlockedUsersActivity>()
                true
            }

            secureShredderPref.run {
                // Fills the summary's format placeholder with the app name string.
                summary = String.format(getString(R.string.pref_summary_secure_shredder), getString(R.string.selrofen_app_name))
                setOnPreferenceClickListener {
                    requireActivity().startActivity<SecureShredderActivity>()
                    true
                }
            }

            screenshotsPref.setOnPreferenceChangeListener { _, value ->
                Timber.i("Setting screenshot enabled to %b", value)

                // Upon enabling this preference, check for permission to read files
                if (value as Boolean) {
                    // If permission is already granted, the activity is recreated at once. A
                    // permanent denial can't be re-requested, so a dialog instead sends the user
                    // to the app's system details page. Otherwise a runtime request with code 227
                    // is made and finished in onRequestPermissionsResult. Turning the switch off
                    // just recreates.
                    if (PermissionManager.hasPermission(context, *PermissionManager.READ_FILES)) recreateActivity()
                    else if (PermissionManager.isPermanentlyDeclined(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        AlertDialog.Builder(context!!)
                            .setTitle(getString(R.string.dialog_title_enable_permissions))
                            .setMessage(getString(R.string.screenshot_permanent_denial_message))
                            .setPositiveButton(getString(R.string.dialog_button_settings)) { dialog, _ ->
                                dialog.dismiss()
                                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context!!.packageName}"))
                                    .apply {
                                        addCategory(Intent.CATEGORY_DEFAULT)
                                        // NEW_TASK is set on the intent before it is launched.
                                        flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                        startActivity(this)
                                    }
                            }
                            .setNegativeButton(getString(R.string.button_cancel)) { dialog, _ ->
                                dialog.dismiss()
                                // Cancel and dismissal both revert the switch, because the
                                // listener returns true and the checked state is stored while the
                                // dialog is still open.
                                screenshotsPref.isChecked = false
                            }.setOnCancelListener { dialog ->
                                dialog.dismiss()
                                screenshotsPref.isChecked = false
                            }.show()
                    }
                    else PermissionManager.requestPermissions(this@PrivacySettingsFragment, 227, *PermissionManager.READ_FILES)
                }
                else recreateActivity()
                true
            }

            screenOverlayPref.run {
                // Replace summary with new message that matches current app name
                summaryOn = String.format(getString(R.string.pref_summary_tapjacking_on), getString(R.string.app_name))
                setOnPreferenceChangeListener { _, _ ->
                    recreateActivity()
                    true
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Registration here pairs with unregistering in onStop, so onAppConfigChanged only
        // receives events while the fragment is started.
        App.subscribe(this)
        // Requires the host to be a BaseActivity, since the cast is unchecked.
        activity?.also { (it as BaseActivity).supportActionBar?.setTitle(getString(R.string.settings_title_privacy_safety)) }
        SelrofenSession.getActiveSession()?.also {
            refreshUnlockMessagesPref(it)
            refreshAuthenticationPref()
            refreshFingerprintPref()
            refreshLinkPreviewsPref()
            refreshLocationPref()
            refreshScreenshotPref()
            refreshShredderPref()
            updateAuthenticationDescription()
        }
    }

    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
    }

    private fun refreshShredderPref() {
        // Visible only on pro or enterprise builds, and then only when the config allows manual
        // shredding.
        secureShredderPref.isVisible = (BuildUtils.isProBuild() || BuildUtils.isEnterpriseBuild())
                && SelrofenConfig.isShredderManualEnabled()
    }

    private fun refreshUnlockMessagesPref(session: Session) {
        unlockMessagesPref.isChecked = session.settings.isUnlockMessagesEnabled
    }

    private fun refreshAuthenticationPref() {
        // Config can force the switch on and lock it, but never turns it off. With the switch off
        // and forced reauth true, it becomes checked and disabled. With forced reauth false, a
        // checked switch stays checked and is enabled again.
        if (!authenticationPref.isChecked) authenticationPref.isChecked = SelrofenConfig.shouldAlwaysReauthenticate()
        authenticationPref.isEnabled = !SelrofenConfig.shouldAlwaysReauthenticate()
    }

    private fun refreshFingerprintPref() {
        // A null context counts as no capability for both checks.
        val canUseBiometricPrompt = context?.let { ctx -> ContextUtils.canUseBiometricPrompt(ctx) } ?: false
        val canUseFingerprint = context?.let { ctx -> ContextUtils.canUseFingerprint(ctx) } ?: false
        // With neither fingerprint nor biometric prompt available, the switch is forced off. With
        // auth checked and biometrics available, it is visible and enabled. With auth unchecked,
        // it is hidden and disabled but keeps its checked state.
        if (!canUseFingerprint && !canUseBiometricPrompt) fingerprintPref.isChecked = false
        fingerprintPref.isVisible = authenticationPref.isVisible && authenticationPref.isChecked && (canUseFingerprint || canUseBiometricPrompt)
        fingerprintPref.isEnabled = authenticationPref.isChecked
        if (canUseBiometricPrompt) fingerprintPref.title = getString(R.string.pref_title_authentication_biometric_prompt_test)
    }

    private fun refreshLinkPreviewsPref() {
        sendLinkPreviewPref.isVisible = SelrofenConfig.areLinkPreviewsEnabled()
    }

    private fun updateAuthenticationDescription() {
        // The SSO summary shows only for SSO sessions whose fingerprint or biometric switch is
        // off.
        if (session.isSSO && !fingerprintPref.isChecked) {
            authenticationPref.summary = getString(R.string.pref_summary_authentication_sso)
        } else {
            authenticationPref.summary = getString(R.string.pref_summary_authentication)
        }
    }

    private fun refreshLocationPref() {
        val isLocationEnabled = SelrofenConfig.isLocationEnabled()
        val areLocationMapsEnabled = SelrofenConfig.areLocationMapsEnabled()
        // Enabled only when location and maps are both allowed. With maps off, the stored value is
        // reset to the LINKS entry value even if location is on.
        locationSharingPref.isEnabled = isLocationEnabled && areLocationMapsEnabled
        if (locationSharingPref.isEnabled) locationSharingPref.summary = getString(R.string.pref_summary_location_render_type)
        else locationSharingPref.summary = getString(R.string.pref_summary_location_render_type_disabled)
        if (!areLocationMapsEnabled) locationSharingPref.value = MapRenderStyle.LINKS.value.toString()
    }

    private fun refreshScreenshotPref() {
        screenshotsPref.apply {
            // The checked state is captured before it may be cleared, so the activity is recreated
            // only when disabling actually flipped the switch from on to off.
            val wasPrefEnabled = isChecked
            when (SelrofenConfig.areFilesEnabled()) {
                true -> {
                    summaryOff = getString(R.string.pref_summary_screenshots_off)
                    isEnabled = true
                }
                false -> {
                    summaryOff = getString(R.string.permissions_feature_disabled_message)
                    screenshotsPref.isEnabled = false
                    screenshotsPref.isChecked = false
                    if (wasPrefEnabled) recreateActivity()
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            227 -> when {
                // An empty grant array also counts as denied and unchecks the switch. Other
                // request codes are ignored.
                grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED -> screenshotsPref.isChecked = false
                else -> recreateActivity()
            }
        }
    }

    /**
     * With no thread mode given, EventBus delivers on the posting thread, so the refresh hops to
     * the UI thread. Unlike onStart, it leaves the unlock-messages switch and the authentication
     * summary untouched.
     */
    @Subscribe
    internal fun onAppConfigChanged(@Suppress("UNUSED_PARAMETER") event: SelrofenConfig.Event) {
        requireActivity().runOnUiThread {
            try {
                refreshAuthenticationPref()
                refreshFingerprintPref()
                refreshLinkPreviewsPref()
                refreshLocationPref()
                refreshScreenshotPref()
                refreshShredderPref()
            } catch (e: Exception) {
                // Failures while refreshing are ignored
            }
        }
    }

    companion object {
        @JvmStatic fun newInstance() = PrivacySettingsFragment()
    }
}
