package com.selrofen.enterprise.settings.idconnect

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import com.hbb20.CountryCodePicker
import com.lanbetro.helpers.SharedPreferencesHelper
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.util.KTextWatcher
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil

import kotlinx.android.synthetic.main.fragment_add_id_connect.view.*

class AddIDConnectionFragment : BaseFragment() {

    // Set only in onAttach when the host implements Callback. Otherwise it stays null, and submit
    // and skip only log analytics.
    private var callback: Callback? = null

    // Built lazily on the first valid number. context!! throws if the fragment is detached at that
    // moment.
    private val validCheckmark: Drawable by lazy {
        ViewUtil.getDrawable(context!!, R.drawable.ic_check_mark, R.color.registration_color_accent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_add_id_connect, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup the toolbar
        setActivityToolbar(this.requireView().toolbar)?.apply {
            // if the id connect step is required, the home button stays hidden
            if(SharedPreferencesHelper.getDefaultSharedPreferences(context).getBoolean("idConnectRequired", false)){
                // The flag is read from default shared preferences and is false when absent. Only
                // the not-required branch enables up navigation.
                setTitle(getString(R.string.registration_title_connect_with_people))
            } else {
                setTitle(getString(R.string.registration_title_connect_with_people))
                setHomeButtonEnabled(true)
                setDisplayShowHomeEnabled(true)
                setDisplayHomeAsUpEnabled(true)
            }
        }

        // Setup the country code picker
        requireView().countryCodePicker.registerCarrierNumberEditText(this.requireView().phoneInput)

        // Disable spacing in phone number.
        this.requireView().phoneInput.filters = arrayOf(SelrofenEnterpriseUtil.getNoSpacesInputFilter())

        // Add text change listener to validate input before submitting
        this.requireView().phoneInput.addTextChangedListener(KTextWatcher().apply {
            afterTextChanged {
                clearError()
                // afterTextChanged hands over the edited text. it!! throws if it is null.
                validatePhoneNumber(it!!.toString())
            }
        })

        // Add input listener for keyboard done button
        this.requireView().phoneInput.setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    with(this.requireView().submitButton) {
                        if (isEnabled) {
                            // performClick goes through the click listener, so analytics and the
                            // callback run once per done press. Returning true consumes the
                            // action. false leaves default IME handling when the number is
                            // invalid.
                            this@AddIDConnectionFragment.requireView().submitButton.performClick()
                            true
                        } else {
                            false
                        }
                    }
                }
                else -> false
            }
        }

        // Setup the submit phone number button
        this.requireView().submitButton.setOnClickListener {

            // Log action to analytics
            val countlyID = getString(R.string.countly_pro_id_connect_phone_sent)
            SelrofenAnalytics.logEvent(countlyID)

            // Dismiss keyboard
            dismissKeyboard()

            // Callback
            callback?.onSubmitIDConnectPhoneNumber(this@AddIDConnectionFragment.requireView().countryCodePicker.fullNumberWithPlus)
        }

        // Setup the skip (skip the id connect step) button
        val enableSkip = arguments?.getBoolean(EXTRA_ENABLE_SKIP)

        // show the button by default
        this.requireView().skipButton.visibility = View.VISIBLE
        // hide the skip button if skipping is disabled
        if(enableSkip==false){
            // enableSkip is null when there is no arguments bundle, so only an explicit false
            // hides the button. create() defaults to true.
            this.requireView().skipButton.visibility = View.GONE
        }

        // skip id connect flow button click
        this.requireView().skipButton.setOnClickListener {

            // Log action to analytics
            val countlyID = getString(R.string.countly_pro_id_connect_skipped)
            SelrofenAnalytics.logEvent(countlyID)

            // Callback
            callback?.onSkipIDConnect()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if(context is Callback) {
            callback = context
        }
    }

    override fun showError(errorMessage: String) {
        this.requireView().phoneInputLayout.error = errorMessage
    }

    override fun clearError() {
        this.requireView().phoneInputLayout.error = null
    }

    /**
     * Validate phone number on keystroke, and updates submit button state.
     *
     * @param phoneNumber phone number string that may contain other characters.
     */
    private fun validatePhoneNumber(phoneNumber: String) {
        val selectedCountryCode = this.requireView().countryCodePicker.selectedCountryCode
        // Example: country code "1" and input "5551234567" give "+15551234567". The length rule
        // below applies to the typed part only (10 chars, within 8..15).
        val fullPhoneNumber = "+".plus(selectedCountryCode).plus(phoneNumber)

        // valid is phone number not empty and between 8 and 15 characters
        val isValidPhoneNumber = (phoneNumber.isNotEmpty() && phoneNumber.length in 8..15 && Patterns.PHONE.matcher(fullPhoneNumber).matches())

        if (isValidPhoneNumber) {
            this.requireView().phoneInput.setCompoundDrawablesWithIntrinsicBounds(null, null, validCheckmark, null)
        } else if (!isValidPhoneNumber) {
            // Resource id 0 means no drawable, so this removes the checkmark.
            this.requireView().phoneInput.setCompoundDrawablesWithIntrinsicBounds(0, 0,0, 0)
        }
        // The done key and setPhoneNumber both rely on this flag to decide whether to submit.
        this.requireView().submitButton.isEnabled = isValidPhoneNumber
    }

    fun setPhoneNumber(phoneNumber: String) {
        // setText runs the text watcher synchronously, so the submit state is already updated by
        // the next check. A valid number submits at once, an invalid one just fills the field.
        // requireView throws before the view exists.
        this.requireView().phoneInput.setText(phoneNumber)
        if (this.requireView().submitButton.isEnabled) {
            this.requireView().submitButton.performClick()
        }
    }

    interface Callback {
        fun onSkipIDConnect()
        fun onSubmitIDConnectPhoneNumber(phoneNumber: String)
    }

    companion object {
        // Argument key constants
        private const val EXTRA_ENABLE_SKIP = "enableSkip"

        /**
         * Factory method to create an AddIDConnectionFragment instance and set extras in bundle.
         */
        fun create(enableSkip: Boolean = true): AddIDConnectionFragment {
            // Kept in arguments so the flag survives fragment recreation.
            val fragment = AddIDConnectionFragment()
            val args = Bundle()
            args.putBoolean(EXTRA_ENABLE_SKIP, enableSkip)
            fragment.arguments = args

            return fragment
        }
    }
}
