/*
 * A GifImageView that stops a drawing failure from propagating: any Exception thrown while drawing
 * is logged, and the view switches to a tinted error icon at wrap-content size with its click
 * listener removed.
 */
package com.selrofen.enterprise.views

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import android.view.ViewGroup

import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.ViewUtil

import pl.droidsonroids.gif.GifImageView

import timber.log.Timber

class ProtectedGifImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
): GifImageView(context, attrs, defStyleAttr, defStyleRes) {
    override fun onDraw(canvas: Canvas) {
        try {
            super.onDraw(canvas)
        } catch (e: Exception) {
            Timber.e(e)
            // Assigning layoutParams back, rather than only changing its fields, makes the view
            // request a new layout for the new size.
            layoutParams = layoutParams.apply {
                width = ViewGroup.LayoutParams.WRAP_CONTENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }
            setImageDrawable(ViewUtil.getDrawable(context, R.drawable.ic_error_outline_white_48dp, ViewUtil.getAttributeResID(context, R.attr.primary_1)))
            setOnClickListener(null)
        }
    }
}
