/*
 * Shared base for the app's activities: it applies the theme and orientation, sends the user to
 * DashboardActivity when the App is not initialized, sets FLAG_SECURE according to preferences and
 * config, and surfaces a saved crash report. It implements BaseView by tracking one alert and one
 * progress dialog fragment, plus toasts and keyboard dismissal. Back presses and profile-dialog
 * results are offered to the attached fragments. activeUIBag is rebuilt in each onStart and
 * disposed in onStop, so subscriptions added to it last only while the activity is started. When a
 * secondary toolbar is set, its menu comes from getSecondaryToolbarController, while the activity
 * and the other fragments fill the normal options panel.
 */
package com.selrofen.enterprise.base

import android.app.ActivityManager
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.Menu
import android.view.Surface
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.helpers.SharedPreferencesHelper
import com.r0adkll.slidr.Slidr
import com.r0adkll.slidr.model.SlidrConfig
import com.r0adkll.slidr.model.SlidrPosition
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.dialog.AlertDialogFragment
import com.selrofen.enterprise.base.dialog.ProgressDialogFragment
import com.selrofen.enterprise.dashboard.DashboardActivity
import com.selrofen.enterprise.dialog.CrashAlertDialogFragment
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.settings.ThemeManager
import com.selrofen.enterprise.util.PackageManagerUtil
import com.selrofen.enterprise.util.UncaughtCrashHandler
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.helpers.PermissionManager
import com.selrofen.enterprise.util.signIntent
import io.reactivex.rxjava3.disposables.CompositeDisposable
import org.jetbrains.anko.setBackgroundColorResource
import timber.log.Timber
import java.util.concurrent.TimeUnit

abstract class BaseActivity : AppCompatActivity(), BaseView, UserProfileDialogFragment.ProfileDialogCallback {

    /**
     * The alert fragment last shown by showAlertDialog; each new alert dismisses this one first,
     * so only the latest alert is tracked.
     */
    var alertDialog: AlertDialogFragment? = null
    /**
     * The progress fragment last shown by showProgressDialog, reused when only its message
     * changes.
     */
    var progressDialog: ProgressDialogFragment? = null

    /**
     * Subclass switches, each read at one point: the exit animation in onPause, the orientation
     * pair in lockOrientation during onCreate, swipe-back in setContentView, and screenshots in
     * onCreate.
     */
    open val useDefaultExitAnimation = false
    open val lockOrientation: Boolean = true
    open val enableRotation: Boolean = false
    open val enableSwipeBack: Boolean = false
    open val enableScreenshots: Boolean = false

    /**
     * Starts true in onCreate and drops to false only when this class sets FLAG_SECURE; subclasses
     * can read it but not change it.
     */
    protected var screenshotsEnabled: Boolean = false
        private set

    private var secondaryToolbar: Toolbar? = null
    /**
     * The JvmName rename keeps this getter from clashing on the JVM with the isTablet() function
     * below. Lazy delays reading the resource until first use, which is in lockOrientation during
     * onCreate.
     */
    @get:JvmName("isTabletValue")
    val isTablet: Boolean by lazy { resources.getBoolean(R.bool.isTablet) }

    /** [isTablet] in function form, as most callers read it. */
    fun isTablet(): Boolean = isTablet

    /**
     * Replaced with a fresh instance in every onStart, because a disposed CompositeDisposable
     * immediately disposes anything added to it afterwards.
     */
    var activeUIBag: CompositeDisposable = CompositeDisposable()
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme and the requested orientation are both applied before super.onCreate, so the
        // activity is created with them already in place.
        setTheme(ThemeManager.getCurrentTheme().themeRes)

        lockOrientation()
        super.onCreate(savedInstanceState)

        val app = application as App
        // An uninitialized App means this activity was entered directly. It hands its class and
        // its original extras (or an empty Bundle) to DashboardActivity, finishes, and returns
        // before any of the setup below, including restoreState.
        if (!app.isInitialized) {
            Timber.i("Starting launch activity because app is not initialized")
            //This activity isn't set up for entry, so start the launch activity
            val intent = Intent(this@BaseActivity, DashboardActivity::class.java)
            intent.putExtra("returnClass", this@BaseActivity::class.java)
            intent.putExtra(
                "returnBundle",
                this@BaseActivity.intent?.extras ?: Bundle()
            )
            signIntent(intent)
            startActivity(intent)
            finish()
            return
        }

