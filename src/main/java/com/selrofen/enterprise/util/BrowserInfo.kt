package com.selrofen.enterprise.util

import android.graphics.drawable.Drawable

/**
 * Holds information about a browser app
 */
data class BrowserInfo(
    val label: CharSequence,
    val icon: Drawable,
    val packageName: String
)
