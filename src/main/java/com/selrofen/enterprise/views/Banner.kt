package com.selrofen.enterprise.views

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.inflate
import timber.log.Timber

/**
 * This class manages displaying the configured banner.
 *
 * It takes care of animating the different styles.
 *
 * Slim style has a slide in / slide out animation workflow.
 *
 * Large style is displayed instantly.
 */
class Banner(private val container: ViewGroup) : ValueAnimator.AnimatorUpdateListener {

    /**
     * Current container
     */
    private var bannerLayout: ConstraintLayout? = null
        private set

    /**
     * Holds a reference to the current style being display, null if no on is being displayed currently
     */
    var bannerStyle: BannerStyle? = null
        private set

    /**
     * Returns true if there is a banner being displayed on the screen
     */
    val isVisible: Boolean
        get() = bannerLayout?.parent != null

    /**
     * Holds the show or dismiss event that was requested before the appearance effect ended.
     */
    private var nextStyleEvent: Pair<BannerStyle?, (() -> Unit)?>? = null

    /**
     * True while a show or dismiss waits for the current appearance animation to end.
     */
    fun hasPendingStyle(): Boolean = nextStyleEvent != null

    /**
     * Animator for content of the banner, such as gifs.
     *
     * This animator lives past a style removal.
     */
    private val contentAnimator: ValueAnimator = ValueAnimator()

    /**
     * Hold a reference to a Callback that is invoked after an appearance animation finishes.
     */
    private var appearanceEndCallback: (() -> Unit)? = null

    companion object {
        /**
         * Durations are in milliseconds.
         */
        const val SHOW_ANIMATION_DURATION = 200L
        const val HIDE_ANIMATION_DURATION = 180L
    }

    /**
     * Inflates the correct custom view depending on the banner's style.
     *
     * This view is just a container.
     * The inner view elements are managed by [refreshBannerUI].
     */
    private fun inflateBannerLayout(newStyle: BannerStyle) {
        when (newStyle) {
            is BannerStyle.Large -> {
                // An existing layout is reused only when the previous style was also Large;
                // switching kinds or having no layout inflates a new one.
                if (bannerStyle !is BannerStyle.Large || bannerLayout == null) {
                    bannerLayout = container.inflate(R.layout.layout_banner) as ConstraintLayout
                } else {
                    // no need to do anything, the ui is already inflated
                }
            }
            is BannerStyle.Slim -> {
                // An existing layout is reused only when the previous style was also Slim.
                if (bannerStyle !is BannerStyle.Slim || bannerLayout == null) {
                    bannerLayout = container.inflate(R.layout.layout_slim_banner) as ConstraintLayout
                } else {
                    // no need to do anything, the ui is already inflated
                }
            }
            else -> {
                // other styles have no layout to inflate
            }
        }
    }

    /**
     *
     * Prompts a specific [BannerStyle] to be displayed as banner.
     *
     * This is the entry point of this class.
     */
    fun show(style: BannerStyle, callback: (() -> Unit)? = null) {
        Timber.d("Show was called: ${style::class.java.simpleName}")

        // While a show or hide animation runs, requests are not applied but parked in a single
        // slot, so only the latest show or dismiss survives and earlier ones are dropped without
        // their callbacks ever running.
        if (appearanceAnimator.isRunning) {
            Timber.d("Saving show event for when appearance animation ends")
            nextStyleEvent = Pair(style, callback)
            return
        } else {
            nextStyleEvent = null
            appearanceEndCallback = null
        }

        // while a banner is being displayed
        if (bannerStyle != null && isVisible) {
            // slim style can auto transition to the new guys
            // because we are going to play an animation for it.
            if (bannerStyle is BannerStyle.Slim) {
                Timber.d("Saving show event for when we when we finish hiding the banner")
                // starts hide animation which automatically shows the next event requested
                nextStyleEvent = Pair(style, callback)
                // The hide animation's end handler clears the banner and then replays
                // nextStyleEvent, so the new style appears only after the old one has fully slid
                // out.
                startHideAnimation()
                return
            } else {
                // A Large banner has no exit animation, so it is removed at once and the new style
                // is bound in the same call.
                clearBanner()
            }
        }

        // set the style
        onBindStyle(style)

        // start showing animation if the style is slim
        appearanceEndCallback = callback
        // Large and other styles have no entry animation, so the callback runs right away instead
        // of from the animator.
        if (style is BannerStyle.Slim) {
            startShowAnimation()
        } else {
            // there are no appearance effects for the other styles
            callback?.invoke()
        }
    }

