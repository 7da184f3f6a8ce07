/*
 * Screen for entering a company ID. create stores a username and an optional prefilled ID in the
 * fragment arguments, and onViewCreated shows a welcome line and an input field. The fragment
 * reports the submitted ID, or a request to use an invite code, to the host Context if that
 * Context implements Callback. Every text change clears the error and re-runs validateCompanyID,
 * which sets the check mark and enables the submit button. On first creation, a prefilled ID is
 * submitted automatically, and a toolbar menu item opens CompanyIDHelpDialog.
 */
package com.selrofen.enterprise.registration.refactor.ui.sso

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.customviews.CenteredTitleToolbar
import com.selrofen.enterprise.util.KTextWatcher
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.views.SecureTextInputLayout

class CompanyIDInputFragment : BaseFragment()
{
    /**
     * Resolved lazily on the first non-empty validation, so context!! is only evaluated while the
     * fragment is attached. The drawable is then reused for every later check mark.
     */
    private val validCheckmark: Drawable by lazy {
        ViewUtil.getDrawable(context!!, R.drawable.ic_check_mark, R.color.registration_color_accent)
    }

    /**
     * Set in onAttach only when the host Context implements Callback. Otherwise it stays null, and
     * button taps do nothing because of the safe calls.
     */
    private var callback: Callback? = null

    /**
     * Receives the two choices this screen offers; the host Context passed to onAttach must
     * implement it to get them.
     */
    interface Callback
    {
        fun onSubmitCompanyIDClicked(companyID: String)
        fun onUseInviteCodeClicked()
    }

    companion object
    {
        private const val EXTRA_USERNAME = "username"
        private const val EXTRA_COMPANYID = "companyID"

        // With the default empty companyID, nothing is prefilled, the automatic submit is skipped,
        // and the submit button keeps its layout state until the first edit.
        fun create(username: String, companyID: String = ""): CompanyIDInputFragment
        {
            val fragment = CompanyIDInputFragment()

            Bundle().apply {
                putString(EXTRA_USERNAME, username)
                putString(EXTRA_COMPANYID, companyID)
                fragment.arguments = this
            }

            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu is never called and the help menu item does not
        // appear.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View?
    {
        return inflater.inflate(R.layout.fragment_sso_company_id_input, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)

        // Show toolbar back button
        val toolbar = setActivityToolbar(requireView().findViewById<CenteredTitleToolbar>(R.id.toolbar))
        toolbar?.apply {
            title = getString(R.string.registration_title_sign_in)
            setHomeButtonEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        // Falls back to an empty username when arguments are missing.
        requireView().findViewById<TextView>(R.id.subheader).text =
            getString(R.string.registration_title_welcome_user, arguments?.getString(
                EXTRA_USERNAME, ""))

        requireView().findViewById<AppCompatEditText>(R.id.companyIDInput).apply {
            // The text is set before the watcher is added, so prefilling does not trigger
            // validation here; the explicit check at the end of onViewCreated does that instead.
            setText(arguments?.getString(EXTRA_COMPANYID) ?: "")
            addTextChangedListener(KTextWatcher().apply {
                // s is assumed non-null. Every edit clears any shown error before validating
                // again.
                afterTextChanged { s ->
                    clearError()
                    validateCompanyID(s!!.toString())
                }
            })
            // The keyboard's Done action acts as a submit tap only while the button is enabled.
            // Returning false in every other case leaves the action to default handling.
            setOnEditorActionListener { _, action, _ ->
                when (action)
                {
                    EditorInfo.IME_ACTION_DONE ->
                    {
                        requireView().findViewById<Button>(R.id.submitButton).run {
                            return@setOnEditorActionListener when
                            {
                                isEnabled ->
                                {
                                    performClick()
                                    true
                                }
                                else ->
                                {
                                    false
                                }
                            }
                        }
                    }
                    else ->
                    {
                        return@setOnEditorActionListener false
                    }
                }
            }
        }

        requireView().findViewById<Button>(R.id.submitButton).setOnClickListener {
            // The keyboard is hidden before the callback fires. The ID is read from the field at
            // tap time, so the callback gets whatever text the field currently holds.
            dismissKeyboard()
            callback?.onSubmitCompanyIDClicked(requireView().findViewById<AppCompatEditText>(
                R.id.companyIDInput).text.toString())
        }

        requireView().findViewById<TextView>(R.id.useInviteCodeButton).setOnClickListener {
            callback?.onUseInviteCodeClicked()
        }

        // Checking for a null savedInstanceState limits the automatic submit to first creation, so
        // a restore does not submit again. For example, create(name, "x1") validates "x1", enables
        // the button and clicks it immediately.
        if (savedInstanceState == null
            && !requireView().findViewById<AppCompatEditText>(R.id.companyIDInput).text.isNullOrEmpty())
        {
            validateCompanyID(requireView().findViewById<AppCompatEditText>(R.id.companyIDInput).text.toString())
            requireView().findViewById<Button>(R.id.submitButton).run {
                if (isEnabled)
                {
                    requireView().findViewById<Button>(R.id.submitButton).performClick()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater)
    {
        inflater.inflate(R.menu.menu_registration_help_companyid, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean
    {
        when (item.itemId)
        {
            // The help dialog is shown through the child fragment manager, which ties it to this
            // fragment. Other items return false so other handlers can take them.
            R.id.help_companyID ->
            {
                CompanyIDHelpDialog.create().show(childFragmentManager, null)
                return true
            }
            else ->
            {
                return false
            }
        }
    }

    override fun onAttach(context: Context)
    {
        super.onAttach(context)
        if (context is Callback)
        {
            callback = context
        }
    }

    /**
     * Both error hooks write to the input layout's error text and need the view to exist, because
     * requireView throws otherwise.
     */
    override fun showError(errorMessage: String)
    {
        requireView().findViewById<SecureTextInputLayout>(R.id.companyIDInputLayout).error = errorMessage
    }

    override fun clearError()
    {
        requireView().findViewById<SecureTextInputLayout>(R.id.companyIDInputLayout).error = null
    }

    /**
     * Only emptiness is checked. Any non-empty string, even " ", shows the check mark and enables
     * submit; an empty string removes all compound drawables and disables submit.
     */
    private fun validateCompanyID(companyID: String)
    {
        val hasCompanyID = companyID.isNotEmpty()
        if (hasCompanyID)
        {
            requireView().findViewById<AppCompatEditText>(R.id.companyIDInput).setCompoundDrawablesWithIntrinsicBounds(null, null, validCheckmark, null)
        }
        else if (!hasCompanyID)
        {
            requireView().findViewById<AppCompatEditText>(R.id.companyIDInput).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
        }

        requireView().findViewById<Button>(R.id.submitButton).isEnabled = hasCompanyID
    }
}
