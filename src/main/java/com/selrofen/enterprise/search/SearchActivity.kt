/*
 * Hosts the search screen by inflating its layout and placing a ConsolidatedSearchFragment in its
 * container.
 */
package com.selrofen.enterprise.search

import android.os.Bundle

import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity

class SearchActivity : ValidSessionActivity() {
    override val enableSwipeBack = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)

        // On recreation the fragment manager restores the fragment already added, so this runs
        // only on first creation; the simple class name is its tag.
        if (savedInstanceState == null) {
            supportFragmentManager
                .beginTransaction()
                .replace(
                    R.id.fragment_container,
                    ConsolidatedSearchFragment.newInstance(),
                    ConsolidatedSearchFragment::class.simpleName
                )
                .commit()
        }
    }
}
