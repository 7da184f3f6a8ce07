/*
 * Builds a menu of options and shows it as a bottom sheet or, on tablets with an anchor view, as a
 * popup window next to that anchor. Callers queue SmartOption entries through the chained add
 * methods, then call show(), which builds a vertical LinearLayout with one child view per option
 * and returns a Dialog handle. The builder keeps the open window or sheet and its content view in
 * fields, so every option click, the Dialog handle and later reaction refreshes all reach the same
 * instance. dismissAll() closes whichever surface is open and clears those fields, and the dismiss
 * callbacks drop the listeners after running them.
 */
package com.selrofen.enterprise.dialog

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow

import androidx.core.view.children

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.selrofen.enterprise.R
import com.selrofen.enterprise.coachmarks.ScreenUtils
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.setVisible

import kotlinx.android.synthetic.main.item_reaction_option.view.*
import kotlinx.android.synthetic.main.item_smart_option_room_creation.view.*
import kotlinx.android.synthetic.main.item_smart_option_room_history.view.*
import kotlinx.android.synthetic.main.item_smart_option_simple.view.*
import kotlinx.android.synthetic.main.item_smart_option_user_info.view.*

import kotlin.math.max

class SmartOptionDialogBuilder {
    companion object {
        /**
         * Popup elevation; showPopupWindowDialog also multiplies it by 5 to get the vertical
         * offset for a FloatingActionButton anchor.
         */
        const val DEFAULT_POPUP_WINDOW_ELEVATION = 8f
        /**
         * Passed through ContextUtils.toDp for the popup corner radius, and also used as the
         * popup's vertical offset for any anchor other than a FloatingActionButton.
         */
        const val DEFAULT_ROUNDED_CORNER_RADIUS = 4
    }

    /**
     * Options in insertion order; they are rendered in this order, and Dialog reads it back to
     * find and update the REACTIONS entry.
     */
    private val options = mutableListOf<SmartOption>()
    /**
     * Only one of window and bottomSheetDialog is set by a given show() call; both are nulled by
     * dismissAll().
     */
    private var window: PopupWindow? = null
    private var bottomSheetDialog: BottomSheetDialog? = null
    /**
     * Root of the currently shown option list; refreshReactionsOption only redraws while this is
     * non-null, which means before dismissAll() has run.
     */
    private var contentView: ViewGroup? = null

    private var dismissListener: (() -> Unit)? = null
    /**
     * Receives the anchor view with true right after the popup is shown and false when it is
     * dismissed; the bottom sheet path never calls it.
     */
    private var popupListener: ((View, Boolean) -> Unit)? = null

    fun addTitle(title: String) = apply {
        options.add(SmartOption.TITLE(title))
    }

    fun addSimpleOption(iconRes: Int, titleRes: Int, clickListener: () -> Unit) = apply {
        // An empty titleString with a non-zero titleRes makes createSmartOptionView use the
        // resource.
        options.add(SmartOption.SIMPLE(iconRes, titleRes, "", false, clickListener))
    }

    fun addSimpleOption(iconRes: Int, titleRes: Int, showCheckmark: Boolean, clickListener: () -> Unit) = apply {
        options.add(SmartOption.SIMPLE(iconRes, titleRes, "", showCheckmark, clickListener))
    }

    fun addSimpleOption(iconRes: Int, titleString: String, clickListener: () -> Unit) = apply {
        // titleRes 0 tells createSmartOptionView to show titleString instead of a resource.
        options.add(SmartOption.SIMPLE(iconRes, 0, titleString, false, clickListener))
    }

    fun addSimpleCriticalOption(iconRes: Int, titleRes: Int, clickListener: () -> Unit) = apply {
        options.add(SmartOption.SIMPLE_CRITICAL(iconRes, titleRes, clickListener))
    }

    fun addReactionsOption(reactions: List<Triple<String, Boolean, Boolean>>, clickListener: (String) -> Unit) = apply {
        options.add(SmartOption.REACTIONS(reactions, clickListener))
    }

    fun addUserInfoOption(primaryName: String, alias: String) = apply {
        options += (SmartOption.USER_INFO(primaryName, alias))
    }