    /**
     * Dismiss's the current banner being display.
     */
    fun dismiss(callback: (() -> Unit)? = null) {
        Timber.d("Dismiss was called")

        if (appearanceAnimator.isRunning) {
            Timber.d("Saving dismiss event for when appearance animation ends")
            nextStyleEvent = Pair(null, callback)
            return
        } else {
            nextStyleEvent = null
            appearanceEndCallback = null
        }

        // slim style trigger hide animation
        if (bannerStyle != null && bannerStyle is BannerStyle.Slim && isVisible) {
            // For Slim, the callback waits until the hide animation has finished and the banner is
            // removed.
            appearanceEndCallback = callback
            startHideAnimation()
        } else {
            // large or none style clears the UI directly
            clearBanner()

            // The callback runs only after the banner has been removed.
            callback?.invoke()
        }
    }

    /**
     * Sets banners content according to a selected style.
     */
    private fun onBindStyle(style: BannerStyle) {
        // Content updates are stopped first so onAnimationUpdate cannot refresh the UI with the
        // old style while the new one is being bound.
        stopContentAnimation()

        //stop animating from previous style request

        Timber.i("Setting banner style to ${style::class.simpleName}")

        // inflates the layout for the new style if needed
        inflateBannerLayout(style)

        // set the new banner type
        bannerStyle = style

        // re-fill the ui with its new parameters
        refreshBannerUI(style)

        Timber.i("Banner is visible: $isVisible")
        //adds banner to layout if previous state has been dismissed!!
        if (!isVisible) {
            Timber.i("Adding banner to layout")
            // this adds our banner UI to the global layout
            val params: ViewGroup.LayoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            container.addView(bannerLayout, params)
        }

        // starts an animator that can modify parameters of the custom UI to display content.
        if (style is BannerAnimator) {
            restartContentAnimation(style)
        }
    }

    /**
     * Calls call methods to update the UI of the current banner being displayed.
     *
     * [fullRefresh] Sets whether this is a complete or partial refresh.
     *
     * false: refresh only the dynamic content like title, message and animated frames.
     */
    private fun refreshBannerUI(style: BannerStyle, fullRefresh: Boolean = true) {
        // With no inflated layout, such as for styles that have none, the refresh does nothing.
        bannerLayout?.let {
            // this prepares the constraint layout
            // to set new constraint values when a banner is refreshed
            val constraintSet = ConstraintSet()
            // Cloning copies the current constraints, so applyTo only changes what the style
            // helpers set.
            constraintSet.clone(it)

            styleTitle(it.context, it, style, constraintSet)

            if (style is BannerStyle.Large) {
                styleMessage(it.context, it, style, constraintSet)
            }

            // UI pieces that usually wont refresh should be only full refreshed
            // set buttons and background color
            if (fullRefresh) {
                // Listeners and background are set only on a full refresh; per-frame refreshes
                // from the content animator skip them.
                styleButtons(it.context, it, style, constraintSet)
                // set the new color
                it.setBackgroundColor(ViewUtil.getAttributeColor(it.context, style.backgroundColorRes))
            }

            // apply the new constraints
            constraintSet.applyTo(it)

            when (style) {
                is BannerStyle.Large -> {
                    // override visibility if text is empty (?)
                    it.findViewById<TextView>(R.id.messageText)?.let {
                        // Null or blank messages hide the view, since isBlank() != false is true
                        // for both.
                        it.visibility = if (style.message?.isBlank() != false) View.GONE else View.VISIBLE
                    }

                    // set visibility of buttons
                    it.findViewById<Button>(R.id.primaryButton)?.let {
                        it.visibility = if (style.hasPrimaryButton()) View.VISIBLE else View.GONE
                    }

                    it.findViewById<Button>(R.id.secondaryButton)?.let {
                        it.visibility = if (style.hasSecondaryButton()) View.VISIBLE else View.GONE
                    }
                }
                is BannerStyle.Slim -> {
                    it.findViewById<TextView>(R.id.clickText)?.let {
                        it.visibility = if (style.isClickable) {
                            View.VISIBLE
                        } else {
                            View.GONE
                        }
                    }
                }
            }
        }
        // else
        // no layout has been inflated yet
        // usually happens when a banner hasn't been shown yet
    }

    private fun styleTitle(context: Context, layout: ConstraintLayout, style: BannerStyle, constraintSet: ConstraintSet) {
        // set title with new font color
        val title = layout.findViewById<TextView>(R.id.titleText)
        title.text = style.title
        title.setTextColor(ViewUtil.getAttributeColor(context, style.titleColorRes))

        // this styles title align and gravity
        if (style is BannerStyle.Slim) {
            // A bias of 0.5 centres the title and 0 pins it to the start.
            constraintSet.setHorizontalBias(
                R.id.titleText,
                if (style.centerTitle()) .5f else 0f
            )
        }
    }

    private fun styleMessage(context: Context, layout: ConstraintLayout, style: BannerStyle.Large, constraintSet: ConstraintSet) {
        // set message with new font color
        val message = layout.findViewById<TextView>(R.id.messageText)
        message.text = style.message
        message.setTextColor(ViewUtil.getAttributeColor(context, style.messageColorRes))
    }