        //For leak detection
        App.memoryLeakMonitor?.watch(this)

        // Runs on every onCreate when either the read-files permission is missing or files are
        // disabled in SelrofenConfig.
        if (!PermissionManager.hasPermission(
                this,
                *PermissionManager.READ_FILES
            ) || !SelrofenConfig.areFilesEnabled()
        ) {
            PreferenceUtil.disableScreenshots(this)
        }

        // Example: enableScreenshots false and useFlagSecure true gives FLAG_SECURE and
        // screenshotsEnabled false. A subclass with enableScreenshots true never gets the flag
        // here, whatever the preferences say.
        screenshotsEnabled = true
        if (!enableScreenshots) {
            if (PreferenceUtil.useFlagSecure(this) || !SelrofenConfig.areFilesEnabled()) {
                screenshotsEnabled = false
                window.setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE
                )
            }
        }

        // The same tag is used to find and dismiss any crash dialog already restored by
        // super.onCreate before a new one is shown, so a recreated activity shows only one.
        if (UncaughtCrashHandler.getExceptionFile(this).exists()) {
            val TAG = CrashAlertDialogFragment::class.java.simpleName
            val existingFragment: CrashAlertDialogFragment? =
                supportFragmentManager.findFragmentByTag(
                    TAG
                ) as? CrashAlertDialogFragment
            existingFragment?.dismiss()
            CrashAlertDialogFragment().show(supportFragmentManager, TAG)
        }

        // Receives the whole saved Bundle, holding the framework's entries plus whatever saveState
        // added in onSaveInstanceState.
        savedInstanceState?.let { restoreState(it) }
    }

    override fun setContentView(layoutResID: Int) {
        // Only this layout-ID overload is intercepted. Inflating with a null parent means the root
        // view's layout_ attributes are not applied.
        val view: View = LayoutInflater.from(this).inflate(layoutResID, null)
        // Swipe-back needs both enableSwipeBack and a ValidSessionActivity subclass. The root then
        // takes the theme's windowBackground colour, and Slidr attaches only if the user
        // preference allows it.
        if (enableSwipeBack && this is ValidSessionActivity) {
            view.setBackgroundColorResource(ViewUtil.getAttributeResID(this, R.attr.windowBackground))

            // Enable swipeback
            if (PreferenceUtil.useSwipeBackLayout(this)) {
                val config = SlidrConfig.Builder()
                    .position(SlidrPosition.LEFT)
                    .edge(PreferenceUtil.useSwipeBackEdgeOnly(this))
                    .build()

                Slidr.attach(this, config)
            }
        }
        super.setContentView(view)
    }

    /**
     * Hook for subclasses. The returned entries are merged into the instance state and handed back
     * to restoreState on recreation.
     */
    open fun saveState(): Bundle {
        return Bundle()
    }

    open fun restoreState(bundle: Bundle) {

    }

    override fun onStart() {
        super.onStart()
        SelrofenAnalytics.onActivityStart(this)

        // Disposes whatever survived the last stop before starting a new bag. The Play Services
        // check runs on every start but is throttled to once a week.
        activeUIBag.dispose()
        activeUIBag = CompositeDisposable()
        checkIfGooglePlayServicesUnavailable()
    }

    override fun onStop() {
        super.onStop()
        SelrofenAnalytics.onActivityStop(this)
        // Cancels everything added to activeUIBag while the activity was visible; onStart supplies
        // the next bag.
        activeUIBag.dispose()
    }

    override fun onPause() {
        super.onPause()
        // The slide-out transition applies only when the activity is really finishing, not on an
        // ordinary pause.
        if (isFinishing && useDefaultExitAnimation)
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_from_right)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // Added after super, so a saveState key that matches a framework key overwrites it.
        outState.putAll(saveState())
    }

    override fun onBackPressed() {
        // Each BaseFragment is asked in fragment-manager order, and the first one that returns
        // true consumes the press. Other fragment types are skipped.
        for (fragment in this.supportFragmentManager.fragments) {
            if (fragment is BaseFragment && fragment.onBackPressed()) {
                return
            }
        }

        super.onBackPressed()
    }

    /**
     * Does nothing when lockOrientation is false, leaving the manifest orientation as it is.
     * Phones always get portrait, even with enableRotation set. Tablets get USER when
     * enableRotation is true and LOCKED otherwise.
     */
    protected fun lockOrientation() {
        if (lockOrientation) {
            val orientation: Int

            // Lock phones to portrait mode.
            if (!isTablet) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Timber.i("Setting phone orientation to portrait mode")

                // Allow rotation for tablets.
            } else if (enableRotation) {
                orientation = ActivityInfo.SCREEN_ORIENTATION_USER
                Timber.i("Setting tablet orientation to user mode")

                // Lock orientation for tablets.
            } else {
                orientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
                Timber.i("Setting tablet orientation to locked")
            }

            requestedOrientation = orientation
        }
    }

    @Suppress("DEPRECATION")
    protected fun getScreenOrientation(): Int {
        val rotation = windowManager.defaultDisplay.rotation
        val dm = DisplayMetrics()
        windowManager.defaultDisplay.getMetrics(dm)
        val width = dm.widthPixels
        val height = dm.heightPixels
        val orientation: Int
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                    || rotation == Surface.ROTATION_180) && height > width ||
            (rotation == Surface.ROTATION_90
                    || rotation == Surface.ROTATION_270) && width > height
        ) {
            orientation = when (rotation) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        } else {
            // if the device's natural orientation is landscape or if the device is square:
            orientation = when (rotation) {
                Surface.ROTATION_0 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                Surface.ROTATION_90 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                Surface.ROTATION_180 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                Surface.ROTATION_270 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                else -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            }
        }


        return orientation
    }

    ///////////////////////////////////////////////////////////////////////////
    // BaseView Interface
    ///////////////////////////////////////////////////////////////////////////

    override fun clearError() { // No-op
    }

    override fun showCrashDialog(exceptionLog: String) {
        // Uses the same tag as the crash dialog shown in onCreate.
        val dialog = CrashAlertDialogFragment.newInstance(exceptionLog)
        dialog.show(supportFragmentManager, CrashAlertDialogFragment::class.java.simpleName)
    }

    /**
     * Overload of show alert that uses callback parameters instead of a full interface.
     */
    @JvmOverloads
    fun showAlert(
        title: String,
        message: String,
        modal: Boolean = true,
        positiveText: String? = null,
        positiveClickListener: DialogInterface.OnClickListener? = null,
        negativeText: String? = null,
        negativeClickListener: DialogInterface.OnClickListener? = null
    ) {
        showAlertDialog(
            title,
            message,
            modal,
            positiveText,
            positiveClickListener,
            negativeText,
            negativeClickListener
        )
    }

    override fun showAlertDialog(
        title: String,
        message: String,
        modal: Boolean,
        positiveText: String?,
        positiveClickListener: DialogInterface.OnClickListener?,
        negativeText: String?,
        negativeClickListener: DialogInterface.OnClickListener?
    ) {
        // The previous alert is dismissed before the new one is built, so only the newest alert is
        // tracked.
        if (alertDialog != null) {
            alertDialog?.dismiss()
        }

        val fragment = AlertDialogFragment.newInstance(title, message, modal)
        // Only the non-null texts and listeners are set, so anything left null keeps
        // AlertDialogFragment's own default.
        positiveText?.let {
            fragment.setPositiveButtonText(it)
        }
        positiveClickListener?.let {
            fragment.setPositiveButtonListener(it)
        }
        negativeText?.let {
            fragment.setNegativeButtonText(it)
        }
        negativeClickListener?.let {
            fragment.setNegativeButtonListener(it)
        }

        fragment.show(supportFragmentManager, AlertDialogFragment::class.java.simpleName)

        alertDialog = fragment
    }

    override fun dismissAlertDialog() {
        // Any exception from dismiss is swallowed. If dismiss throws, alertDialog keeps its old
        // reference.
        try {
            alertDialog?.dismiss()
            alertDialog = null
        } catch (e: Exception) {
            //Fragment could have already been dismissed
        }
    }

    override fun showProgressDialog(message: String?) {
        // An existing progress dialog with a non-empty new message is updated in place. A null or
        // empty message, a dialog not yet created, or a failed cast all fall through and replace
        // the fragment.
        if (progressDialog != null && !message.isNullOrEmpty()) {
            try {
                val dialog = progressDialog?.dialog as ProgressDialog?
                if (dialog != null) {
                    dialog.setMessage(message)
                    return
                }
            } catch (e: Exception) {
                //Fragment could have already been dismissed, going to make a new one
            }
        }

        // Dismisses the old fragment before showing the new one under the class-name tag.
        progressDialog?.dismiss()
        val fragment = ProgressDialogFragment.newInstance(message)
        fragment.show(supportFragmentManager, ProgressDialogFragment::class.java.simpleName)

        progressDialog = fragment
    }

    override fun dismissProgressDialog() {
        try {
            progressDialog?.dismiss()
            progressDialog = null
        } catch (e: Exception) {
            //Fragment could have already been dismissed
        }
    }

    /**
     * Errors always use LENGTH_SHORT, while showToast passes the caller's duration through
     * unchanged.
     */
    override fun showError(errorMessage: String) {
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun showToast(toastMessage: String, duration: Int) {
        Toast.makeText(this, toastMessage, duration).show()
    }

    override fun dismissKeyboard() {
        // Does nothing when no view has focus or the focused view has no window token.
        val view = currentFocus
        view?.windowToken?.let {
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(it, 0)
        }
    }

    /**
     * Forwards the profile dialog result to the attached fragments.
     */
    override fun onProfileDialogDismissed(changeMade: Boolean, serverIDHash: String) {
        // Only top-level fragments of supportFragmentManager are told. Child fragments and
        // fragment types other than these two are not reached.
        for (fragment in supportFragmentManager.fragments) {
            if (fragment is BaseFragment) {
                fragment.onProfileDialogDismissed(changeMade, serverIDHash)
            } else if (fragment is BaseLegacyListFragment) {
                fragment.onProfileDialogDismissed(changeMade, serverIDHash)
            }
        }
    }

    /**
     * Detects if the google play services library is unavailable or outdated. If the
     * error can be resolved by the user, shows the error dialog.
     */
    private fun checkIfGooglePlayServicesUnavailable() {
        val prefs = SharedPreferencesHelper.getDefaultSharedPreferences(this)
        // A missing timestamp reads as 0, so the first run always passes. The new timestamp is
        // committed synchronously before the availability check, so even a failed check waits a
        // full interval. Example: last checked on day 0 means a start on day 6 returns here, and
        // one just after day 7 proceeds.
        val lastChecked = prefs.getLong(PREF_LAST_GOOGLE_PLAY_UPDATE_CHECK, 0)

        // Every 7 days
        if (System.currentTimeMillis() <= lastChecked + GOOGLE_PLAY_UPDATE_INTERVAL) {
            return
        }

        prefs.edit()
            .putLong(PREF_LAST_GOOGLE_PLAY_UPDATE_CHECK, System.currentTimeMillis())
            .commit()

        val api = GoogleApiAvailability.getInstance()
        val errorCode = api.isGooglePlayServicesAvailable(applicationContext)

        if (errorCode == ConnectionResult.SUCCESS) {
            return
        }

        Timber.e("Google Play Services is unavailable or outdated. Error: $errorCode")
        // If the error can be fixed, prompt the user to do it
        if (!api.isUserResolvableError(errorCode)) {
            Timber.e("Google Play Services error cannot be fixed")
            return
        }

        api.getErrorDialog(this, errorCode, REQUEST_CODE_GOOGLE_PLAY_SERVICES).show()
    }

    ///////////////////////////////////////////////////////////////////////////
    // Toolbars
    ///////////////////////////////////////////////////////////////////////////

    /** Sets a 'secondary' toolbar whose menu items are delegated to the        */
    /** secondary toolbar controller fragment.                                  */
    protected fun setSecondaryToolbar(toolbar: Toolbar?) {
        // Detaches the old toolbar's listener so it stops routing items here. Passing null removes
        // the secondary toolbar entirely.
        secondaryToolbar?.setOnMenuItemClickListener(null)
        toolbar?.setOnMenuItemClickListener { item ->
            if (onOptionsItemSelected(item)) {
                return@setOnMenuItemClickListener true
            }

            val secondaryFragment = getSecondaryToolbarController()
            return@setOnMenuItemClickListener (secondaryFragment != null
                    && secondaryFragment.hasOptionsMenu()
                    && secondaryFragment.onOptionsItemSelected(item))
        }

        secondaryToolbar = toolbar
        // Rebuilds the options panel so onCreatePanelMenu can fill the new toolbar's menu.
        invalidateOptionsMenu()
    }

    /**
     * Returns null by default, which leaves the secondary toolbar menu empty.
     */
    open fun getSecondaryToolbarController(): Fragment? {
        return null
    }

    fun setToolbarTitle(title: Int, forSecondaryToolbar: Boolean = false) {
        setToolbarTitle(getString(title), forSecondaryToolbar)
    }

    fun setToolbarTitle(title: String, forSecondaryToolbar: Boolean = false) {
        if (forSecondaryToolbar) {
            secondaryToolbar?.title = title
        } else {
            supportActionBar?.setTitle(title)
        }
    }

    override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean {
        // When a secondary toolbar exists, the toolbar menu is cleared and filled only by the
        // controller fragment. The activity and every other fragment with an options menu go into
        // the panel menu. Because super is not called, the loop is what adds those fragments'
        // items. If the toolbar has no menu, the result is false.
        if (featureId == Window.FEATURE_OPTIONS_PANEL && secondaryToolbar != null) {
            var menuCreated = false
            secondaryToolbar?.menu?.let { toolbarMenu ->
                toolbarMenu.clear()
                val secondaryController = getSecondaryToolbarController()
                if (secondaryController != null
                    && secondaryController.hasOptionsMenu()
                ) {
                    secondaryController.onCreateOptionsMenu(toolbarMenu, menuInflater)
                    menuCreated = true
                }

                menuCreated =
                    onCreateOptionsMenu(menu) || menuCreated

                // Create composite menu of activity and fragment.
                for (fr in supportFragmentManager.fragments) {
                    if (fr !== secondaryController && fr.hasOptionsMenu()) {
                        fr.onCreateOptionsMenu(menu, menuInflater)
                        menuCreated = true
                    }
                }
            }

            return menuCreated
        }

        return super.onCreatePanelMenu(featureId, menu)
    }

    override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean {
        // Mirrors onCreatePanelMenu for the prepare step, and reports a change if any participant
        // prepared items. The !! holds because of the null check just above.
        if (featureId == Window.FEATURE_OPTIONS_PANEL && secondaryToolbar != null) {
            var menuChanged = false
            val toolbarMenu = secondaryToolbar!!.menu

            val secondaryController = getSecondaryToolbarController()
            if (secondaryController != null && secondaryController.hasOptionsMenu()) {
                secondaryController.onPrepareOptionsMenu(toolbarMenu)
                menuChanged = true
            }

            menuChanged = onPrepareOptionsMenu(menu) || menuChanged

            // Create composite menu of activity and fragment.
            for (fr in supportFragmentManager.fragments) {
                if (fr !== secondaryController && fr.hasOptionsMenu()) {
                    fr.onPrepareOptionsMenu(menu)
                    menuChanged = true
                }
            }

            return menuChanged
        }

        return super.onPreparePanel(featureId, view, menu)
    }

    /**
     * Allow us to change the name of the activity in the chrome tab stack
     */
    protected fun updateChromeTaskName(newName: String) {
        // Sets the task description only when PackageManagerUtil reports Chromium and the SDK is
        // Lollipop or newer; otherwise it does nothing.
        if (PackageManagerUtil.checkIfRunningOnChromium(this)) {
            @Suppress("DEPRECATION")
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setTaskDescription(
                    ActivityManager.TaskDescription(newName)
                )
            }
        }
    }

    companion object {
        /**
         * A process-wide mutable flag shared by all activities and exposed to Java as a static; it
         * returns to false when the process restarts.
         */
        @JvmStatic
        var SESSION_DISABLE_TAPJACKING_WARNING = false

        private const val PREF_LAST_GOOGLE_PLAY_UPDATE_CHECK = "lastGooglePlayServicesCheck"
        private const val REQUEST_CODE_GOOGLE_PLAY_SERVICES = 2000

        /**
         * Seven days is 604,800,000 ms, added to the stored timestamp in
         * checkIfGooglePlayServicesUnavailable.
         */
        private val GOOGLE_PLAY_UPDATE_INTERVAL = TimeUnit.DAYS.toMillis(7)
    }
}
