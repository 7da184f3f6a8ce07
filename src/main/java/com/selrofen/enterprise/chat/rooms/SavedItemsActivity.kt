/*
 * Hosts the saved items screen. The companion starts this activity with a group id extra. onCreate
 * sets the layout and, only on a fresh start, places a SavedItemsFragment that receives the
 * intent's extras as its arguments.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity

class SavedItemsActivity : ValidSessionActivity() {

    companion object {

        fun showSavedItems(context: Context, vGroupId: String) {
            val intent = Intent(context, SavedItemsActivity::class.java)
            intent.putExtra("vGroupID", vGroupId)
            context.startActivity(intent)
        }
    }

    override val useDefaultExitAnimation: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_saved_items)

        // Skipped on recreation because the fragment manager restores the earlier fragment, and
        // adding another would stack a duplicate.
        if (savedInstanceState == null) {

            val fragment = SavedItemsFragment()
            fragment.arguments = intent?.extras

            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, fragment, fragment.javaClass.simpleName)
                .commit()
        }
    }
}
