/*
 * Shows the participants of a call in a searchable list, lets permitted users mute them, and shows
 * a one-time coachmark on the mute-all button. The host activity pushes each call state through
 * updateCallerList, which caches it, sets the title and the mute-all visibility, and hands the
 * filtered callers to the adapter. Search text changes re-filter that cached state without a new
 * update. Mute requests from rows or from the mute-all button go to the host through Callback, and
 * rows are checked against the cached state first.
 */
package com.selrofen.enterprise.calling

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionFragment
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.helpers.SmoothScrollLinearLayoutManager
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.visible
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkDialog
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkItem
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkListener
import java.lang.ref.WeakReference
import timber.log.Timber

/**
 * Fragment which shows the list of callers in a given call.
 */
class CallerListFragment : ValidSessionFragment(), CallerClickListener, CoachmarksHelper {

    /**
     * Set by the host; on tablets it decides whether coachmarks may be shown at all.
     */
    private var isNavDrawerOpen: Boolean = false

    /**
     * Created on first access, which happens in onViewCreated or onStart, so it needs an attached
     * context.
     */
    private val callerAdapter by lazy {
        CallerListAdapter(requireContext(), this).apply {
            // Register the diff callback used for Caller items
            typeDiffer[Caller::class.java] = CallerDiffUtil()
        }
    }

    private val closeIcon: Drawable by lazy {
        ViewUtil.getDrawable(requireActivity(), R.drawable.ic_close_white_24dp,
                ViewUtil.getAttributeColor(requireContext(), R.attr.primary_1), true)
    }

    /**
     * Stays null unless the host context implements Callback; close and mute clicks are then
     * ignored.
     */
    private var callback : Callback? = null
    /**
     * Empty means no filtering, because every name contains the empty string.
     */
    private var searchQuery = ""
    /**
     * Null until the first updateCallerList call; until then search changes leave the list
     * unchanged.
     */
    private var lastSeenState: CallActivity.CallUIUpdate? = null

    interface Callback {
        fun onCallerListCloseClicked()
        fun onCallerMuteClicked(userID: String, mute: Boolean)
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_caller_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)

        toolbar.setTitle(getString(R.string.caller_list_participants_title_single))
        toolbar.navigationIcon = closeIcon

        toolbar.inflateMenu(R.menu.menu_caller_list)
        toolbar.setNavigationOnClickListener {
            callback?.onCallerListCloseClicked()
        }

        toolbar.menu.findItem(R.id.item_search_callers)?.let { search ->
            initializeSearch(search)
        }

        val muteAllButton = requireView().findViewById<Button>(R.id.muteAllButton)
        muteAllButton.setOnClickListener {
            // The userID "all" asks the host to mute every participant.
            callback?.onCallerMuteClicked("all", true)
        }

        val recyclerCallList = requireView().findViewById<RecyclerView>(R.id.callerList)
        recyclerCallList.adapter = callerAdapter
        recyclerCallList.layoutManager = SmoothScrollLinearLayoutManager(recyclerCallList.context, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A host that is not a Callback is accepted silently rather than rejected.
        if (context is Callback) {
            callback = context
        }
    }

    override fun onStart() {
        super.onStart()
        // Adapter start and stop are tied to this fragment's visible lifecycle.
        callerAdapter.start()
    }

    override fun onStop() {
        super.onStop()
        callerAdapter.stop()
    }

