/*
 * Shows the history of control events for one conversation, with a toolbar filter and an
 * empty-state panel. newInstance packs a group id and an optional message id into the arguments.
 * onViewCreated reads them, looks up the conversation, and builds the presenter, adapter and list.
 * onStart subscribes to the event bus, attaches the presenter, starts the adapter and requests a
 * refresh, and onStop undoes the first three steps. The presenter sends results back through
 * setRoomHistoryItems, and the list reports empty or populated, at which point a pending message
 * id is scrolled to once. Secure room events for the same group either close the activity or
 * refresh the history.
 */
package com.selrofen.enterprise.chat.rooms

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.messaging.SecureRoomManager
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionFragment
import com.selrofen.enterprise.dialog.SmartOptionDialogBuilder
import com.selrofen.enterprise.helpers.SmoothScrollLinearLayoutManager
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.views.AdvancedRecyclerView
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.bundleOf
import timber.log.Timber

class RoomHistoryFragment : ValidSessionFragment(), RoomHistoryPresenter.RoomHistoryView, AdvancedRecyclerView.EmptyCallback {

    companion object {
        fun newInstance(
                vGroupId: String,
                messageId: String? = null
        ) = RoomHistoryFragment().apply {
            // These keys must match the ones read in onViewCreated; messageId may be null, and
            // then no message is scrolled to.
            arguments = bundleOf("vGroupID" to vGroupId, "messageID" to messageId)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_room_history, container, false)
    }

    private lateinit var vGroupID : String
    private var messageID : String? = null
    private lateinit var presenter : RoomHistoryPresenter
    private lateinit var convo : SelrofenConvoInterface
    private lateinit var adapter : RoomHistoryAdapter
    /**
     * Lazy because context is only available after attach; its first use is when the list is wired
     * in onViewCreated.
     */
    private val layoutManager : LinearLayoutManager by lazy {
        SmoothScrollLinearLayoutManager(context!!, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Throws when the argument is missing, so the fragment must be built through newInstance.
        vGroupID = arguments?.getString("vGroupID", null) ?:
                throw IllegalArgumentException("Must provide valid vGroupID")
        messageID = arguments?.getString("messageID", null)

        presenter = RoomHistoryPresenter(App.appContext.messageRepository)

        // The conversation must already be in the repository when the view is created; otherwise
        // this throws.
        convo = App.appContext.convoRepository[vGroupID] ?:
                throw IllegalArgumentException("Convo must not be null")

        adapter = RoomHistoryAdapter(context!!, convo.roomType, messageID)

        setupToolbar()

        requireView().findViewById<AdvancedRecyclerView>(R.id.roomHistoryList).apply {
            adapter = this@RoomHistoryFragment.adapter
            layoutManager = this@RoomHistoryFragment.layoutManager
            emptyCallback = this@RoomHistoryFragment
        }

        requireView().findViewById<Button>(R.id.roomHistoryEmptyButton).setOnClickListener {
            refreshRoomHistory()
        }
    }

    /**
     * The presenter is attached before the refresh so the refresh result has a view to reach.
     */
    override fun onStart() {
        super.onStart()
        App.subscribe(this)
        presenter.attachView(this)
        adapter.start()

        refreshRoomHistory()
    }

    /**
     * Unsubscribing here stops bus events from calling requireView or requireActivity while the
     * fragment is stopped.
     */
    override fun onStop() {
        super.onStop()
        App.unsubscribe(this)
        presenter.detachView()
        adapter.stop()
    }

    private fun setupToolbar() {

        if(convo.isGroupConversation())
            requireView().findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.title_group_history)
        else
            requireView().findViewById<Toolbar>(R.id.toolbar).setTitle(R.string.title_room_history)

        requireView().findViewById<Toolbar>(R.id.toolbar).let {
            ViewUtil.setupToolbarBack(it, activity)
        }

        refreshToolbarMenu()
    }

    private fun refreshToolbarMenu() {
        // The menu is cleared before inflating, so calling this again does not add duplicate
        // items.
        requireView().findViewById<Toolbar>(R.id.toolbar)?.apply {
            menu?.clear()
            inflateMenu(R.menu.menu_room_history)
            setOnMenuItemClickListener {
                onMenuItemClicked(it)
            }
            menu.findItem(R.id.filter_item).let {
                val icon = it.icon
                // Mutating first means the tint applies only to this drawable instance, not to the
                // shared copy other users of the icon get.
                icon.mutate()
                icon.setColorFilter(ViewUtil.getAttributeColor(context, R.attr.header_p2), PorterDuff.Mode.SRC_ATOP)
            }
        }
    }

    /**
     * Only the home item reports the click as consumed; the filter item opens its dialog but still
     * returns false.
     */
    private fun onMenuItemClicked(item: MenuItem): Boolean {
        when(item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.filter_item -> {
                showFilterOptions()
            }
        }
        return false
    }

    private fun refreshRoomHistory() {
        // Only the view changes are posted to the UI thread; the presenter request runs on the
        // calling thread.
        requireActivity().runOnUiThread {
            addLoadingItem()
            dismissProgressDialog()
        }

        presenter.refreshRoomHistory(vGroupID)
    }

    /**
     * Presenter callback: it hides the spinner and then replaces the adapter contents.
     */
    override fun setRoomHistoryItems(roomHistoryItems: List<RoomHistoryControlModel>) {
        removeLoadingItem()
        adapter.setItems(roomHistoryItems)
    }

