/*
 * Binds one device to a list row. The description shows the device type and description. The
 * timestamp line, the suspend button and the background depend on whether the device's appID
 * matches the current install's deviceAppID. Only other devices get a working suspend button,
 * which reports the bound item to the click listener.
 */
package com.selrofen.enterprise.settings.mgmt

import android.content.Context
import android.view.ViewGroup
import com.lanbetro.util.CoreUtils
import com.lanbetro.selrofen.SelrofenDevice
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.inflate
import com.selrofen.enterprise.util.setVisible

class SelrofenDeviceDelegateAdapter(private val context: Context,
                                 adapter: DelegateRecyclerAdapter,
                                 private val deviceAppID: String,
                                 private val clickListener: SelrofenDeviceClickListener) :
        DelegateAdapter<SelrofenDeviceViewHolder, SelrofenDevice>(adapter) {

    override fun onCreateViewHolder(parent: ViewGroup): SelrofenDeviceViewHolder {
        return SelrofenDeviceViewHolder(parent.inflate(R.layout.item_device))
    }

    override fun onBindViewHolder(holder: SelrofenDeviceViewHolder, item: SelrofenDevice, payload: List<Any>) {
        // Example: type "Tablet" and description "Office" give "Tablet - Office".
        val deviceDescription = "${item.type} - ${item.description}"

        holder.description.text = deviceDescription

        // Rows are recycled, so each branch sets the text, button visibility, click listener and
        // background. This keeps state from a previous item from showing through. Clearing the
        // listener means a reused holder for the current install cannot suspend an old item.
        if (item.appID == deviceAppID) {
            holder.loginTimestamp.text = context.getString(R.string.device_management_this_install)
            holder.suspendButton.setVisible(false)
            holder.suspendButton.setOnClickListener(null)
            holder.root.setBackgroundColor(ViewUtil.getAttributeColor(context, R.attr.primary_8))
        } else {
            // The label and the formatted last login time are joined by one space.
            val lastLoginTimestamp = "${context.getString(R.string.device_management_last_login_timestamp)} ${CoreUtils.formatTimestamp(item.lastLoginTime)}"
            holder.loginTimestamp.text = lastLoginTimestamp
            holder.suspendButton.setVisible(true)
            // The lambda captures this bind's item, so a click reports the device now shown in the
            // row.
            holder.suspendButton.setOnClickListener { clickListener.onSuspendDeviceClicked(item) }
            holder.root.setBackgroundColor(ViewUtil.getAttributeColor(context, R.attr.windowBackground))
        }
    }
}
