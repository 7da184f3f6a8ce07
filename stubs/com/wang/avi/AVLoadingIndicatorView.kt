// Stand-in for AVLoadingIndicatorView (com.wang.avi, not served by any registry): a loading
// indicator view used in layouts, shown and hidden by the app. It is drawn as the platform's
// indeterminate progress spinner.
package com.wang.avi

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

class AVLoadingIndicatorView : ProgressBar {

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, android.R.attr.progressBarStyle)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        isIndeterminate = true
    }

    /** Makes the indicator visible at once. */
    fun show() {
        animate().cancel()
        alpha = 1f
        visibility = VISIBLE
    }

    /** Takes the indicator out of the layout. */
    fun hide() {
        animate().cancel()
        visibility = GONE
    }

    /** Makes the indicator visible, fading it in. */
    fun smoothToShow() {
        animate().cancel()
        if (visibility != VISIBLE) {
            alpha = 0f
            visibility = VISIBLE
        }
        animate().alpha(1f).setDuration(FADE_DURATION_MS).start()
    }

    private companion object {
        const val FADE_DURATION_MS = 200L
    }
}
