package com.selrofen.enterprise.util

import android.view.View

/**
 * [visible] in the static form, `setVisible(view, true)`, for callers that use it that way.
 */
fun setVisible(view: View, visible: Boolean) {
    view.visible = visible
}
