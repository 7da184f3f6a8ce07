/*
 * Builds a settings screen of support, legal and account-removal entries from the R.xml.support
 * preference resource. It shows or hides each entry depending on the app flavor SelrofenCore
 * reports and on whether storage keys are cached. Link entries open a view intent, but only when
 * some activity can handle it. The terminate-account and leave-network entries chain a warning
 * dialog, a password dialog checked against the local session, and then a background service call
 * under a progress dialog. Results come back as event-bus events, received only between onStart
 * and onStop, which dismiss progress and show outcome dialogs or reset the app.
 */
package com.selrofen.enterprise.settings

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.Preference

import com.lanbetro.SelrofenCore
import com.lanbetro.networking.requests.NetworkManagementService
import com.lanbetro.networking.requests.RegistrationService
import com.lanbetro.registration.RegistrationDetails
import com.lanbetro.util.LockoutUtil
import com.lanbetro.selrofen.SelrofenFileCache
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.base.dialog.AlertDialogFragment
import com.selrofen.enterprise.dialog.OpenSourceLicensesDialog
import com.selrofen.enterprise.dialog.PasswordInputDialogFragment
import com.selrofen.enterprise.logs.LogManagementActivity
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.session.PasswordAuth
import com.selrofen.session.SessionManager

import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity

import timber.log.Timber

/**
 * Support and legal
 */
class SupportFragment : BaseSettingsFragment() {

    /**
     * Resolved on first use, so the app context's session manager is read only when a click
     * handler or the reset dialog first needs it.
     */
    private val sessionManager: SessionManager by lazy { App.appContext.sessionManager }

    /**
     * Each preference is looked up by its key on first access. The !! throws if the key is missing
     * from the inflated hierarchy, so these fields must only be touched after
     * setPreferencesFromResource has run.
     */
    private val restartTourPref: Preference by lazy { findPreference<Preference>(getString(R.string.pref_key_restart_guided_tour))!! }
    private val faqPref: Preference by lazy { findPreference<Preference>(getString(R.string.pref_key_faq))!! }
    private val privacyPolicyPref: Preference by lazy { findPreference<Preference>(getString(R.string.pref_key_privacy_policy))!! }
    private val legalPref: Preference by lazy { findPreference<Preference>(getString(R.string.pref_key_legal))!! }
    private val supportSitePref: Preference by lazy { findPreference<Preference>(getString(R.string.pref_key_support_site))!! }
    private val logManagementPref: Preference by lazy { findPreference<Preference>(getString(R.string.pref_key_manage_logs))!! }
    private val terminateAccountPref: Preference by lazy { findPreference<Preference>(getString(R.string.pref_key_terminate_account))!! }
    private val leaveNetworkPref: Preference by lazy { findPreference<Preference>(getString(R.string.pref_key_leave_network))!! }
    private val resetDevicePref: Preference by lazy { findPreference<Preference>(getString(R.string.pref_key_reset_device))!! }

    /**
     * Set by a network-management event so that the next onStart calls dismissProgress again;
     * cleared as soon as that has happened.
     */
    private var pendingDismiss = false