    fun addRoomCreationOption(iconRes: Int, titleRes: Int, messageRes: Int, clickListener: () -> Unit) = apply {
        options += (SmartOption.ROOM_CREATION(iconRes, titleRes, messageRes, clickListener))
    }

    fun setDismissListener(listener: () -> Unit) = apply {
        this.dismissListener = listener
    }

    fun setPopupListener(listener: ((View, Boolean) -> Unit)) = apply {
        this.popupListener = listener
    }

    /**
     * Builds the option column; popupStyle filters out options whose showInPopupMode is false,
     * which here only excludes USER_INFO.
     */
    private fun createSmartOptionScreen(context: Context, popupStyle: Boolean): View {
        val layoutInflater = LayoutInflater.from(context)
        val contentView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // The container takes focus in touch mode so that the nextFocus ids set below decide
            // where key navigation goes first.
            isFocusableInTouchMode = true
            requestFocus()
        }

        val dividerColor = ViewUtil.getAttributeColor(context, R.attr.primary_7)
        // With popupStyle false the first clause passes every option; with popupStyle true only
        // options flagged showInPopupMode remain.
        val optionToDisplay = options.filter { !popupStyle || (it.showInPopupMode && popupStyle) }
        optionToDisplay.forEachIndexed { index, option ->
            val optionView = createSmartOptionView(layoutInflater, contentView, option)
            optionView.id = View.generateViewId()
            // The tag holds the option instance itself; Dialog.refreshOptionView later finds this
            // view by comparing tags with the stored option.
            optionView.tag = option

            contentView.addView(optionView, LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

            // Divider placement is judged against the filtered list, so an option followed by
            // nothing displayed gets no trailing divider. For example, with TITLE, REACTIONS and
            // SIMPLE, dividers follow TITLE and REACTIONS only.
            val isLastOfList = index == optionToDisplay.size - 1
            if (option.addDivider && !isLastOfList) {
                val divider = View(context).apply {
                    setBackgroundColor(dividerColor)
                }
                contentView.addView(
                    divider,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ContextUtils.toDp(context, 1)
                )
            }
        }

        // This checks the full options list rather than the filtered one, so bottom padding is
        // added in bottom-sheet mode only when the builder holds zero or one option.
        if (options.size <= 1 && !popupStyle) {
            contentView.setPadding(0, 0, 0, ContextUtils.toDp(context, 8))
        }

        // Route keyboard focus from the container to the first clickable option view
        contentView.getChildAt(0)?.let { firstChild ->
            val focusView = if (firstChild is ViewGroup && !firstChild.isClickable) {
                // A REACTIONS row is a LinearLayout without a click listener, so focus goes to its
                // first clickable reaction child instead.
                firstChild.children.firstOrNull { it.isClickable }
            } else {
                firstChild
            } ?: firstChild

            // All four directions point at the same view, so any arrow key pressed on the
            // container lands on the first option.
            contentView.nextFocusRightId = focusView.id
            contentView.nextFocusDownId = focusView.id
            contentView.nextFocusUpId = focusView.id
            contentView.nextFocusLeftId = focusView.id
        }
        return contentView
    }

