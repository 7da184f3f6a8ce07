/*
 * Shows a secure room's members in a RecyclerView, either as an embedded preview with the app bar
 * hidden or as a full-screen list with a toolbar, search and delete actions. The presenter comes
 * from a dependency module built in onViewCreated. It reloads members on every resume and hands
 * them back through refreshList, which fills the adapter, starts profile refreshes and rebuilds
 * the toolbar menu. Long-press options and adapter callbacks pass role changes and removals to the
 * presenter behind a progress dialog, and results return through onSecureRoomServiceEvent or
 * onUploadMessageServiceEventFailed, which alert or navigate and then refresh. The presenter must
 * be injected before onStart attaches the view, and onStop detaches it.
 */
package com.selrofen.enterprise.chat.rooms

import android.animation.LayoutTransition
import android.content.ClipData
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.SecureRoomManager.Operation
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.selrofen.SelrofenConvoUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.chat.ConversationPresenter
import com.selrofen.enterprise.di.SecureRoomMemberListModule
import com.selrofen.enterprise.dialog.SmartOptionDialogBuilder
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper
import com.selrofen.networking.requests.RefreshUserProfileService

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

import kotlinx.android.synthetic.main.fragment_room_members_list.view.*

import org.jetbrains.anko.clipboardManager

/**
 * Serves as the presenter's view, the profile-open handler and the room-info listener;
 * onViewCreated hands this same instance to the adapter twice.
 */
