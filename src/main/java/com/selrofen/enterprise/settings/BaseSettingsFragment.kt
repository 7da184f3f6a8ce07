/*
 * Gives settings screens helpers to restart the app, recreate the host activity without asking for
 * re-authentication, and show or hide a progress dialog.
 */
package com.selrofen.enterprise.settings

import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceFragmentCompat
import com.selrofen.enterprise.App
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.base.ValidSessionActivity
import timber.log.Timber

abstract class BaseSettingsFragment : PreferenceFragmentCompat() {

    /**
     * Restarts the application through [App] after a short delay.
     */
    protected fun restartApp() {
        // The restart runs 250 ms later on the main looper. If the fragment has lost its context
        // by then, nothing happens.
        Handler(Looper.getMainLooper()).postDelayed(
            {
                (context?.applicationContext as? App)?.restartApp()
            },
            250
        )
    }

    protected fun recreateActivity() {
        // requireActivity throws if the fragment is detached at call time.
        requireActivity().runOnUiThread {
            Timber.d("Recreating settings activity")
            // The flag is set before recreate() so it is already in place when the new activity
            // instance starts.
            ValidSessionActivity.bypassReauthentication = true
            activity?.recreate()
        }
    }

    /**
     * This does nothing when the host activity is not a BaseActivity, and the same holds for
     * dismissProgress.
     */
    protected fun showProgress(message: String? = null) {
        (activity as? BaseActivity)?.showProgressDialog(message)
    }

    protected fun dismissProgress() {
        (activity as? BaseActivity)?.dismissProgressDialog()
    }
}