    private fun createSmartOptionView(layoutInflater: LayoutInflater, parent: ViewGroup, option: SmartOption): View {
        // Every clickable branch runs the caller's listener before dismissAll(), so the callback
        // still runs while the menu's fields are intact.
        return when (option) {
            is SmartOption.SIMPLE -> {
                layoutInflater.inflate(R.layout.item_smart_option_simple, parent, false).apply {
                    val minHeight = context.resources.getDimensionPixelSize(R.dimen.default_min_option_height)
                    minimumHeight = minHeight

                    iconImageView.setImageResource(option.iconRes)
                    // setImageResource has already run with 0 at this point; the icon is then
                    // hidden so that it takes no space.
                    if (option.iconRes == 0) {
                        iconImageView.visibility = View.GONE
                    }
                    // titleRes 0 marks a string-titled option and selects titleString.
                    if (option.titleRes == 0) {
                        titleTextView.text = option.titleString
                    } else {
                        titleTextView.setText(option.titleRes)
                    }
                    checkmarkView.setVisible(option.showCheckmark)

                    setOnClickListener {
                        option.clickListener()
                        dismissAll()
                    }
                }
            }
            is SmartOption.SIMPLE_CRITICAL -> {
                layoutInflater.inflate(R.layout.item_smart_option_simple, parent, false).apply {
                    // The critical colour from R.attr.utility_1 is applied to both the icon tint
                    // and the title text.
                    val colorCritical = ViewUtil.getAttributeColor(context, R.attr.utility_1)
                    val minHeight = context.resources.getDimensionPixelSize(R.dimen.default_min_option_height)
                    minimumHeight = minHeight
                    iconImageView.setImageResource(option.iconRes)
                    iconImageView.imageTintList = ColorStateList.valueOf(colorCritical)
                    if (option.iconRes == 0) {
                        iconImageView.visibility = View.GONE
                    }
                    titleTextView.setText(option.titleRes)
                    titleTextView.setTextColor(colorCritical)

                    setOnClickListener {
                        option.clickListener()
                        dismissAll()
                    }
                }
            }
            is SmartOption.REACTIONS -> {
                // Built in code rather than inflated: a horizontal row of inflated reaction items
                // with fixed 16/8 padding converted by toDp.
                LinearLayout(parent.context).apply {
                    minimumWidth = context.resources.getDimensionPixelSize(R.dimen.default_min_reaction_option_width)
                    minimumHeight = context.resources.getDimensionPixelSize(R.dimen.default_min_option_height)
                    orientation = LinearLayout.HORIZONTAL
                    setPadding(
                        ContextUtils.toDp(context, 16),
                        ContextUtils.toDp(context, 8),
                        ContextUtils.toDp(context, 16),
                        ContextUtils.toDp(context, 8),
                    )
                    option.reactions.forEach { reaction ->
                        layoutInflater.inflate(R.layout.item_reaction_option, parent, false).apply {
                            // A generated id lets the container's nextFocus ids point at this
                            // reaction.
                            id = View.generateViewId()
                            reactionTextView.text = reaction.first
                            reactionTextView.isSelected = reaction.second
                            // In each Triple, first is the label passed back to the listener and
                            // second sets the selected state. When third is true, the progress bar
                            // is visible and the item is disabled.
                            reactionProgressBar.visibility = if (reaction.third) View.VISIBLE else View.GONE
                            setOnClickListener {
                                option.clickListener(reaction.first)
                                dismissAll()
                            }
                            isEnabled = !reaction.third
                        }.also { addView(it) }
                    }
                }
            }
            is SmartOption.USER_INFO -> {
                // Shows text only and has no click listener, so tapping it neither calls back nor
                // dismisses.
                layoutInflater.inflate(R.layout.item_smart_option_user_info, parent, false).apply {
                    minimumHeight = context.resources.getDimensionPixelSize(R.dimen.default_min_option_height)
                    userPrimaryNameTextView.text = option.primaryName
                    userAliasTextView.text = option.alias
                }
            }
            is SmartOption.TITLE -> {
                // Reuses the room history item layout and only fills its filterByTitle text.
                layoutInflater.inflate(R.layout.item_smart_option_room_history, parent, false).apply {
                    minimumHeight = context.resources.getDimensionPixelSize(R.dimen.default_min_option_height)
                    filterByTitle.text = option.title
                }
            }
            is SmartOption.ROOM_CREATION -> {
                layoutInflater.inflate(R.layout.item_smart_option_room_creation, parent, false).apply {
                    minimumHeight = context.resources.getDimensionPixelSize(R.dimen.default_min_option_height)

                    roomCreationIcon.setImageResource(option.iconRes)
                    if (option.iconRes == 0) {
                        roomCreationIcon.visibility = View.GONE
                    }
                    roomCreationTitle.setText(option.titleRes)
                    roomCreationMessage.setText(option.messageRes)
                    setOnClickListener {
                        option.clickListener()
                        dismissAll()
                    }
                }
            }
        }
    }

