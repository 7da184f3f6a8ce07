/*
 * Shows a searchable list of users for a mode read from the fragment arguments; the only factory
 * here builds it for message upload errors. onViewCreated resolves the mode, connects the
 * RecyclerView to a ViewAllUserAdapter, sets up the toolbar and search, and builds the presenter
 * from the arguments and the app's repositories. onStart attaches the fragment as the presenter's
 * view and starts the adapter, and onStop undoes both. The presenter pushes State objects back
 * through updateState, which sets the toolbar title, the progress bar visibility and the list
 * items. Search text changes go to submitQuery.
 */
package com.selrofen.enterprise.viewall

import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.widget.ContentLoadingProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper
import com.selrofen.enterprise.util.setVisible
import com.selrofen.proto.MessageProto
import timber.log.Timber

import org.jetbrains.anko.bundleOf

class ViewAllUserFragment : BaseFragment(), ViewAllUserPresenter.View, UserProfileClickHelper {

    private lateinit var presenter: ViewAllUserPresenter
    private lateinit var viewAllUserAdapter: ViewAllUserAdapter
    private lateinit var mode: ViewAllUserPresenter.ViewAllUserMode

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_view_all_user, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A missing argument bundle and a missing key both fall back to -1, which matches no
        // ordinal, so the next line throws.
        val modeInt = arguments?.getInt(ARG_MODE, -1) ?: -1
        // The mode is stored as an enum ordinal, so 0 resolves to the first declared
        // ViewAllUserMode. Reordering that enum changes what stored ordinals mean.
        mode = ViewAllUserPresenter.ViewAllUserMode.values().firstOrNull { it.ordinal == modeInt }
            ?: throw RuntimeException("Using an invalid mode for ${ViewAllUserFragment::class.simpleName}")
        // The fragment itself is passed as the UserProfileClickHelper that the rows use.
        viewAllUserAdapter = ViewAllUserAdapter(view.context, this)
        view.findViewById<RecyclerView>(R.id.userList).let {
            it.layoutManager = LinearLayoutManager(it.context)
            it.adapter = viewAllUserAdapter
        }
        // The search listeners installed here read presenter only when the user interacts, by
        // which time it has been assigned below.
        setupToolbar()
        val app = App.getAppContext()
        // The whole argument bundle is passed, so mode-specific keys such as MessageId and
        // ErrorCode reach the presenter.
        presenter = ViewAllUserPresenter(
            view.context,
            mode,
            requireArguments(),
            app.sessionManager,
            app.messageRepository,
            app.convoRepository
        )
    }

    private fun setupToolbar() {
        requireView().findViewById<Toolbar>(R.id.toolbar).let {
            ViewUtil.setupToolbarBack(it, requireActivity())
        }

        requireView().findViewById<Toolbar>(R.id.toolbar).let {
            it.inflateMenu(R.menu.menu_view_all_user)
            // If the menu has no search item, search is not set up.
            it.menu.findItem(R.id.item_search_users)?.let { searchMenuItem ->
                initializeSearch(searchMenuItem)
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // The isInitialized checks skip these calls if onViewCreated has not assigned the fields.
        if (this::presenter.isInitialized) {
            presenter.attachView(this)
        }

        if (this::viewAllUserAdapter.isInitialized) {
            viewAllUserAdapter.start()
        }
    }

    /**
     * Detaching before super.onStop reverses the order used in onStart.
     */
    override fun onStop() {
        if (this::presenter.isInitialized) {
            presenter.detachView()
        }

        if (this::viewAllUserAdapter.isInitialized) {
            viewAllUserAdapter.stop()
        }
        super.onStop()
    }

    /**
     * Uses requireView and viewAllUserAdapter, so it expects the view to exist and onViewCreated
     * to have run.
     */
    override fun updateState(state: ViewAllUserPresenter.State) {
        requireView().findViewById<Toolbar>(R.id.toolbar).let {
            it.title = state.title
        }
        requireView().findViewById<ContentLoadingProgressBar>(R.id.progressBar).let {
            it.setVisible(state.showProgressBar)
        }
        // The adapter chooses a row type for each item through getViewType.
        viewAllUserAdapter.setItems(state.items)
    }

    /**
     * Leaves the screen through the activity's back handling, and does nothing if the fragment has
     * no activity.
     */
    override fun finish() {
        activity?.onBackPressed()
    }

    private fun initializeSearch(menuItem: MenuItem) {
        val toolbarTitleColor = ViewUtil.getAttributeColor(requireContext(), R.attr.header_p2)
        // The drawable is mutated first so the tint does not spread to other users of the same
        // drawable.
        menuItem.icon?.let { icon ->
            icon.mutate()
            icon.colorFilter =
                PorterDuffColorFilter(toolbarTitleColor, PorterDuff.Mode.SRC_ATOP)
        }
        // Expanding and collapsing the search both reset the query to empty, which clears any
        // filter.
        menuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem?): Boolean {
                presenter.submitQuery("")
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem?): Boolean {
                presenter.submitQuery("")
                return true
            }
        })
        val searchView = menuItem.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves the SearchView's default submit handling in place after focus
            // is cleared. Filtering already happens on each keystroke below.
            override fun onQueryTextSubmit(query: String): Boolean {
                searchView.clearFocus()
                return false
            }

            // Each change submits the full current text, so results follow typing.
            override fun onQueryTextChange(query: String): Boolean {
                Timber.d("Querying for $query")
                presenter.submitQuery(query)
                return true
            }
        })
    }

    companion object {
        private const val ARG_MODE = "MODE"

        /**
         * Builds a fragment in MESSAGE_UPLOAD_ERROR mode. The error code is stored as its enum
         * ordinal, so reading it back relies on the same enum order.
         */
        fun newMessageErrorInstance(
            messageId: Int,
            inboxMessage: Boolean,
            errorCode: MessageProto.MessageBody.UploadError.ErrorCode
        ): ViewAllUserFragment {
            val fragment = ViewAllUserFragment()
            bundleOf(
                ARG_MODE to ViewAllUserPresenter.ViewAllUserMode.MESSAGE_UPLOAD_ERROR.ordinal,
                "MessageId" to messageId,
                "MessageInbox" to inboxMessage,
                "ErrorCode" to errorCode.ordinal
            ).also { fragment.arguments = it }
            return fragment
        }
    }
}
