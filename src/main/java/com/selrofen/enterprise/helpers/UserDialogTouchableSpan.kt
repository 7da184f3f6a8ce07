/*
 * Clickable text span, drawn without an underline, that opens the profile dialog for the given
 * user hash. onClick gets a fragment manager from the context and tags the dialog with its class
 * name. A second tap while a dialog with that tag exists only logs, and nothing happens when no
 * fragment manager is found.
 */
package com.selrofen.enterprise.helpers

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.util.ContextUtils
import timber.log.Timber

class UserDialogTouchableSpan(private val context: Context, private val userServerIDHash: String): ClickableSpan() {

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }

    override fun onClick(widget: View) {
        val fm = ContextUtils.getFragmentManager(context)
        if (fm != null) {
            val dialogFrag = fm.findFragmentByTag(UserProfileDialogFragment::class.simpleName)
            if (dialogFrag == null) {
                Timber.i("Showing UserProfileDialogFragment")
                UserProfileDialogFragment.newInstance(userServerIDHash)
                    .show(fm, UserProfileDialogFragment::class.simpleName)
            } else {
                Timber.e("UserProfileDialogFragment already visible")
            }
        }
    }
}
