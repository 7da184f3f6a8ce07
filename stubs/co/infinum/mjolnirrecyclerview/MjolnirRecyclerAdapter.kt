// Stand-in for the Mjolnir RecyclerView adapter (co.infinum.mjolnirrecyclerview, not served by any
// registry): a RecyclerView adapter over a list of items, each bound by its view holder.
package co.infinum.mjolnirrecyclerview

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class MjolnirRecyclerAdapter<T>(
    @Suppress("UNUSED_PARAMETER") context: Context,
    list: Collection<T>
) : RecyclerView.Adapter<MjolnirViewHolder<T>>() {

    private val items = ArrayList<T>(list)

    abstract fun onCreateItemViewHolder(parent: ViewGroup, viewType: Int): MjolnirViewHolder<T>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MjolnirViewHolder<T> =
        onCreateItemViewHolder(parent, viewType)

    override fun onBindViewHolder(holder: MjolnirViewHolder<T>, position: Int) {
        holder.bind(items[position], position, emptyList())
    }

    override fun onBindViewHolder(holder: MjolnirViewHolder<T>, position: Int, payloads: MutableList<Any>) {
        holder.bind(items[position], position, payloads)
    }

    override fun getItemCount(): Int = items.size

    /** Removes every item. */
    fun clear() {
        val count = items.size
        items.clear()
        notifyItemRangeRemoved(0, count)
    }

    /** Appends [collection] after the current items. */
    fun addAll(collection: Collection<T>) {
        val start = items.size
        items.addAll(collection)
        notifyItemRangeInserted(start, collection.size)
    }
}