    /**
     * Only REACTIONS views are refreshed; for any other option type this does nothing. The row
     * keeps its identity and tag, while its children are rebuilt from the option's current
     * reactions list.
     */
    private fun refreshOptionView(layoutInflater: LayoutInflater, optionView: View, option: SmartOption) {
        if (option is SmartOption.REACTIONS) {
            (optionView as ViewGroup).apply {
                // Old reaction views and their listeners are removed before the new list is
                // inflated, so none are duplicated.
                removeAllViews()
                option.reactions.forEach { reaction ->
                    layoutInflater.inflate(R.layout.item_reaction_option, this, false).apply {
                        id = View.generateViewId()
                        reactionTextView.text = reaction.first
                        reactionTextView.isSelected = reaction.second
                        reactionProgressBar.visibility = if (reaction.third) View.VISIBLE else View.GONE
                        setOnClickListener {
                            option.clickListener(reaction.first)
                            dismissAll()
                        }
                        isEnabled = !reaction.third
                    }.also { addView(it) }
                }
                // Keep the container's key navigation pointing at the rebuilt first reaction
                val container = parent as? ViewGroup
                // Focus ids are only rewritten when this row is the container's first child,
                // matching the focus routing in createSmartOptionScreen; the regenerated ids would
                // otherwise leave the old targets dangling.
                if (container != null && container.getChildAt(0) == this) {
                    val focusId = (children.firstOrNull { it.isClickable } ?: this).id
                    container.nextFocusRightId = focusId
                    container.nextFocusDownId = focusId
                    container.nextFocusUpId = focusId
                    container.nextFocusLeftId = focusId
                }
            }
        }
    }

