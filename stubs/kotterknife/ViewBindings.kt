// Stand-in for Kotterknife (kotterknife.bindView / bindOptionalView, never published to a
// registry): property delegates that look a view up by id on first read, for RecyclerView view
// holders, fragments and dialog fragments. bindView throws when the id is absent; bindOptionalView
// gives null instead.
package kotterknife

import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    required(id) { itemView }

fun <V : View> RecyclerView.ViewHolder.bindOptionalView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V?> =
    optional(id) { itemView }

fun <V : View> Fragment.bindView(id: Int): ReadOnlyProperty<Fragment, V> =
    required(id) { view }

fun <V : View> Fragment.bindOptionalView(id: Int): ReadOnlyProperty<Fragment, V?> =
    optional(id) { view }

/** A dialog fragment's views are in its own view, or else in its dialog's window. */
fun <V : View> DialogFragment.bindView(id: Int): ReadOnlyProperty<DialogFragment, V> =
    required(id) { view ?: dialog?.window?.decorView }

fun <V : View> DialogFragment.bindOptionalView(id: Int): ReadOnlyProperty<DialogFragment, V?> =
    optional(id) { view ?: dialog?.window?.decorView }

private fun <R, V : View> required(id: Int, root: R.() -> View?) =
    BoundView<R, V>(id, root) { property ->
        throw IllegalStateException("View ID $id for '${property.name}' not found.")
    }

private fun <R, V : View> optional(id: Int, root: R.() -> View?) =
    BoundView<R, V?>(id, root) { null }

/**
 * Looks the view up in the owner's root view on first read and keeps it. When the root view
 * changes (a fragment whose view was destroyed and made again), it looks again in the new one.
 */
private class BoundView<in R, out V>(
    private val id: Int,
    private val root: R.() -> View?,
    private val missing: (KProperty<*>) -> V
) : ReadOnlyProperty<R, V> {
    private var lookedIn: View? = null
    private var found: View? = null

    override fun getValue(thisRef: R, property: KProperty<*>): V {
        val rootView = thisRef.root()
        if (rootView == null || rootView !== lookedIn) {
            found = rootView?.findViewById(id)
            lookedIn = rootView
        }
        @Suppress("UNCHECKED_CAST")
        return (found ?: return missing(property)) as V
    }
}
