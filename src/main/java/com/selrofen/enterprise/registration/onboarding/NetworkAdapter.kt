/*
 * Backs a single-choice list of networks in which each row shows a name, plus a checkmark and a
 * medium italic font when its entry is checked. Row taps go through onNetworkClicked, which clears
 * the other checked entries. getSelectedNetwork then reads the checked entry back for the caller.
 */
package com.selrofen.enterprise.registration.onboarding

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.inflate
import com.selrofen.enterprise.util.setVisible
import kotterknife.bindView

class NetworkAdapter : RecyclerView.Adapter<NetworkAdapter.NetworkViewHolder>() {

    /**
     * isChecked is mutable so a click can change the selection in place and refresh only the
     * affected rows.
     */
    data class Network(val name: String, var isChecked: Boolean = false)

    inner class NetworkViewHolder(parent: ViewGroup) : RecyclerView.ViewHolder(parent.inflate(R.layout.layout_network)) {
        val nameText: TextView by bindView(R.id.nameText)
        val checkMark: ImageView by bindView(R.id.checkmark)
    }

    private var data = ArrayList<Network>()

    override fun getItemCount() = data.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NetworkViewHolder {
        return NetworkViewHolder(parent).apply {
            itemView.setOnClickListener { onNetworkClicked(this) }
        }
    }

    override fun onBindViewHolder(holder: NetworkViewHolder, position: Int) {
        val item = data[position]
        holder.nameText.text = item.name
        holder.checkMark.setVisible(item.isChecked)

        // If this network is checked, use the medium italic font, otherwise the regular italic one
        if (item.isChecked) {
            holder.nameText.typeface = Typeface.create("sans-serif-medium", Typeface.ITALIC)
        } else {
            holder.nameText.typeface = Typeface.create("sans-serif", Typeface.ITALIC)
        }
    }

    /**
     * Unchecks every checked entry, then toggles the tapped one, so a tapped row that was already
     * checked ends up checked again. For example, with B checked, tapping A leaves only A checked,
     * and tapping B keeps B checked.
     */
    fun onNetworkClicked(holder: NetworkViewHolder) {
        data.forEachIndexed { index, network ->
            if (network.isChecked) {
                network.isChecked = false
                notifyItemChanged(index)
            }
        }

        val network = data[holder.adapterPosition]
        network.isChecked = !network.isChecked
        notifyItemChanged(holder.adapterPosition)
    }

    fun setData(networks: List<Network>) {
        this.data = ArrayList(networks)
        notifyDataSetChanged()
    }

    /**
     * Throws NoSuchElementException when no entry is checked, including on an empty list;
     * handleJoinSelectedNetworkClicked catches it.
     */
    fun getSelectedNetwork(): Network = data.first { it.isChecked }
}
