/*
 * Builds one list of status items for a conversation from three sources and rebuilds it after
 * every action, closing the screen once nothing is left. The sources are pending status changes
 * from UserStatusManager, hidden members, and members without a transitive key. A click is routed
 * by whether the item carries a status: a status goes to acceptUserChange or rejectUserChange, an
 * inactive item is removed with the result arriving as a SecureRoomManager event, and any other
 * item starts a verification flow. That flow keeps pendingActionUser and pendingActionVGroupID set
 * until a matching upload event arrives or fetching the user's keys fails. Event bus delivery runs
 * only between onResume and onPause.
 */
package com.selrofen.enterprise.status

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.widget.Toolbar

import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.messaging.upload.UploadState
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.repository.Repository
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenUser
import com.lanbetro.selrofen.enterprise.control.VideoVerificationMessage
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.base.helpers.DividerItemDecoration
import com.selrofen.enterprise.helpers.SmoothScrollLinearLayoutManager
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.enterprise.verification.VerificationActivity
import com.selrofen.enterprise.views.AdvancedRecyclerView
import com.selrofen.status.UserStatusManager

import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

/**
 * Lists the users of one conversation whose status change is pending, who are inactive or
 * unverified and lets the user resolve each one; the screen closes as soon as the list is empty.
 */
class UserStatusManagementActivity : ValidSessionActivity(), UserStatusClickListener, Repository.RepositoryEventListener<SelrofenConvoInterface> {

    companion object {
        /**
         * Intent extra holding the conversation's vGroupID; without it chatConvo stays null,
         * updateAdapter adds nothing and onResume finishes at once.
         */
        const val EXTRA_VGROUP_ID = "vgroupID"
    }

    /**
     * Resolved once in onCreate, but updateAdapter reads convo.allUsers again on each rebuild.
     */
    private var chatConvo: SelrofenConvoInterface? = null
    /**
     * Set together with pendingActionVGroupID when a verification starts and cleared together; a
     * non-null value means a verification is in progress.
     */
    private var pendingActionUser: SelrofenUserInterface? = null
    private var pendingActionVGroupID: String? = null

