package com.selrofen.enterprise.util

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.ActionMenuView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.enterprise.R
import com.selrofen.enterprise.messages.model.AttachmentMetaData
import com.selrofen.imagecaching.CachingManager
import com.selrofen.imagecaching.Callback
import java.lang.ref.WeakReference
import pl.droidsonroids.gif.GifDrawableBuilder
import timber.log.Timber

/**
 * This function will update the view to show a loading indicator
 */
fun ImageView.showLoadingPreview(style: Int = CircularProgressDrawable.LARGE): CircularProgressDrawable {
    // Reuses an indicator already on the view, only updating its style, so repeated calls don't
    // stack new drawables.
    return (drawable as? CircularProgressDrawable)?.apply {
        this.setStyle(style)

        //Restart loading if the existing indicator was stopped
        if (!isRunning) {
            start()
        }
    } ?: CircularProgressDrawable(context).apply {
        this.setStyle(style)
        this.setColorSchemeColors(ViewUtil.getAttributeColor(context, android.R.attr.colorAccent))
        start()

        setImageDrawable(this)
    }
}

fun ImageView.stopLoadingPreview() {
    (drawable as? CircularProgressDrawable)?.apply {
        stop()
        setImageDrawable(null)
    }
}

/**
 * Load a given image into the view displaying a loading view in the meantime.
 */
fun ImageView.loadImageAttachmentPreview(attachmentMetaData: AttachmentMetaData, maxSize: Long, loadingView: View?) {
    // Held weakly so a pending load does not keep the loading view alive; once it is collected,
    // visibility updates are skipped.
    val weakRef = WeakReference(loadingView)
    loadImageAttachmentPreview(attachmentMetaData, maxSize) {
        weakRef.get()?.visible = it
    }
}

/**
 * Load a given image into the view displaying a loading view in the meantime.
 */
fun ImageView.loadImageAttachmentPreview(attachmentMetaData: AttachmentMetaData, maxSize: Long, loadingCallback: ((Boolean) -> Unit) = {}) {
    // Mark loading started
    loadingCallback(true)

    val imageFile = context?.run { ContextUtils.getDecryptedFile(this, attachmentMetaData) }
    if (attachmentMetaData.mimeType == "image/gif") {
        try {
            with(BitmapFactory.Options()) {
                // A bounds-only decode reads the GIF's dimensions without allocating pixels; if
                // decoding fails, outWidth and outHeight are -1.
                inJustDecodeBounds = true
                BitmapFactory.decodeFile(imageFile?.absolutePath, this)

                val height = this.outHeight
                val width = this.outWidth

                // Either side above 1024 pixels shows an error icon instead of the animation.
                if (height > 1024 || width > 1024) {
                    val message = "GIF dimensions too large: Height: $height, Width: $width, displaying image error"
                    Timber.e(message)

                    // Wrap content so the error icon shows at its own size rather than the
                    // attachment's.
                    layoutParams.apply {
                        this.width = ViewGroup.LayoutParams.WRAP_CONTENT
                        this.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    }.also {
                        this@loadImageAttachmentPreview.layoutParams = it
                    }

                    setImageDrawable(
                        ViewUtil.getDrawable(
                            context,
                            R.drawable.ic_error_outline_white_48dp,
                            ViewUtil.getAttributeResID(context, R.attr.primary_1)
                        )
                    )

                    // Tapping the error placeholder does nothing.
                    setOnClickListener(null)

                    if (!BuildUtils.isProductionVariant()) {
                        SelrofenBugReporter.report(Exception(message))
                    }
                } else {
                    setImageDrawable(GifDrawableBuilder()
                                         .from(imageFile)
                                         .build())
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        // Reached after both the success and the failure path, so the GIF loading state is always
        // ended.
        loadingCallback(false)
    } else {
        //Load the image scaled to the maximum size through the caching manager
        val point = SelrofenUtil.getScaledImageDimension(attachmentMetaData.width, attachmentMetaData.height, maxSize)
        CachingManager.with(context)
            .load(imageFile!!)
            .run {
                // Resize only when a positive width was computed; otherwise the load request is
                // used unchanged.
                if (point.x > 0) {
                    resize(point.x, 0)
                } else {
                    this
                }
            }
            .into(this, object : Callback {
                override fun onSuccess() {
                    loadingCallback(false)
                }

                override fun onError() {
                    //TODO handle case where image could not be loaded/decrypted
                    loadingCallback(false)
                }
            })
    }
}

/**
 * Allows for checking visibility and then making the view visible or gone based on condition
 */
var View.visible: Boolean
    get() = this.visibility == View.VISIBLE
    set(value) {
        // false means GONE, so the view also gives up its layout space.
        visibility = if (value) View.VISIBLE else View.GONE
    }

/**
 * Hides the soft keyboard when this view loses focus.
 */
fun View.hideKeyboardOnFocusChange() {
    setOnFocusChangeListener { view, hasFocus ->
        if (!hasFocus) {
            (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}

/**
 * Hides the view, uses [hideGone] to determine if it is GONE or INVISIBLE
 */
fun View.hide(hideGone: Boolean = true) {
    visibility = if (hideGone) View.GONE else View.INVISIBLE
}

/**
 * Forces view to visible
 */
fun View.show() {
    visibility = View.VISIBLE
}

/**
 * Updates color of all icons on the toolbar as well as text
 */
fun Toolbar.updateColor(primaryColor: Int, secondaryColor: Int = Color.TRANSPARENT) {
    val filter = PorterDuffColorFilter(primaryColor, PorterDuff.Mode.SRC_ATOP)

    navigationIcon?.colorFilter = filter
    overflowIcon?.colorFilter = filter

    setTitleTextColor(primaryColor)
    setSubtitleTextColor(secondaryColor)

    children.forEach {
        when (it) {
            is ActionMenuView -> {
                it.children.forEach { child ->
                    (child as? ActionMenuItemView)?.compoundDrawables?.forEach { drawable ->
                        drawable?.colorFilter = filter
                    }
                }
            }
            else -> {
                // Ignore
            }
        }
    }
}

/**
 * Collects the non-null children of a [RecyclerView.LayoutManager] into a list
 */
fun RecyclerView.LayoutManager.children(): List<View> {
    return mutableListOf<View>().apply {
        (0 until childCount).forEach { index -> getChildAt(index)?.let { add(it) } }
    }
}

/**
 * Finds the first view, or descendant of a view, matching the resource id and the given filter.
 */
inline fun <reified T : View> List<View>.firstViewOrNull(resID: Int, filter: (View) -> Boolean): T? {
    // The view itself is checked before its descendants, and the first match in list order wins.
    this.forEach { view ->
        if (view.id == resID && filter(view)) {
            // Throws ClassCastException if the match is not a T.
            return view as T
        } else {
            val candidate = view.findViewById<View>(resID)
            if (candidate != null && filter(candidate)) {
                return candidate as T
            }
        }
    }

    return null
}
