package com.selrofen.enterprise.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.TextViewCompat

/**
 * A [Toolbar] whose title is centred across the whole bar instead of following the navigation
 * icon.
 */
class CenteredTitleToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = androidx.appcompat.R.attr.toolbarStyle
) : Toolbar(context, attrs, defStyleAttr) {

    private val titleView: AppCompatTextView = AppCompatTextView(context).apply {
        TextViewCompat.setTextAppearance(this, androidx.appcompat.R.style.TextAppearance_Widget_AppCompat_Toolbar_Title)
        gravity = Gravity.CENTER
        isSingleLine = true
    }

    private var centeredTitle: CharSequence? = null

    init {
        addView(titleView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // A title given in the layout moves to the centred view.
        val initialTitle = super.getTitle()
        if (!initialTitle.isNullOrEmpty()) {
            title = initialTitle
        }
    }

    override fun setTitle(title: CharSequence?) {
        // The Toolbar constructor sets the layout's title before this class is initialised; that
        // title stays with the inherited view until init moves it.
        @Suppress("SENSELESS_COMPARISON")
        if (titleView == null) {
            super.setTitle(title)
            return
        }
        centeredTitle = title
        // The inherited title view is left empty so the title is not drawn twice.
        super.setTitle(null)
        titleView.text = title
    }

    @Suppress("SENSELESS_COMPARISON")
    override fun getTitle(): CharSequence? = if (titleView == null) super.getTitle() else centeredTitle

    override fun setTitleTextColor(color: Int) {
        super.setTitleTextColor(color)
        @Suppress("SENSELESS_COMPARISON")
        if (titleView != null) {
            titleView.setTextColor(color)
        }
    }
}
