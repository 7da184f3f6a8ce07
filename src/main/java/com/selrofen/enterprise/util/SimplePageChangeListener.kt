package com.selrofen.enterprise.util

import androidx.viewpager.widget.ViewPager

/**
 * A [ViewPager.OnPageChangeListener] whose callbacks do nothing, so users override only those
 * they need.
 */
open class SimplePageChangeListener : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {}

    override fun onPageScrollStateChanged(state: Int) {}
}
