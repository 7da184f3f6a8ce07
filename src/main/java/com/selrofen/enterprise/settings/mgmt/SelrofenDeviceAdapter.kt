/*
 * Registers one delegate for device rows and maps each list item to it by view type. The device
 * app ID and click listener go straight to that delegate.
 */
package com.selrofen.enterprise.settings.mgmt

import android.content.Context
import com.lanbetro.selrofen.SelrofenDevice
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter

class SelrofenDeviceAdapter(context: Context, deviceAppID: String, clickListener: SelrofenDeviceClickListener) : DelegateRecyclerAdapter() {
    companion object {
        private const val VIEW_TYPE_DEVICE = 1
    }

    init {
        // The delegate gets this adapter as its parent.
        addAdapter(VIEW_TYPE_DEVICE, SelrofenDeviceDelegateAdapter(context, this, deviceAppID, clickListener))
    }

    override fun getViewType(item: Any): Int {
        // Only SelrofenDevice items are supported; any other item throws IllegalArgumentException.
        return when (item) {
            is SelrofenDevice -> VIEW_TYPE_DEVICE
            else -> throw IllegalArgumentException()
        }
    }
}
