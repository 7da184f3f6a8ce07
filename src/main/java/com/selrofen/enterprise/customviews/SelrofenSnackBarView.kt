/*
 * A ConstraintLayout that inflates the icon, message and button layout and acts as the bar's
 * ContentViewCallback. The bar calls setIconRes and setMessage when it is created, setActionButton
 * optionally, and hideActionButtonIfNeeded just before showing. The content fades in and out on
 * its own rather than following the bar's timing.
 */
package com.selrofen.enterprise.customviews

import android.content.Context
import android.text.SpannableString
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.snackbar.ContentViewCallback
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate

@Suppress("DEPRECATION")
class SelrofenSnackBarView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0)
    : ConstraintLayout(context, attrs, defStyle), ContentViewCallback {

    private val iconImageView: ImageView
    private val messageTextView: TextView
    private val actionButton: Button

    /**
     * Attaching the layout to this view means the three ids must exist in view_selrofen_snackbar.
     */
    init {
        inflate(R.layout.view_selrofen_snackbar, true)

        iconImageView = findViewById(R.id.iconImageView)
        messageTextView = findViewById(R.id.messageTextView)
        actionButton = findViewById(R.id.actionButton)
    }

    fun setIconRes(@DrawableRes resId: Int) = iconImageView.setImageResource(resId)

    fun setMessage(message: SpannableString) {
        messageTextView.text = message
    }

    fun setActionButton(text: String, callback: View.OnClickListener) {
        actionButton.text = text
        actionButton.setOnClickListener(callback)
        // The button is made visible again so that a button hidden by an earlier show can
        // reappear.
        actionButton.visibility = View.VISIBLE
    }

    fun hideActionButtonIfNeeded() {
        // Blank text such as "" or "  " counts as no action. The listener is cleared so the hidden
        // button holds no callback.
        if (actionButton.text == null || actionButton.text!!.isBlank()) {
            actionButton.setOnClickListener(null)
            actionButton.visibility = View.GONE
        }
    }

    /**
     * The delay and duration arguments are ignored; the fade-in always runs for 500 ms and
     * decelerates.
     */
    override fun animateContentIn(delay: Int, duration: Int) {
        AlphaAnimation(0f, 1f).run {
            interpolator = DecelerateInterpolator()
            setDuration(500)
            this@SelrofenSnackBarView.startAnimation(this)
        }
    }

    /**
     * This mirrors animateContentIn: a fixed 500 ms fade-out that accelerates, ignoring the
     * arguments.
     */
    override fun animateContentOut(delay: Int, duration: Int) {
        AlphaAnimation(1f, 0f).run {
            interpolator = AccelerateInterpolator()
            setDuration(500)
            this@SelrofenSnackBarView.startAnimation(this)
        }
    }
}