    private fun initializeSearch(menuItem: MenuItem) {
        val searchIconColor = ViewUtil.getAttributeColor(requireContext(), R.attr.header_p2)
        // mutate() gives this item its own drawable state, so the tint does not reach other users
        // of the same icon resource.
        menuItem.icon?.mutate()?.colorFilter = PorterDuffColorFilter(searchIconColor, PorterDuff.Mode.SRC_ATOP)

        menuItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                // Opening or closing search clears the query, so the full cached list shows again.
                searchQuery = ""
                refreshList()
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                searchQuery = ""
                refreshList()
                return true
            }
        })

        val searchView = menuItem.actionView as SearchView
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean {
                searchView.clearFocus()
                // Filtering already happened on each text change; submit only hides the keyboard.
                return false
            }

            override fun onQueryTextChange(query: String): Boolean {
                Timber.d("Querying for $query")
                searchQuery = query
                refreshList()
                return true
            }
        })
    }

    /**
     * Uses requireView, so it must only be called between onViewCreated and onDestroyView.
     */
    fun updateCallerList(state: CallActivity.CallUIUpdate) {
        lastSeenState = state

        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        toolbar.title = getString(R.string.caller_list_participants_title_multiple, state.callers.size)

        val muteAllButton = requireView().findViewById<Button>(R.id.muteAllButton)
        // Mute-all is shown only in a group conversation and only when the local user started the
        // call.
        muteAllButton.visible = !state.convo.isPrivateChat && (state.state.initiator == state.state.userID)

        callerAdapter.setItems(state.callers.filter {
            filterCaller(it)
        })

        if (PreferenceUtil.shouldShowCoachmarks(requireContext(), R.string.pref_key_caller_list_coachmarks)) {
            val list = requireView().findViewById<RecyclerView>(R.id.callerList)
            // The delay lets the list and button lay out first; startCoachMarks checks all
            // conditions again when it runs.
            list.postDelayed({ startCoachMarks() }, 800)
        }
    }

    fun setIsNavDrawerOpen(isNavDrawerOpen: Boolean) {
        this.isNavDrawerOpen = isNavDrawerOpen
    }

    private fun filterCaller(caller: Caller): Boolean {
        // Case-insensitive substring match: a query of "an" keeps "Dana" and "ANN" but drops
        // "Bob".
        return caller.primaryName.contains(searchQuery, ignoreCase = true)
    }

    private fun refreshList() {
        lastSeenState?.callers?.let { callers ->
            callerAdapter.setItems(callers.filter {
                filterCaller(it)
            })
        }
    }

    /**
     * A group-call initiator may mute anyone, and anyone may mute their own row; other clicks are
     * dropped, as is any click before the first state arrives.
     */
    override fun onCallerMuteClicked(caller: Caller, mute: Boolean) {
        lastSeenState?.apply {
            val isPrivate = convo.isPrivateChat
            val isInititor = state.initiator == state.userID
            val wasCaller = caller.userID == state.userID

            if ((!isPrivate && isInititor) || (wasCaller)) {
                callback?.onCallerMuteClicked(caller.userID, mute)
            }
        }
    }

    override fun startCoachMarks() {
        // On tablets coachmarks show only while the navigation drawer is open.
        if (isTablet && !isNavDrawerOpen) {
            return
        }

        if (!isVisible || !PreferenceUtil.shouldShowCoachmarks(requireContext(), R.string.pref_key_caller_list_coachmarks)) {
            return
        }

        val muteAllButton = requireView().findViewById<Button>(R.id.muteAllButton)
        // The coachmark points at this button, so nothing is shown while it is hidden, and the
        // preference stays set so a later update can try again.
        if (!muteAllButton.visible) { return }

        // Cleared before the dialog opens, so the coachmark appears at most once even if the
        // dialog is dismissed.
        PreferenceUtil.setShouldShowCoachMarks(requireContext(), R.string.pref_key_caller_list_coachmarks, false)

        val coachMarks = listOf(
                SelrofenCoachmarkItem.DirectItem(
                        WeakReference(requireView().findViewById<Button>(R.id.muteAllButton)),
                        getString(R.string.coachmarks_mute_participants_title),
                        getString(R.string.coachmarks_mute_participants_message),
                        ViewUtil.getAttributeColor(requireContext(), R.attr.primary_7),
                        false,
                        SelrofenCoachmarkItem.ArrowDirection.LEFT_OR_RIGHT
                )
        )
        val coachMarkDialog = SelrofenCoachmarkDialog(coachMarks)
        coachMarkDialog.listener = object : SelrofenCoachmarkListener {
            override fun onSkipPressed() {
                super.onSkipPressed()
                skipCoachMarks()
            }
        }
        coachMarkDialog.show(childFragmentManager, SelrofenCoachmarkDialog::class.java.simpleName)
    }

    override fun skipCoachMarks() {
        // Skipping also clears the preference, then explains to the user that the tips were
        // skipped.
        PreferenceUtil.setShouldShowCoachMarks(requireContext(), R.string.pref_key_caller_list_coachmarks, false)
        showAlert(getString(R.string.coachmarks_skip_title), getString(R.string.coachmarks_skip_message))
    }
}