    private fun styleButtons(context: Context, layout: ConstraintLayout, style: BannerStyle, constraintSet: ConstraintSet) {
        // Apply button styling
        if (style is BannerStyle.Large) {
            val primaryButton = layout.findViewById<Button>(R.id.primaryButton)
            primaryButton.text = style.primaryButtonText
            primaryButton.setTextColor(ViewUtil.getAttributeColor(context, style.primaryButtonColorRes))
            if (style.hasPrimaryButton()) {
                primaryButton.setOnClickListener {
                    // The action runs from the dismiss callback, after the banner is gone.
                    dismiss {
                        // invoke button click after current screen is dismissed
                        style.primaryButtonAction()
                    }
                }
            } else {
                primaryButton.setOnClickListener(null)
            }

            val secondaryButton = layout.findViewById<Button>(R.id.secondaryButton)
            secondaryButton.text = style.secondaryButtonText
            secondaryButton.setTextColor(ViewUtil.getAttributeColor(context, style.secondaryButtonColorRes))
            if (style.hasSecondaryButton()) {
                secondaryButton.setOnClickListener {
                    dismiss {
                        // invoke button click after current screen is dismissed
                        style.secondaryButtonAction()
                    }
                }
            } else {
                secondaryButton.setOnClickListener(null)
            }
        } else if (style is BannerStyle.Slim) {
            val clickText = layout.findViewById<TextView>(R.id.clickText)
            clickText.text = style.clickText
            clickText.setTextColor(ViewUtil.getAttributeColor(context, style.clickTextColorRes))

            // sets closing behaviour
            if (!style.isClickable) {
                // A banner that is not clickable gets no listener, which clears one left from a
                // reused layout.
                layout.setOnClickListener(null)
            } else if (style.dismissOnClickAction()) {
                layout.setOnClickListener {
                    dismiss {
                        // invoke button click after current screen is dismissed
                        style.clickAction()
                    }
                }
            } else {
                // This click runs the action but leaves the banner showing.
                layout.setOnClickListener {
                    style.clickAction()
                }
            }
        }
    }

    fun startContentAnimation() {
        // The update listener is added only when not running, so repeated starts don't register it
        // twice.
        if (bannerStyle is BannerAnimator && !contentAnimator.isRunning) contentAnimator.let {
            it.addUpdateListener(this)
            it.start()
        }
    }

    fun stopContentAnimation() {
        // Listeners are removed only when the animator was running.
        if (contentAnimator.isRunning) contentAnimator.let {
            it.cancel()
            it.removeAllUpdateListeners()
        }
    }

    /**
     * Animates the current banner if style requires [BannerAnimator].
     * How it works?
     *
     * Animator object holds a reference of the currentBanner [Banner.onAnimationUpdate] refreshes the UI
     * according to what it comes out of the [ValueAnimator.getAnimatedValue]
     */
    private fun restartContentAnimation(style: BannerAnimator) {
        // ensures animator is in a clean state
        stopContentAnimation()

        // Frame indices run from 0 to totalFrames over totalDuration ms and repeat until stopped;
        // e.g. 10 frames over 1000ms gives one index per 100ms.
        contentAnimator.setIntValues(0, style.totalFrames)
        contentAnimator.duration = style.totalDuration
        contentAnimator.repeatMode = ValueAnimator.RESTART
        contentAnimator.repeatCount = ValueAnimator.INFINITE

        // restart animator with new values
        startContentAnimation()
    }

    /**
     * Animator to show the banner, animates the growth or removal of the banner.
     *
     * This object lives within a banner instance.
     */
    private val appearanceAnimator = ValueAnimator()

    private fun stopAppearanceAnimation() {
        Timber.d("Stopping appearance animation")
        if (appearanceAnimator.isRunning) {
            appearanceAnimator.cancel()
        }

        // Listeners are dropped even when nothing was running, so a new show or hide never also
        // fires handlers registered for an earlier run.
        appearanceAnimator.removeAllListeners()
        appearanceAnimator.removeAllUpdateListeners()
    }

    private fun startShowAnimation() {
        stopAppearanceAnimation()

        Timber.d("Starting Banner Showing animation")

        bannerLayout?.let { layout ->
            // defined "normal" banner height from the default wrap_content values on the xml layout
            val normalHeight: Int
            // Measuring with UNSPECIFIED gives the layout's natural wrap_content height as the
            // target; e.g. a 120px banner grows from 0 to 120px over 200ms.
            layout.measure(View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED))
            normalHeight = layout.measuredHeight

            // set begin and end values for height
            appearanceAnimator.setIntValues(0, normalHeight)
            // set time of animation
            appearanceAnimator.duration = SHOW_ANIMATION_DURATION
            appearanceAnimator.interpolator = AccelerateDecelerateInterpolator()
            appearanceAnimator.addUpdateListener {
                val animatedValue = it.animatedValue
                val layoutParams = layout.layoutParams
                // The height is changed on the layout params each frame, and requestLayout makes
                // the change take effect.
                layoutParams?.height = animatedValue as Int
                layout.requestLayout()
            }

            appearanceAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator?) {
                    Timber.d("Appearance animation started: SHOW")
                }

