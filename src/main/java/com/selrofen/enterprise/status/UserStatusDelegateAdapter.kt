/*
 * Binds one user row and turns its two buttons into callbacks. Click listeners are attached once
 * per holder, and every bind resets the texts and each button's visibility and enablement. This
 * means a recycled row never keeps an earlier user's state.
 */
package com.selrofen.enterprise.status

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.util.setVisible

class UserStatusDelegateAdapter(
    adapter: UserStatusAdapter,
    private val clickListener: UserStatusClickListener
) : DelegateAdapter<UserStatusViewHolder, UserStatusModel>(adapter) {
    override fun onCreateViewHolder(parent: ViewGroup): UserStatusViewHolder {
        val holder = UserStatusViewHolder(parent)

        // The item is fetched from the holder at click time, not captured here, so a recycled
        // holder reports the user it currently shows.
        holder.itemView.findViewById<Button>(R.id.confirmButton).setOnClickListener {
            clickListener.onConfirmButtonClicked(getItem(holder))
        }

        holder.itemView.findViewById<Button>(R.id.rejectButton).setOnClickListener {
            clickListener.onRejectButtonClicked(getItem(holder))
        }

        return holder
    }

    override fun onBindViewHolder(holder: UserStatusViewHolder, item: UserStatusModel, payload: List<Any>) {
        holder.usernameText.text = item.username
        holder.aliasText.text = item.alias

        // If both texts are the same, hide alias.
        when {
            // The two conditions are exact opposites, so one of them always runs and the alias
            // visibility is reset on every bind.
            holder.usernameText.text == holder.aliasText.text -> holder.aliasText.setVisible(false)
            holder.usernameText.text != holder.aliasText.text -> holder.aliasText.setVisible(true)
        }

        when {
            // Branches are tried top to bottom. An inactive user gets this layout only when master
            // controls are shown; otherwise isInactive is ignored and the later branches decide.
            item.isInactive && item.showMasterControls -> {
                // User is inactive.
                holder.confirmButton.apply {
                    // INVISIBLE keeps the button's space in the row, unlike GONE below.
                    visibility = View.INVISIBLE
                    isEnabled = false
                    text = context.getString(R.string.button_confirm)
                }

                holder.rejectButton.apply {
                    visibility = View.VISIBLE
                    isEnabled = true
                    text = context.getString(R.string.button_remove)
                }
            }

            // Example: isInactive true, showMasterControls false and a non-null status land here.
            // With a null status and no network switch, the same user falls to the empty row.
            item.hasSwitchedNetworks || item.status != null -> {
                // User has switched networks, or another change of their status is pending.
                holder.confirmButton.apply {
                    visibility = View.VISIBLE
                    isEnabled = true
                    text = context.getString(R.string.button_confirm)
                }

                holder.rejectButton.apply {
                    visibility = View.VISIBLE
                    isEnabled = true
                    text = context.getString(R.string.button_remove)
                }
            }

            item.showMasterControls -> {
                // Display confirm and reject buttons.
                holder.confirmButton.apply {
                    visibility = View.VISIBLE
                    isEnabled = true
                    text = context.getString(R.string.button_verify)
                }

                holder.rejectButton.apply {
                    visibility = View.VISIBLE
                    isEnabled = true
                    text = context.getString(R.string.button_remove)
                }
            }

            else -> {
                // Display nothing. Empty button row.
                holder.confirmButton.apply {
                    // GONE collapses the row. The label is left as it was, since the buttons are
                    // hidden.
                    visibility = View.GONE
                    isEnabled = false
                }

                holder.rejectButton.apply {
                    visibility = View.GONE
                    isEnabled = false
                }
            }
        }
    }
}
