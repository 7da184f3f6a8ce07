/*
 * A long press opens a list of every Theme value, labelled by its name string. Picking one sets
 * ThemeManager.currentTheme, applies its style to the activity, sets the reauthentication bypass
 * and recreates the activity 100 ms later. It returns true to consume the long press.
 */
package com.selrofen.enterprise.dashboard

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.appcompat.app.AlertDialog

import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.settings.Theme
import com.selrofen.enterprise.settings.ThemeManager

class ThemePickerLongClickListener(private val activity:DashboardListActivity):View.OnLongClickListener{


    override fun onLongClick(view: View?): Boolean {
        val dialogItems = Theme.values().map { theme ->
            activity.getString(theme.nameRes)
        }
        // position indexes Theme.values() in the same order used to build dialogItems, so item 0
        // maps to the first Theme constant.
        val listener = DialogInterface.OnClickListener { _, position ->
            ThemeManager.currentTheme = Theme.values()[position]
            activity.setTheme(ThemeManager.currentTheme.themeRes)
            ValidSessionActivity.bypassReauthentication = true
            val handler = Handler(Looper.getMainLooper())
            handler.postDelayed({ activity.recreate() }, 100)
        }

        AlertDialog.Builder(activity).setItems(dialogItems.toTypedArray(), listener).show()
        return true
    }
}
