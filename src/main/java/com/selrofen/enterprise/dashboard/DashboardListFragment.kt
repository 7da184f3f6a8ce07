/*
 * Shows one dashboard list, either rooms or direct messages, chosen by a list type passed in the
 * fragment arguments, and follows a presenter/view split. onCreate builds the
 * DashboardListPresenter and the DashboardAdapter once, and onViewCreated wires them to the
 * recycler view, the FAB, the empty state and a data observer that keeps the list at the top when
 * new rows arrive at position 0. The presenter and the adapter run only between onResume and
 * onPause. Through the View interface, the presenter pushes list data and unread counts and asks
 * for dialogs. The host activity supplies the coachmarks helper and the parent presenter in
 * onAttach, and they are cleared in onDetach.
 */
package com.selrofen.enterprise.dashboard

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanbetro.selrofen.SelrofenConvo
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.calling.CallActivity
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.dashboard.adapter.DashboardAdapter
import com.selrofen.enterprise.dashboard.adapter.DashboardHeaderModel
import com.selrofen.enterprise.dashboard.adapter.DashboardHeaderModelClickListener
import com.selrofen.enterprise.dashboard.adapter.DashboardHeaderModelDiffUtil
import com.selrofen.enterprise.dashboard.adapter.SelrofenConvoModel
import com.selrofen.enterprise.dashboard.adapter.SelrofenConvoModelClickListener
import com.selrofen.enterprise.dashboard.adapter.SelrofenConvoModelDiffUtil
import com.selrofen.enterprise.helpers.SmoothScrollLinearLayoutManager
import com.selrofen.enterprise.util.getCallEventId
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper
import com.selrofen.enterprise.views.AdvancedRecyclerView
import kotlinx.android.synthetic.main.fragment_dashboard.*
import timber.log.Timber

/**
 * The fragment passes itself to the adapter and acts as the click listener for both row model
 * types, as well as the recycler view's empty callback.
 */
