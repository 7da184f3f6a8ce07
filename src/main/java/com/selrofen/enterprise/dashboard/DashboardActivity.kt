/*
 * A launch screen that checks the incoming Intent and then lets LaunchPresenter load in the
 * background before redirecting. onCreate sets the splash theme and orientation before
 * super.onCreate. It then finishes on a return class outside the app's package, an unverified
 * Intent, or a duplicate launcher start. If SelrofenFCMLoginWorker is running, it forwards
 * straight to DashboardListActivity. Otherwise it restores the presenter state and starts loading.
 * The presenter is attached in onResume, detached in onPause, and pushes LaunchState through
 * updateState.
 */
package com.selrofen.enterprise.dashboard

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.SelrofenFCMLoginWorker
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.verifyIntent
import kotlinx.android.synthetic.main.activity_launch.*
import org.jetbrains.anko.startActivity
import timber.log.Timber

class DashboardActivity: AppCompatActivity(), LaunchPresenter.View {
    private val isTablet: Boolean by lazy { resources.getBoolean(R.bool.isTablet) }
    /**
     * Being lazy means the presenter is built with the Intent on first use, not at construction.
     */
    private val launchPresenter: LaunchPresenter by lazy { LaunchPresenter(this, intent) }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate and setContentView so it applies to this
        // activity's window.
        setTheme(R.style.AppTheme_SplashScreen)

        lockOrientation()

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launch)
        val intent = getIntent()
        if (intent == null) {
            Timber.e("No Intent found")
            return
        }
        // Drops the last segment of the application class name, for example "a.b.App" becomes
        // "a.b", and uses the rest as the allowed prefix.
        val packageName = applicationInfo.className.substringBeforeLast('.')

        // as? gives null when the extra is missing or is not a Class. A thrown exception, for
        // example from deserializing an unknown class, finishes the screen.
        val requestedClass = try {
            intent.getSerializableExtra("returnClass") as? Class<*>
        } catch (e: Exception) {
            Timber.e(e)
            Timber.e("Finishing launch screen because the return class is not part of the app")
            finish()
            return
        }
        // With no return class, the target is DashboardListActivity with an empty bundle.
        val returnClass = requestedClass ?: DashboardListActivity::class.java
        val returnBundle = intent.getBundleExtra("returnBundle") ?: Bundle()

        when {
            !returnClass.name.startsWith(packageName) -> {
                Timber.e("Finishing launch screen because it was called from an external app")
                finish()
            }
            // Verification is only required when the caller supplied a return class.
            requestedClass != null && !verifyIntent(intent) -> {
                Timber.e("Finishing launch screen because Intent was not verified")
                finish()
            }
            // This catches a launcher tap that starts a second copy while the task already has
            // activities.
            !isTaskRoot && intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intent.action == Intent.ACTION_MAIN -> {
                Timber.e("Finishing launch screen because an instance already exists")
                finish()
            }
            SelrofenFCMLoginWorker.isRunning -> {
                Timber.i("Background init is already in progress, launching Dashboard")
                startActivity<DashboardListActivity>()
                finish()
            }
            else -> {
                // Saved presenter state is restored before loading starts, so the loading thread
                // sees it.
                savedInstanceState?.let { launchPresenter.onRestoreInstance(it) }

                launchPresenter.startLoadingThread(returnClass, returnBundle)
            }
        }
    }

    private fun lockOrientation() {
        requestedOrientation = if (!isTablet) {
            Timber.i("Setting phone orientation to portrait mode")
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            Timber.i("Setting tablet orientation to locked")
            ActivityInfo.SCREEN_ORIENTATION_LOCKED
        }
    }

    /**
     * On failure, the progress bar stops at 0 and the status text is shown. Otherwise the screen
     * redirects and finishes only when the state carries an Intent, and just updates the text when
     * it does not.
     */
    override fun updateState(state: LaunchPresenter.LaunchState) {
        statusText.text = state.loadingText

        if (state.loadingFailed) {
            progressBar.isIndeterminate = false
            progressBar.progress = 0
            statusText.setVisible(true)
        } else {
            state.redirectIntent?.let {
                startActivity(it)
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // This is paired with detachView in onPause, so the presenter holds this view only between
        // resume and pause.
        launchPresenter.attachView(this)
    }

    override fun onPause() {
        super.onPause()

        launchPresenter.detachView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        launchPresenter.onSaveInstance(outState)
    }

}
