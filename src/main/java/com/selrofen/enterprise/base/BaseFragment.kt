/*
 * Shared base for screens that must be hosted by a BaseActivity. It checks that host on attach,
 * hands alert, progress and crash dialogs to it, and sets the secure-window flag on create. UI
 * subscriptions go into activeUIBag, which is replaced in each onStart and disposed in each
 * onStop. Subclasses save and restore state through saveState and restoreState, and build a
 * toolbar menu through onCreateToolbarOptionsMenu, onPrepareToolbarOptionsMenu and
 * onToolbarOptionsItemSelected. Setting hasToolbarMenu or calling invalidateToolbarMenu marks that
 * menu stale, and onResume or a posted refresh then rebuilds or updates it.
 */
package com.selrofen.enterprise.base

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.WindowManager
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment

import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.helpers.PermissionManager
import com.selrofen.enterprise.views.BannerManager

import io.reactivex.rxjava3.disposables.CompositeDisposable

import timber.log.Timber

abstract class BaseFragment : Fragment(), BaseView,
    UserProfileDialogFragment.ProfileDialogCallback {

    /**
     * The getter is renamed on the JVM because a Kotlin getter for isTablet would otherwise have
     * the same JVM signature as the isTablet() function below.
     */
    @get:JvmName("isTabletValue")
    val isTablet: Boolean by lazy {
        // This is read once, on first access, so the fragment must already be attached for the
        // resources lookup.
        resources.getBoolean(R.bool.isTablet)
    }

    /** [isTablet] in function form, as most callers read it. */
    fun isTablet(): Boolean = isTablet

    /**
     * This stays null until onCreateOptionsMenu runs, and it holds the activity options menu, not
     * the toolbar menu.
     */
    var menu: Menu? = null
    /**
     * This becomes true once recreateToolbarOptionsMenu has cleared the toolbar menu and handed it
     * to onCreateToolbarOptionsMenu.
     */
    private var toolbarMenuInitialized = false
    private var hasToolbarMenuValue = false
    /**
     * invalidateToolbarMenu sets this and refreshToolbarOptionMenu clears it. While it is set,
     * further invalidations do nothing, so many calls result in one refresh.
     */
    private var toolbarMenuNeedRefresh = false

    /**
     * Only onStart replaces this, so subscriptions added between onStart and onStop are cancelled
     * together in onStop.
     */
    var activeUIBag = CompositeDisposable()
        private set

    /**
     * The view is attached on first access, and the manager is registered as a lifecycle observer
     * so it receives this fragment's lifecycle events.
     */
    val bannerManager: BannerManager by lazy {
        BannerManager().also { manager ->
            manager.attachView(view)
            lifecycle.addObserver(manager)
        }
    }

    var hasToolbarMenu: Boolean
        get() = hasToolbarMenuValue
        set(value) {
            // The setter invalidates only on a real change. For example, setting true when the
            // value is already true does nothing.
            if (hasToolbarMenuValue != value) {
                hasToolbarMenuValue = value
                invalidateToolbarMenu()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The leak watch runs only when the app-wide monitor is non-null.
        App.memoryLeakMonitor?.watch(this)

        // With no context, the screenshot setup and the state restore are both skipped.
        context?.let { context ->
            if (PermissionManager.hasPermission(context, *PermissionManager.READ_FILES)) {
                // do nothing
            } else {
                // When the READ_FILES permissions are missing, the screenshot preference is turned
                // off before the FLAG_SECURE check below reads it.
                PreferenceUtil.disableScreenshots(context)
            }

            if (PreferenceUtil.useFlagSecure(context)) {
                val baseActivity = activity as? BaseActivity
                // A host that is not a BaseActivity always gets FLAG_SECURE. A BaseActivity host
                // avoids it only through enableScreenshots.
                if (baseActivity == null || !baseActivity.enableScreenshots) {
                    activity?.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE,
                        WindowManager.LayoutParams.FLAG_SECURE
                    )
                }
            }

            // restoreState gets the whole saved bundle, which includes the superclass's own keys
            // as well as those from saveState.
            savedInstanceState?.let { restoreState(savedInstanceState) }
        }
    }

    open fun saveState(): Bundle = Bundle()

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The subclass bundle is merged in after the superclass data, so a subclass key with the
        // same name replaces it.
        outState.putAll(saveState())
    }

    open fun restoreState(bundle: Bundle) {
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        this.menu = menu
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is BaseActivity) {
            // do nothing
        } else {
            // Because of this check, the dialog and crash forwarders below can cast activity to
            // BaseActivity without a type test.
            throw IllegalStateException("Can only attach BaseFragment to BaseActivity")
        }
    }

    override fun onStart() {
        super.onStart()
        // A disposed CompositeDisposable disposes anything added to it right away, so a fresh bag
        // is needed each time the fragment starts again.
        activeUIBag.dispose()
        activeUIBag = CompositeDisposable()
    }

    override fun onStop() {
        super.onStop()
        activeUIBag.dispose()
    }

    /**
     * The shared bypassReauthentication flag is written only when the host is a
     * ValidSessionActivity. Otherwise it keeps its current value.
     */
    fun startActivityForResult(intent: Intent, requestCode: Int, bypass: Boolean) {
        activity?.let {
            if (it is ValidSessionActivity) {
                ValidSessionActivity.bypassReauthentication = bypass
            }
        }

        super.startActivityForResult(intent, requestCode)

    }

    /**
     * This shows a non-modal alert whose positive button dismisses the dialog and opens the
     * selrofen_pro_url string with ACTION_VIEW.
     */
    fun alertDialogSelrofenUpgrade() {
        val positiveOnClickListener = DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            val url = Uri.parse(getString(R.string.selrofen_pro_url))
            val intent = Intent(Intent.ACTION_VIEW, url)
            startActivity(intent)
        }

        val negativeOnClickListener = DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        }
        showAlert(
            getString(R.string.dialog_title_did_you_know),
            getString(R.string.msg_selrofen_pro_upgrade),
            false,
            getString(R.string.button_explore_pro),
            positiveOnClickListener,
            getString(R.string.dialog_button_cancel),
            negativeOnClickListener
        )
    }

    /**
     * This returns null when the host is not a BaseActivity. Otherwise the inner return exits with
     * the action bar just set from the toolbar.
     */
    protected fun setActivityToolbar(toolbar: Toolbar): ActionBar? {
        return (activity as? BaseActivity)?.let {
            it.setSupportActionBar(toolbar)
            return it.supportActionBar
        }
    }

    /**
     * Each child BaseFragment is asked in order, and the first one that returns true ends the
     * search. For example, if the first child returns false and the second returns true, the
     * result is true and nothing is popped.
     */
    open fun onBackPressed(): Boolean {
        var processed = false
        childFragmentManager.fragments.forEach {
            if (it is BaseFragment) {
                processed = processed || it.onBackPressed()
                if (processed) return true
            }
        }
        if (processed) return true
        // This is reached only when no child consumed the press. One child back-stack entry is
        // then popped.
        if (childFragmentManager.backStackEntryCount > 0) {
            childFragmentManager.popBackStack()
            return true
        }
        return false
    }

    override fun showCrashDialog(exceptionLog: String) {
        activity?.let { A ->
            (A as BaseActivity).showCrashDialog(exceptionLog)
        }
    }

    @JvmOverloads
    fun showAlert(
        title: String,
        message: String,
        modal: Boolean = true,
        positiveText: String? = null,
        positiveListener: DialogInterface.OnClickListener? = null,
        negativeText: String? = null,
        negativeListener: DialogInterface.OnClickListener? = null
    ) {
        showAlertDialog(
            title,
            message,
            modal,
            positiveText,
            positiveListener,
            negativeText,
            negativeListener
        )
    }

    override fun showAlertDialog(
        title: String,
        message: String,
        modal: Boolean,
        positiveText: String?,
        positiveListener: DialogInterface.OnClickListener?,
        negativeText: String?,
        negativeListener: DialogInterface.OnClickListener?
    ) {
        activity?.let { A ->
            (A as BaseActivity).showAlertDialog(
                title,
                message,
                modal,
                positiveText,
                positiveListener,
                negativeText,
                negativeListener
            )
        }
    }

    override fun dismissAlertDialog() {
        activity?.let { A ->
            (A as BaseActivity).dismissAlertDialog()
        }
    }


    override fun showProgressDialog(message: String?) {
        activity?.let { A ->
            (A as BaseActivity).showProgressDialog(message)
        }
    }

    override fun dismissProgressDialog() {
        activity?.let { A ->
            (A as BaseActivity).dismissProgressDialog()
        }
    }

    override fun clearError() {
    }

    override fun onProfileDialogDismissed(changeMade: Boolean, serverIDHash: String) {
    }

    override fun showError(errorMessage: String) {
        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun showToast(toastMessage: String, duration: Int) {
        Toast.makeText(context, toastMessage, duration).show()
    }

    /**
     * The keyboard is hidden only when the activity has a focused view, and that view's window
     * token is used.
     */
    override fun dismissKeyboard() {
        if (activity?.currentFocus != null) {
            val inputManager = requireContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val binder: IBinder? = activity?.currentFocus?.windowToken
            inputManager.hideSoftInputFromWindow(
                binder, 0
            )
        }
    }

    fun setToolbarTitle(titleResId: Int) {
        val title = getString(titleResId)
        setToolbarTitle(title)
    }

    fun setToolbarTitle(title: String) {
        (activity as? BaseActivity)?.let {
            // The activity is told whether this fragment is its secondary toolbar controller, so
            // it can pick which toolbar gets the title.
            it.setToolbarTitle(title, this == it.getSecondaryToolbarController())
        }
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {

        this.view?.let {
            // The two slide-over animations lift this view to translationZ 1 so it draws above the
            // fragment it covers. Every other animation resets it to 0. The animation returned is
            // still the superclass one.
            if (nextAnim == R.anim.slide_in_over_from_the_right || nextAnim == R.anim.slide_out_over_to_the_right) {
                ViewCompat.setTranslationZ(it, 1f)
            } else ViewCompat.setTranslationZ(it, 0f)
        }

        return super.onCreateAnimation(transit, enter, nextAnim)
    }

// OVERFLOW MENU CODE

    override fun onResume() {
        super.onResume()
        if (hasToolbarMenu) {
            view?.findViewById<Toolbar>(R.id.toolbar)?.let { toolbar ->
                if (toolbar.menu.size() <= 0 || !toolbarMenuInitialized) {
                    recreateToolbarOptionsMenu(toolbar)
                }
                // After a rebuild, a pending invalidation is applied. For example, setting
                // hasToolbarMenu to true before the view exists marks the menu stale, so the first
                // onResume both builds and prepares it.
                if (toolbarMenuInitialized && toolbarMenuNeedRefresh) {
                    refreshToolbarOptionMenu(toolbar)
                }
            }
        }
    }

    private fun recreateToolbarOptionsMenu(toolbar: Toolbar) {
        // Clearing first keeps repeated rebuilds from adding the same items twice.
        toolbar.menu.clear()
        toolbarMenuInitialized = true

        activity?.menuInflater?.let {
            onCreateToolbarOptionsMenu(toolbar.menu, it)
            toolbar.setOnMenuItemClickListener { menuItem ->
                return@setOnMenuItemClickListener onToolbarOptionsItemSelected(menuItem)
            }
        }
    }

    internal fun refreshToolbarOptionMenu(toolbar: Toolbar) {
        // The flag is cleared before the prepare call, so an invalidation made during preparation
        // schedules another refresh.
        toolbarMenuNeedRefresh = false
        onPrepareToolbarOptionsMenu(toolbar.menu)
    }

    open fun onCreateToolbarOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        // override to add the menu items that are for this specific screen
    }

    open fun onPrepareToolbarOptionsMenu(menu: Menu) {
        // to refresh the current menu items that are on the current screen
        // you can define here, it will be triggered by invalidateToolbarMenu and refreshToolbarOptionMenu after the menu is created (if it needs refresh aka invalidateToolbarMenu was explicitly called to inform it needs refresh)
        // e.g.: set action visibility at runtime onPrepareToolbarOptionsMenu
    }

    open fun onToolbarOptionsItemSelected(menuItem: MenuItem): Boolean {
        // define on how to react when user taps on menu item
        return false
    }

    fun invalidateToolbarMenu() {
        if (hasToolbarMenu && !toolbarMenuNeedRefresh) {
            toolbarMenuNeedRefresh = true
            // The refresh happens at once only while the fragment is built, shown and resumed.
            // Otherwise the flag stays set for onResume to handle.
            if (toolbarMenuInitialized && isAdded && !isHidden && isResumed) {
                // if active the reflect there and then
                view?.let { v ->
                    v.post {
                        activity?.let { a ->
                            a.runOnUiThread {
                                // The toolbar is looked up again when the posted work runs, since
                                // the view may have changed or gone by then.
                                view?.findViewById<Toolbar>(R.id.toolbar)?.let {
                                    refreshToolbarOptionMenu(it)
                                }
                            }
                        }
                    }
                }
            } else {
                // will auto update when the screen comes back due to the check at onResume
            }
        }
    }

    protected fun runOnUiReadyThread(callback: () -> Unit) {
        val currentActivity = activity
        if (currentActivity != null) {
            currentActivity.runOnUiThread {
                // The callback runs only while the fragment is resumed, attached and not being
                // removed. Otherwise it is dropped and only logged.
                if (isResumed && isAdded && !isDetached && !isRemoving) {
                    // fragment's onViewCreated has been called
                    callback()
                } else {
                    Timber.d("Skipped calling callback on the UI thread since it not ready!")
                }
            }
        } else {
            Timber.d("Skipped calling callback on the UI thread since activity is null!")
        }
    }

}
