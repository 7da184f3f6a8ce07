package com.selrofen.enterprise.settings

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import timber.log.Timber

/**
 * Container for the settings fragment tree. Manages the settings fragment backstack.
 */
class SettingsActivity : ValidSessionActivity(),
    PreferenceFragmentCompat.OnPreferenceStartScreenCallback {

    override val enableSwipeBack = true

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        // Only on first creation. After a recreation the FragmentManager restores the fragment and
        // its backstack, and adding another here would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = SettingsFragment.newInstance()
            val bundle = Bundle().apply {
                // The flag defaults to false. It is stored under the same string that
                // SettingsFragment.EXTRA_SERVER_SETTINGS reads.
                putBoolean(EXTRA_ROUTE_TO_SERVER_SETTINGS, intent.getBooleanExtra(EXTRA_ROUTE_TO_SERVER_SETTINGS, false))
            }
            fragment.arguments = bundle
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment, SettingsFragment::class.simpleName).commit()
        }
    }

    /**
     * Runs on every return to the foreground, so losing the session while in the background closes
     * settings.
     */
    override fun onStart() {
        super.onStart()

        // If we aren't logged in, exit out of settings.
        if (SelrofenSession.getActiveSession() == null) {
            finish()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        return if (id == android.R.id.home) {
            // Pop the settings backstack explicitly instead of letting the superclass
            // handle this event.
            val fragmentManager = supportFragmentManager
            // Up pops one nested screen at a time. At the root screen there is nothing to pop, so
            // it falls back to a back press.
            if (fragmentManager.backStackEntryCount > 0) {
                fragmentManager.popBackStack()
            } else {
                onBackPressed()
            }
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Called when the user clicks on a nested preference screen. This will get
     * the appropriate fragment to view the settings subtree.
     */
    override fun onPreferenceStartScreen(caller: PreferenceFragmentCompat, screen: PreferenceScreen): Boolean {
        Timber.i("Navigating to new screen: ${screen.key}")
        // Unknown keys still get a SettingsFragment, rooted at that key by the arguments below.
        val fragment = when (screen.key) {
            getString(R.string.pref_screen_notifications) -> NotificationSettingsFragment.newInstance()
            getString(R.string.pref_screen_privacy_safety) -> PrivacySettingsFragment.newInstance()
            getString(R.string.pref_screen_connectivity) -> ConnectivitySettingsFragment.newInstance()
            getString(R.string.pref_screen_calling_features) -> CallSettingsFragment.newInstance()
            getString(R.string.pref_screen_appearance) -> AppearanceSettingsFragment.newInstance()
            getString(R.string.pref_screen_beta_features) -> BetaFeaturesFragment.newInstance()
            getString(R.string.pref_screen_calling_beta_features) -> CallBetaSettingsFragment.newInstance()
            getString(R.string.pref_screen_dev_features) -> DevFeaturesFragment.newInstance()
            // anything that doesn't match, will get handled here, just return them the main settings fragment
            else -> SettingsFragment.newInstance()
        }

        // setup the arg bundle to load the appropriate settings tree
        val args = Bundle()
        // The fragment receives this key as rootKey in onCreatePreferences, so it inflates only
        // that subtree. The fresh bundle carries no routing flag, so a nested SettingsFragment
        // never repeats the jump to connectivity.
        args.putString(PreferenceFragmentCompat.ARG_PREFERENCE_ROOT, screen.key)
        fragment.arguments = args

        // go to the new fragment
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, fragment, screen.key)
            .addToBackStack(screen.key)
            .commit()

        // True tells the preference library that navigation is handled and it must not open the
        // screen itself.
        return true
    }

    companion object {
        const val EXTRA_ROUTE_TO_SERVER_SETTINGS = "routeToServerSettings"
    }
}