    override fun onViewEmpty() {
        requireView().findViewById<ImageView>(R.id.roomHistoryEmptyIcon).setVisible(true)
        requireView().findViewById<TextView>(R.id.roomHistoryEmptyTitle).setVisible(true)
        requireView().findViewById<TextView>(R.id.roomHistoryEmptyMessage).setVisible(true)
        requireView().findViewById<Button>(R.id.roomHistoryEmptyButton).setVisible(true)
    }

    override fun onViewPopulated() {
        requireView().findViewById<ImageView>(R.id.roomHistoryEmptyIcon).setVisible(false)
        requireView().findViewById<TextView>(R.id.roomHistoryEmptyTitle).setVisible(false)
        requireView().findViewById<TextView>(R.id.roomHistoryEmptyMessage).setVisible(false)
        requireView().findViewById<Button>(R.id.roomHistoryEmptyButton).setVisible(false)

        // The pending id is cleared only after a successful scroll, so each later populate retries
        // until the message is present, and once it has been found, refreshes no longer jump back
        // to it.
        if(!messageID.isNullOrEmpty()) {
            if(scrollToSelectedControlMessage { it.controlMessage.srvMsgID == messageID })
                messageID = null
        }
    }

    /**
     * Walks the adapter data from the end, so the last matching control item wins, and items of
     * other types are skipped. Example: with 5 items and a match at index 3, previous() returns
     * index 3, after which nextIndex() is 3, so msgIndex is 3. The method returns false when
     * nothing matches.
     */
    private fun scrollToSelectedControlMessage(target: (RoomHistoryControlModel) -> Boolean) : Boolean {
        var msgIndex = -1

        val iterator = adapter.data.listIterator(adapter.data.size)

        while(iterator.hasPrevious()) {
            val item = iterator.previous()
            if(item is RoomHistoryControlModel) {
                if(target.invoke(item)) {
                    msgIndex = iterator.nextIndex()
                    break
                }
            }
        }

        if(msgIndex < 0) {
            Timber.d("Room History Control Message not found")
            return false
        }
        Timber.i("Scrolling to position $msgIndex")
        // An offset of half the layout height places the item's top at the vertical middle of the
        // list.
        layoutManager.scrollToPositionWithOffset(msgIndex, layoutManager.height / 2)
        return true
    }

    override fun handleRefreshError() {
        Timber.d("Error during room history refresh")
    }

    private fun addLoadingItem() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
    }

    /**
     * INVISIBLE hides the spinner but keeps its layout space.
     */
    override fun removeLoadingItem() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.INVISIBLE
    }

    private fun showFilterOptions() {
        // The dialog is anchored to the filter item's view found in the activity; if that view or
        // the context is missing, nothing is shown.
        activity?.findViewById<View>(R.id.filter_item)?.let { view ->
            if (context != null) {
                SmartOptionDialogBuilder().apply {
                    addTitle(getString(R.string.room_history_filter_by))
                    // Each option is marked selected when it matches the presenter's current
                    // filter. The "all" option goes straight to the presenter, so unlike
                    // refreshRoomHistory it does not show the spinner.
                    addSimpleOption(
                            R.drawable.room_history_all,
                            R.string.room_history_all,
                            presenter.currentFilterType == RoomHistoryPresenter.FilterType.ALL
                    ) {
                        presenter.refreshRoomHistory(vGroupID)
                    }
                    addSimpleOption(
                            R.drawable.new_room,
                            R.string.room_history_members,
                            presenter.currentFilterType == RoomHistoryPresenter.FilterType.MEMBERS
                    ) {
                        presenter.filterMembersRoomHistory(vGroupID)
                    }
                    addSimpleOption(
                            R.drawable.cog,
                            R.string.room_history_settings,
                            presenter.currentFilterType == RoomHistoryPresenter.FilterType.SETTINGS
                    ) {
                        presenter.filterSettingsRoomHistory(vGroupID)
                    }
                    addSimpleOption(
                            R.drawable.saved_item,
                            R.string.room_history_saved_items,
                            presenter.currentFilterType == RoomHistoryPresenter.FilterType.SAVED_ITEM
                    ) {
                        presenter.filterSavedItemsRoomHistory(vGroupID)
                    }
                    show(context!!, view)
                }
            }
        }
    }

    // =======================
    // Secure room handler
    // =======================

    @Subscribe
    fun handleSecureRoomManagerEvent(event : SecureRoomManager.Event) {
        // Events without a room operation are ignored. Inside apply, the bare vGroupID is the
        // operation's own id and is compared with this fragment's id.
        event.roomOperation?.apply {
            if(vGroupID != this@RoomHistoryFragment.vGroupID)
                return
            Timber.i("Received secure room event")
            // Handling is posted to the UI thread, and operations that did not succeed do nothing.
            requireActivity().runOnUiThread {
                if(success) {
                    when(operation) {
                        SecureRoomManager.Operation.DELETE_ROOM -> activity?.finish()
                        SecureRoomManager.Operation.CHANGE_PROPERTIES -> refreshRoomHistory()
                        SecureRoomManager.Operation.CHANGE_ROLES -> refreshRoomHistory()
                        SecureRoomManager.Operation.CHANGE_MEMBERSHIP -> refreshRoomHistory()
                        // When the sender of a leave message is the current user, the screen
                        // closes; when another member left, the history is reloaded.
                        SecureRoomManager.Operation.LEAVE_ROOM -> {
                            if (event.message.sender.isSelf()) {
                                activity?.finish()
                            } else {
                                refreshRoomHistory()
                            }
                        }
                        else -> {
                        }
                    }
                }
            }
        }
    }
}