class DashboardListFragment : BaseFragment(), DashboardListPresenter.View, AdvancedRecyclerView.EmptyCallback,
    SelrofenConvoModelClickListener, DashboardHeaderModelClickListener, UserProfileClickHelper {

    /**
     * Non-null only while attached to a host that implements CoachmarksHelper, which is why the
     * FAB registration uses ?. calls.
     */
    private var coachmarksHelper: CoachmarksHelper? = null

    private lateinit var adapter: DashboardAdapter
    private lateinit var adapterLayoutManager: LinearLayoutManager
    /**
     * Kept so that onDestroyView can unregister the same instance that onViewCreated registered.
     */
    private var adapterDataObserver: RecyclerView.AdapterDataObserver? = null

    /**
     * Taken from the host DashboardListActivity in onAttach and exposed as dashboardPresenter for
     * UserProfileClickHelper.
     */
    private var parentPresenter: DashboardPresenter? = null
    private lateinit var presenter: DashboardListPresenter
    private lateinit var listType: DashboardListPresenter.ListType

    companion object {
        private const val EXTRA_LIST_TYPE = "listType"

        /**
         * The list type travels in the arguments Bundle, so a fragment recreated by the system
         * reads the same type again in onCreate.
         */
        fun newInstance(listType: DashboardListPresenter.ListType) : DashboardListFragment {
            val fragment = DashboardListFragment()
            val args = Bundle()
            args.putSerializable(EXTRA_LIST_TYPE, listType)
            fragment.arguments = args
            return fragment
        }
    }

    //region Lifecycle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A retained instance is kept across configuration changes without calling onCreate again,
        // so the presenter and adapter built below outlive the views, which are rebuilt in
        // onViewCreated.
        retainInstance = true

        // as? gives null both when the argument is missing and when it has another type, so either
        // case throws.
        listType = arguments?.getSerializable(EXTRA_LIST_TYPE) as? DashboardListPresenter.ListType
            ?: throw IllegalArgumentException("Missing listType")

        presenter = DashboardListPresenter(
            context!!,
            listType,
            App.appContext.convoRepository,
            App.appContext.messageRepository,
            App.appContext.secureRoomManager,
            App.appContext.sessionManager
        )
        // typeDiffer maps each row model class to its diff util, because the list mixes header and
        // conversation models.
        adapter = DashboardAdapter(context!!, this, this).apply {
            typeDiffer[DashboardHeaderModel::class.java] = DashboardHeaderModelDiffUtil()
            typeDiffer[SelrofenConvoModel::class.java] = SelrofenConvoModelDiffUtil()
        }


    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new layout manager is made per view, and the data observer reads this field at
        // callback time, so it uses the current one.
        adapterLayoutManager = SmoothScrollLinearLayoutManager(context!!, false)

        welcomeText.text = getString(R.string.dashboard_welcome_to_selrofen, getString(R.string.app_name))

        // As a when expression, this must cover every ListType.
        emptyMessage.text = when(listType){
            DashboardListPresenter.ListType.ROOMS -> getString(R.string.no_conversations_rooms)
            DashboardListPresenter.ListType.DMS -> getString(R.string.no_conversations_direct_messages)
        }
        // Starts hidden; only onViewEmpty and onViewPopulated change it.
        emptyLayout.visibility = View.GONE

        val roomsRecyclerView = roomList as AdvancedRecyclerView

        // On tablets no empty callback is set, so the empty layout stays hidden there.
        if (!isTablet()) {
            roomsRecyclerView.emptyCallback = this
        }

        roomsRecyclerView.setAdapter(adapter)
        roomsRecyclerView.setLayoutManager(adapterLayoutManager)
        roomsRecyclerView.setHasFixedSize(true)

        // Registered after setAdapter. Because the retained adapter outlives the view, each view
        // creation would add another observer if onDestroyView did not remove it.
        adapterDataObserver = createAdapterDataObserver().also { adapter.registerAdapterDataObserver(it) }

        fab.setOnClickListener { presenter.onFABClicked() }

        when (listType) {
            DashboardListPresenter.ListType.ROOMS -> coachmarksHelper?.setRoomFAB(fab)
            DashboardListPresenter.ListType.DMS -> coachmarksHelper?.setConvoFAB(fab)
        }
    }

    override fun onDestroyView() {
        // Unregistered before the view is torn down, and the field is cleared so a later
        // onViewCreated starts fresh.
        adapterDataObserver?.let { adapter.unregisterAdapterDataObserver(it) }
        adapterDataObserver = null
        super.onDestroyView()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // as? leaves these null when the host does not implement or is not the expected type.
        coachmarksHelper = context as? CoachmarksHelper
        parentPresenter = (context as? DashboardListActivity)?.presenter
    }

    override fun onDetach() {
        super.onDetach()
        coachmarksHelper = null
        parentPresenter = null
    }

    override fun onResume() {
        super.onResume()
        // The presenter can call back through View only between attachView here and detachView in
        // onPause.
        adapter.start()
        presenter.attachView(this)
    }

    override fun onPause() {
        super.onPause()
        adapter.stop()
        presenter.detachView()
    }

    //endregion

    //region Properties

    fun setSortMode(sortMode: DashboardListPresenter.SortMode) {
        // Delegates to the presenter; calling this before onCreate hits the uninitialized lateinit
        // presenter and throws.
        presenter.setSortingMode(sortMode)
    }

    fun setUseCompactUI(useCompactUI: Boolean) {
        presenter.setUseCompactUI(useCompactUI)
    }

    //endregion

    //region User Profile Overrides

    override val dashboardPresenter: DashboardPresenter? get() = parentPresenter

    //endregion

    override fun setSelectedConvo(vGroupID: String?) {
        // The selection is held on the adapter by vGroupID, not by position.
        adapter.selectedConvoVGroupID = vGroupID
    }

    //region AdvancedRecyclerView Overrides - EmptyCallback

    override fun onViewEmpty() {
        emptyLayout.visibility = View.VISIBLE
    }

    override fun onViewPopulated() {
        emptyLayout.visibility = View.GONE
    }

    //endregion

    //region SelrofenConvoModelClickListener Overrides

    override fun onSelrofenConvoModelClicked(convo: SelrofenConvoModel) {
        presenter.onConvoClicked(convo)
    }

    override fun onSelrofenConvoModelLongClicked(convo: SelrofenConvoModel) {
        presenter.onConvoLongClicked(convo)
    }

    override fun onCallButtonClicked(convo: SelrofenConvoModel) {
        try {
            // A call is joined only when the last message yields a call event id; otherwise
            // nothing happens. Any exception is only logged.
            convo.lastMessage?.let { lastMessage ->
                val callEventID = lastMessage.getCallEventId()
                callEventID?.let {
                    CallActivity.intentForJoinCall(context!!, convo.vGroupID, it).apply {
                        startActivity(this)
                    }
                }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
    }

    override fun onClearAllUnreadMessagesClicked() {
        presenter.onClearAllMessagesClicked()
    }

    //endregion

    //region DashboardListPresenter.View Overrides

    override fun updateUnreadIndicator(unreadCount: Int) {
        // The count is forwarded only when hosted by DashboardListActivity, with listType mapped
        // through toRoomType.
        if (activity is DashboardListActivity) {
            (activity as DashboardListActivity).updateUnreadIndicator(listType.toRoomType(), unreadCount)
        }
    }

    override fun onDashboardListUpdated(data: List<Any>) {
        // The whole list is handed over. The adapter's diffing produces the insert and move events
        // that the observer below reacts to.
        adapter.setItems(data)
    }

    override fun showConvoOptionsDialog(
        convo: SelrofenConvoModel,
        isOnCall: Boolean,
        canLeave: Boolean,
        canDelete: Boolean
    ) {
        val leaveString = getString(R.string.room_info_leave_room)
        // Private chats get "delete chat" wording; every other room type gets "delete room".
        val deleteString = if (convo.roomType == SelrofenConvo.RoomType.PRIVATE_CHAT) {
            getString(R.string.chat_info_delete_private_chat)
        } else {
            getString(R.string.room_info_delete_room)
        }
        val warningString = getString(R.string.dialog_title_warning)
        val okayString = getString(R.string.dialog_button_ok)
        val cancelString = getString(R.string.dialog_button_cancel)
        val updatePinString = if (convo.pinned) getString(R.string.room_info_unpin) else getString(R.string.room_info_pin)

        // The options vary. Pin or unpin is always first, leave and delete appear only when
        // allowed, and cancel is last. For example, canLeave true and canDelete false gives [Pin,
        // Leave, Cancel].
        val dialogAdapter = ArrayAdapter<String>(context!!, android.R.layout.simple_selectable_list_item)
        dialogAdapter.add(updatePinString)
        if (canLeave) {
            dialogAdapter.add(leaveString)
        }
        if (canDelete) {
            dialogAdapter.add(deleteString)
        }
        dialogAdapter.add(getString(R.string.dialog_button_cancel))

        // The choice is matched by its label, not its index, because the index of each option
        // shifts with canLeave and canDelete. Cancel matches no branch and only dismisses.
        val listener = DialogInterface.OnClickListener { di, i ->
            val item = dialogAdapter.getItem(i)
            when (item) {
                updatePinString -> {
                    presenter.updatePinConvo(convo, !convo.pinned)
                }
                leaveString -> {
                    // OnClick listener for Leave room confirmation
                    var string = getString(R.string.room_are_you_sure_you_want_to_leave)
                    // A disconnect notice is appended when the user is on a call.
                    if (isOnCall) {
                        string += " " + getString(R.string.call_message_disconnect)
                    }
                    // The same listener serves both buttons; only BUTTON_POSITIVE leaves, and both
                    // buttons dismiss.
                    val confirmationListener = DialogInterface.OnClickListener { confirmDi, confirmI ->
                        if (confirmI == DialogInterface.BUTTON_POSITIVE) {
                            presenter.leaveConvo(convo)
                        }
                        confirmDi.dismiss()
                    }

                    showAlert(warningString, string, false,
                        okayString, confirmationListener,
                        cancelString, confirmationListener)
                }
                deleteString -> {
                    // OnClick listener for delete Conversation confirmation
                    var string = if (convo.roomType == SelrofenConvo.RoomType.PRIVATE_CHAT){
                            getString(R.string.room_are_you_sure_you_want_to_delete_private_chat)
                        } else {
                            getString(R.string.room_are_you_sure_you_want_to_delete)
                        }
                    if (isOnCall) {
                        string += " " + getString(R.string.call_message_disconnect)
                    }

                    val confirmationListener = DialogInterface.OnClickListener { confirmDi, confirmI ->
                        if (confirmI == DialogInterface.BUTTON_POSITIVE) {
                            presenter.deleteConvo(convo)
                        }
                        confirmDi.dismiss()
                    }

                    showAlert(warningString, string, false,
                        okayString, confirmationListener,
                        cancelString, confirmationListener)
                }
            }
            // The options dialog closes after any choice, leaving a confirmation alert, if one was
            // shown, on its own.
            di.dismiss()
        }

        val builder = AlertDialog.Builder(context!!)
        builder.setTitle(convo.title)
        builder.setAdapter(dialogAdapter, listener)
        val dialog = builder.create()

        dialog.show()
    }

    override fun showClearAllConfirmation() {
        val title = getString(R.string.dialog_title_clear_all_messages)
        val message = getString(R.string.dialog_message_clear_all_messages)
        // Cancel has an empty listener; only continue marks all conversations read.
        showAlertDialog(title, message, false,
            getString(R.string.dialog_button_continue),
            DialogInterface.OnClickListener { dialog, which -> presenter.markAllConvosRead() },
            getString(R.string.dialog_button_cancel),
            DialogInterface.OnClickListener { dialog, which -> })
    }

    //endregion

    //region Misc private methods

    private fun createAdapterDataObserver(): RecyclerView.AdapterDataObserver {
        return object : RecyclerView.AdapterDataObserver() {
            /* Scroll the recyclerview to top after items are inserted or moved
                * if we are currently at top of recycler view */
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) {
                super.onItemRangeMoved(fromPosition, toPosition, itemCount)
                // Scrolls only when the move lands at the top and the user already sees the first
                // row. For example, with first visible 0, a move from 5 to 0 scrolls to reveal it;
                // with first visible 3, the position is left alone.
                if (toPosition == 0 && adapterLayoutManager.findFirstVisibleItemPosition() == 0) {
                    // requireActivity throws if the fragment is detached when the callback fires.
                    requireActivity().runOnUiThread{
                        adapterLayoutManager.scrollToPosition(0)
                    }
                }
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                super.onItemRangeInserted(positionStart, itemCount)
                // Same rule for inserts: an insert at 0 while row 0 is visible scrolls up, so new
                // rows are shown instead of being pushed above the viewport.
                if (positionStart == 0 && adapterLayoutManager.findFirstVisibleItemPosition() == 0) {
                    requireActivity().runOnUiThread{
                        adapterLayoutManager.scrollToPosition(0)
                    }
                }
            }
        }
    }

    //endregion
}
