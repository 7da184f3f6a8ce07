/*
 * Runs a full-screen, step-by-step tutorial that highlights one target view at a time with a
 * message bubble and an arrow. For each step, it draws the target into a bitmap, shows that bitmap
 * in an anchor image placed over the target's screen position, and moves the skip chip, anchor and
 * bubble through one ConstraintSet before playing a show animation. A tap on the background or the
 * close icon plays a hide animation. That animation's end handler hides the views, recycles the
 * old bitmap and advances currentItem. Targets that are missing, hidden, detached or zero-sized
 * are skipped with no animation. currentAnimation holds the one running animation, which is paused
 * and resumed with the fragment and cancelled on dismissal, when the listener learns whether skip
 * was pressed.
 */
package com.selrofen.enterprise.wickrcoachmark

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.MainThread
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.DialogFragment

import com.google.android.material.card.MaterialCardView
import com.google.android.material.chip.Chip
import com.selrofen.enterprise.R
import com.selrofen.enterprise.coachmarks.ScreenUtils

import timber.log.Timber

/**
 * items is the ordered list of steps. With an empty list, the dialog dismisses itself as soon as
 * its view is created.
 */
class SelrofenCoachmarkDialog(val items: List<SelrofenCoachmarkItem> = listOf()): DialogFragment() {
    /**
     * The setter gets a different JVM name so it does not clash with setListener below, which does
     * the same assignment for callers that use a method.
     */
    var listener: SelrofenCoachmarkListener? = null
        @JvmName("assignListener") set

    fun setListener(listener: SelrofenCoachmarkListener?) {
        this.listener = listener
    }

    /**
     * Set by the skip chip and by onCancel, then reported to the listener in onDismiss.
     */
    private var skippedPressed = false
    /**
     * Index into items of the step on screen. It is -1 before the tutorial starts and can reach
     * items.size, which leads to dismissal.
     */
    private var currentItem = -1
    /**
     * The show set (possibly followed by the bounce) or the hide set. Each new animation cancels
     * or ends the one held here before replacing it.
     */
    private var currentAnimation: AnimatorSet? = null
    /**
     * Reused for every circular background. Its color is set per item just before drawing.
     */
    private val bgPaint: Paint = Paint()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle only takes effect if it is called before the dialog is built, which is why it
        // runs in onCreate.
        setStyle(STYLE_NORMAL, R.style.SelrofenFullScreenDialog)
        bgPaint.isAntiAlias = true
        bgPaint.style = Paint.Style.FILL_AND_STROKE
        bgPaint.strokeWidth = 1f
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_selrofen_coachmark, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The listener hears onSkipPressed first. onDismiss then reports again with skippedPressed
        // set to true.
        requireView().findViewById<Chip>(R.id.skipButton).setOnClickListener {
            skippedPressed = true
            listener?.onSkipPressed()
            dismiss()
        }

        requireView().findViewById<ImageView>(R.id.messageCloseImageView).setOnClickListener {
            moveToNextCoachmark(true)
        }

        startCoachmarkTutorial()

