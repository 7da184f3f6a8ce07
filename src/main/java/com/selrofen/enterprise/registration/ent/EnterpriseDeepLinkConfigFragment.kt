/*
 * Runs enterprise registration from a deep link: it takes a host, token, certificate strings and
 * path, checks them, and downloads the server configuration, optionally protected by a password.
 * onViewCreated reads the arguments into loadNewDLC, which stores them and arms autoStartDownload.
 * The next onResume then fires one download with no password, and the continue button can retry
 * with the typed password. downloadConfiguration fetches on the io scheduler and passes a
 * successful result to processConfiguration. That method may ask the user to accept compliance
 * terms, applies the configuration, checks proxy support or initializes networking, and then
 * routes to login.
 */
package com.selrofen.enterprise.registration.ent

import android.content.DialogInterface
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.gson.JsonObject
import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenServerConfiguration
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.KTextWatcher
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.views.SecureTextInputLayout
import com.selrofen.networking.SelrofenProxyConfig

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import org.jetbrains.anko.bundleOf

import timber.log.Timber

/**
 * Shows one password field and a continue button; error text and the progress dialog are driven by
 * the download and apply steps below.
 */
class EnterpriseDeepLinkConfigFragment : BaseEnterpriseRegistrationFragment() {
    companion object {
        private const val EXTRA_HOST = "host"
        private const val EXTRA_TOKEN = "token"
        private const val EXTRA_CERTS = "certs"
        private const val EXTRA_PATH = "path"

        /**
         * The certificates go in as a string array, which onViewCreated reads back with
         * getStringArray and loadNewDLC turns into a List.
         */
        fun newInstance(host: String, token: String, certs: Array<String>, path: String) =
            EnterpriseDeepLinkConfigFragment().apply {
                arguments = bundleOf(
                    EXTRA_HOST to host,
                    EXTRA_TOKEN to token,
                    EXTRA_CERTS to certs,
                    EXTRA_PATH to path
                )
            }
    }

    /**
     * These are assigned only when loadNewDLC accepts its arguments, so onResume's auto download
     * and handleContinueClicked rely on a successful load having run first.
     */
    private lateinit var host: String
    private lateinit var token: String
    private lateinit var certs: List<String>
    private lateinit var path: String

    /**
     * Set by loadNewDLC and consumed once by onResume, so each accepted link triggers a single
     * automatic download.
     */
    private var autoStartDownload = false

    /**
     * Lazy because it needs the fragment's context; it is first built when validateInput marks a
     * non-empty password as valid.
     */
    private val validCheckmark: Drawable by lazy {
        ViewUtil.getDrawable(context!!, R.drawable.ic_check_mark, R.color.registration_s1)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_registration_enterprise_deeplink_config, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Missing arguments become empty strings or an empty array, which loadNewDLC then rejects
        // as a blank host or token.
        val newHost = arguments?.getString(EXTRA_HOST).orEmpty()
        val newToken = arguments?.getString(EXTRA_TOKEN).orEmpty()
        val newCerts: Array<String> = arguments?.getStringArray(EXTRA_CERTS) ?: emptyArray()
        val newPath = arguments?.getString(EXTRA_PATH).orEmpty()

        // leaveOnError is true here, so a bad link shows a toast and routes back to the enterprise
        // launch screen instead of leaving the form unusable.
        loadNewDLC(newHost, newToken, newCerts, newPath, true)

        requireView().findViewById<ImageView>(R.id.backButton)?.setOnClickListener {
            activity?.onBackPressed()
        }

        requireView().findViewById<Button>(R.id.continueButton).setOnClickListener {
            handleContinueClicked()
        }
        // Every edit re-runs validateInput, which toggles the continue button and the checkmark.
        requireView().findViewById<TextView>(R.id.passwordInput).addTextChangedListener(
            KTextWatcher().apply {

                afterTextChanged { validateInput() }
            }
        )
        // The Done key clicks continue only while it is enabled; returning false otherwise leaves
        // the key to default handling.
        requireView().findViewById<TextView>(R.id.passwordInput).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                val button = requireView().findViewById<Button>(R.id.continueButton)
                if (button.isEnabled) {
                    requireView().findViewById<Button>(R.id.continueButton).performClick()
                    return@setOnEditorActionListener true
                }
            }