    private val convoRepository: ConvoRepository by lazy { App.appContext.convoRepository }
    private val statusManager: UserStatusManager by lazy { App.appContext.userStatusManager }
    /**
     * The activity itself is handed in as the click listener, so item buttons land in
     * onConfirmButtonClicked and onRejectButtonClicked.
     */
    private val adapter: UserStatusAdapter by lazy { UserStatusAdapter(this) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_user_status_management)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
        }

        val list = findViewById<AdvancedRecyclerView>(R.id.statusList)
        list.adapter = adapter
        list.layoutManager = SmoothScrollLinearLayoutManager(list.context, false)

        // noinspection ConstantConditions
        list.addItemDecoration(DividerItemDecoration(ViewUtil.getDrawable(list.context, R.drawable.list_divider)))

        intent?.getStringExtra(EXTRA_VGROUP_ID)?.let { vGroupID ->
            chatConvo = convoRepository.get(vGroupID)
        }
    }

    override fun onResume() {
        super.onResume()

        // Subscribed here and unsubscribed in onPause, so bus events posted while the screen is
        // paused never reach it.
        App.subscribe(this)

        // Rebuilding on every resume picks up changes made elsewhere, for example after returning
        // from VerificationActivity.
        updateAdapter()

        if (adapter.itemCount == 0) {
            // We resolved all items
            finish()
            return
        }
    }

    override fun onPause() {
        super.onPause()

        App.unsubscribe(this)
    }

    override fun onStart() {
        super.onStart()

        // The adapter's start and stop are paired with the activity's onStart and onStop.
        adapter.start()
    }

    override fun onStop() {
        super.onStop()

        adapter.stop()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The Up arrow acts like Back, and the item is reported as handled by returning true.
            android.R.id.home -> onBackPressed()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onRefresh() {
        // No-op at this point
    }

    /**
     * Clears and rebuilds the whole list, appending at adapter.itemCount so the order is status
     * changes, inactive users, then unverified users, each section getting a header only when it
     * has members. One member can appear twice: a hidden member with no transitive key is listed
     * as both inactive and unverified.
     */
    private fun updateAdapter() {
        adapter.clear()

        chatConvo?.let { convo ->
            // Pending status changes of the conversation's members, each to confirm or reject
            statusManager.getChanges(convo.allUsers.map { it.user }).run {
                if (isNotEmpty()) {
                    adapter.add(UserStatusHeaderModel(getString(R.string.user_management_header_status_changes), getString(R.string.user_management_subtitle_status_changes)), adapter.itemCount)
                    forEach {
                        // The change only carries a server ID hash, so the user is looked up to
                        // get the names shown on the row.
                        val selrofenUser = SelrofenUser.getUserWithServerIDHash(it.response.serverIDHash)
                        adapter.add(UserStatusModel(selrofenUser.primaryName, selrofenUser.userAlias, selrofenUser.serverIdHash, it), adapter.itemCount)
                    }
                }
            }

            // Inactive Users
            // noinspection ConstantConditions
            convo.allUsers.filterNot {
                // Filter out items that aren't inactive
                it.user.isSelf || !it.user.isHidden
            }.run {
                // Kept are members other than self whose user is hidden.
                if (isNotEmpty()) {
                    // Master controls for inactive users need both conditions; a master in a room
                    // that is not secure gets the non-moderator subtitle and no controls.
                    val isMasterInSecureRoom = convo.selfUser.isMaster && convo.isSecureRoom
                    if (isMasterInSecureRoom) {
                        adapter.add(UserStatusHeaderModel(getString(R.string.user_management_header_inactive_users), getString(R.string.user_management_subtitle_inactive_users_moderator, getString(R.string.selrofen_app_name))), adapter.itemCount)
                    } else {
                        adapter.add(UserStatusHeaderModel(getString(R.string.user_management_header_inactive_users), getString(R.string.user_management_subtitle_inactive_users_non_moderator, getString(R.string.selrofen_app_name))), adapter.itemCount)
                    }

                    forEach {
                        val selrofenUser = SelrofenUser.getUserWithServerIDHash(it.serverIDHash)
                        adapter.add(UserStatusModel(selrofenUser.primaryName, selrofenUser.userAlias, selrofenUser.serverIdHash, null, isInactive = true, showMasterControls = isMasterInSecureRoom), adapter.itemCount)
                    }
                }
            }

            // Unverified Users
            // noinspection ConstantConditions
            convo.allUsers.filter {
                // Filter out items that aren't unverified
                it.transitiveKey == null // If a user has no transitive key then they're unverified
            }.run {
                // Unlike the inactive section, self is not excluded here.
                if (isNotEmpty()) {
                    // Here the master check ignores isSecureRoom, unlike the inactive section.
                    val isMasterInSecureRoom = convo.selfUser.isMaster
                    if (isMasterInSecureRoom) {
                        adapter.add(UserStatusHeaderModel(getString(R.string.user_management_header_unverified_users), getString(R.string.user_management_subtitle_unverified_users_mod)), adapter.itemCount)
                    } else {
                        adapter.add(UserStatusHeaderModel(getString(R.string.user_management_header_unverified_users), getString(R.string.user_management_subtitle_unverified_users_non_mod)), adapter.itemCount)
                    }

                    forEach {
                        val selrofenUser = SelrofenUser.getUserWithServerIDHash(it.serverIDHash)
                        adapter.add(UserStatusModel(selrofenUser.primaryName, selrofenUser.userAlias, selrofenUser.serverIdHash, null, showMasterControls = isMasterInSecureRoom), adapter.itemCount)
                    }
                }
            }
        }
    }

    /**
     * An item with a status is an accepted change; an item without one opens VerificationActivity
     * for that user under the "userHash" extra, and the list is refreshed on the next resume.
     */
    override fun onConfirmButtonClicked(userStatus: UserStatusModel) {
        userStatus.status?.let { status ->
            // Confirm user
            showProgressDialog()
            // The callback hides the progress dialog, rebuilds the list and closes the screen if
            // that was the last item.
            statusManager.acceptUserChange(status) {
                dismissProgressDialog()
                updateAdapter()

                if (adapter.itemCount == 0) {
                    // We resolved all items
                    finish()
                }
            }
        } ?: run {
            // Verify user
            startActivity(Intent(this, VerificationActivity::class.java).apply {
                putExtra("userHash", userStatus.serverIDHash)
            })
        }
    }

    override fun onRejectButtonClicked(userStatus: UserStatusModel) {
        userStatus.status?.let { status  ->
            // Reject/Remove user
            fun processUserReject(dialog: DialogInterface, which: Int) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    showProgressDialog()
                    statusManager.rejectUserChange(status) {
                        dismissProgressDialog()
                        updateAdapter()

                        if (adapter.itemCount == 0) {
                            // We resolved all items
                            finish()
                        }
                    }
                }
            }

            showAlertDialog(getString(R.string.dialog_title_remove_user), getString(R.string.dialog_message_remove_user_from_rooms), false, getString(R.string.dialog_button_remove), ::processUserReject, getString(R.string.dialog_button_cancel), ::processUserReject)
        } ?: run {
            if (userStatus.isInactive) {
                // Remove user from rooms
                fun processUserReject(dialog: DialogInterface, which: Int) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // The progress dialog stays up until onSecureRoomManagerEvent for this
                        // conversation dismisses it, because the callback passed here is empty.
                        showProgressDialog()
                        // The result is reported through the SecureRoomManager event
                        statusManager.rejectUserChange(userStatus.serverIDHash) { }
                    }
                }

                showAlertDialog(getString(R.string.dialog_title_remove_user), getString(R.string.dialog_message_remove_user_from_rooms), false, getString(R.string.dialog_button_remove), ::processUserReject, getString(R.string.dialog_button_cancel), ::processUserReject)
            } else {
                // Do verification
                showProgressDialog()
                // The progress dialog shown above stays up until a matching upload event arrives
                // or clearPendingVerification runs.
                pendingActionUser = SelrofenUser.getUserWithServerIDHash(userStatus.serverIDHash)

                // The cast requires the looked-up user to be a SelrofenUser; the vGroupID is that
                // of the private chat with this user.
                pendingActionVGroupID = SelrofenConvo.getVGroupIDForUser(pendingActionUser as SelrofenUser, SelrofenConvo.RoomType.PRIVATE_CHAT)

                // Create a 1-1 with that user if we don't have one already
                App.appContext.convoRepository.run {
                    // If the private chat already exists the message is sent at once; otherwise
                    // this screen listens on the repository and onItemAdded sends it once the new
                    // chat is added.
                    if (!contains(pendingActionVGroupID)) {
                        addEventListener(this@UserStatusManagementActivity)
                        add(SelrofenConvo.createOneToOneConvo(pendingActionUser))
                    } else {
                        sendVerificationMessage()
                    }
                }
            }
        }
    }

    @Subscribe
    fun onUploadMessageServiceEvent(event: UploadMessageService.Event) {
        // Only events for a verification in progress, for its private chat, and in UPLOAD state
        // pass; anything else returns and leaves the pending state untouched.
        if (pendingActionUser == null) {
            Timber.w("Ignoring Upload event because we don't need it")
            return
        }

        if (pendingActionVGroupID != event.outbox?.vGroupId) {
            Timber.w("Ignoring Upload event for mismatched vGroupID")
            return
        }

        if (event.state != UploadState.UPLOAD) {
            Timber.w("Ignoring Upload event for non-UPLOAD state")
            return
        }

        // Cleared before the UI work, so a second matching event stops at the first check.
        pendingActionUser = null
        pendingActionVGroupID = null

        // Dialogs and the adapter are UI work, so they are posted to the main thread.
        runOnUiThread {
            dismissProgressDialog()

            // On failure an error dialog is shown, but the list is still rebuilt below.
            if (!event.success) {
                fun processOK(dialog: DialogInterface, which: Int) = dialog.dismiss()

                showAlertDialog(getString(R.string.dialog_title_error), getString(R.string.error_verification_upload), true, getString(R.string.dialog_button_ok), ::processOK)
            }

            updateAdapter()

            if (adapter.itemCount == 0) {
                // We resolved all items
                finish()
            }
        }
    }

    @Subscribe
    fun onSecureRoomManagerEvent(event: SecureRoomManager.Event) {
        // Only room operations on this screen's conversation are handled, since the removal above
        // reports its result only through this event.
        if (event.roomOperation.vGroupID != chatConvo?.vGroupID) {
            // The event belongs to a different room
            return
        }

        runOnUiThread {
            dismissProgressDialog()

            if (!event.success) {
                fun processOK(dialog: DialogInterface, which: Int) = dialog.dismiss()

                showAlertDialog(getString(R.string.dialog_title_error), getString(R.string.error_removing_user), true, getString(R.string.dialog_button_ok), ::processOK)
            }

            updateAdapter()

            if (adapter.itemCount == 0) {
                // We resolved all items
                finish()
            }
        }
    }

    /**
     * Only the awaited private chat triggers sending; the listener is removed first so the message
     * goes out once, while other added conversations keep it registered.
     */
    override fun onItemAdded(convo: SelrofenConvoInterface) {
        if (pendingActionUser != null && pendingActionVGroupID == convo.vGroupID) {
            App.appContext.convoRepository.removeEventListener(this)

            sendVerificationMessage()
        }
    }

    override fun onItemRemoved(convo: SelrofenConvoInterface) {
    }

    override fun onItemUpdated(convo: SelrofenConvoInterface) {
    }

    /**
     * Fetches the user's keys on the io scheduler, then sends the postpone message. With no
     * observeOn, both result callbacks also run off the main thread, which is why
     * clearPendingVerification posts to the UI thread. The !! requires a verification to be in
     * progress.
     */
    private fun sendVerificationMessage() {
        // Fetch the user's keys before sending the postpone message
        activeUIBag.add(Single.just(pendingActionUser!!)
                .subscribeOn(Schedulers.io())
                .map { SelrofenEnterpriseUtil.fetchUserKeys(listOf(it)) }
                .subscribe({ userResult ->
                    if (userResult.isSuccess) {
                        // On success the pending state stays set; the UPLOAD event for the private
                        // chat finishes the flow and hides the progress dialog.
                        VideoVerificationMessage.sendPostponeMessage(applicationContext, pendingActionUser!!)
                    } else {
                        clearPendingVerification()
                    }
                }, {
                    Timber.e(it)
                    clearPendingVerification()
                }))
    }

    /**
     * Resets the verification state and hides the progress dialog on the main thread, so a new
     * verification can start and later upload events are ignored.
     */
    private fun clearPendingVerification() {
        runOnUiThread {
            pendingActionUser = null
            pendingActionVGroupID = null
            dismissProgressDialog()
        }
    }
}