                override fun onAnimationEnd(p0: Animator?) {
                    Timber.d("Appearance animation ended: SHOW")
                    // height match parent
                    val layoutParams = layout.layoutParams
                    layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
                    layout.requestLayout()
                    invokeAppearanceDoneCallback()
                }

                override fun onAnimationCancel(animation: Animator?) {
                    Timber.d("Appearance animation cancel: SHOW")
                    // height match parent
                    val layoutParams = layout.layoutParams
                    // A cancelled show still leaves the banner at full height and still runs the
                    // callback and any queued event.
                    layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT
                    layout.requestLayout()

                    invokeAppearanceDoneCallback()
                }

                override fun onAnimationRepeat(animation: Animator?) {
                }
            })
            appearanceAnimator.start()
        }
    }

    private fun startHideAnimation() {
        stopAppearanceAnimation()

        Timber.d("Starting Banner Hiding animation")

        bannerLayout?.let { layout ->
            // get current banner height
            val normalHeight = layout.height
            appearanceAnimator.setIntValues(normalHeight, 0)

            appearanceAnimator.duration = HIDE_ANIMATION_DURATION
            appearanceAnimator.interpolator = AccelerateInterpolator()
            appearanceAnimator.addUpdateListener {
                layout.layoutParams?.height = it.animatedValue as Int
                layout.requestLayout()
            }

            appearanceAnimator.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(p0: Animator?) {
                    Timber.d("Appearance animation Started: HIDE")
                }

                override fun onAnimationEnd(p0: Animator?) {
                    Timber.d("Appearance animation Ended: HIDE")

                    // height match parent
                    val layoutParams = layout.layoutParams
                    // The height is reset so it does not stay at 0; no requestLayout is needed
                    // because the view is removed right after.
                    layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT

                    // clearBanner runs before the callbacks, so a queued show replayed from
                    // invokeAppearanceDoneCallback finds no visible banner and binds directly
                    // instead of hiding again.
                    clearBanner()

                    invokeAppearanceDoneCallback()
                }

                override fun onAnimationCancel(animation: Animator?) {
                    Timber.d("Appearance animation Cancel: HIDE")
                    // height match parent
                    val layoutParams = layout.layoutParams
                    layoutParams?.height = ViewGroup.LayoutParams.MATCH_PARENT

                    clearBanner()

                    invokeAppearanceDoneCallback()
                }

                override fun onAnimationRepeat(animation: Animator?) {
                }
            })
            appearanceAnimator.start()
        }
    }

    /**
     * Stops the banner animations and removes the banner from its container.
     */
    internal fun clearBanner() {
        Timber.i("Removing banner from layout")

        stopContentAnimation()

        stopAppearanceAnimation()

        // Nulling the style here makes inflateBannerLayout always inflate a fresh layout on the
        // next show, because a null style matches neither Large nor Slim.
        bannerStyle = null
        // "removes" banner from parent
        container.removeView(bannerLayout)
    }

    /**
     * The end callback runs before any queued event is replayed, so a dismiss callback (such as a
     * button action) sees the banner already removed.
     */
    internal fun invokeAppearanceDoneCallback() {
        appearanceEndCallback?.let {
            Timber.d("Invoking AppearanceEndCallback!!")
            it.invoke()
            Timber.d("Clearing AppearanceEndCallback!!")
            appearanceEndCallback = null
        }

        nextStyleEvent?.let {
            Timber.d("Executing next style event: ${it.first?.javaClass?.simpleName ?: "DISMISS"}")

            // The slot is emptied before replaying so that show or dismiss start from a clean
            // state; the replayed call may queue again if it starts a new animation.
            nextStyleEvent = null

            val style = it.first
            val callback = it.second

            style?.let {
                show(it, callback)
            } ?: kotlin.run {
                // dismiss
                dismiss(callback)
            }
        }
    }

    /**
     * This method acts as a bridge between the animation updates
     * from [contentAnimator] and the [refreshBannerUI] function.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // For content animation this value is the current frame index.
        val animatedValue = animation.animatedValue as Int

        bannerStyle?.let {
            if (it is BannerAnimator) {
                it.setCurrentFrameIndex(animatedValue)
            }

            // This partial refresh updates only the title, message and visibility, not the click
            // handlers.
            refreshBannerUI(it, fullRefresh = false)
        }
    }
}
