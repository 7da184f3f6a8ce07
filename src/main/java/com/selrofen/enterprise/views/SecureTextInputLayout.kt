/*
 * A TextInputLayout that shows TapjackingDialog in place of delivering a touch when another window
 * obscures this one. The check runs only if PreferenceUtil.preventOverlays was on when the view
 * was built and BaseActivity.SESSION_DISABLE_TAPJACKING_WARNING is unset. If no BaseActivity can
 * be found behind the context, the touch goes through the normal TextInputLayout filtering.
 */
package com.selrofen.enterprise.views

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent

import androidx.appcompat.view.ContextThemeWrapper

import com.google.android.material.textfield.TextInputLayout
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.settings.PreferenceUtil

class SecureTextInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TextInputLayout(context, attrs, defStyleAttr) {

    /**
     * Read once at construction, so a change to the preference affects only views created
     * afterwards.
     */
    private var needsWarning = PreferenceUtil.preventOverlays(context)

    override fun onFilterTouchEventForSecurity(event: MotionEvent): Boolean {
        return if (event.flags.and(MotionEvent.FLAG_WINDOW_IS_OBSCURED) == MotionEvent.FLAG_WINDOW_IS_OBSCURED
            && needsWarning
            && !BaseActivity.SESSION_DISABLE_TAPJACKING_WARNING
        ) {
            TapjackingDialog().apply {
                // Accepting the warning silences it for the rest of the session
                positiveClickListener = { _, _ -> BaseActivity.SESSION_DISABLE_TAPJACKING_WARNING = true }
                negativeClickListener = { _, _ -> }
            }.let {
                // Unwraps a single layer of either ContextThemeWrapper type to find a
                // BaseActivity; a deeper chain of wrappers yields null.
                val fragmentManager = when (val currentContext = context) {
                    is BaseActivity -> { currentContext.supportFragmentManager }
                    is ContextThemeWrapper -> {
                        if (currentContext.baseContext is BaseActivity) {
                            (currentContext.baseContext as BaseActivity).supportFragmentManager
                        } else {
                            null
                        }
                    }
                    is android.view.ContextThemeWrapper -> {
                        if (currentContext.baseContext is BaseActivity) {
                            (currentContext.baseContext as BaseActivity).supportFragmentManager
                        } else {
                            null
                        }
                    }
                    else -> { null }
                }
                if (fragmentManager != null) {
                    it.show(fragmentManager, TapjackingDialog::class.simpleName)
                    // Returning false drops this touch event while the dialog is shown.
                    false
                } else {
                    super.onFilterTouchEventForSecurity(event)
                }
            }
        } else {
            super.onFilterTouchEventForSecurity(event)
        }
    }
}
