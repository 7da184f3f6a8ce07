package com.selrofen.enterprise.util

import android.view.View
import java.io.File

/*
 * Accessor-function forms of extension properties of this package ([visible], [mimeType]), for
 * callers that use them as getX()/setX(...).
 */

fun View.getVisible(): Boolean = visible

fun View.setVisible(visible: Boolean) {
    this.visible = visible
}

fun File.getMimeType(): String = mimeType
