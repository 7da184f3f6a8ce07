/*
 * Shows developer-feature switches from the settings XML and restarts the app half a second after
 * the memory-leak detection switch changes. Inflation happens only while a session is active, and
 * the lazy switch lookups work only after it.
 */
package com.selrofen.enterprise.settings

import android.os.Bundle

import androidx.preference.Preference
import androidx.preference.SwitchPreference

import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseActivity

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import timber.log.Timber

class DevFeaturesFragment : BaseSettingsFragment() {

    /**
     * Each lookup runs on first access and searches the inflated preference tree.
     */
    private val enableMemoryLeakDetectionPreference: Preference by lazy { findPreference<SwitchPreference>(getString(R.string.pref_key_enable_mem_leak_detection))!! }
    private val enableListErrorDetectionPreference: Preference by lazy { findPreference<SwitchPreference>(getString(R.string.pref_key_enable_list_error_detection))!! }
    private val enableNoCameraModePreference: Preference by lazy { findPreference<SwitchPreference>(getString(R.string.pref_key_enable_no_camera_mode))!! }

    companion object {
        @JvmStatic
        fun newInstance() = DevFeaturesFragment()
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        if (SelrofenSession.getActiveSession() == null) return
        Timber.d("Starting settings with key: %s", rootKey)
        // Must run before any lazy preference is read, since findPreference only searches inflated
        // preferences.
        setPreferencesFromResource(R.xml.settings, rootKey)

        // Restart the app shortly after the setting changes
        enableMemoryLeakDetectionPreference.setOnPreferenceChangeListener { _, _ ->
            Completable.timer(500, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .subscribe {
                    (activity?.applicationContext as? App)?.restartApp()
                }
            // Returning true accepts the change, so the value is saved before the restart 500 ms
            // later.
            true
        }
    }

    override fun onStart() {
        super.onStart()
        (activity as BaseActivity?)?.supportActionBar?.title = getString(R.string.settings_title_dev_features)
    }
}
