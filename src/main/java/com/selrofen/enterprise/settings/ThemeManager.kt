/*
 * Keeps the chosen theme as its id, stored as a string in the default shared preferences under the
 * theme key, and turns it back into a Theme through Theme.fromID. The currentTheme property only
 * forwards to the get and set functions. Both setters write the same key; one uses the caller's
 * context, the other the app context.
 */
package com.selrofen.enterprise.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import timber.log.Timber

/** Manages persistence and the current theme */
object ThemeManager {

    var currentTheme: Theme
        @JvmName("readCurrentTheme") get() = getCurrentTheme()
        @JvmName("writeCurrentTheme") set(value) = setCurrentTheme(value)

    @JvmStatic fun getCurrentTheme(): Theme {
        // A missing value becomes "-1", which matches no theme, so fromID returns LIGHT and the
        // block below stores id 1. A stored id that matches no theme also yields LIGHT but is not
        // rewritten, and a non-numeric string makes toInt throw.
        val rawTheme = prefs.getString(themePrefKey, null) ?: "-1"
        val id = rawTheme.toInt()
        return Theme.fromID(id).also {
            if (id == -1) {
                Timber.d("Setting default theme to Light")
                setCurrentTheme(Theme.LIGHT)
            }
        }
    }

    /**
     * Stores [theme] in the preferences of [context].
     */
    @JvmStatic fun setCurrentTheme(context: Context, theme: Theme) {
        Timber.d("Setting current theme to ${theme.id}")
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.pref_key_theme), theme.id.toString()).commit()
    }

    @JvmStatic fun setCurrentTheme(theme: Theme) {
        Timber.d("Setting current theme to ${theme.id}")
        // commit writes synchronously, so a read that follows sees the new id.
        prefs.edit().putString(themePrefKey, theme.id.toString()).commit()
    }

    private val context: Context
        get() = App.appContext.context

    private val prefs: SharedPreferences
        get() = PreferenceManager.getDefaultSharedPreferences(context)

    private val themePrefKey: String
        get() = context.getString(R.string.pref_key_theme)
}