    private fun createBackgroundDrawable(context: Context, roundedCorner: Boolean): Drawable {
        // Both gradient stops use the same colour, which gives a solid fill that can still take a
        // corner radius.
        val backgroundColor = ViewUtil.getAttributeColor(context, R.attr.windowBackground)
        return GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(backgroundColor, backgroundColor)
        ).apply {
            if (roundedCorner) {
                // Only the popup asks for rounded corners; the bottom sheet passes false.
                cornerRadius = ContextUtils.toDp(context, DEFAULT_ROUNDED_CORNER_RADIUS).toFloat()
            }
        }
    }

    private fun showBottomSheetDialog(context: Context) {
        val contentView = createSmartOptionScreen(context, false).apply {
            background = createBackgroundDrawable(context, false)
        }
        // Saved so that Dialog.refreshReactionsOption can find the option views while the sheet is
        // open.
        this.contentView = contentView as ViewGroup

        BottomSheetDialog(context).apply {
            setContentView(contentView)
            // Clears the listeners after invoking dismissListener, so a later dismissal does not
            // call them again.
            setOnDismissListener {
                dismissListener?.invoke()
                clearListeners()
            }
            show()
            bottomSheetDialog = this
        }
    }

    private fun showPopupWindowDialog(context: Context, anchorView: View) {
        val contentView = createSmartOptionScreen(context, true)

        this.contentView = contentView as ViewGroup

        window = PopupWindow(context).apply {
            // Measuring with UNSPECIFIED specs yields the content's natural size before the window
            // is sized.
            val contentSize = measureContentSize(contentView)
            setBackgroundDrawable(createBackgroundDrawable(context, true))
            this.contentView = contentView
            isOutsideTouchable = true
            // A focusable popup lets the focus routing set up in createSmartOptionScreen take
            // effect.
            isFocusable = true
            elevation = DEFAULT_POPUP_WINDOW_ELEVATION

            // The width is at least default_min_option_width. For example, content measured at
            // 200px against a 280px minimum gives a 280px window.
            width = max(contentSize.first, context.resources.getDimensionPixelSize(R.dimen.default_min_option_width))
            height = contentSize.second

            setOnDismissListener {
                popupListener?.invoke(anchorView, false)
                dismissListener?.invoke()
                clearListeners()
            }

            // For a FloatingActionButton anchor the offset is 8 * 5 = 40, otherwise 4; either
            // value is then passed through ContextUtils.toDp.
            val yOffset = if (anchorView is FloatingActionButton) {
                DEFAULT_POPUP_WINDOW_ELEVATION * 5
            } else {
                DEFAULT_ROUNDED_CORNER_RADIUS.toFloat()
            }.toInt()

            // True when the anchor starts at or beyond two thirds of the screen width. On a 1200px
            // screen the threshold is 800, so an anchor at x=900 gets Gravity.END and one at x=300
            // gets Gravity.START.
            val alignLeft = ScreenUtils.getAxisXpositionOfViewOnScreen(anchorView) >= ScreenUtils.getScreenWidth(context) / 1.5f

            val xOffset = 8
            if (alignLeft) {
                showAsDropDown(
                    anchorView,
                    ContextUtils.toDp(context, xOffset),
                    ContextUtils.toDp(context, yOffset),
                    Gravity.END
                )
            } else {
                showAsDropDown(
                    anchorView,
                    ContextUtils.toDp(context, xOffset),
                    ContextUtils.toDp(context, yOffset),
                    Gravity.START
                )
            }
        }

        // Called after showAsDropDown, so the listener sees the popup already on screen.
        popupListener?.invoke(anchorView, true)
    }

    private fun clearListeners() {
        dismissListener = null
        popupListener = null
    }

    private fun measureContentSize(view: View): Pair<Int, Int> {
        val widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        val heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        view.measure(widthSpec, heightSpec)
        return Pair(view.measuredWidth, view.measuredHeight)
    }

    /**
     * Safe to call repeatedly because each field is null-checked and then cleared. The dismiss
     * listeners installed in the show methods fire from these dismiss calls.
     */
    internal fun dismissAll() {
        window?.dismiss()
        bottomSheetDialog?.dismiss()

        contentView = null
        window = null
        bottomSheetDialog = null
    }

    /**
     * The popup is used only when the tablet bool resource is true and an anchor is given;
     * otherwise a bottom sheet opens. The returned Dialog wraps this builder, so it acts on
     * whatever this builder last showed.
     */
    fun show(context: Context, anchorView: View?): Dialog {
        if (context.resources.getBoolean(R.bool.isTablet) && anchorView != null) {
            showPopupWindowDialog(context, anchorView)
        } else {
            showBottomSheetDialog(context)
        }
        return Dialog(this)
    }

    /**
     * showInPopupMode controls filtering in popup mode, and addDivider adds a 1-pixel-height
     * divider after the option unless it is the last one shown.
     */
    private sealed class SmartOption(val showInPopupMode: Boolean, val addDivider: Boolean) {
        data class SIMPLE(
            val iconRes: Int,
            val titleRes: Int,
            val titleString: String,
            val showCheckmark: Boolean,
            val clickListener: () -> Unit
        ) : SmartOption(true, false)

        data class SIMPLE_CRITICAL(
            val iconRes: Int,
            val titleRes: Int,
            val clickListener: () -> Unit
        ) : SmartOption(true, false)

        data class REACTIONS(
            var reactions: List<Triple<String, Boolean, Boolean>>,
            val clickListener: (String) -> Unit
        ) : SmartOption(true, true)

        data class USER_INFO(
            val primaryName: String,
            val alias: String
        ) : SmartOption(false, true)

        data class TITLE(
            val title: String
        ) : SmartOption(true, true)

        data class ROOM_CREATION(
            val iconRes: Int,
            val titleRes: Int,
            val messageRes: Int,
            val clickListener: () -> Unit,
        ) : SmartOption(true, false)
    }

    class Dialog(private val builder: SmartOptionDialogBuilder) {
        fun dismiss() {
            builder.dismissAll()
        }

        fun hasReactionOption(): Boolean {
            // Checks the builder's option list, not what is on screen, so it is also true for a
            // popup that showed the reactions row or after dismissal.
            return builder.options.any { it is SmartOption.REACTIONS }
        }

        fun refreshReactionsOption(newReactions: List<Triple<String, Boolean, Boolean>>) {
            // Only the first REACTIONS option is updated if several were added.
            val reactions = builder.options.firstOrNull { it is SmartOption.REACTIONS }
            if (reactions is SmartOption.REACTIONS) {
                // The model is updated even when the menu has been dismissed; only the view redraw
                // depends on contentView being non-null.
                reactions.reactions = newReactions
                builder.contentView?.let { content ->
                    refreshOptionView(content, reactions)
                }
            }
        }

        private fun refreshOptionView(contentView: ViewGroup, option: SmartOption) {
            // Searches only direct children of the content view, where option views sit next to
            // untagged dividers. The data-class equality compares fields, so the mutated instance
            // still matches its own tag.
            val updatedView = contentView.children.firstOrNull { it.tag == option }
            if (updatedView != null) {
                val layoutInflater = LayoutInflater.from(contentView.context)
                builder.refreshOptionView(layoutInflater, updatedView, option)
            }
        }
    }
}