    override fun onCreatePreferences(savedInstance: Bundle?, rootKey: String?) {
        // Without an active session, nothing is inflated and no listener is attached, so the
        // screen stays empty and none of the lazy preference lookups run.
        if (SelrofenSession.getActiveSession() == null) {
            return
        }

        // Must come before the first access of any lazy preference field above, because they
        // resolve against this hierarchy.
        setPreferencesFromResource(R.xml.support, rootKey)

        // start guided tour
        restartTourPref.setOnPreferenceClickListener {
        //  resets all viewed tutorial modes.
            PreferenceUtil.setShouldShowCoachMarksTutorial(requireContext(), true)

        //  resets if a user has viewed the coachmarks flow before.
            PreferenceUtil.setShouldShowContactsScreenCoachMarks(requireContext(), true)
            PreferenceUtil.setShouldShowReactionMessageCoachMarks(requireContext(), true)
            PreferenceUtil.setShouldShowUserProfileCoachMarks(requireContext(), true)
            PreferenceUtil.setShouldShowVerificationCoachMarks(requireContext(), true)
            PreferenceUtil.setShouldShowMyAccountCoachMarks(requireContext(), true)
            PreferenceUtil.setShouldShowPinnedFilesCoachMarks(requireContext(), true)
            // The three call-related flags are reset through the generic setter keyed by a
            // preference key resource, rather than through dedicated setters.
            PreferenceUtil.setShouldShowCoachMarks(requireContext(), R.string.pref_key_call_modes_coachmarks, true)
            PreferenceUtil.setShouldShowCoachMarks(requireContext(), R.string.pref_key_call_audio_mode_coachmarks, true)
            PreferenceUtil.setShouldShowCoachMarks(requireContext(), R.string.pref_key_caller_list_coachmarks, true)

            // Finishes the host activity as soon as all flags are set back to true; returning true
            // tells the preference framework the click was consumed.
            requireActivity().finish()
            true
        }
        // faq
        if (SelrofenCore.isEnterprise()) {
            faqPref.isVisible = false
        } else {
            faqPref.setOnPreferenceClickListener {
                val faqUrl = getString(R.string.faq_url)
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(faqUrl)
                    // resolveActivity returns null when nothing installed can handle the URL, and
                    // the click is then ignored instead of startActivity throwing
                    // ActivityNotFoundException.
                    if (resolveActivity(requireActivity().packageManager) != null) {
                        startActivity(this)
                    }
                }
                true
            }
        }
        // privacy policy
        if (SelrofenCore.isEnterprise()) {
            privacyPolicyPref.isVisible = false
        } else {
            privacyPolicyPref.setOnPreferenceClickListener {
                // The messenger flavor gets its own policy URL; every other non-enterprise flavor
                // uses the default one.
                val privacyPolicy = when {
                    SelrofenCore.isMessenger() -> getString(R.string.privacy_policy_url_messenger)
                    else -> getString(R.string.privacy_policy_url)
                }
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(privacyPolicy)
                    if (resolveActivity(requireActivity().packageManager) != null) {
                        startActivity(this)
                    }
                }
                true
            }
        }
        // legal, show open source licenses dialog
        legalPref.setOnPreferenceClickListener {
            val openSourceLicensesDialog = OpenSourceLicensesDialog.newInstance()
            // Shown on the child fragment manager, so the dialog belongs to this fragment; the
            // class's simple name serves as the tag.
            openSourceLicensesDialog.show(childFragmentManager, OpenSourceLicensesDialog::class.java.simpleName)
            true
        }
        // support site
        if (SelrofenCore.isEnterprise()) {
            supportSitePref.isVisible = false
        } else {
            supportSitePref.setOnPreferenceClickListener {
                val supportUrl = getString(R.string.support_url)
                Intent(Intent.ACTION_VIEW).apply {
                    data = Uri.parse(supportUrl)
                    if (resolveActivity(requireActivity().packageManager) != null) {
                        startActivity(this)
                    }
                }
                true
            }
        }
        // log management
        logManagementPref.setOnPreferenceClickListener {
            // Anko's reified startActivity builds the explicit intent for LogManagementActivity
            // from the host activity.
            requireActivity().startActivity<LogManagementActivity>()
            true
        }
        // terminate account - messenger only, if we have storage keys
        if (!SelrofenCore.isMessenger() || !SelrofenFileCache.areStorageKeysCached(requireActivity())) {
            terminateAccountPref.isVisible = false
        } else {
            val terminateAccountText = SpannableString(terminateAccountPref.title.toString())
            // The span runs from 0 to the title's full length with flags 0, tinting the whole
            // title with the theme's utility_1 color attribute.
            terminateAccountText.setSpan(ForegroundColorSpan(ViewUtil.getAttributeColor(requireContext(), R.attr.utility_1)), 0, terminateAccountText.length, 0)
            terminateAccountPref.title = terminateAccountText

            terminateAccountPref.setOnPreferenceClickListener {
                // The positive button opens a password dialog. An entered password either starts
                // the terminating registration call or is counted as a failed attempt.
                val alertFragment = AlertDialogFragment.newInstance(getString(R.string.dialog_title_warning), getString(R.string.msg_terminate_account))
                        .setPositiveButtonText(getString(R.string.dialog_button_terminate))
                        .setPositiveButtonListener(DialogInterface.OnClickListener { _, _ ->
                            val passwordInputDialogFragment = PasswordInputDialogFragment.newInstance()
                            passwordInputDialogFragment.setCallback(object : PasswordInputDialogFragment.Callback {
                                override fun onPasswordEntered(password: String) {
                                    val appContext = App.appContext
                                    // The password is checked only against the local session; no
                                    // request is made unless it matches.
                                    if (appContext.sessionManager.authenticateUserLocal(PasswordAuth(password))) {
                                        showProgress(getString(R.string.dialog_message_terminating_account))

                                        val selfUser = SelrofenUser.getSelfUser()
                                        // Re-registers the current user's alias with the entered
                                        // password, sync on and the terminate flag set. The
                                        // outcome arrives later as a RegistrationService.Event
                                        // handled by onTerminateAccountEvent.
                                        val regDetails = RegistrationDetails.Builder()
                                                .setUsername(selfUser.userAlias)
                                                .setPassword(password)
                                                .setSync(true)
                                                .setTerminateAccount(true)
                                                .useDebugTag(false)
                                                .build()
                                        RegistrationService.registerUser(requireContext(), regDetails)
                                    } else {
                                        // The failed attempt is counted before the lockout checks,
                                        // so both isMaxFailedLoginAttemptsReached and the
                                        // remaining count already include this attempt.
                                        LockoutUtil.incrementFailedLoginAttempt(requireContext())

                                        if (LockoutUtil.isMaxFailedLoginAttemptsReached(requireContext())) {
                                        // user exceeded number of login attempts
                                            SelrofenEnterpriseUtil.showAccountLockedDialog(requireActivity() as BaseActivity)
                                        } else {
                                            val numRemainingAttempts = LockoutUtil.getRemainingFailedAttempts(requireActivity())
                                            // Example: with 3 attempts left, the attempts-left
                                            // warning is shown; with 4 left, only the plain
                                            // invalid-password error appears.
                                            if (numRemainingAttempts <= 3) {
                                            // we are in warning state
                                                SelrofenEnterpriseUtil.showLockoutAttemptsLeftDialog(requireActivity() as AppCompatActivity, numRemainingAttempts)
                                            } else {
                                                val alertFragment = AlertDialogFragment.newInstance(getString(R.string.dialog_title_error), getString(R.string.error_invalid_password))
                                                alertFragment.show(requireActivity().supportFragmentManager, AlertDialogFragment::class.java.simpleName)
                                            }
                                        }
                                    }
                                }
                            })
                            passwordInputDialogFragment.show(requireActivity().supportFragmentManager, PasswordInputDialogFragment::class.java.simpleName)
                        })
                        .setNegativeButtonText(getString(R.string.dialog_button_cancel))
                        .setNegativeButtonListener(DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })

                // The warning is shown on the activity's fragment manager, not on this fragment's
                // child manager.
                alertFragment.show(requireActivity().supportFragmentManager, AlertDialogFragment::class.java.simpleName)
                true
            }
        }
        // leave network - show for managed only if we have storage keys
        if (SelrofenCore.isEnterprise() || SelrofenCore.isMessenger() || !SelrofenFileCache.areStorageKeysCached(requireActivity())) {
            leaveNetworkPref.isVisible = false
        } else {
            val leaveNetworkText = SpannableString(leaveNetworkPref.title.toString())
            leaveNetworkText.setSpan(ForegroundColorSpan(ViewUtil.getAttributeColor(requireContext(), R.attr.utility_1)), 0, leaveNetworkText.length, 0)
            leaveNetworkPref.title = leaveNetworkText

            leaveNetworkPref.setOnPreferenceClickListener {
                val alertFragment = AlertDialogFragment.newInstance(getString(R.string.dialog_title_warning), getString(R.string.msg_leave_network))
                        .setPositiveButtonText(getString(R.string.dialog_button_leave))
                        .setPositiveButtonListener(DialogInterface.OnClickListener { _, _ ->
                            val passwordInputDialogFragment = PasswordInputDialogFragment.newInstance()
                            passwordInputDialogFragment.setCallback(object : PasswordInputDialogFragment.Callback {
                                override fun onPasswordEntered(password: String) {
                                    // Same local password check as terminate account, but through
                                    // the lazily held sessionManager.
                                    if (sessionManager.authenticateUserLocal(PasswordAuth(password))) {
                                        showProgress(getString(R.string.dialog_message_leaving_network))

                                        // The result is posted as a NetworkManagementService.Event
                                        // and handled in onLeaveNetworkEvent.
                                        NetworkManagementService.leaveNetwork(context)
                                    } else {
                                        LockoutUtil.incrementFailedLoginAttempt(requireContext())

                                        if (LockoutUtil.isMaxFailedLoginAttemptsReached(requireContext())) {
                                        // user exceeded number of login attempts
                                            SelrofenEnterpriseUtil.showAccountLockedDialog(requireActivity() as BaseActivity)
                                        } else {
                                            val numRemainingAttempts = LockoutUtil.getRemainingFailedAttempts(requireActivity())
                                            // Wrong-password handling matches the terminate
                                            // branch, with the same threshold of 3 remaining
                                            // attempts for the warning.
                                            if (numRemainingAttempts <= 3) {
                                            // we are in warning state
                                                SelrofenEnterpriseUtil.showLockoutAttemptsLeftDialog(requireActivity() as AppCompatActivity, numRemainingAttempts)
                                            } else {
                                                val alertFragment = AlertDialogFragment.newInstance(getString(R.string.dialog_title_error), getString(R.string.error_invalid_password))
                                                alertFragment.show(requireActivity().supportFragmentManager, AlertDialogFragment::class.java.simpleName)
                                            }
                                        }
                                    }
                                }
                            })
                            passwordInputDialogFragment.show(requireActivity().supportFragmentManager, PasswordInputDialogFragment::class.java.simpleName)
                        })
                        .setNegativeButtonText(getString(R.string.dialog_button_cancel))
                        .setNegativeButtonListener(DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })

                alertFragment.show(requireActivity().supportFragmentManager, AlertDialogFragment::class.java.simpleName)
                true
            }
        }
        // reset device
        val resetDeviceText = SpannableString(resetDevicePref.title.toString())
        // Unlike the other two account entries, reset device is never hidden and its title is
        // always tinted.
        resetDeviceText.setSpan(ForegroundColorSpan(ViewUtil.getAttributeColor(requireContext(), R.attr.utility_1)), 0, resetDeviceText.length, 0)
        resetDevicePref.title = resetDeviceText

        resetDevicePref.setOnPreferenceClickListener {
            // On confirm, the dialog is closed first, then resetApp(true, true) is called on the
            // application object.
            val okListener = DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                (requireContext().applicationContext as App).resetApp(true, true)
            }
            // SSO sessions get a different message. A null active session counts as non-SSO
            // because null == true is false.
            val messageResId = if (sessionManager.activeSession?.isSSO == true) R.string.dialog_message_restore_application_signed_in_sso else R.string.dialog_message_restore_application_signed_in
            val alertFragment = AlertDialogFragment.newInstance(getString(R.string.pref_title_reset_device), getString(messageResId), false)
            alertFragment.setPositiveButtonText(getString(R.string.dialog_button_reset))
            alertFragment.setPositiveButtonListener(okListener)
            alertFragment.setNegativeButtonText(getString(R.string.dialog_button_cancel))
            alertFragment.setNegativeButtonListener { dialog, _ -> dialog.dismiss() }
            // Uses this fragment's childFragmentManager, unlike the account dialogs, which use the
            // activity's manager.
            alertFragment.show(this@SupportFragment.childFragmentManager, AlertDialogFragment::class.java.simpleName)
            true
        }
    }

    override fun onStart() {
        super.onStart()

        // Registration here is paired with unsubscribe in onStop, so this fragment receives no
        // events while stopped.
        App.subscribe(this)

        // The host is cast to BaseActivity whenever it is present; any other host type would throw
        // ClassCastException.
        activity?.let { activity ->
            (activity as BaseActivity).supportActionBar?.title = getString(R.string.settings_title_support)
        }

        // Completes a progress dismissal that a network-management event requested.
        if (pendingDismiss) {
            dismissProgress()
            pendingDismiss = false
        }
    }

    override fun onStop() {
        super.onStop()

        App.unsubscribe(this)
    }

    @Subscribe
    fun onTerminateAccountEvent(event: RegistrationService.Event) {
        // Only registration events carrying the terminate flag are handled; all other registration
        // events are ignored.
        if (event.details.isTerminateAccount) {
            dismissProgress()
            // The dialog is built on the UI thread, because the event may be delivered on the
            // posting thread.
            requireActivity().runOnUiThread {
                // The title depends on success, but the message is the event's errorMessage in
                // both cases.
                val alertFragment = AlertDialogFragment.newInstance(getString(if (event.success) R.string.dialog_title_success else R.string.dialog_title_error), event.errorMessage)
                        .setPositiveButtonText(getString(R.string.dialog_button_ok))
                        .setPositiveButtonListener(DialogInterface.OnClickListener { dialog, _ ->
                            dialog.dismiss()

                            // Only on success does OK reset the app and log out; on failure it
                            // just closes the dialog.
                            if (event.success) {
                                val context = requireContext()
                                (context.applicationContext as App).resetApp()
                                SelrofenEnterpriseUtil.logout(context)
                            }
                        })

                alertFragment.show(requireActivity().supportFragmentManager, AlertDialogFragment::class.java.simpleName)
            }
        }
    }

    @Subscribe
    fun onLeaveNetworkEvent(event: NetworkManagementService.Event) {
        // Progress is dismissed now, and pendingDismiss makes the next onStart dismiss it again.
        dismissProgress()

        pendingDismiss = true

        // Only events whose opType is JOIN_NETWORK go further; any other op type stops after the
        // dismissal above.
        if (event.opType == NetworkManagementService.OpTypes.JOIN_NETWORK) {
            if (event.success) {
                // On success the app is reset and then restarted through the application object.
                val context = requireContext()
                (context.applicationContext as App).resetApp()
                (requireContext().applicationContext as App).restartApp()
            } else {
                // Logs the API code's text, or the literal "null" when the event has no code.
                Timber.e("Failed to leave network: %s", event.apiCode?.toString(App.appContext.context) ?: "null")

                activity?.runOnUiThread {
                    // Checked again inside the runnable, because the fragment may have lost its
                    // activity before the runnable ran.
                    if (activity != null) {
                        val title = getString(R.string.dialog_title_network_error)
                        // Falls back to the generic network error string when the event has no API
                        // code.
                        val message = event.apiCode?.toString(requireActivity()) ?: getString(R.string.api_error_network)
                        AlertDialog.Builder(requireActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setPositiveButton(R.string.dialog_button_ok) { dialog, _ -> dialog.dismiss() }
                                .show()
                    }
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = SupportFragment()
    }
}