            false
        }
    }

    override fun onResume() {
        super.onResume()

        if (autoStartDownload) {
            // Cleared before downloading so later resumes, such as returning from a dialog, do not
            // start another request.
            autoStartDownload = false
            // The automatic attempt sends an empty password with autoRun true, so a failure stays
            // silent and the user can type a password instead.
            downloadConfiguration(host, token, "", certs, path, true)
        }
    }

    override fun showError(errorMessage: String) {
        requireView().findViewById<TextView>(R.id.errorText).text = errorMessage
    }

    override fun clearError() {
        requireView().findViewById<SecureTextInputLayout>(R.id.passwordLayout).error = null
        requireView().findViewById<TextView>(R.id.errorText).text = null
    }

    fun loadNewDLC(newHost: String, newToken: String, newCerts: Array<String>, newPath: String, leaveOnError: Boolean = false) {
        val ipValid = Patterns.IP_ADDRESS.matcher(newHost).matches()
        val domainValid = Patterns.WEB_URL.matcher(newHost).matches()

        if (newHost.isBlank() || !(ipValid || domainValid) || newToken.isBlank()) {
            Timber.d(
                "Invalid DLC arguments: Host: ${newHost}, certs: ${newCerts.isNotEmpty()}"
            )
            if (leaveOnError) {
                Toast.makeText(activity, R.string.api_registration_invalid_deeplink_config, Toast.LENGTH_SHORT).show()
                // With the default leaveOnError false, a rejected link is only logged and the
                // previously stored values stay in place.
                router.routeToEnterpriseLaunch()
            }
        } else {
            Timber.d("Loading new config with host: ${newHost}, cert: ${newCerts.size}")

            this.host = newHost
            this.token = newToken
            this.certs = newCerts.toList()
            this.path = newPath

            updateUI()

            autoStartDownload = true
        }
    }

    /**
     * Resets the form for a newly loaded link: hides the keyboard, clears errors, enables and
     * focuses the password field, then re-validates it.
     */
    private fun updateUI() {
        dismissKeyboard()
        clearError()

        requireView().findViewById<SecureTextInputLayout>(R.id.passwordLayout).isEnabled = true
        requireView().findViewById<SecureTextInputLayout>(R.id.passwordLayout).requestFocus()

        validateInput()
    }

    private fun updateInputUI(input: EditText, isValid: Boolean) {
        if (isValid) {
            input.setCompoundDrawablesWithIntrinsicBounds(null, null, validCheckmark, null)
        } else {
            // Zero resource ids remove all compound drawables, clearing the checkmark.
            input.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }
    }

    private fun validateInput(): Boolean {
        clearError()

        val password = requireView().findViewById<EditText>(R.id.passwordInput).text?.toString().orEmpty()

        // An empty password is allowed; otherwise it needs at least 8 characters
        val validPassword = password.isEmpty() || password.length >= 8

        updateInputUI(requireView().findViewById<EditText>(R.id.passwordInput), validPassword)

        requireView().findViewById<Button>(R.id.continueButton).isEnabled = validPassword

        return validPassword
    }

    private fun handleContinueClicked() {
        val password = requireView().findViewById<EditText>(R.id.passwordInput).text?.toString()

        // autoRun is false here, so download failures are shown in the error text.
        downloadConfiguration(host, token, password.orEmpty(), certs, path, false)
    }

    private fun downloadConfiguration(
        serverHost: String,
        token: String,
        password: String,
        certs: List<String>,
        path: String,
        autoRun: Boolean
    ) {
        Timber.d("Downloading Config from the server :: AutoTest = $autoRun")

        dismissKeyboard()
        showProgressDialog()

        // The boolean only seeds the chain; map ignores it and runs the blocking download on the
        // io scheduler, then results are handled on the main thread.
        Single.just(autoRun)
            .subscribeOn(Schedulers.io())
            .map {
                SelrofenServerConfiguration.downloadConfigurationFile(
                    activity!!,
                    serverHost,
                    token,
                    certs,
                    path,
                    password,
                    false
                )
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ configResult ->
                if (configResult.success) {
                    Timber.i("Configuration was successfully downloaded")
                    // validate true enables the compliance check; showProgressBar false because
                    // the dialog from downloadConfiguration is still open.
                    processConfiguration(configResult.config, true, false)
                } else {
                    Timber.e("Failed to download configuration file")
                    if (!autoRun) {
                        showError(configResult.errorMessage)
                    }
                    // The progress dialog is dismissed on both failure paths, even when no error
                    // is shown.
                    dismissProgressDialog()
                }
            }, { t ->
                Timber.e("Unable to get the configuration")
                Timber.e(t)
                if (!autoRun) {
                    context?.let {
                        showError(it.resources.getString(R.string.error_generic))
                    }
                }
                dismissProgressDialog()
            })
            .disposeBy(activeUIBag)
    }

    /**
     * Null or JSON-null input stops with an error. A "compliance" key diverts to
     * showComplianceConfirmation, and accepting there calls back with validate false, so the check
     * is skipped and the default showProgressBar reopens the dialog.
     */
    private fun processConfiguration(config: JsonObject?, validate: Boolean = true, showProgressBar: Boolean = true) {
        if (config == null || config.isJsonNull) {
            showError("Config was empty!!!")
            dismissProgressDialog()
            return
        }

        if (validate) {
            Timber.i("Checking configuration for Compliance")
            if (config.has("compliance")) {
                dismissProgressDialog()
                showComplianceConfirmation(config)
                return
            }
        }

        Timber.i("Loading new configuration")
        if (showProgressBar) {
            showProgressDialog()
        }
        Single.just(config)
            .subscribeOn(Schedulers.io())
            .map {
                return@map applyConfiguration(it)
            }
            .doOnSuccess {
                // A false result from applyConfiguration is turned into an exception so it reaches
                // the error handler below.
                if (!it) {
                    throw IllegalArgumentException()
                }
            }
            .flatMap {
                // When the device config forces a proxy that SelrofenProxyConfig does not support,
                // the Single only ends through the OK button, which errors it. It subscribes on
                // the main thread because it shows an alert.
                if (SelrofenCore.getDeviceConfig().isProxyForceEnabled && !SelrofenProxyConfig.isSupported()) {
                    Single.create<Boolean> { e ->
                        Timber.d("Showing ")
                        val negativeClick = DialogInterface.OnClickListener { _, _ ->
                            e.onError(IllegalArgumentException())
                        }

                        showAlert(
                            getString(R.string.dialog_title_error),
                            getString(R.string.error_message_config_woa_unsupported),
                            true,
                            getString(R.string.dialog_button_ok),
                            negativeClick
                        )
                    }.subscribeOn(AndroidSchedulers.mainThread())
                } else {
                    Single.create<Boolean> { e ->
                        Timber.i("Initializing networking after loading config")
                        // Otherwise networking is initialized on the io scheduler after the new
                        // configuration is stored, and the chain succeeds with true.
                        App.initializeNetworking()
                        e.onSuccess(true)
                    }.subscribeOn(Schedulers.io())
                }
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Timber.i("Successfully stored new configuration")
                dismissProgressDialog()
                // The OIDC flag is read from the configuration just loaded, choosing the login
                // flow.
                router.routeToLogin(SelrofenCore.getDeviceConfig().isOIDCEnabled)
            }, { t ->
                Timber.e("Configuration is incorrectly formatted")
                Timber.e(t)
                dismissProgressDialog()
                // Every error path, including a rejected apply or the unsupported-proxy alert,
                // clears the stored device configuration before showing the parse-failure message.
                SelrofenCore.getDeviceConfig().clear(context)
                showError(getString(R.string.registration_enterprise_config_parse_failure))
            }).also {
                // Added to activeUIBag, the same bag the download subscription uses.
                activeUIBag.add(it)
            }
    }

    private fun applyConfiguration(config: JsonObject): Boolean {
        // Succeeds only if loading reports true and a stored configuration then exists.
        return SelrofenCore.getDeviceConfig().loadNewConfiguration(context, config) && SelrofenCore.getDeviceConfig().exists()
    }

    /**
     * Both buttons share one listener that dismisses the alert; only the positive button
     * continues. Declining stores nothing and leaves the progress dialog closed.
     */
    private fun showComplianceConfirmation(config: JsonObject) {
        // Show Accept/decline
        val listener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                processConfiguration(config, false)
            }
        }
        showAlert(
            getString(R.string.dialog_title_warning),
            getString(R.string.registration_enterprise_config_compliance_message),
            true,
            getString(R.string.dialog_button_accept),
            listener,
            getString(R.string.dialog_button_decline),
            listener
        )
    }
}
