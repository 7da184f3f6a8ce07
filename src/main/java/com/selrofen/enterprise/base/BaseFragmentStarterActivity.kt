/*
 * Activity with a valid session that hosts one fragment at a time in R.id.container.
 * createFragment builds the first screen from the intent extras, and switchSubScreen pushes
 * further BaseFragments onto the back stack.
 */
package com.selrofen.enterprise.base

import android.os.Bundle

import androidx.fragment.app.Fragment

import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.setDefaultAnimation

abstract class BaseFragmentStarterActivity : ValidSessionActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_base_fragment_starter)

        // On recreation the fragment manager restores the existing fragment, so a new one is
        // created only on a fresh start.
        if (savedInstanceState == null) {
            val extras = intent?.extras
            val fragment = createFragment(extras)
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment, fragment::class.simpleName)
                .commit()
        }
    }

    /**
     * The new screen is tagged and added to the back stack under its class simple name, so
     * pressing back returns to the previous screen.
     */
    fun switchSubScreen(fragment: BaseFragment) {
        supportFragmentManager.beginTransaction()
            .setDefaultAnimation(true)
            .replace(R.id.container, fragment, fragment::class.simpleName)
            .addToBackStack(fragment::class.simpleName)
            .commit()
    }

    abstract fun createFragment(extra: Bundle?): Fragment
}
