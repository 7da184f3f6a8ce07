/*
 * Builds the sheet in code as a vertical list of three rows. Each tap dismisses the sheet, looks
 * up the matching ConversationFragment in the activity's fragment tree, and calls the chosen
 * presenter method on it.
 */
package com.selrofen.enterprise.chat

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.selrofen.enterprise.R
import timber.log.Timber

/**
 * The sheet the collapsed composer's options button opens: the attachment, expiration and
 * burn-on-read choices the collapsed bar hides. The conversation is named by the "groupID"
 * argument; each choice goes to that conversation's presenter.
 */
class OptionsBottomSheetFragment : BottomSheetDialogFragment() {

    /**
     * A missing argument gives an empty ID, which matches only a conversation whose vGroupID is
     * also empty.
     */
    private val groupID: String
        get() = arguments?.getString("groupID") ?: ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(inflater.context).apply { orientation = LinearLayout.VERTICAL }
        addOption(inflater, layout, R.string.attachment_choose_a_file) { it.onAttachmentButtonClicked() }
        addOption(inflater, layout, R.string.hint_expiration) { it.onExpirationButtonClicked() }
        addOption(inflater, layout, R.string.hint_burn_on_read) { it.onBurnOnReadButtonClicked() }
        return layout
    }

    private fun addOption(inflater: LayoutInflater, layout: LinearLayout, label: Int, action: (ConversationPresenter) -> Unit) {
        // Inflated with attachToRoot set to false, so the addView below attaches it exactly once.
        val row = inflater.inflate(android.R.layout.simple_list_item_1, layout, false) as TextView
        row.setText(label)
        row.setOnClickListener {
            // The sheet is dismissed even when no conversation is found, and it is dismissed
            // before the action runs.
            dismiss()
            val conversation = findConversation(activity?.supportFragmentManager)
            if (conversation == null) {
                Timber.e("No conversation shown for the options sheet")
            } else {
                action(conversation.presenter)
            }
        }
        layout.addView(row)
    }

    /**
     * Depth-first search over the fragments and their child fragments. It returns the first match,
     * or null when the manager is null or nothing matches.
     */
    private fun findConversation(fragmentManager: FragmentManager?): ConversationFragment? {
        fragmentManager?.fragments?.forEach { fragment: Fragment ->
            if (fragment is ConversationFragment && fragment.vGroupID == groupID) return fragment
            findConversation(fragment.childFragmentManager)?.let { return it }
        }
        return null
    }
}
