package com.selrofen.enterprise.settings

import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import com.selrofen.enterprise.R

/**
 * Defines various Themes for the application.
 *
 * Do not remove any existing Themes as they are directly used in persisted settings.
 */
enum class Theme(
    /** Persisted id number in settings */
    @JvmField val id: Int,
    /** The parent theme that this theme is derived from */
    @JvmField val parentID: Int,
    /** Android style resource for the theme */
    @JvmField @StyleRes val themeRes: Int,
    /** User-facing name for the theme */
    @JvmField @StringRes val nameRes: Int
) {
    // Light
    LIGHT(
        1,
        1,
        R.style.AppTheme_Main_Light,
        R.string.theme_light
    ),
    /**
     * Light variants read LIGHT.id during enum initialization, so LIGHT must be declared before
     * them.
     */
    LIGHT_RED(
        10,
        LIGHT.id,
        R.style.AppTheme_Main_Light_Red,
        R.string.theme_light_red
    ),
    LIGHT_GREEN(
        11,
        LIGHT.id,
        R.style.AppTheme_Main_Light_Green,
        R.string.theme_light_green
    ),
    LIGHT_BLUE(
        12,
        LIGHT.id,
        R.style.AppTheme_Main_Light_Blue,
        R.string.theme_light_blue
    ),
    LIGHT_BLUE_LIGHT(
        13,
        LIGHT.id,
        R.style.AppTheme_Main_Light_Blue_Light,
        R.string.theme_light_blue_light
    ),
    LIGHT_PURPLE(
        14,
        LIGHT.id,
        R.style.AppTheme_Main_Light_Purple,
        R.string.theme_light_purple
    ),

    // Dark
    DARK(
        0,
        0,
        R.style.AppTheme_Main_Dark,
        R.string.theme_dark
    ),
    /**
     * DARK has id 0 and parent 0. Its variants therefore have parentID 0 and isLight() is false,
     * for example on DARK_RED.
     */
    DARK_RED(
        20,
        DARK.id,
        R.style.AppTheme_Main_Dark_Red,
        R.string.theme_dark_red
    ),
    DARK_GREEN(
        21,
        DARK.id,
        R.style.AppTheme_Main_Dark_Green,
        R.string.theme_dark_green
    ),
    DARK_BLUE(
        22,
        DARK.id,
        R.style.AppTheme_Main_Dark_Blue,
        R.string.theme_dark_blue
    ),
    DARK_BLUE_LIGHT(
        23,
        DARK.id,
        R.style.AppTheme_Main_Dark_Blue_Light,
        R.string.theme_dark_blue_light
    ),
    DARK_PURPLE(
        24,
        DARK.id,
        R.style.AppTheme_Main_Dark_Purple,
        R.string.theme_dark_purple
    );

    /** Convenience helper to determine if this is a "light" theme */
    fun isLight() = parentID == LIGHT.id

    /** [isLight] in property form, as some callers read it. */
    val isLight: Boolean
        @JvmName("isLightValue") get() = isLight()

    companion object {

        /**
         * This runs once when the companion is initialized. A duplicate id makes that
         * initialization fail, so no Theme lookup can succeed.
         */
        init {
            // Make sure we don't have any duplicate ID's.
            val allValues = Theme.values()
            val uniqueValues = allValues.distinctBy { it.id }
            if (allValues.size != uniqueValues.size) {
                throw IllegalArgumentException("Duplicate Theme ID detected!")
            }
        }

        /**
         * Creates a Theme from a persisted theme Int ID.
         *
         * Will return LIGHT if the ID is invalid.
         */
        fun fromID(id: Int): Theme = Theme.values().asSequence().firstOrNull {
            // Ids are unique, so at most one entry matches. An unknown id such as 99 yields LIGHT.
            it.id == id
        } ?: LIGHT

        /** Creates a Theme from a theme style resource, or LIGHT if none matches */
        fun fromThemeRes(@StyleRes id: Int): Theme = Theme.values().asSequence()
            .firstOrNull { it.themeRes == id } ?: LIGHT
    }
}
