/*
 * Collects up to MAX_NUM_INVITES email addresses in a list of input rows that grows as rows are
 * filled, and passes the valid addresses, without duplicates, to an InviteContactsCallback host
 * when the invite button is tapped. onViewCreated adds the first row; after that, each row's text
 * watcher shows a checkmark for a valid address and calls addEmailInputIfNeeded, which appends
 * another row only when every existing row holds a valid address. emailInputs and reachedMaxInputs
 * track the rows of the current view and are reset together when a fresh, empty layout is
 * inflated. The invite button is enabled only while at least one row holds a valid address,
 * rechecked in onStart and after every edit.
 */
package com.selrofen.enterprise.registration.onboarding

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.util.KTextWatcher
import com.selrofen.enterprise.util.ViewUtil
import kotlinx.android.synthetic.main.fragment_invite_new_contacts.*
import kotlinx.android.synthetic.main.layout_invite_by_email.view.*
import org.jetbrains.anko.childrenRecursiveSequence

class InviteNewEmailsFragment : BaseFragment() {

    /**
     * Lazy, so it is built on the first valid entry, when the fragment is attached and context is
     * non-null.
     */
    private val validCheckmark: Drawable by lazy {
        ViewUtil.getDrawable(context!!, R.drawable.ic_check_mark, R.color.registration_color_accent)
    }

    /**
     * Holds the EditTexts in the order they were added; its size gives the number in each new
     * row's hint and is compared with the maximum.
     */
    private val emailInputs = arrayListOf<EditText>()
    /**
     * Once true, addEmailInputIfNeeded adds no rows and shows no further alerts until
     * onViewCreated resets it.
     */
    private var reachedMaxInputs: Boolean = false

    /**
     * Set only when the host implements the interface; otherwise tapping invite does nothing.
     */
    private var callback: InviteContactsCallback? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_invite_new_contacts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        inviteButton.setOnClickListener {
            callback?.onContactsSelected(getEnteredEmails())
        }

        val emailInputList = view.findViewById<LinearLayout>(R.id.emailInputList)

        // A newly inflated layout has no rows, so references to EditTexts from an earlier view,
        // and the max flag, are cleared before the first row is added.
        if (emailInputList.childCount == 0) {
            emailInputs.clear()
            reachedMaxInputs = false
            addEmailInputIfNeeded()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is InviteContactsCallback) {
            callback = context
        }
    }

    override fun onStart() {
        super.onStart()

        (activity as ValidSessionActivity).supportActionBar?.apply {
            setHomeAsUpIndicator(ViewUtil.getAttributeResID(context!!, R.attr.homeAsUpIndicator))
            title = getString(R.string.activity_title_invite_by_email)
        }

        refreshInviteButton()
    }

    override fun onStop() {
        super.onStop()

        dismissKeyboard()
    }

    private fun addEmailInputIfNeeded() {
        if (reachedMaxInputs) {
            return
        }

        if (emailInputs.any { !Patterns.EMAIL_ADDRESS.matcher(it.text?.toString() ?: "").matches() }) {
            // An existing input is still empty or invalid
            return
        }

        // Checked after validity, so the alert fires only once all MAX_NUM_INVITES fields are
        // valid. The flag then blocks further alerts for this view.
        if (emailInputs.size == InviteNewUsersActivity.MAX_NUM_INVITES) {
            reachedMaxInputs = true

            showAlert(
                    getString(R.string.dialog_title_notice),
                    getString(R.string.dialog_message_max_invites_reached, InviteNewUsersActivity.MAX_NUM_INVITES)
            )
            return
        }

        // attachToRoot is false, so emailInputList only supplies layout params; the row is
        // attached by addView below.
        val newInput = LayoutInflater.from(context).inflate(
                R.layout.layout_invite_by_email,
                emailInputList,
                false
        )

        if (emailInputs.isNotEmpty()) {
            // The first row keeps the plain hint; with two rows present, the third gets the hint
            // followed by " 3".
            newInput.emailInputLayout.hint = "${newInput.emailInputLayout.hint} ${emailInputs.size + 1}"
        }

        newInput.emailInput.addTextChangedListener(KTextWatcher().apply {
            afterTextChanged { text ->
                val isEmailValid = Patterns.EMAIL_ADDRESS.matcher(text?.toString() ?: "").matches()

                if (isEmailValid) {
                    newInput.emailInput.setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            validCheckmark,
                            null
                    )
                    // A valid entry can add the next row, so filling the last row keeps the list
                    // growing until MAX_NUM_INVITES is reached.
                    addEmailInputIfNeeded()
                } else {
                    // Resource id 0 clears the checkmark.
                    newInput.emailInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }

                refreshInviteButton()
            }
        })

        emailInputList.addView(newInput)
        emailInputs.add(newInput.findViewById(R.id.emailInput))
    }

    private fun getEnteredEmails(): List<String> {
        val emails = arrayListOf<String>()

        // Reads every EditText under the container instead of emailInputs, so the result matches
        // the rows currently shown.
        emailInputList.childrenRecursiveSequence().forEach {
            if (it is EditText) {
                val email = it.text.toString()

                if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                    emails.add(email)
                }
            }
        }

        // Keeps the first occurrence of each address, in order, so two rows with the same address
        // give one entry.
        return emails.distinct()
    }

    private fun refreshInviteButton() {
        inviteButton!!.isEnabled = getEnteredEmails().isNotEmpty()
    }
}
