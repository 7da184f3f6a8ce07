// Stand-in for Anko (org.jetbrains.anko, not served by any registry): the view properties,
// view lookup, child/menu sequences and the dip conversion that the app uses.
package org.jetbrains.anko

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes

/** The background as a plain color; reads 0 when the background is not a single color. */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(value) = setBackgroundColor(value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)

/** Write-only: an ImageView does not keep the id of the resource it shows. */
var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("ImageView.imageResource cannot be read")
    set(@DrawableRes value) = setImageResource(value)

var View.leftPadding: Int
    get() = paddingLeft
    set(value) = setPadding(value, paddingTop, paddingRight, paddingBottom)

fun View.setBackgroundColorResource(@ColorRes colorId: Int) =
    setBackgroundColor(resources.getColor(colorId, context.theme))

/** ImageView's own member of this name is what a call resolves to; this hands on to it. */
@JvmName("setImageResourceOf")
fun ImageView.setImageResource(@DrawableRes imageResource: Int) = this.setImageResource(imageResource)

/** The view with the given id in this view's tree; throws when there is none. */
inline fun <reified T : View> View.find(@IdRes id: Int): T =
    findViewById<View>(id) as? T
        ?: throw IllegalArgumentException("No view of type ${T::class.java.simpleName} with id $id")

/** The direct children of this view (none for a view that is not a ViewGroup). */
fun View.childrenSequence(): Sequence<View> {
    val group = this as? ViewGroup ?: return emptySequence()
    return (0 until group.childCount).asSequence().map { group.getChildAt(it) }
}

/** Every view below this one, depth first: a child comes before its own children. */
fun View.childrenRecursiveSequence(): Sequence<View> = sequence {
    for (child in childrenSequence()) {
        yield(child)
        yieldAll(child.childrenRecursiveSequence())
    }
}

fun Menu.itemsSequence(): Sequence<MenuItem> = (0 until size()).asSequence().map { getItem(it) }

/** Density-independent pixels to pixels for this context's display. */
fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
