/*
 * Lets the user unlock an encrypted enterprise configuration file with a password and install it
 * on the device. newInstance packs the file name and encrypted bytes into the arguments, and
 * onViewCreated reads them back and shows the file. The continue button is enabled only while a
 * password is typed. Continuing decrypts on an IO thread, asks for consent if the plaintext
 * mentions compliance, then loads it into the device config, checks proxy support, initializes
 * networking and routes to login. Failures show an error text, and a failed load also clears the
 * device config.
 */
package com.selrofen.enterprise.registration.ent

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatEditText

import com.lanbetro.SelrofenCore
import com.lanbetro.selrofen.SelrofenCryptoIface
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.KTextWatcher
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.views.SecureTextInputLayout
import com.selrofen.networking.SelrofenProxyConfig
import com.selrofen.util.Optional

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import timber.log.Timber

class EnterpriseConfigFragment : BaseEnterpriseRegistrationFragment() {

    /**
     * Built on first use from the attached context and shown at the end of the password field
     * while it is non-empty.
     */
    private val validCheckmark by lazy {
        ViewUtil.getDrawable(context!!, R.drawable.ic_check_mark, R.color.registration_s1)
    }

    /**
     * Both fields are set only through loadNewConfig, so reading them before the arguments are
     * loaded throws UninitializedPropertyAccessException.
     */
    private lateinit var fileName: String
    private lateinit var config: ByteArray

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_registration_enterprise_config, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // These locals shadow the fields; if either argument is missing, the user is sent back to
        // the launch screen and the method returns before any listener is attached.
        val fileName = arguments?.getString(EXTRA_CONFIG_FILENAME)
        val config = arguments?.getByteArray(EXTRA_CONFIG)
        if (fileName != null && config != null) {
            loadNewConfig(fileName, config)
            requireView().findViewById<ImageView>(R.id.backButton)?.apply {
                setOnClickListener {
                    activity?.onBackPressed()
                }
            }
        } else {
            Timber.i("Missing arguments: FileName: $fileName, Config: ${config != null}")
            router.routeToEnterpriseLaunch()
            return
        }

        requireView().findViewById<RelativeLayout>(R.id.selectedFileLayout).setOnClickListener {
            handleSelectedFileClicked()
        }

        requireView().findViewById<AppCompatEditText>(R.id.passwordInput).addTextChangedListener(
            KTextWatcher().apply {
                afterTextChanged {
                    validateInput()
                }
            }
        )

        // Done on the keyboard presses continue only while it is enabled, that is, while the
        // password is non-empty. Returning true consumes the action, and false leaves it to the
        // default handling.
        requireView().findViewById<AppCompatEditText>(R.id.passwordInput)
            .setOnEditorActionListener { _, id, _ ->
                if (id == EditorInfo.IME_ACTION_DONE && requireView().findViewById<Button>(R.id.continueButton).isEnabled) {
                    requireView().findViewById<Button>(R.id.continueButton).performClick()
                    true
                } else {
                    false
                }
            }

