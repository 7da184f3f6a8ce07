/*
 * Base for the app's dialog fragments. It applies a frameless theme resolved from the current app
 * theme and sizes the window in onStart according to device type and two overridable flags. It
 * forwards progress, alert and crash UI to the host BaseActivity, while toasts and keyboard hiding
 * are handled locally.
 */
package com.selrofen.enterprise.base

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.WindowManager
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import androidx.annotation.StyleRes
import androidx.core.view.ViewCompat
import androidx.fragment.app.DialogFragment

import com.selrofen.enterprise.R
import com.selrofen.enterprise.settings.ThemeManager

abstract class BaseDialogFragment : DialogFragment(), BaseView {

    /**
     * Lazy because resources are only available once the fragment is attached; the value is read
     * once and cached.
     */
    private val tabletFlag by lazy { resources.getBoolean(R.bool.isTablet) }

    /**
     * Subclasses override these flags; the tablet minimum width is checked first, so on a tablet
     * the full-screen flag has no effect.
     */
    open val useFullScreenOnPhone: Boolean = false
    open val useTabletDialogMinWidth: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Show the dialog without a frame.
        setStyle(STYLE_NO_FRAME, getDialogThemeRes())
    }

    override fun onStart() {
        super.onStart()
        if (useTabletDialogMinWidth && isTablet()) {
            // Width is the tablet minimum dimension and height wraps the content; if the dialog or
            // its window is null, sizing is skipped.
            dialog?.window?.setLayout(resources.getDimensionPixelSize(R.dimen.tablet_dialog_minWidth), WindowManager.LayoutParams.WRAP_CONTENT)
        } else if (useFullScreenOnPhone && !isTablet()) {
            dialog?.window?.run {
                setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
                // Replaces the window background with a transparent one so only the fragment's own
                // layout is drawn.
                setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            }
        }
    }

    fun isTablet(): Boolean {
        return tabletFlag
    }

    /**
     * See [android.R.attr.dialogTheme].
     */
    @StyleRes
    open fun getDialogThemeRes(): Int {
        // Resolves the dialogTheme attribute from the current app theme, falling back to the
        // AppCompat dialog theme when the context is null or the attribute is unset.
        val attrs = intArrayOf(android.R.attr.dialogTheme)
        val ta = context?.obtainStyledAttributes(ThemeManager.getCurrentTheme().themeRes, attrs)

        @StyleRes val ret = ta?.getResourceId(0, R.style.Theme_AppCompat_Dialog)
                ?: R.style.Theme_AppCompat_Dialog
        // The TypedArray must be recycled after reading; ret already holds the resolved id.
        ta?.recycle()

        return ret
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        // Slide-over animations raise the view to translation Z 1 so it draws above sibling
        // fragments during the transition; all other animations reset it to 0.
        view?.let {
            when (nextAnim) {
                R.anim.slide_in_over_from_the_right,
                R.anim.slide_out_over_to_the_right -> {
                    ViewCompat.setTranslationZ(it, 1f)
                }
                else -> ViewCompat.setTranslationZ(it, 0f)
            }
        }
        return super.onCreateAnimation(transit, enter, nextAnim)
    }

    override fun clearError() {}

    /**
     * These delegating methods require the host activity to be a BaseActivity, and they do nothing
     * when the fragment has no activity.
     */
    override fun showCrashDialog(exceptionLog: String) {
        activity?.let { (it as BaseActivity).showCrashDialog(exceptionLog) }
    }

    override fun showError(errorMessage: String) {
        Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show()
    }

    override fun showToast(toastMessage: String, duration: Int) {
        Toast.makeText(context, toastMessage, duration).show()
    }

    override fun dismissKeyboard() {
        // The keyboard is hidden only if the activity has a focused view, using that view's window
        // token.
        if (activity?.currentFocus != null) {
            val inputManager = requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(activity?.currentFocus?.windowToken, 0)
        }
    }

    override fun showProgressDialog(message: String?) {
        activity?.let { (it as BaseActivity).showProgressDialog(message) }
    }

    override fun dismissProgressDialog() {
        activity?.let { (it as BaseActivity).dismissProgressDialog() }
    }


    /**
     * Each overload fills the omitted arguments with modal true and null texts and listeners, then
     * reaches showAlertDialog.
     */
    fun showAlert(title: String, message: String) {
        showAlert(title, message, true, null, null, null, null)
    }

    fun showAlert(title: String, message: String, modal: Boolean) {
        showAlert(title, message, modal, null, null, null, null)
    }

    fun showAlert(title: String, message: String, modal: Boolean, positiveText: String?) {
        showAlert(title, message, modal, positiveText, null, null, null)
    }

    fun showAlert(title: String, message: String, modal: Boolean, positiveText: String?, positiveClickListener: DialogInterface.OnClickListener?) {
        showAlert(title, message, modal, positiveText, positiveClickListener, null, null)
    }

    fun showAlert(title: String, message: String, modal: Boolean, positiveText: String?, positiveClickListener: DialogInterface.OnClickListener?,
                  negativeText: String?) {
        showAlert(title, message, modal, positiveText, positiveClickListener, negativeText, null)
    }

    fun showAlert(title: String, message: String, modal: Boolean = true, positiveText: String? = null,
                  positiveClickListener: DialogInterface.OnClickListener? = null,
                  negativeText: String? = null,
                  negativeClickListener: DialogInterface.OnClickListener? = null) {
        showAlertDialog(title, message, modal, positiveText, positiveClickListener, negativeText, negativeClickListener)
    }

    override fun showAlertDialog(title: String, message: String, modal: Boolean, positiveText: String?,
                                 positiveClickListener: DialogInterface.OnClickListener?,
                                 negativeText: String?, negativeClickListener: DialogInterface.OnClickListener?) {
        activity?.let { (it as BaseActivity).showAlertDialog(title, message, modal, positiveText, positiveClickListener, negativeText, negativeClickListener) }
    }

    override fun dismissAlertDialog() {
        activity?.let { (it as BaseActivity).dismissAlertDialog() }
    }
}