        view.setOnClickListener {
            moveToNextCoachmark(true)
        }
    }

    /**
     * -1 is clamped to 0, and any higher index is kept, so the call shows the current step.
     * Example: with an empty list, currentItem becomes 0, the check fails, and the dialog
     * dismisses.
     */
    private fun startCoachmarkTutorial() {
        if (currentItem <= 0) {
            currentItem = 0
        }
        if (currentItem < items.size && items.isNotEmpty()) {
            showCoachmarkItem(items[currentItem])
        } else {
            dismiss()
        }
    }

    /**
     * A DirectItem is shown at once from its reference. An ActionItem first runs its
     * preActionCallback on the UI thread and is shown only when that callback hands back a target
     * reference. Any other item type neither shows nor advances.
     */
    private fun showCoachmarkItem(item: SelrofenCoachmarkItem) {
        if (item is SelrofenCoachmarkItem.DirectItem) {
            updateCoachmark(item, item.targetView.get())
        } else if (item is SelrofenCoachmarkItem.ActionItem) {
            requireActivity().runOnUiThread {
                item.preActionCallback.invoke {
                    updateCoachmark(item, it.get())
                }
            }
        }
    }

    /**
     * Null, non-VISIBLE or detached targets are skipped with no hide animation. The rest of the
     * work is posted to the target so that it runs after a pending layout pass, before the
     * snapshot and screen location are taken.
     */
    @MainThread
    fun updateCoachmark(item: SelrofenCoachmarkItem, targetView: View?) {
        if (targetView == null || targetView.visibility != View.VISIBLE || targetView.parent == null) {
            moveToNextCoachmark(false)
            return
        }

        targetView.post {
            // If the fragment has lost its context by the time the posted block runs, the step is
            // dropped and currentItem stays as it is.
            val context = context ?: return@post
            val anchorBitmap = createViewBitmap(context, targetView, item.targetViewBgColor, item.circle)

            // A failed or empty snapshot skips the step, the same way a missing target does.
            if (anchorBitmap == null  || anchorBitmap.width <= 0 || anchorBitmap.height <= 0) {
                moveToNextCoachmark(false)
                return@post
            }

            val anchorImageView = requireView().findViewById<ImageView>(R.id.anchorImageView)
            // The image view takes the bitmap's exact size. Its pivot is set to the centre so the
            // bounce scales around the middle of the highlight.
            anchorImageView.layoutParams.width = anchorBitmap.width
            anchorImageView.layoutParams.height = anchorBitmap.height
            anchorImageView.pivotX = anchorBitmap.width / 2f
            anchorImageView.pivotY = anchorBitmap.height / 2f
            anchorImageView.setImageBitmap(anchorBitmap)

            val messageTitleTextView = requireView().findViewById<TextView>(R.id.messageTitleTextView)
            messageTitleTextView.setText(item.titleText)

            val messageDescriptionTextView = requireView().findViewById<TextView>(R.id.messageDescriptionTextView)
            messageDescriptionTextView.setText(item.descriptionText)

            val messageBubble = requireView().findViewById<MaterialCardView>(R.id.messageBubble)
            // Every position and visibility change goes into one set that is cloned from the live
            // layout and applied once, so the chip, anchor, arrow and bubble move in the same
            // layout pass.
            val rootViewGroup = messageBubble.parent as ConstraintLayout
            val constraintSet = ConstraintSet()
            constraintSet.clone(rootViewGroup)
            moveSkipButton(constraintSet, targetView)
            // The scale is reset because a bounce cancelled partway through can leave the anchor
            // enlarged. The arrow and the bubble start transparent so that the show animation
            // fades them in from nothing.
            constraintSet.setScaleX(anchorImageView.id, 1f)
            constraintSet.setScaleY(anchorImageView.id, 1f)
            constraintSet.setVisibility(anchorImageView.id, View.VISIBLE)
            moveAnchorView(constraintSet, targetView)
            constraintSet.setAlpha(requireView().findViewById<ImageView>(R.id.arrowImageView).id, 0f)
            constraintSet.setVisibility(requireView().findViewById<ImageView>(R.id.arrowImageView).id, View.VISIBLE)
            constraintSet.setScaleX(messageBubble.id, 0.5f)
            constraintSet.setScaleY(messageBubble.id, 0.5f)
            constraintSet.setAlpha(messageBubble.id, 0f)
            constraintSet.setVisibility(messageBubble.id, View.VISIBLE)
            // Bubble placement is left to the alignment of the item's direction, which receives
            // the view ids and edge flags built below.
            moveMessageBubbleView(constraintSet, item.direction, targetView)
            constraintSet.applyTo(rootViewGroup)

            currentAnimation?.cancel()
            val newAnimatorSet = AnimatorSet()
            // The first step starts at once. Later steps wait a default duration, so the new step
            // appears after the previous hide has played.
            val overrideDefaultDuration = currentItem != 0
            val showAnimator = createShowAnimation(context, overrideDefaultDuration)
            // The bounce starts only after the show set ends, and it repeats until it is cancelled
            // by the next step or by dismissal.
            if (item.bounceAnim) {
                val bounceAnimator = createBounceAnimation(context)
                newAnimatorSet.playSequentially(showAnimator, bounceAnimator)
            } else {
                newAnimatorSet.play(showAnimator)
            }
            newAnimatorSet.start()
            currentAnimation = newAnimatorSet
        }
    }

    /**
     * Taps take the animated path, where hiding, bitmap cleanup and advancing all happen only when
     * the hide set ends. Skipped targets advance right away.
     */
    private fun moveToNextCoachmark(playHideAnimation: Boolean) {
        if (playHideAnimation) {
            val listener = object: Animator.AnimatorListener {
                // A cancelled animator still calls onAnimationEnd, so this flag stops a cancelled
                // hide, for example on dismissal, from advancing a step.
                private var cancelled = false
                override fun onAnimationStart(animation: Animator?) {}
                override fun onAnimationRepeat(animation: Animator?) {}
                override fun onAnimationCancel(animation: Animator?) {
                    cancelled = true
                }

                override fun onAnimationEnd(animation: Animator?) {
                    if (cancelled) return
                    val messageBubble = requireView().findViewById<MaterialCardView>(R.id.messageBubble)
                    val rootViewGroup = messageBubble.parent as ConstraintLayout
                    val constraintSet = ConstraintSet()
                    constraintSet.clone(rootViewGroup)
                    val anchorImageView = requireView().findViewById<ImageView>(R.id.anchorImageView)
                    constraintSet.setVisibility(anchorImageView.id, View.GONE)
                    val arrowImageView = requireView().findViewById<ImageView>(R.id.arrowImageView)
                    constraintSet.setVisibility(arrowImageView.id, View.GONE)
                    constraintSet.setVisibility(messageBubble.id, View.GONE)
                    constraintSet.applyTo(rootViewGroup)
                    // The bitmap is taken before the view is cleared and is recycled only after
                    // the view no longer holds it.
                    val prevBitmap = (requireView().findViewById<ImageView>(R.id.anchorImageView).drawable as? BitmapDrawable)?.bitmap
                    requireView().findViewById<ImageView>(R.id.anchorImageView).setImageDrawable(null)
                    if (prevBitmap != null && !prevBitmap.isRecycled) {
                        prevBitmap.recycle()
                    }

                    // Example: with 3 items, a tap on step index 2 makes currentItem 3, which
                    // dismisses the dialog.
                    currentItem++
                    if (currentItem >= items.size) {
                        dismiss()
                    } else {
                        showCoachmarkItem(items[currentItem])
                    }
                }
            }

            // If the running animation is an earlier hide set, ending it makes that set's listener
            // run and advance too.
            currentAnimation?.end() //end the current animation that may be running so it will call onAnimationEnd
            // With no context, no hide animation plays and currentItem is not advanced.
            context?.let {
                val hideAnim = createHideAnimation(it)
                hideAnim.addListener(listener)
                hideAnim.start()
                currentAnimation = hideAnim
            }
        } else {
            currentItem++
            if (currentItem >= items.size) {
                dismiss()
            } else {
                showCoachmarkItem(items[currentItem])
            }
        }
    }

    /**
     * Returns null when the target still has no size after measuring. The target is measured only
     * when both its width and height are 0 or less. When circleBG is set, the bitmap becomes a
     * square with the target centred in it. Example: a 100x40 target with 20 padding gives a
     * 120x120 bitmap, a translation of (10, 40) and radius 60. The circle is drawn at radius 59 so
     * its 1-pixel stroke stays inside the bitmap. With a transparent bgColor, no background is
     * drawn at all.
     */
    private fun createViewBitmap(context: Context, targetView: View, @ColorInt bgColor: Int, circleBG: Boolean): Bitmap? {
        if (targetView.measuredHeight <= 0 && targetView.measuredWidth <= 0) {
            measureTargetView(targetView)
        }

        var anchorWidth = targetView.measuredWidth
        var anchorHeight = targetView.measuredHeight
        if (anchorWidth <= 0 || anchorHeight <= 0) {
            return null
        }
        var xTranslate = 0f
        var yTranslate = 0f
        var radius = 0f
        if (circleBG) {
            val padding = context.resources.getDimensionPixelSize(R.dimen.selrofen_coachmark_circle_extra_padding)
            val bitmapSize = anchorHeight.coerceAtLeast(anchorWidth)+padding
            xTranslate = (bitmapSize-targetView.measuredWidth)/2f
            yTranslate = (bitmapSize-targetView.measuredHeight)/2f
            radius = bitmapSize/2f
            anchorWidth = bitmapSize
            anchorHeight = bitmapSize
        }

        try {
            val res = Bitmap.createBitmap(anchorWidth, anchorHeight, Bitmap.Config.ARGB_8888)
            val c = Canvas(res)
            if (bgColor != Color.TRANSPARENT) {
                if (circleBG) {
                    bgPaint.color = bgColor
                    c.drawCircle(anchorWidth/2f, anchorHeight/2f, radius-1f, bgPaint)
                } else {
                    c.drawColor(bgColor)
                }
            }
            c.translate(xTranslate, yTranslate)
            targetView.draw(c)
            return res
        } catch (e: Exception) {
            Timber.e(e, "Failed to create cache bitmap of view on item #$currentItem")
            return null
        }
    }

    /**
     * Each dimension is limited by the parent's measured size as AT_MOST. It falls back to
     * UNSPECIFIED when the parent is not a View or has not been measured yet. The view is then
     * laid out at 0,0 with its measured size so that it has bounds to draw into.
     */
    private fun measureTargetView(targetView: View) {
        val widthSpec = (targetView.parent as? View)?.measuredWidth?.let {
            if (it > 0) {
                MeasureSpec.makeMeasureSpec(it, MeasureSpec.AT_MOST)
            } else {
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            }
        } ?: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        val heightSpec = (targetView.parent as? View)?.measuredHeight?.let {
            if (it > 0) {
                MeasureSpec.makeMeasureSpec(it, MeasureSpec.AT_MOST)
            } else {
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
            }
        } ?: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        targetView.measure(widthSpec, heightSpec)
        targetView.layout(0, 0, targetView.measuredWidth, targetView.measuredHeight)
    }

    /**
     * Returns the position on screen, with y reduced by the status bar height that ScreenUtils
     * reports, so it can be used directly as margins from the layout's top-left.
     */
    private fun getTargetViewLocation(targetView: View): Pair<Int,Int> {
        val xyPair = IntArray(2)
        targetView.getLocationOnScreen(xyPair)
        val x = xyPair[0]
        val y = xyPair[1] - ScreenUtils.getStatusBarHeight(context!!)
        return Pair(x, y)
    }

    /**
     * Centres the anchor over the target by moving it back by half the extra size of the anchor.
     * Example: a target at (200, 500) sized 100x40 with a 120x120 anchor gives offsets of 20 and
     * 80, so the margins are 190 and 460. The offsets are never negative, so an anchor smaller
     * than its target is aligned to the target's top-left.
     */
    private fun moveAnchorView(constraintSet: ConstraintSet, targetView: View) {
        val xYPair = getTargetViewLocation(targetView)
        measureTargetView(requireView().findViewById<ImageView>(R.id.anchorImageView))
        val xOffset = (requireView().findViewById<ImageView>(R.id.anchorImageView).measuredWidth - targetView.measuredWidth).coerceAtLeast(0)
        val yOffset = (requireView().findViewById<ImageView>(R.id.anchorImageView).measuredHeight - targetView.measuredHeight).coerceAtLeast(0)

        constraintSet.setMargin(requireView().findViewById<ImageView>(R.id.anchorImageView).id, ConstraintSet.START, xYPair.first - (xOffset/2f).toInt())
        constraintSet.setMargin(requireView().findViewById<ImageView>(R.id.anchorImageView).id, ConstraintSet.TOP, xYPair.second - (yOffset/2f).toInt())
    }

    /**
     * Horizontal flags compare an arrow x position (the target's left edge plus half the arrow's
     * last measured width) with the side margin plus half the maximum bubble width, measured from
     * each screen edge. Vertical flags use the target's top edge. Example: with a screen height of
     * 2000, isTop holds when y is 400 or less, and isBottom holds when y is 1600 or more. Both
     * flags in a pair can be true on narrow screens.
     */
    private fun moveMessageBubbleView(constraintSet: ConstraintSet, direction: SelrofenCoachmarkItem.ArrowDirection, targetView: View) {
        val context = context ?: return
        val xYPair = getTargetViewLocation(targetView)
        val screenWidth = ScreenUtils.getScreenWidth(context!!)
        val screenHeight = ScreenUtils.getScreenHeight(context!!)
        val sideMargin = context.resources.getDimensionPixelSize(R.dimen.selrofen_coachmark_side_margin)
        val arrowMargin = context.resources.getDimensionPixelSize(R.dimen.selrofen_coachmark_arrow_margin)
        val messageWidthRelativePos = sideMargin + (context.resources.getDimensionPixelSize(R.dimen.selrofen_coachmark_max_width)/2f)
        val arrowXPos =  xYPair.first+requireView().findViewById<ImageView>(R.id.arrowImageView).measuredWidth/2f
        val isLeft = arrowXPos <= messageWidthRelativePos
        val isTop = xYPair.second <= (screenHeight*0.2f).toInt()
        val isRight = arrowXPos >= (screenWidth - messageWidthRelativePos)
        val isBottom = xYPair.second >= (screenHeight*0.80f).toInt()

        val alignmentInfo = SelrofenCoachmarkItem.AlignmentInfo(
            messageBubbleId = requireView().findViewById<MaterialCardView>(R.id.messageBubble).id,
            arrowImageViewId = requireView().findViewById<ImageView>(R.id.arrowImageView).id,
            anchorImageViewId = requireView().findViewById<ImageView>(R.id.anchorImageView).id,
            isLeft = isLeft,
            isTop = isTop,
            isRight = isRight,
            isBottom = isBottom,
            offset = sideMargin,
            arrowOffset = arrowMargin
        )
        val alignment = direction.alignment
        alignment.updateConstraints(constraintSet, alignmentInfo)
    }

    /**
     * Unlike the bubble flags, these use 25% and 75% bands and test the target's right and bottom
     * edges. Example: with a screen height of 2000, a target whose bottom edge is at 1500 or lower
     * counts as bottom.
     */
    private fun moveSkipButton(constraintSet: ConstraintSet, targetView: View) {
        val context = context ?: return
        val xYPair = getTargetViewLocation(targetView)
        val screenWidth = ScreenUtils.getScreenWidth(context!!)
        val screenHeight = ScreenUtils.getScreenHeight(context!!)
        val sideMargin = context.resources.getDimensionPixelSize(R.dimen.selrofen_coachmark_side_margin)
        val margin = context.resources.getDimensionPixelSize(R.dimen.selrofen_coachmark_skip_margin)
        val messageWidthRelativePos = sideMargin + (context.resources.getDimensionPixelSize(R.dimen.selrofen_coachmark_max_width)/2f)
        val isLeft = xYPair.first <= messageWidthRelativePos
        val isTop = xYPair.second <= (screenHeight*0.25f).toInt()
        val isRight = (xYPair.first + targetView.width) >= (screenWidth - messageWidthRelativePos)
        val isBottom = (xYPair.second + targetView.height) >= (screenHeight*0.75f).toInt()

        // Put the skip button in a corner that the target view does not cover
        val skipButton = requireView().findViewById<Chip>(R.id.skipButton)
        // The corners are tried in this order: bottom-left, bottom-right, top-left, then
        // top-right. Each corner is given up only when the target sets both of that corner's
        // flags. Each branch clears the opposite anchors first so that old constraints from an
        // earlier step do not pull the chip elsewhere.
        if (!(isLeft && isBottom)) {
            constraintSet.clear(skipButton.id, ConstraintSet.END)
            constraintSet.clear(skipButton.id, ConstraintSet.TOP)
            constraintSet.connect(skipButton.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, margin)
            constraintSet.connect(skipButton.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, margin)
        } else if (!(isRight && isBottom)) {
            constraintSet.clear(skipButton.id, ConstraintSet.START)
            constraintSet.clear(skipButton.id, ConstraintSet.TOP)
            constraintSet.connect(skipButton.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, margin)
            constraintSet.connect(skipButton.id, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, margin)
        } else if (!(isLeft && isTop)) {
            constraintSet.clear(skipButton.id, ConstraintSet.END)
            constraintSet.clear(skipButton.id, ConstraintSet.BOTTOM)
            constraintSet.connect(skipButton.id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, margin)
            constraintSet.connect(skipButton.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, margin)
        } else {
            constraintSet.clear(skipButton.id, ConstraintSet.START)
            constraintSet.clear(skipButton.id, ConstraintSet.BOTTOM)
            constraintSet.connect(skipButton.id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, margin)
            constraintSet.connect(skipButton.id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, margin)
        }
    }

    /**
     * The set's duration replaces the duration of every child, so only the start delays shape the
     * timing. The bubble fades from 1 to 0.2 at once. A delayed animator then takes over its alpha
     * from 0.2 to 0 while shrinking it to 0.8, and the arrow and anchor fade out fully.
     */
    private fun createHideAnimation(context: Context): AnimatorSet {
        val interpolator = AccelerateInterpolator()
        val scaleXHolder = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 0.8f)
        val scaleYHolder = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 0.8f)
        val alphaHolderFade = PropertyValuesHolder.ofFloat(View.ALPHA, 0.2f, 0f)
        val alphaHolderIn = PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.2f)
        val alphaHolderOut = PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0f)

        val messageBubbleAnimator = ObjectAnimator.ofPropertyValuesHolder(requireView().findViewById<MaterialCardView>(R.id.messageBubble), scaleXHolder, scaleYHolder, alphaHolderFade).apply {
            this.interpolator = interpolator
            this.startDelay = context.resources.getInteger(R.integer.tiny_animation_duration).toLong()
        }
        val messageAlphaAnimator = ObjectAnimator.ofPropertyValuesHolder(requireView().findViewById<MaterialCardView>(R.id.messageBubble), alphaHolderIn).apply {
            this.interpolator = interpolator
            this.duration = context.resources.getInteger(R.integer.tiny_animation_duration).toLong()
        }
        val arrowAlphaAnimator = ObjectAnimator.ofPropertyValuesHolder(requireView().findViewById<ImageView>(R.id.arrowImageView), alphaHolderOut).apply {
            this.interpolator = interpolator
            this.duration = context.resources.getInteger(R.integer.tiny_animation_duration).toLong()
        }
        val anchorAlphaAnimator = ObjectAnimator.ofPropertyValuesHolder(requireView().findViewById<ImageView>(R.id.anchorImageView), alphaHolderOut).apply {
            this.interpolator = interpolator
        }

        val newAnimationSet = AnimatorSet()
        newAnimationSet.playTogether(messageBubbleAnimator, messageAlphaAnimator, arrowAlphaAnimator, anchorAlphaAnimator)
        newAnimationSet.duration = context.resources.getInteger(R.integer.long_animation_duration).toLong()
        return newAnimationSet
    }

    /**
     * This mirrors the hide set. The bubble grows from 0.8 to full size while one animator raises
     * its alpha from 0 to 0.2 and another raises it from 0.2 to 1, and the anchor fades in. The
     * arrow is held back by a short start delay. All children run for the set's xlong duration.
     * With delayStart, the whole set waits a default duration first.
     */
    private fun createShowAnimation(context: Context, delayStart: Boolean): AnimatorSet {
        val interpolator = AccelerateDecelerateInterpolator()
        val scaleXHolder = PropertyValuesHolder.ofFloat(View.SCALE_X, 0.8f, 1f)
        val scaleYHolder = PropertyValuesHolder.ofFloat(View.SCALE_Y, 0.8f, 1f)
        val alphaHolderFade = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 0.2f)
        val alphaHolderIn = PropertyValuesHolder.ofFloat(View.ALPHA, 0.2f, 1f)
        val alphaHolderOut = PropertyValuesHolder.ofFloat(View.ALPHA, 0f, 1f)

        val messageBubbleAnimator = ObjectAnimator.ofPropertyValuesHolder(requireView().findViewById<MaterialCardView>(R.id.messageBubble), scaleXHolder, scaleYHolder, alphaHolderFade).apply {
            this.interpolator = interpolator
            this.duration = context.resources.getInteger(R.integer.small_animation_duration).toLong()
        }
        val messageAlphaAnimator = ObjectAnimator.ofPropertyValuesHolder(requireView().findViewById<MaterialCardView>(R.id.messageBubble), alphaHolderIn).apply {
            this.interpolator = interpolator
            this.duration = context.resources.getInteger(R.integer.xlong_animation_duration).toLong()
        }
        val arrowAlphaAnimator = ObjectAnimator.ofPropertyValuesHolder(requireView().findViewById<ImageView>(R.id.arrowImageView), alphaHolderIn).apply {
            this.interpolator = interpolator
            this.startDelay = context.resources.getInteger(R.integer.small_animation_duration).toLong()
        }
        val anchorAlphaAnimator = ObjectAnimator.ofPropertyValuesHolder(requireView().findViewById<ImageView>(R.id.anchorImageView), alphaHolderOut).apply {
            this.interpolator = interpolator
        }
        val newAnimationSet = AnimatorSet()
        newAnimationSet.playTogether(messageBubbleAnimator, messageAlphaAnimator, arrowAlphaAnimator, anchorAlphaAnimator)
        newAnimationSet.duration = context.resources.getInteger(R.integer.xlong_animation_duration).toLong()
        if (delayStart) {
            newAnimationSet.startDelay = context.resources.getInteger(R.integer.default_animation_duration).toLong()
        }
        return newAnimationSet
    }

    /**
     * Scales the anchor from 1 to 1.07 and back, forever. The set's duration sets the length of
     * each half-cycle, and the animation stops only when the set holding it is cancelled or ended.
     */
    private fun createBounceAnimation(context: Context): AnimatorSet {
        val interpolator = AccelerateDecelerateInterpolator()
        val scaleXHolder = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.07f)
        val scaleYHolder = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.07f)

        val circleViewAlphaAnimator = ObjectAnimator.ofPropertyValuesHolder(requireView().findViewById<ImageView>(R.id.anchorImageView), scaleXHolder, scaleYHolder).apply {
            this.interpolator = interpolator
            this.repeatCount = ObjectAnimator.INFINITE
            this.repeatMode = ObjectAnimator.REVERSE
        }

        val newAnimationSet = AnimatorSet()
        newAnimationSet.play(circleViewAlphaAnimator)
        newAnimationSet.duration = context.resources.getInteger(R.integer.selrofen_coachmark_bounce_duration).toLong()
        return newAnimationSet
    }

    /**
     * Pausing the one held animation stops the bounce and any show or hide animation from running
     * while the fragment is paused.
     */
    override fun onPause() {
        super.onPause()
        currentAnimation?.pause()
    }

    override fun onResume() {
        super.onResume()
        currentAnimation?.resume()
    }

    /**
     * Cancelling before super marks any running hide set as cancelled, so its end handler cannot
     * advance or show another step after dismissal. The listener is told last.
     */
    override fun onDismiss(dialog: DialogInterface) {
        currentAnimation?.cancel()
        super.onDismiss(dialog)
        listener?.onDismissedCoachmark(skippedPressed)
    }

    override fun onCancel(dialog: DialogInterface) {
        // Back press or an outside touch cancels the dialog. This is counted as a skip, and the
        // dismissal that follows reports it to the listener.
        skippedPressed = true
        super.onCancel(dialog)
    }
}
