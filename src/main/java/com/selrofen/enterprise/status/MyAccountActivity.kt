/*
 * Shows the account screen as a fragment hosted by the base activity, and paints the fragment
 * container with the drawable resolved from the theme's window background attribute.
 */
package com.selrofen.enterprise.status

import android.os.Bundle
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragmentStarterActivity
import com.selrofen.enterprise.util.ViewUtil

class MyAccountActivity : BaseFragmentStarterActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs after super.onCreate, which must already have set a layout containing
        // fragmentContainer.
        findViewById<FrameLayout>(R.id.fragmentContainer)
            .setBackgroundResource(ViewUtil.getAttributeResID(this, R.attr.windowBackground))
    }

    /**
     * The extra bundle is ignored, so every call builds the same kind of fragment.
     */
    override fun createFragment(extra: Bundle?): Fragment = MyAccountDialogFragment.newInstance()
}
