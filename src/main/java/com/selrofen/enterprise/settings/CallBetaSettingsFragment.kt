/*
 * Builds the call beta settings screen from the shared settings XML and adds two behaviours to it.
 * Tapping the host override preference opens a dialog with two text fields prefilled from the
 * active call manager's manual host values. In that dialog, OK stores both fields unless both are
 * empty, Reset stores nulls and Cancel changes nothing. The AEC override list preference is filled
 * with the name of each AECType constant, used as both label and stored value. Both preferences
 * are looked up lazily inside onCreatePreferences after the XML is loaded, and the action bar
 * title is set each time the fragment starts.
 */
package com.selrofen.enterprise.settings

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.preference.ListPreference
import androidx.preference.Preference

import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.calling.media.audio.AECType
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.views.SecureTextInputLayout

import timber.log.Timber

class CallBetaSettingsFragment : BaseSettingsFragment() {
    companion object {
        @JvmStatic
        fun newInstance() = CallBetaSettingsFragment()
    }

    /**
     * Lazy, so the lookup runs on first use, which onCreatePreferences delays until after
     * setPreferencesFromResource.
     */
    private val popcornOverridePref: Preference by lazy {
        findPreference(getString(R.string.pref_key_set_popcorn_ip))
    }
    private val aecOverridePref by lazy {
        // The cast throws if the key is missing or maps to a preference that is not a
        // ListPreference.
        findPreference(getString(R.string.pref_key_calling_aec_override)) as ListPreference
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, key: String?) {
        // With no active session the method returns before anything is loaded, and neither lazy
        // field is touched.
        SelrofenSession.getActiveSession() ?: return
        Timber.d("Starting settings with key: $key")
        // Load preferences
        setPreferencesFromResource(R.xml.settings, key)
        popcornOverridePref.apply {
            setOnPreferenceClickListener {
                // With no active session or call manager the click opens nothing but is still
                // reported as handled.
                App.appContext.sessionManager.activeSession?.callManager?.let { callMgr ->
                    val (currentIpv4, currentIpv6) = callMgr.manualHostValues
                    val dialogView = LayoutInflater.from(context)
                        .inflate(R.layout.dialog_popcornip_input, null, false)
                    dialogView.findViewById<AppCompatEditText>(R.id.text_input_1).setText(currentIpv4)
                    dialogView.findViewById<SecureTextInputLayout>(R.id.text_input_layout_1)
                        .hint = getString(R.string.dialog_message_popcorn_ipv4_hint)
                    dialogView.findViewById<AppCompatEditText>(R.id.text_input_2).setText(currentIpv6)
                    dialogView.findViewById<SecureTextInputLayout>(R.id.text_input_layout_2)
                        .hint = getString(R.string.dialog_message_popcorn_ipv6_hint)

                    val dialogButtonListener =
                        DialogInterface.OnClickListener { dialog, which ->
                            when (which) {
                                DialogInterface.BUTTON_POSITIVE -> {
                                    // Saves unless both fields are empty. For example, IPv4 filled
                                    // and IPv6 empty stores the IPv4 text together with the IPv6
                                    // field's text. With both empty, nothing is stored and the
                                    // dialog just closes.
                                    if (!(dialogView.findViewById<AppCompatEditText>(R.id.text_input_1).text.isNullOrEmpty() &&
                                                dialogView.findViewById<AppCompatEditText>(R.id.text_input_2).text.isNullOrEmpty())) {
                                            callMgr.setManualHostValues(
                                                dialogView.findViewById<AppCompatEditText>(R.id.text_input_1)
                                                    .text.toString(),
                                                dialogView.findViewById<AppCompatEditText>(R.id.text_input_2)
                                                    .text.toString()
                                            )
                                         }
                                }
                                DialogInterface.BUTTON_NEUTRAL -> {
                                    // Reset clears both manual values by passing nulls.
                                    callMgr.setManualHostValues(null, null)
                                }
                                DialogInterface.BUTTON_NEGATIVE -> {}
                            }
                            // Dismiss the dialog
                            dialog.dismiss()
                        }
                    // One listener serves all three buttons and branches on which; every branch
                    // ends by dismissing the dialog.
                    AlertDialog.Builder(context!!)
                        .setTitle(getString(R.string.dialog_title_input_popcorn_ipv4_ipv6))
                        .setView(dialogView)
                        .setPositiveButton(getString(R.string.dialog_button_ok), dialogButtonListener)
                        .setNeutralButton(getString(R.string.dialog_button_reset), dialogButtonListener)
                        .setNegativeButton(getString(R.string.dialog_button_cancel), dialogButtonListener)
                        .show()
                }
                // Returning true marks the click as consumed.
                true
            }
        }
        // Names serve as both entries and entry values, so the stored preference string is the
        // enum constant's name, and renaming a constant would no longer match a value saved
        // earlier.
        AECType.values().map { aec -> aec.name }.toTypedArray().also { aecNames ->
            aecOverridePref.entries = aecNames
            aecOverridePref.entryValues = aecNames
        }

    }
    override fun onStart() {
        super.onStart()
        // The cast throws if the fragment is hosted by an activity that is not a BaseActivity; the
        // title is reapplied on every start.
        activity?.let {
            (it as BaseActivity).supportActionBar?.title =
                getString(R.string.settings_title_call_beta_features)
        }
    }
}
