/*
 * A pager adapter backed by two parallel lists, where each position indexes both a fragment and
 * its title.
 */
package com.selrofen.enterprise.dashboard

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class DashboardFragmentAdapter(fragmentManager: FragmentManager): FragmentPagerAdapter(fragmentManager) {
    val fragments: ArrayList<Fragment> = ArrayList()
    val titles: ArrayList<String> = ArrayList()

    override fun getItem(position: Int) = fragments[position]
    override fun getCount() = fragments.size
    /**
     * Titles are read by the same position as fragments. Only addFragment keeps both public lists
     * the same length.
     */
    override fun getPageTitle(position: Int) = titles[position]

    fun addFragment(fragment: Fragment, title: String) {
        fragments.add(fragment)
        titles.add(title)
    }
}
