/*
 * A settings fragment that loads the preference hierarchy from R.xml.settings, rooted at the given
 * key. On start, it sets the host activity's action bar title to the appearance heading. Without
 * an active session, no preferences are loaded and the screen stays empty.
 */
package com.selrofen.enterprise.settings

import android.os.Bundle

import androidx.preference.Preference

import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseActivity

import kotlin.jvm.JvmStatic

import timber.log.Timber

class AppearanceSettingsFragment : BaseSettingsFragment() {

    /**
     * Looked up only on first access. The cast throws if the key is missing from the loaded
     * hierarchy.
     */
    private val stretchToFitMessagesPref by lazy {
        findPreference<Preference>(getString(R.string.pref_key_enable_stretch_to_fit_message)) as Preference
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, key: String?) {
        if (SelrofenSession.getActiveSession() == null) {
            return
        }

        Timber.d("Starting settings with key: $key")
        setPreferencesFromResource(R.xml.settings, key)
    }

    companion object {
        @JvmStatic
        fun newInstance(): AppearanceSettingsFragment {
            return AppearanceSettingsFragment()
        }
    }

    override fun onStart() {
        super.onStart()

        // The cast assumes the host activity is a BaseActivity. A detached fragment skips the
        // title change.
        val context = activity
        if (context != null) {
            (context as BaseActivity).supportActionBar?.apply {
                title = getString(R.string.settings_title_appearance)
            }
        }
    }
}
