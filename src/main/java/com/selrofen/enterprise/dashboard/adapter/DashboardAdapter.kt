/*
 * Shows dashboard rows by handing each item to a delegate adapter chosen in getViewType from the
 * item's class, with unknown classes going to SafeAdapter. It also highlights the open
 * conversation: assigning selectedConvoVGroupID rebinds every row with a SELECTED payload, and
 * onBindViewHolder applies or clears the background tint before passing the bind on to the
 * delegates. Payloads are lists of DashboardAdapterDiffAction values, which the delegates read so
 * they update only the parts that changed.
 */
package com.selrofen.enterprise.dashboard.adapter

import android.content.Context
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.dashboard.adapter.DashboardAdapterDiffAction.SELECTED
import com.selrofen.enterprise.messages.adapter.delegates.SafeAdapter
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.markdown.MarkdownConfiguration
import com.selrofen.markdown.MarkdownRenderer

class DashboardAdapter(
  context: Context,
  convoModelClickListener: SelrofenConvoModelClickListener,
  unreadHeaderClickListener: DashboardHeaderModelClickListener
) : DelegateRecyclerAdapter() {

  /**
   * Null leaves every conversation row untinted, and each assignment notifies all rows even when
   * the value is unchanged.
   */
  var selectedConvoVGroupID: String? = null
    set(value) {
      field = value

      notifyItemRangeChanged(0, itemCount, listOf(SELECTED))
    }

  private val openConversationBackgroundTint = ViewUtil.createBackgroundSelectTint(context)

  private val markdownRenderer = MarkdownRenderer(
    MarkdownConfiguration(
      ViewUtil.getAttributeColor(context, R.attr.primary_7),
      ViewUtil.getAttributeColor(context, R.attr.utility_1)
    )
  )

  init {
    addAdapter(VIEW_TYPE_UNKNOWN, SafeAdapter(this))
    addAdapter(
      VIEW_TYPE_DIVIDER,
      DashboardDividerDelegateAdapter(this)
    )
    addAdapter(
      VIEW_TYPE_HEADER,
      DashboardHeaderModelDelegateAdapter(context, unreadHeaderClickListener, this)
    )
    addAdapter(
      VIEW_TYPE_SELROFEN_CONVO_MODEL_COMPACT,
      SelrofenConvoCompactModelDelegateAdapter(context, this, convoModelClickListener)
    )
    addAdapter(
      VIEW_TYPE_SELROFEN_CONVO_MODEL_EXTENDED,
      SelrofenConvoExtendedModelDelegateAdapter(
        context,
        this,
        convoModelClickListener,
        markdownRenderer
      )
    )
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
    // Each payload must be a List, because any other payload type makes this cast throw.
    val selectedModification = payloads.any { (it as List<*>).any { it === SELECTED } }

    // An empty payload list means a full bind, so the selection tint is applied then too, while
    // payloads without SELECTED leave the tint alone.
    if (selectedModification || payloads.isEmpty()) {
      val item = data[position]

      bindSelectedState(holder, item)
    }

    super.onBindViewHolder(holder, position, payloads)
  }

  override fun getViewType(item: Any): Int {
    return when(item) {
      is DashboardDividerModel -> VIEW_TYPE_DIVIDER
      is DashboardHeaderModel -> VIEW_TYPE_HEADER
      is SelrofenConvoCompactModel -> VIEW_TYPE_SELROFEN_CONVO_MODEL_COMPACT
      is SelrofenConvoExtendedModel -> VIEW_TYPE_SELROFEN_CONVO_MODEL_EXTENDED
      else -> VIEW_TYPE_UNKNOWN
    }
  }

  /**
   * Only conversation models are tinted: with selectedConvoVGroupID "a", a row for "a" gets the
   * shared tint and a row for "b" has it cleared, and the checks skip setting a tint that is
   * already in place.
   */
  private fun bindSelectedState(holder: RecyclerView.ViewHolder, item: Any) {
    if (item !is SelrofenConvoModel) return

    if (item.vGroupID == selectedConvoVGroupID) {
      if (holder.itemView.backgroundTintList != openConversationBackgroundTint) {
        holder.itemView.backgroundTintList = openConversationBackgroundTint
      }
    } else {
      if (holder.itemView.backgroundTintList != null) {
        holder.itemView.backgroundTintList = null
      }
    }
  }

  companion object {
    private const val VIEW_TYPE_UNKNOWN = -1
    private const val VIEW_TYPE_DIVIDER = 0
    private const val VIEW_TYPE_HEADER = 1
    private const val VIEW_TYPE_UNREAD_HEADER = 2

    private const val VIEW_TYPE_SELROFEN_CONVO_MODEL_COMPACT = 10
    private const val VIEW_TYPE_SELROFEN_CONVO_MODEL_EXTENDED = 11
  }
}
