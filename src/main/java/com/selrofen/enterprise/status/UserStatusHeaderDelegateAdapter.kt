package com.selrofen.enterprise.status

import android.view.ViewGroup
import com.selrofen.enterprise.adapters.DelegateAdapter

/**
 * Delegate for the header rows of the user status list: a title and a subtitle.
 */
class UserStatusHeaderDelegateAdapter(
    adapter: UserStatusAdapter
) : DelegateAdapter<UserStatusHeaderViewHolder, UserStatusHeaderModel>(adapter) {
    override fun onCreateViewHolder(parent: ViewGroup): UserStatusHeaderViewHolder {
        return UserStatusHeaderViewHolder(parent)
    }

    override fun onBindViewHolder(holder: UserStatusHeaderViewHolder, item: UserStatusHeaderModel, payload: List<Any>) {
        holder.headerText.text = item.headerText
        holder.subtitleText.text = item.subtitleText
    }
}
