/*
 * Switches the toolbar between collapsed and expanded looks, using fragment.toolbarExpanded so
 * each look is applied once per change, and reports each switch to the presenter.
 */
package com.selrofen.enterprise.chat.privatechat

import android.graphics.Color

import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.updateColor
import com.selrofen.enterprise.util.ViewUtil

internal class ToolbarOffsetChangedListener(private val fragment: PrivateChatInfoFragment) :
    AppBarLayout.OnOffsetChangedListener {
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, i: Int) {
        // i is 0 fully expanded, down to -totalScrollRange collapsed; e.g. range 300, i -300 gives
        // 0 (collapsed), i -120 gives 180 (expanded).
        val expandedRatio = (appBarLayout?.totalScrollRange ?: 0) + i
        // The != checks skip a branch whose state is already set, and a null toolbarExpanded lets
        // either branch run.
        if (expandedRatio <= 0 && fragment.toolbarExpanded != false) {
            fragment.toolbarExpanded = false
            val title = ViewUtil.getAttributeColor(fragment.context!!, R.attr.header_p2)
            val subtitle = ViewUtil.getAttributeColor(fragment.context!!, R.attr.header_p2)
            fragment.view!!.findViewById<MaterialToolbar>(R.id.toolbar)?.updateColor(title, subtitle)
            fragment.presenter.onToolbarStateChanged(false)
        } else if (expandedRatio > 0 && fragment.toolbarExpanded != true) {
            fragment.toolbarExpanded = true
            fragment.view!!.findViewById<MaterialToolbar>(R.id.toolbar).title = null
            fragment.view!!.findViewById<MaterialToolbar>(R.id.toolbar).subtitle = null
            fragment.view!!.findViewById<MaterialToolbar>(R.id.toolbar)?.updateColor(Color.WHITE)
            fragment.presenter.onToolbarStateChanged(true)
        }
    }
}
