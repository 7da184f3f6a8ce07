// Stand-in for PhotoView 2.x (com.github.chrisbanes.photoview.PhotoView; only the old 1.x under
// another package is served): the ImageView that shows a full-screen photo attachment.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr)
