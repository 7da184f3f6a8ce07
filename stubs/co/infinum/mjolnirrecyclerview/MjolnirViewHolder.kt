// Stand-in for the Mjolnir RecyclerView view holder (co.infinum.mjolnirrecyclerview, not served by
// any registry): a view holder that binds one item of a MjolnirRecyclerAdapter.
package co.infinum.mjolnirrecyclerview

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class MjolnirViewHolder<T>(itemView: View) : RecyclerView.ViewHolder(itemView) {

    abstract fun bind(item: T, position: Int, payloads: List<Any>)
}
