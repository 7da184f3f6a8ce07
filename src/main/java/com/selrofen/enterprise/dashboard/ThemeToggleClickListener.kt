/*
 * A click switches to Theme.DARK if the constructor's theme is light and to Theme.LIGHT otherwise.
 * It then applies the style, sets the reauthentication bypass and recreates the activity after 100
 * ms. The choice uses the theme passed in, not the current ThemeManager value.
 */
package com.selrofen.enterprise.dashboard

import android.os.Handler
import android.os.Looper
import android.view.View

import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.settings.Theme
import com.selrofen.enterprise.settings.ThemeManager

class ThemeToggleClickListener(private val currentTheme:Theme, private val activity:DashboardListActivity):View.OnClickListener{

    override fun onClick(view: View?) {
        // The two conditions are complements, so exactly one branch runs.
        when {
            currentTheme.isLight -> ThemeManager.currentTheme = Theme.DARK
            currentTheme.isLight.not() -> ThemeManager.currentTheme = Theme.LIGHT
        }

        activity.setTheme(ThemeManager.currentTheme.themeRes)
        ValidSessionActivity.bypassReauthentication = true
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({ activity.recreate() }, 100)
    }
}