class SecureRoomMembersListFragment : BaseFragment(), UserProfileClickHelper, SecureRoomMembersListPresenter.View,
        UserProfileDialogFragment.UserProfileHandler,
        SecureRoomInfoFragment.SecureRoomInfoListener {
    /**
     * Assigned only by injectDependencies from onViewCreated, so onStart, onResume and the menu
     * callbacks must not run before the view exists.
     */
    private lateinit var presenter: SecureRoomMembersListPresenter
    /**
     * Read from the arguments in onViewCreated; it also decides whether onSecureRoomServiceEvent
     * dismisses the progress dialog.
     */
    private var viewAllMembersMode = false
    /**
     * Null until onViewCreated; most callers use safe calls, but the delete-visibility checks
     * dereference it with !!.
     */
    private var secureRoomMembersListAdapter: SecureRoomMembersListAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the full-screen list asks for a toolbar menu; the embedded preview gets none.
        if (arguments != null && arguments!!.getBoolean(EXTRA_VIEW_ALL_MODE)) {
            hasToolbarMenu = true
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflating with a null parent discards any layout params declared on the layout's root
        // view.
        return inflater.inflate(R.layout.fragment_room_members_list, null, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both the arguments bundle and the "vGroupID" string are required; if either is absent,
        // !! throws.
        val args = arguments!!
        val vGroupID = args.getString("vGroupID")!!
        viewAllMembersMode = args.getBoolean(EXTRA_VIEW_ALL_MODE)
        val moderatorsMode = args.getBoolean(EXTRA_MODERATORS_MODE)

        injectDependencies(viewAllMembersMode, vGroupID)
        setupToolbar(viewAllMembersMode, moderatorsMode)

        val adapter = SecureRoomMembersListAdapter(context!!, this, this, moderatorsMode)
        secureRoomMembersListAdapter = adapter
        // The list takes no focus and does not join nested scrolling, so in preview mode it stays
        // inert inside the host screen.
        requireView().membersList.apply {
            isFocusable = false
            setHasFixedSize(true)
            isNestedScrollingEnabled = false
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            this.adapter = adapter
        }

        if (viewAllMembersMode) {
            requireView().membersList.layoutParams = requireView().membersList.layoutParams.apply {
                width = 0
                height = 0
            }
        }
    }

    private fun injectDependencies(viewAllMode: Boolean, vGroupID: String) {
        // 0 shows every member, otherwise the list is limited to 10
        val displayedMemberCount = if (viewAllMode) 0 else SecureRoomInfoFragment.ROOM_MEMBERS_PREVIEW_SIZE
        // Builds a child graph from the app context plus a module sized by displayedMemberCount;
        // for example, view-all mode passes 0, and the graph's memberInfoPresenter becomes this
        // fragment's presenter.
        App.appContext
                .plus(
                        SecureRoomMemberListModule
                                .create(App.appContext, displayedMemberCount, vGroupID))
                .apply {
                    presenter = memberInfoPresenter
                }
    }

    private fun setupToolbar(viewAllMode: Boolean, moderatorsMode: Boolean) {
        // The toolbar is looked up with a safe call; the title depends only on moderatorsMode, so
        // a preview also gets one even though its app bar is hidden below.
        requireView().toolbar?.apply {
            title = if (moderatorsMode) {
                getString(R.string.room_all_moderators_title)
            } else {
                getString(R.string.room_all_members_title)
            }
            ViewUtil.setupToolbarBack(this, activity)
        }

        if (!viewAllMode) {
            requireView().appbar.visibility = View.GONE
        }
    }

    override fun onCreateToolbarOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateToolbarOptionsMenu(menu, menuInflater)
        menuInflater.inflate(R.menu.menu_members_list, menu)
    }

    override fun onPrepareToolbarOptionsMenu(menu: Menu) {
        super.onPrepareToolbarOptionsMenu(menu)
        val convoRepository = App.appContext.convoRepository
        // If the repository has no convo for this vGroupID, selfUser stays null and the delete
        // item is hidden.
        val convo = convoRepository[presenter.vGroupID]
        val selfUser = convo?.selfUser
        val searchItem = menu.findItem(R.id.menu_search)
        val deleteItem = menu.findItem(R.id.menu_delete)

        // mutate() gives this menu its own drawable copy, so the tint does not leak into other
        // users of the same icon resource.
        searchItem?.icon?.let {
            it.mutate()
            it.setColorFilter(ViewUtil.getAttributeColor(requireContext(), R.attr.header_p2), PorterDuff.Mode.SRC_ATOP)
        }

        searchItem?.let { menuItem ->
            val searchView = menuItem.actionView as SearchView
            // The menu resource must contain menu_delete whenever it contains menu_search, because
            // the delete item is dereferenced with !!.
            initializeSearch(menuItem, searchView, deleteItem!!, selfUser)
        }

        deleteItem?.icon?.let {
            it.mutate()
            it.setColorFilter(ViewUtil.getAttributeColor(requireContext(), R.attr.header_p2), PorterDuff.Mode.SRC_ATOP)
        }

        deleteItem?.let {
            // Delete shows only when the current user is a master and the list holds at least one
            // row; a master looking at an empty list sees no delete item.
            it.setVisible(selfUser != null && selfUser.isMaster &&
                    secureRoomMembersListAdapter!!.itemCount > 0)
        }
    }

    override fun onToolbarOptionsItemSelected(menuItem: MenuItem): Boolean {
        // Home pops the back stack and consumes the event; delete only switches the adapter into
        // delete mode and then falls through to the superclass result.
        when (menuItem.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            R.id.menu_delete -> {
                secureRoomMembersListAdapter?.setDeleteMode(true)
            }
        }
        return super.onToolbarOptionsItemSelected(menuItem)
    }

    override fun onBackPressed(): Boolean {
        // The keyboard is dismissed before the pop so it does not stay open over the previous
        // screen.
        dismissKeyboard()

        activity?.supportFragmentManager?.popBackStack()

        return super.onBackPressed()
    }

    private fun initializeSearch(searchItem: MenuItem, searchView: SearchView, deleteItem: MenuItem, selfUser: SelrofenConvoUser?) {
        // Expanding the search hides delete. Collapsing applies the same visibility rule as
        // onPrepareToolbarOptionsMenu and clears the search term, so the full list returns.
        searchItem.setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
            override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                deleteItem.isVisible = false
                return true
            }

            override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                deleteItem.isVisible = selfUser != null &&
                        selfUser.isMaster && secureRoomMembersListAdapter!!.itemCount > 0
                secureRoomMembersListAdapter?.searchTerm = ""
                return true
            }
        })

        // Animate layout changes of the search bar
        (searchView.findViewById<View>(R.id.search_bar) as? LinearLayout)
                ?.layoutTransition = LayoutTransition()
        // Removes the SearchView's default width cap so the expanded field can span the toolbar.
        searchView.maxWidth = Int.MAX_VALUE

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Submitting only drops focus; filtering already happened on each text change, and
            // returning false leaves default handling in place.
            override fun onQueryTextSubmit(s: String?): Boolean {
                searchView.clearFocus()
                return false
            }

            override fun onQueryTextChange(newText: String?): Boolean {
                onQueryChange(newText)
                return false
            }
        })
    }

    /**
     * A null query is ignored, while an empty string is passed on and clears the filter.
     */
    private fun onQueryChange(newText: String?) {
        if (newText != null) {
            secureRoomMembersListAdapter?.searchTerm = newText
        }
    }

    override fun onStart() {
        super.onStart()
        // Each profile-refresh event carries a server ID hash, which goes to the adapter on the
        // main thread so only that user's row updates; the subscription is kept in activeUIBag.
        activeUIBag.add(
                RefreshUserProfileService.userProfileEvents()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe { serverIDHash ->
                            secureRoomMembersListAdapter?.notifyUserUpdated(serverIDHash)
                        })
        // Attached after the subscription and paired with detachView in onStop, so presenter
        // callbacks arrive only while the fragment is started.
        presenter.attachView(this)
    }

    override fun onStop() {
        super.onStop()
        presenter.detachView()
    }

    override fun onResume() {
        super.onResume()
        // The member list reloads every time the fragment resumes, not just the first time.
        refresh()
    }

    internal fun refresh() {
        presenter.updateMembersList()
    }

    override fun setEditMode(editModeEnabled: Boolean) {
        secureRoomMembersListAdapter?.setEditMode(editModeEnabled)
    }

    override fun refreshList(allMembers: List<SelrofenConvoUser>, isSecureRoom: Boolean,
                             canDemote: Boolean,
                             isRoomMaster: Boolean,
                             isOnlyRoomMaster: Boolean) {
        // Presenter callbacks may arrive off the main thread, so all adapter work is posted to the
        // UI thread; with no activity the update is dropped. The flags are set before one
        // notifyDataSetChanged so rows draw with consistent permissions.
        activity?.runOnUiThread {
            secureRoomMembersListAdapter?.setMembers(allMembers)

            secureRoomMembersListAdapter?.apply {
                setIsSecureRoom(isSecureRoom)
                setCanDemote(canDemote)
                setIsRoomMaster(isRoomMaster)
                setIsOnlyRoomMaster(isOnlyRoomMaster)

                notifyDataSetChanged()
            }

            context!!.also {
                // Asks the presenter to refresh profiles for exactly the members just shown; the
                // results return through the onStart subscription.
                presenter.startRefreshProfileService(it, allMembers)
            }

            // Rebuilding the menu re-checks delete visibility against the new item count.
            invalidateToolbarMenu()
        }

    }

    override fun onMemberClicked(convoUser: SelrofenConvoUser) {
        val user: SelrofenUserInterface = convoUser.user
        // Tapping your own row does nothing.
        if (!user.isSelf) {
            openUserProfile(convoUser.serverIDHash)
        }
    }

    /**
     * Every long press offers user info and copy. Management options appear only when showMenu is
     * set and the target is not the current user: for a master target, if the viewer is a master
     * who can demote and is not the only master, they get remove-moderator and remove; for a
     * non-master target, a master viewer gets make-moderator and remove. Any other mix, such as a
     * non-master viewer, gets only info and copy.
     */
    override fun onMemberLongClicked(anchorView: View, convoUser: SelrofenConvoUser, showMenu: Boolean, isRoomMaster: Boolean, canDemote: Boolean, isOnlyRoomMaster: Boolean) {
        val user = convoUser.user
        anchorView.context?.also { context ->
            SmartOptionDialogBuilder().apply {

                // The popup listener is given an empty body.
                setPopupListener { _, _ -> }

                // User info
                addUserInfoOption(user.primaryName, user.userAlias)

                // Copy
                addSimpleOption(R.drawable.copy, R.string.room_member_bottom_sheet_copy) {
                    // Copies the member's primary name as plain text, labelled with the app name.
                    val clipboardManager = context.clipboardManager
                    clipboardManager.setPrimaryClip(ClipData.newPlainText(
                            context.getString(R.string.app_name), user.primaryName))
                }

                if (showMenu && !user.isSelf) {
                    if (convoUser.isMaster && isRoomMaster && canDemote && !isOnlyRoomMaster) {
                        // Remove moderator
                        addSimpleCriticalOption(R.drawable.remove_member, R.string.room_member_bottom_sheet_remove_moderator) {
                            onMemberRoleChange(convoUser)
                        }
                        // Remove from room
                        addSimpleCriticalOption(R.drawable.remove_member, R.string.room_member_bottom_sheet_remove_from_room) {
                            onMembersDelete(listOf(convoUser))
                        }
                    } else if (!convoUser.isMaster && isRoomMaster) {
                        // Make moderator
                        addSimpleOption(R.drawable.make_mod, R.string.room_member_bottom_sheet_make_moderator) {
                            onMemberRoleChange(convoUser)
                        }
                        // Remove from room
                        addSimpleCriticalOption(R.drawable.remove_member, R.string.room_member_bottom_sheet_remove_from_room) {
                            onMembersDelete(listOf(convoUser))
                        }
                    }
                }
            }.show(context, anchorView)
        }
    }


    override fun onConfigChanged() {
        // Redraws every row without reloading data from the presenter.
        activity?.runOnUiThread {
            secureRoomMembersListAdapter?.notifyDataSetChanged()
        }
    }

    override fun onUploadMessageServiceEventFailed(event: UploadMessageService.Event) {
        activity?.runOnUiThread {
            // Shows the event's error text, or a generic network-error message when that text is
            // empty. Pressing OK deletes the failed outbox entry, if there is one, and reloads the
            // list.
            showAlertDialog(getString(R.string.dialog_title_error),
                    if (TextUtils.isEmpty(event.errorMessage)) getString(R.string.event_string_network_error_occurred)
                    else event.errorMessage,
                    false,
                    getString(R.string.dialog_button_ok)) { di, _ ->
                di.dismiss()

                event.outbox?.delete()

                refresh()
            }
        }
    }

    override fun onSecureRoomServiceEvent(event: SecureRoomManager.Event, vGroupID: String, selfUser: SelrofenConvoUser) {
        activity?.runOnUiThread {
            // The progress dialog opened by role or delete actions is dismissed here only in
            // view-all mode.
            if (viewAllMembersMode) {
                dismissProgressDialog()
            }
            val tabletMode = isTablet
            // Failed events skip the switch and simply refresh. Successful deletions and removals
            // of the current user, and a leave that is an upload or not an inbox message, return
            // early without refreshing. On tablets those cases leave navigation to other code.
            if (event.success) {
                when (event.roomOperation.operation) {
                    Operation.DELETE_ROOM -> {
                        if (!tabletMode) {
                            showAlertDialog(getString(R.string.dialog_title_notice),
                                    getString(R.string.room_was_deleted), true,
                                    getString(R.string.dialog_button_ok)) { dialog, _ ->
                                dialog.dismiss()
                                SelrofenEnterpriseUtil.returnToDashboard(activity)
                            }
                        }
                        return@runOnUiThread
                    }
                    Operation.LEAVE_ROOM -> {
                        // When the leave is neither an upload nor a non-inbox message, control
                        // falls through to the refresh at the end.
                        if (event.roomOperation.isUpload || !event.message.isInbox) {
                            if (!tabletMode) {
                                SelrofenEnterpriseUtil.returnToDashboard(activity)
                            }
                            return@runOnUiThread
                        }
                    }
                    Operation.CHANGE_MEMBERSHIP -> {
                        if (event.roomOperation.removedUsers.contains(selfUser)) {
                            if (!tabletMode) {
                                showAlertDialog(
                                        getString(R.string.room_you_were_removed), "",
                                        true, getString(R.string.dialog_button_ok)
                                ) { dialog, _ ->
                                    dialog.dismiss()
                                    SelrofenEnterpriseUtil.returnToDashboard(activity)
                                }
                            }
                            return@runOnUiThread
                        }
                        // After any other membership change, delete mode ends so the refreshed
                        // list shows normal rows.
                        secureRoomMembersListAdapter?.setDeleteMode(false)
                    }
                    Operation.CHANGE_ROLES -> {
                        // Role and property changes can change the current user's master status,
                        // so the menu is rebuilt before the refresh.
                        invalidateToolbarMenu()
                    }
                    Operation.CHANGE_PROPERTIES -> {
                        invalidateToolbarMenu()
                    }
                    else -> {
                    }
                }
            }
            refresh()
        }
    }

    override fun onMemberRoleChange(convoUser: SelrofenConvoUser) {
        // The progress dialog opens before the request; onSecureRoomServiceEvent closes it when
        // the result arrives.
        showProgressDialog()
        presenter.onMemberRoleChange(convoUser)
    }

    override fun onMembersDelete(convoUsers: List<SelrofenConvoUser>) {
        // An empty selection just leaves delete mode, with no progress dialog and no presenter
        // call.
        if (convoUsers.isEmpty()) {
            secureRoomMembersListAdapter?.setDeleteMode(false)
            return
        }
        showProgressDialog()
        presenter.onMembersDelete(convoUsers)
    }

    override fun setOutOfNetworkLabel(convo: SelrofenConvoInterface) {
        activity?.runOnUiThread {
            // The toolbar is updated on the UI thread, and only if it exists in this layout.
            requireView().toolbar?.apply {
                ViewUtil.setupConvoNetworkStatus(this, convo)
            }
        }
    }

    override fun finish() {
        // On a tablet with a parent fragment, only a parent that is a ConversationView is asked to
        // exit; any other parent gets no call. Otherwise the hosting activity finishes.
        if (isTablet && parentFragment != null) {
            (parentFragment as? ConversationPresenter.ConversationView)
                    ?.exitScreen()
        } else {
            activity?.finish()
        }
    }

    override fun openUserProfile(userIdHash: String) {
        // Prefer a handler in the parent fragment, otherwise show the profile dialog here
        (parentFragment as? UserProfileDialogFragment.UserProfileHandler)
                ?.openUserProfile(userIdHash)
                ?: run { UserProfileDialogFragment.showDialog(userIdHash, fragmentManager) }
    }

    companion object {
        /**
         * Both keys are read with getBoolean, so if they are absent the default is false: a
         * preview list titled as members.
         */
        const val EXTRA_MODERATORS_MODE = "moderatorsMode"
        const val EXTRA_VIEW_ALL_MODE = "viewAllMode"
    }
}
