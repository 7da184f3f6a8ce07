/*
 * Shows the cached users whose blocked flag is set and lets the user unblock one through a
 * confirmation dialog. When the view is created, the list is wired to a private delegate adapter.
 * A background Rx pipeline then filters and sorts the user cache and appends each result on the
 * main thread. A tap or long press opens the dialog; confirming flips the flag, saves the user,
 * asks the active session's contact manager for a backup and reloads the whole list. The list
 * reports its empty or populated state through callbacks that toggle the empty message, and
 * pending loads are cancelled when the view is destroyed.
 */
package com.selrofen.enterprise.settings

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.BlockedUsersDelegateAdapter
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.adapters.SelrofenUserInterfaceClickListener
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.base.helpers.DividerItemDecoration
import com.selrofen.enterprise.customviews.SuppressedLinearLayoutManager
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.views.AdvancedRecyclerView

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.toFlowable
import io.reactivex.rxjava3.schedulers.Schedulers

import timber.log.Timber

class BlockedUsersFragment : BaseFragment(), AdvancedRecyclerView.EmptyCallback, SelrofenUserInterfaceClickListener {

    private lateinit var adapter: BlockedUsersAdapter

    /**
     * Holds every in-flight load subscription so onDestroyView can cancel them; clear rather than
     * dispose leaves the container usable if the view is created again.
     */
    private val loadDisposables = CompositeDisposable()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_blocked_users, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // context!! throws if the fragment is detached; the adapter must exist before
        // loadBlockedUserInterfaces runs, because that method clears it and appends to it.
        adapter = BlockedUsersAdapter(context!!, this)

        val blockedUsersList = view.findViewById<AdvancedRecyclerView>(R.id.blockedUsersList)
        // Registering this fragment as the empty callback lets the list drive the empty message
        // through onViewEmpty and onViewPopulated.
        blockedUsersList.emptyCallback = this
        blockedUsersList.adapter = adapter
        blockedUsersList.layoutManager = SuppressedLinearLayoutManager(blockedUsersList.context)
        blockedUsersList.addItemDecoration(DividerItemDecoration(ViewUtil.getDrawable(blockedUsersList.context, R.drawable.list_divider, ViewUtil.getAttributeResID(blockedUsersList.context, R.attr.primary_7))))

        loadBlockedUserInterfaces()
    }

    override fun onDestroyView() {
        // Cancels any load still running so no item is appended to the adapter after its view is
        // gone.
        loadDisposables.clear()
        super.onDestroyView()
    }

    /**
     * requireView throws if this runs while the fragment has no view.
     */
    override fun onViewEmpty() {
        requireView().findViewById<TextView>(R.id.emptyMessage).setVisible(true)
    }

    override fun onViewPopulated() {
        requireView().findViewById<TextView>(R.id.emptyMessage).setVisible(false)
    }

    override fun onSelrofenUserInterfaceClicked(user: SelrofenUserInterface) {
        showUnblockUserDialog(user)
    }

    override fun onSelrofenUserInterfaceLongClicked(user: SelrofenUserInterface) {
        showUnblockUserDialog(user)
    }

    /**
     * The unblock button's listener acts on the user; the cancel button's listener only dismisses
     * the dialog.
     */
    private fun showUnblockUserDialog(selrofenUserInterface: SelrofenUserInterface){
        val onUnblockClickListener = DialogInterface.OnClickListener { _, _ ->
            onUnblockUser(selrofenUserInterface)
        }

        val onCancelClickListener = DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
        }

        val title = getString(R.string.blocked_users_dialog_title)
        val message = getString(R.string.blocked_users_dialog_message)
        val unblockButton = getString(R.string.blocked_users_dialog_unblock)
        val cancelButton = getString(R.string.dialog_button_cancel)
        showAlert(title, message, true, unblockButton, onUnblockClickListener, cancelButton, onCancelClickListener)
    }

    fun onUnblockUser(user: SelrofenUserInterface): Unit {
        // Toggles rather than sets false; because the list only holds users whose flag is set, a
        // user picked here ends up unblocked.
        user.isBlocked = !user.isBlocked
        user.save()

        // With no active session or contact manager, the safe calls skip the backup request, but
        // the save above has already happened.
        SelrofenSession.getActiveSession()?.contactManager?.postBackupIfNeeded()

        //refresh view
        loadBlockedUserInterfaces()
    }

    private fun loadBlockedUserInterfaces() {
        // Clearing first makes every load rebuild the list from scratch, so a refresh after an
        // unblock does not append entries a second time.
        adapter.clear()
        // Filtering and sorting run on the io scheduler, and only the adapter writes run on the
        // main thread. sorted buffers every item, so nothing is shown until the whole cache has
        // been read. Each item is then appended at the current end, which keeps comparator order.
        // Errors are only logged, leaving the list as far as it was filled.
        loadDisposables.add(SelrofenUser.getUserCacheList()
                .toFlowable()
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .filter { it.isBlocked }
                .sorted(SelrofenUser.selrofenUserInterfaceComparator)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { blockedUser-> adapter.add(blockedUser, adapter.itemCount) },
                        { error -> Timber.e(error) }
                ))
    }

    /**
     * Delegate adapter with a single view type; every item is routed to
     * BlockedUsersDelegateAdapter, which is given the fragment's click listener.
     */
    private class BlockedUsersAdapter(context: Context, blockedUsersClickListener: SelrofenUserInterfaceClickListener): DelegateRecyclerAdapter() {

        companion object {
            private const val VIEW_TYPE_BLOCKED_USER = 2
        }

        init {
            addAdapter(VIEW_TYPE_BLOCKED_USER, BlockedUsersDelegateAdapter(context, this, blockedUsersClickListener))
        }

        /**
         * Only SelrofenUserInterface items may be added; any other item type throws.
         */
        override fun getViewType(item: Any): Int {
            return when (item) {
                is SelrofenUserInterface -> VIEW_TYPE_BLOCKED_USER
                else -> throw IllegalStateException("Unknown item")
            }
        }
    }
}