        requireView().findViewById<Button>(R.id.continueButton).setOnClickListener {
            handleContinueClicked()
        }
    }

    /**
     * Marks the file row with the error background and sets the message; clearError restores the
     * normal background and also clears any error on the password layout.
     */
    override fun showError(errorMessage: String) {
        requireView().findViewById<RelativeLayout>(R.id.selectedFileLayout)
            .setBackgroundResource(R.drawable.registration_config_selected_file_error)
        requireView().findViewById<TextView>(R.id.errorText).text = errorMessage
    }

    override fun clearError() {
        requireView().findViewById<RelativeLayout>(R.id.selectedFileLayout)
            .setBackgroundResource(R.drawable.registration_config_selected_file)
        requireView().findViewById<SecureTextInputLayout>(R.id.passwordLayout).error = null
        requireView().findViewById<TextView>(R.id.errorText).text = null
    }

    /**
     * Public so a newly picked file can replace the current one; the view must already exist,
     * because updateUI looks up views with requireView.
     */
    fun loadNewConfig(newFileName: String, newConfig: ByteArray) {
        Timber.i("Loading new config with name: $newFileName and size: ${newConfig.size} bytes")
        fileName = newFileName
        config = newConfig

        updateUI()
    }

    private fun updateUI() {
        dismissKeyboard()
        clearError()
        // On later calls the text watcher is already attached, so clearing the text also runs
        // validateInput and disables continue.
        requireView().findViewById<AppCompatEditText>(R.id.passwordInput).setText("")
        requireView().findViewById<SecureTextInputLayout>(R.id.passwordLayout).isEnabled = false
        requireView().findViewById<ImageView>(R.id.fileCheck).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.fileNameText).text =
            getString(R.string.registration_enterprise_config_selected_file, fileName)

        // The only check before decryption is a non-empty byte array: a 0-byte file shows the read
        // failure and leaves the password field disabled.
        if (config.isNotEmpty()) {
            Timber.d("Configuration is valid")
            requireView().findViewById<SecureTextInputLayout>(R.id.passwordLayout).isEnabled = true
            requireView().findViewById<AppCompatEditText>(R.id.passwordInput).requestFocus()
            requireView().findViewById<ImageView>(R.id.fileCheck).visibility = View.VISIBLE
        } else {
            Timber.e("Configuration has an invalid size")
            showError(getString(R.string.registration_enterprise_config_read_failure))
        }
    }

    /**
     * Does nothing when the fragment has no context.
     */
    private fun handleSelectedFileClicked() {
        context?.let {
            EnterpriseConfigLoadingActivity.launchConfigBrowser(it)
        }
    }

    /**
     * Runs on every text change and clears any earlier error, such as a wrong-password message.
     * For example, typing "a" enables continue and shows the checkmark; deleting back to ""
     * disables it, and the resource ids of 0 remove all compound drawables.
     */
    private fun validateInput() {
        clearError()

        val canContinue = requireView().findViewById<AppCompatEditText>(R.id.passwordInput).text.toString().isNotEmpty()
        requireView().findViewById<Button>(R.id.continueButton).isEnabled = canContinue

        if (canContinue) {
            requireView().findViewById<AppCompatEditText>(R.id.passwordInput).setCompoundDrawablesWithIntrinsicBounds(
                null,
                null,
                validCheckmark,
                null
            )
        } else {
            requireView().findViewById<AppCompatEditText>(R.id.passwordInput).setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                0,
                0
            )
        }
    }

    private fun handleContinueClicked() {
        Timber.d("Decrypting configuration with password")

        dismissKeyboard()
        // The progress dialog is dismissed in both the success and the error callback.
        showProgressDialog()

        // The password is read on the main thread at click time, before subscribeOn moves the
        // decryption work to an IO thread.
        val disposable = Single.just(requireView().findViewById<AppCompatEditText>(R.id.passwordInput).text.toString())
            // Decrypt the configuration with the entered password
            .subscribeOn(Schedulers.io())
            .map { password -> Optional<String>(SelrofenCryptoIface.cryptoDecryptConfiguration(password, config)) }
            .doOnSuccess {
                if (it.value == null) {
                    throw IllegalArgumentException()
                }
            }
            .map { it.value!! }
            // Complete
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Timber.i("Configuration was successfully decrypted")
                dismissProgressDialog()
                processConfiguration(it)
            }, {
                Timber.e("Unable to decrypt configuration")
                Timber.e(it)
                dismissProgressDialog()
                // A wrong password and any other decryption failure both end here with the same
                // message; the text is set directly, so the file row keeps its normal background.
                requireView().findViewById<TextView>(R.id.errorText).text =
                    getString(R.string.registration_enterprise_config_invalid_password)
            })

        activeUIBag.add(disposable)
    }

    /**
     * With validate true, a plaintext containing "compliance" (case-sensitive substring) stops
     * here and shows a dialog. Accepting that dialog calls back in with validate false, so the
     * second pass skips the check.
     */
    private fun processConfiguration(decryptedConfig: String, validate: Boolean = true) {
        if (validate) {
            Timber.i("Checking configuration for Compliance")
            if (decryptedConfig.contains("compliance")) {
                showComplianceConfirmation(decryptedConfig)
                return
            }
        }


        Timber.i("Loading new configuration")
        showProgressDialog()

        val disposable = Single.just(decryptedConfig)
            .subscribeOn(Schedulers.io())
            // Perform potentially long processing
            .map { config -> applyConfiguration(config) }
            .doOnSuccess { applied ->
                if (!applied) {
                    throw IllegalArgumentException()
                }
            }
            // Fail if a forced proxy is unsupported, otherwise initialize networking
            .flatMap {
                val config = SelrofenCore.getDeviceConfig()
                if (config.isProxyForceEnabled() && !SelrofenProxyConfig.isSupported()) {
                    Single.create<Boolean> { emitter ->
                        Timber.d("Showing ")
                        val clickListener = DialogInterface.OnClickListener { _, _ ->
                            emitter.onError(IllegalArgumentException())
                        }

                        showAlert(
                            getString(R.string.dialog_title_error),
                            getString(R.string.error_message_config_woa_unsupported),
                            true,
                            getString(R.string.dialog_button_ok),
                            clickListener
                        )
                    }.subscribeOn(AndroidSchedulers.mainThread())
                } else {
                    Single.create<Boolean> { emitter ->
                        Timber.i("Initializing networking after loading config")
                        App.initializeNetworking()
                        emitter.onSuccess(true)
                    }.subscribeOn(Schedulers.io())
                }
            }
            // Complete
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                Timber.i("Successfully stored new configuration")
                dismissProgressDialog()

                // The OIDC flag is read from the configuration just loaded.
                router.routeToLogin(SelrofenCore.getDeviceConfig().isOIDCEnabled())
            }, {
                Timber.e("Configuration is incorrectly formatted")
                Timber.e(it)

                dismissProgressDialog()
                // The device config is cleared for every failure in this chain, including the
                // unsupported-proxy case, after loadNewConfiguration may already have stored data.
                SelrofenCore.getDeviceConfig().clear(context)
                showError(getString(R.string.registration_enterprise_config_parse_failure))
            })

        activeUIBag.add(disposable)
    }

    /**
     * Both conditions must hold; because && short-circuits, exists() is not queried when loading
     * fails.
     */
    private fun applyConfiguration(config: String): Boolean {
        return SelrofenCore.getDeviceConfig().loadNewConfiguration(context, config) &&
                SelrofenCore.getDeviceConfig().exists()
    }

    private fun showComplianceConfirmation(decryptedConfig: String) {
        // The same listener serves both buttons. Only the positive button continues loading, while
        // decline just dismisses and leaves the user on this screen with the password still
        // entered.
        val clickListener = DialogInterface.OnClickListener { dialog, which ->
            dialog.dismiss()
            if (which == DialogInterface.BUTTON_POSITIVE) {
                processConfiguration(decryptedConfig, false)
            }
        }

        showAlert(
            getString(R.string.dialog_title_warning),
            getString(R.string.registration_enterprise_config_compliance_message),
            true,
            getString(R.string.dialog_button_accept),
            clickListener,
            getString(R.string.dialog_button_decline),
            clickListener
        )
    }

    // region Companion

    companion object {

        /**
         * These keys are shared by newInstance, which writes them, and onViewCreated, which reads
         * them back.
         */
        private const val EXTRA_CONFIG = "config"
        private const val EXTRA_CONFIG_FILENAME = "fileName"

        /**
         * Returns a fragment whose arguments carry the name and the encrypted bytes, which
         * onViewCreated passes to loadNewConfig.
         */
        fun newInstance(fileName: String, config: ByteArray): EnterpriseConfigFragment {
            val arguments = Bundle()
            arguments.putString(EXTRA_CONFIG_FILENAME, fileName)
            arguments.putByteArray(EXTRA_CONFIG, config)

            val fragment = EnterpriseConfigFragment()
            fragment.arguments = arguments

            return fragment
        }
    }

    // endregion
}
