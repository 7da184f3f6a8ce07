/*
 * Shows the configured quick responses as a list and returns the one the user taps to whichever
 * screen started this activity for a result. onCreate sets up the toolbar with an up arrow and
 * wires the list to the adapter, layout manager and divider decoration. onStart fills the adapter
 * from SelrofenConfig.quickResponses. A tap reaches onQuickResponseClicked through the adapter,
 * which puts the text under RESULT_EXTRA_QUICK_RESPONSE with RESULT_OK and finishes.
 */
package com.selrofen.enterprise.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import com.lanbetro.config.SelrofenConfig
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.base.helpers.DividerItemDecoration
import com.selrofen.enterprise.helpers.SmoothScrollLinearLayoutManager
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.views.AdvancedRecyclerView

class QuickResponsesActivity : ValidSessionActivity(), QuickResponsesClickListener {

    /**
     * Lazy, so it is first built in onCreate when handed to the list, with this activity as the
     * click listener for every row.
     */
    private val adapter: QuickResponsesAdapter by lazy { QuickResponsesAdapter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_quick_responses)
        val toolbar: Toolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        findViewById<AdvancedRecyclerView>(R.id.quickResponsesList).apply {
            adapter = this@QuickResponsesActivity.adapter
            layoutManager = SmoothScrollLinearLayoutManager(context, false)

            val decorator = DividerItemDecoration(
                ViewUtil.getDrawable(context, R.drawable.list_divider)
            )
            addItemDecoration(decorator)
        }
    }

    override fun onStart() {
        super.onStart()
        // Rebuilt from SelrofenConfig every time the activity becomes visible.
        adapter.clear()
        adapter.addAll(SelrofenConfig.quickResponses.map { QuickResponsesModel(it) }.toMutableList())
    }

    override fun onQuickResponseClicked(quickResponse: QuickResponsesModel) {
        val result = Intent().apply {
            putExtra(RESULT_EXTRA_QUICK_RESPONSE, quickResponse.text)
        }
        // Leaving by back or up sets no result here, so the caller then sees the default canceled
        // result.
        setResult(Activity.RESULT_OK, result)
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The toolbar's up arrow takes the same path as the back button.
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        const val RESULT_EXTRA_QUICK_RESPONSE = "quickResponse"
    }
}
