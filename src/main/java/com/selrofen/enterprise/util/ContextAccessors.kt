package com.selrofen.enterprise.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes

/*
 * [ViewUtil] drawable and attribute lookups in extension form, for use inside `with(context)`.
 */

fun Context.getDrawable(@DrawableRes drawableRes: Int, @ColorRes tintColorRes: Int): Drawable =
    ViewUtil.getDrawable(this, drawableRes, tintColorRes)

fun Context.getAttributeResID(@AttrRes attrRes: Int): Int = ViewUtil.getAttributeResID(this, attrRes)
