/*
 * Stages edits to a room's message timer (TTL), burn-on-read (BOR), name and description, and
 * sends them as CHANGE_PROPERTIES operations through SecureRoomManager when applyRoomOperations
 * runs. Each staged field stays null until the user picks a value that differs from the stored
 * room, and hasChangesPending derives the save button state from those fields. For group
 * conversations a name or description change is sent first, and the TTL/BOR change is held in
 * pendingRoomOperation until the next SecureRoomManager event for this vGroupID arrives.
 * onSecureRoomServiceEvent then sends that held operation, or else dismisses the progress dialog
 * and redraws the screen through updateConvoValues. Membership, role and call-invite flows and
 * network config changes go through the same manager and event path.
 */
package com.selrofen.enterprise.chat.rooms

import com.google.protobuf.InvalidProtocolBufferException
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.util.CoreUtils
import com.lanbetro.selrofen.NotificationMode
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenConvoUser
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.convo.helpers.MessageTimerDialog
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.runOnUiThread
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class SecureRoomInfoPresenter(private val convoRepository: ConvoRepository, private val secureRoomManager: SecureRoomManager, val vGroupID: String) : BaseRoomMemberPresenter<SecureRoomInfoPresenter.View>(convoRepository, secureRoomManager, vGroupID) {
    /**
     * Null means no TTL change is staged; editRoomExpiration sets it only when the chosen value
     * differs from the stored room TTL.
     */
    private var selectedTTL: Long? = null
    private var selectedBOR: Long? = null
    private var newRoomName: String? = null
    private var newRoomDescription: String? = null

    /**
     * Second operation waiting to be sent once the first one's event arrives; resetRoomOperations
     * does not clear it, so it outlives the staged fields.
     */
    private var pendingRoomOperation: SecureRoomManager.RoomOperation.Builder? = null
    /**
     * Server id hashes of users to invite to the room's ongoing call, kept until a successful
     * CHANGE_MEMBERSHIP event for this room.
     */
    private var inviteToActiveCall: List<String>? = null

    fun applyRoomOperations() {
        if (secureRoom == null) {
            return
        }

        // Both branches show the progress dialog, and onSecureRoomServiceEvent dismisses it once
        // no operation is left pending.
        if (secureRoom!!.isGroupConversation) {
            view?.showProgressDialog()
            // For groups the TTL/BOR change carries the self user as its only recipient and is
            // never sent together with name or description.
            if (selectedTTL != null || selectedBOR != null) {
                val roomPropertiesChange = SecureRoomManager.RoomOperation.Builder()
                        .setvGroupID(secureRoom?.vGroupID)
                        .setOperation(SecureRoomManager.Operation.CHANGE_PROPERTIES)
                        .setRecipients(listOf(secureRoom?.selfUser))
                selectedTTL?.let { roomPropertiesChange.setTtl(it) }
                selectedBOR?.let { roomPropertiesChange.setBor(it) }
                pendingRoomOperation = roomPropertiesChange
            }

            // With a name or description change, that operation goes out now and the TTL/BOR
            // builder stays pending for the event handler; otherwise the pending builder is sent
            // at once and cleared.
            if (newRoomName != null || newRoomDescription != null) {
                val builder = SecureRoomManager.RoomOperation.Builder()
                        .setvGroupID(secureRoom?.vGroupID)
                        .setOperation(SecureRoomManager.Operation.CHANGE_PROPERTIES)
                newRoomName?.let { builder.setName(it) }
                newRoomDescription?.let { builder.setDescription(it) }
                secureRoomManager.processRoomOperationEvent(builder.build())
            } else {
                pendingRoomOperation?.let {
                    secureRoomManager.processRoomOperationEvent(it.build())
                    pendingRoomOperation = null
                }
            }

            // Clearing the staged fields right after sending means a later edit compares against
            // the stored room again, not against the values just sent.
            resetRoomOperations()
        } else {
            view?.showProgressDialog()
            // Non-group rooms send every staged change in one operation with no recipients set.
            val roomPropertiesChange = createRoomOperation(selectedTTL, selectedBOR, newRoomName, newRoomDescription)
            secureRoomManager.processRoomOperationEvent(roomPropertiesChange.build())
            resetRoomOperations()
        }
    }

    fun resetRoomOperations() {
        selectedBOR = null
        selectedTTL = null
        newRoomDescription = null
        newRoomName = null
        view?.hideSaveSettingsButton()
    }


    /**
     * Only non-null arguments are copied into the builder, so ttl=3600 with everything else null
     * yields an operation that changes only the TTL.
     */
    private fun createRoomOperation(ttl: Long?, bor: Long?, name: String?, description: String?): SecureRoomManager.RoomOperation.Builder {
        val roomPropertiesChange = SecureRoomManager.RoomOperation.Builder()
                .setvGroupID(secureRoom?.vGroupID)
                .setOperation(SecureRoomManager.Operation.CHANGE_PROPERTIES)
        if (ttl != null) {
            roomPropertiesChange.setTtl(ttl)
        }
        if (bor != null) {
            roomPropertiesChange.setBor(bor)
        }
        if (name != null) {
            roomPropertiesChange.setName(name)
        }
        if (description != null) {
            roomPropertiesChange.setDescription(description)
        }
        return roomPropertiesChange
    }


    /**
     * Clearing the field after building makes sure each held operation is sent once, even if
     * several events arrive.
     */
    private fun processPendingRoomOperation() {
        pendingRoomOperation?.let {
            secureRoomManager.processRoomOperationEvent(it.build())
            pendingRoomOperation = null
        }
    }

    fun refreshSaveButton() {
        if (hasChangesPending()) {
            view?.showSaveSettingsButton()
        } else {
            view?.hideSaveSettingsButton()
        }
    }

    /**
     * True when any of the four staged values is set; each edit method nulls its field again when
     * the user returns to the stored value.
     */
    fun hasChangesPending(): Boolean {
        return (selectedTTL != null || selectedBOR != null || newRoomName != null || newRoomDescription != null)
    }

    /**
     * Notification mode is saved locally through the repository, not sent as a room operation, and
     * is ignored when no room is loaded.
     */
    fun setNotificationMode(notificationMode: NotificationMode) {
        val wci = secureRoom
        if (wci != null) {
            wci.notificationMode = notificationMode
            convoRepository.add(wci)
        }
    }

    fun updateConvoValues() {
        // Reloads the room; if it returns null nothing in the view is updated.
        val wci = refreshSecureRoom()
        if (wci != null) {
            val selfUser = SelrofenUser.getSelfUser()
            val convoUser = wci.getUser(selfUser.serverIdHash)
            // The self user is looked up by server id hash; if absent, the user has left the room,
            // so the screen closes.
            if (convoUser == null) { //not in the room anymore
                view?.finish()
                return
            }
            if (wci.roomType == SelrofenConvo.RoomType.GROUP_CONVERSATION) {
                view?.setGroupConvoUI()
            } else {
                view?.setRoomUI()
            }
            // Unnamed group conversations get a name made from their members; this method only
            // assigns it on the loaded object and does not pass it to convoRepository.
            if (wci.roomType == SelrofenConvo.RoomType.GROUP_CONVERSATION && wci.name.isEmpty()) {
                wci.name = SelrofenConvo.generateConversationName(wci.allUsers)
            }
            view?.updateRoomNameAndDescription(currentRoomName, currentRoomDescription)

            // A TTL of zero or less is shown as expiration unavailable, and only the BOR value is
            // displayed.
            if (wci.ttl <= 0) {
                view?.setExpirationUnavailableAndBorValue(currentBor)
            } else {
                view?.setExpirationBorValue(currentExpiration, currentBor)
            }
            view?.setNotificationSpinnerSelection(wci.notificationMode)
            view?.setNotificationSwitchSelection(wci.notificationMode)
            view?.setLeaveAndDeleteButtons(wci.isSecureRoom, convoUser.isMaster, wci.masters.size)
            view?.updateRoomMasterFeatures(convoUser.isMaster)
            view?.setOutOfNetworkLabel(wci)
            // The member and moderator counts and the view-all buttons appear only when the list
            // exceeds the preview size.
            if (wci.allUsers.size > SecureRoomInfoFragment.ROOM_MEMBERS_PREVIEW_SIZE) {
                view?.setMembersSize(wci.allUsers.size)
                view?.showViewAllMembersButton(wci.vGroupID)
            } else {
                view?.hideViewAllMembersButton()
            }

            if (wci.masters.size > SecureRoomInfoFragment.ROOM_MEMBERS_PREVIEW_SIZE) {
                view?.setModeratorsSize(wci.masters.size)
                view?.showViewAllModeratorsButton(wci.vGroupID)
            } else {
                view?.hideViewAllModeratorsButton()
            }
        }
    }

    /**
     * Sends an expiration change at once, without staging; burnOnRead picks whether value becomes
     * the BOR or the TTL.
     */
    fun updateConvoExpiration(value: Long, burnOnRead: Boolean) {
        val roomOperationBuilder = SecureRoomManager.RoomOperation.Builder()
                .setvGroupID(secureRoom?.vGroupID)
                .setOperation(SecureRoomManager.Operation.CHANGE_PROPERTIES)

        val expirationBuilder = (if (burnOnRead) roomOperationBuilder.setBor(value) else roomOperationBuilder.setTtl(value)).apply {
            // Throws if no room is loaded; for groups the self user is the only recipient, as in
            // applyRoomOperations.
            if (secureRoom!!.isGroupConversation) {
                setRecipients(listOf(secureRoom?.selfUser))
            }
        }

        view?.showProgressDialog()
        secureRoomManager.processRoomOperationEvent(expirationBuilder.build())
    }

    fun editRoomExpiration(ttl: Long) {
        if (secureRoom == null) {
            return
        }

        // Picking the stored value clears the staged change: with a room TTL of 3600, choosing
        // 3600 stores null and 7200 stores 7200; the view shows the choice either way.
        selectedTTL = if (ttl == secureRoom!!.ttl) null else ttl
        view?.setExpirationValue(ttl)
        refreshSaveButton()
    }

    fun editRoomBor(bor: Long) {
        if (secureRoom == null) {
            return
        }

        // Same rule as the TTL: a BOR equal to the stored burnOnRead is not staged.
        selectedBOR = if (bor == secureRoom!!.burnOnRead) null else bor
        view?.setBorValue(bor)
        refreshSaveButton()
    }

    fun editRoomName(name: String) {
        if (secureRoom == null) {
            return
        }

        // A name equal to the stored one is not staged, so retyping the current name leaves the
        // save button hidden.
        newRoomName = if (name == secureRoom!!.name) null else name
        refreshSaveButton()
    }

    fun editRoomDescription(description: String) {
        if (secureRoom == null) {
            return
        }

        newRoomDescription = if ((description == secureRoom!!.description)) null else description
        refreshSaveButton()
    }

    fun askToLeaveRoom() {
        if (secureRoom == null) {
            return
        }
        view?.askToLeaveRoom(secureRoom!!.isGroupConversation)
    }

    fun askToDeleteRoom() {
        if (secureRoom == null) {
            return
        }
        view?.askToDeleteRoom()
    }

    /**
     * The TTL lower bound is at least 60 and never below the effective BOR: with currentBor 300 it
     * is 300, with currentBor 30 it is 60.
     */
    private val minimumTTLValue: Long
        get() {
            //min TTL is 60
            val minTTL = 60L
            return Math.max(minTTL, currentBor)
        }

    private val maximumTTLValue: Long
        get() {
            return SelrofenConfig.getMaxEnvelopeTTL()
        }

    /**
     * Zero is allowed only when the config's default burn-on-read TTL is 0; otherwise the lower
     * bound is 1.
     */
    private val minimumBORValue: Long
        get() {
            //the min bor is 1 if burn on read is enabled in the config, otherwise 0
            return if (SelrofenConfig.getDefaultBurnOnReadTTL() != 0L) 1L else 0L
        }

    /**
     * The BOR upper bound is the effective TTL, further limited by the network max when that is
     * non-zero: TTL 86400 with max 3600 gives 3600, and with max 0 gives 86400.
     */
    private val maximumBORValue: Long
        get() {
            val currentTTL = currentExpiration

            //cap the BOR at the current TTL and, if set, at the network max BOR
            val networkMaxBOR = SelrofenConfig.getMaxBurnOnReadTTL()
            return if (networkMaxBOR != 0L) Math.min(currentTTL, networkMaxBOR) else currentTTL
        }

    /**
     * Preset values are checked against the effective BOR before staging.
     */
    fun ttlMessageTimerselected(selectedTTL: Long) {
        // CUSTOM_TIMER is the "custom" choice. It opens a dialog bounded by the current limits
        // instead of applying a value.
        if (selectedTTL == MessageTimerDialog.CUSTOM_TIMER) {
            view?.showCustomTTLDialog(minimumTTLValue, maximumTTLValue)
        } else {
            // TTL must be greater than BOR
            val bor = currentBor
            // With a BOR of 300, choosing a TTL of 300 or less shows the invalid dialog; with a
            // BOR of 0 any preset is accepted.
            if (bor > 0 && selectedTTL <= bor) {
                view?.showInvalidTTLDialog()
            } else {
                editRoomExpiration(selectedTTL)
            }
        }
    }

    fun showMessageTTLDialog() {
        // Throws if no room is loaded; the dialog opens on the stored TTL, not on a staged one.
        view?.showMessageTTLDialog(secureRoom!!.ttl)
    }

    fun showMessageBORDialog() {
        view?.showMessageBORDialog(secureRoom!!.burnOnRead)
    }

    fun borMessageTimerselected(selectedBOR: Long) {
        if (selectedBOR == MessageTimerDialog.CUSTOM_TIMER) {
            view?.showCustomBORDialog(minimumBORValue, maximumBORValue)
        } else {
            // BOR must be less than TTL
            val ttl = currentExpiration
            // With a TTL of 3600, choosing a BOR of 3600 or more is rejected; a BOR of 0 is always
            // accepted, and so is any BOR when the TTL is 0 or less.
            if (ttl > 0 && selectedBOR != 0L && selectedBOR >= ttl) {
                view?.showInvalidBORDialog()
            } else {
                editRoomBor(selectedBOR)
            }
        }
    }

    val currentExpiration: Long
        get() {
            // A staged TTL wins over the stored one; the result is passed through
            // CoreUtils.getAdjustedTTL with the network max envelope TTL.
            val ttl = selectedTTL ?: secureRoom!!.ttl
            return CoreUtils.getAdjustedTTL(ttl, SelrofenConfig.getMaxEnvelopeTTL())
        }

    val currentBor: Long
        get() {
            // Same derivation for the BOR, adjusted against the network max burn-on-read TTL.
            val bor = selectedBOR ?: secureRoom!!.burnOnRead
            return CoreUtils.getAdjustedTTL(bor, SelrofenConfig.getMaxBurnOnReadTTL())
        }

    /**
     * Staged values win over stored ones, so the view shows unsaved edits.
     */
    private val currentRoomName: String
        get() = newRoomName ?: secureRoom!!.name
    private val currentRoomDescription: String
        get() = newRoomDescription ?: secureRoom!!.description

    fun viewAllMembers() {
        view?.viewAllMembers(secureRoom!!.vGroupID)
    }

    fun addRoomMembers() {
        if (secureRoom == null) {
            return
        }

        // Server id hashes of every current member are passed to the view with the room id.
        val memberList = ArrayList<String>()
        for (user in secureRoom!!.allUsers) {
            memberList.add(user.user.serverIdHash)
        }

        view?.addRoomMembers(secureRoom!!.vGroupID, memberList)
    }

    fun inviteMembers() {
        if (secureRoom == null) {
            return
        }

        val memberList = ArrayList<String>()
        for (user in secureRoom!!.allUsers) {
            memberList.add(user.user.serverIdHash)
        }

        // Same member list as addRoomMembers, plus the room type.
        view?.inviteMembers(secureRoom!!.vGroupID, memberList, secureRoom!!.roomType)
    }

    fun addModerators() {
        if (secureRoom == null) {
            return
        }

        val moderatorList = ArrayList<String>()
        // Only members flagged as master are collected as current moderators.
        secureRoom!!.allUsers.filter { it.isMaster }.forEach { user ->
            moderatorList.add(user.user.serverIdHash)
        }

        view?.addModerators(secureRoom!!.vGroupID, moderatorList)
    }

    fun onSelectedContactList(contactList: Collection<SelrofenUserInterface>) {
        // User keys are fetched before anything is sent; if that fails, no membership operation is
        // created.
        val result = SelrofenEnterpriseUtil.fetchUserKeys(contactList)
        if (result.isSuccess) {
            val users = ArrayList<SelrofenConvoUser>()
            contactList.forEach {
                it.refreshFromDB()
                // Each user is read again from the database before its signing key is used; new
                // users join as MASTER in group conversations and as MEMBER otherwise.
                val newuser = SelrofenConvoUser(it.serverIdHash, secureRoom!!.vGroupID, if (secureRoom!!.isGroupConversation) SelrofenConvoUser.Role.MASTER else SelrofenConvoUser.Role.MEMBER, it.userSigningKey)
                users.add(newuser)
            }
            val addUserEvent = SecureRoomManager.RoomOperation.Builder()
                    .setvGroupID(secureRoom?.vGroupID)
                    .setOperation(SecureRoomManager.Operation.CHANGE_MEMBERSHIP)
                    .setAddedUsers(users)
                    .build()
            view?.showProgressDialog()
            // The ongoing call check reads the room from the repository by vGroupID, so the invite
            // list is stored only while a call is running.
            val wci = convoRepository.get(vGroupID)
            if (wci != null && wci.hasOngoingCall()) {
                inviteToActiveCall = contactList.map { it.serverIdHash }
            }
            secureRoomManager.processRoomOperationEvent(addUserEvent)
        } else {
            var hasNotMigratedUserError = false
            val errorUsers = StringBuilder()
            for (userHash in result.errorCodes.keys) {
                val apiCode = result.errorCodes[userHash]
                // Only users whose error code value is 51 go into the non-migrated list, named by
                // alias; any other failure shows the generic error dialog.
                if (apiCode?.value == 51) {
                    hasNotMigratedUserError = true
                    val user = result.users[userHash]
                    errorUsers.append(user?.userAlias).append(", ")
                }
            }
            if (hasNotMigratedUserError) {
                // Cuts the text from the last comma onward, so "a, b, " becomes "a, b".
                errorUsers.delete(errorUsers.lastIndexOf(","), errorUsers.length)
                view?.showNonMigratedUserDialog(errorUsers.toString())
            } else {
                view?.showContactSelectedErrorDialog()
            }
        }
    }

    /**
     * Sends the given users as a CHANGE_ROLES operation; unlike other operations, no progress
     * dialog is shown.
     */
    fun onSelectedModeratorList(moderatorList: ArrayList<SelrofenConvoUser>) {
        if (secureRoom == null) {
            return
        }

        val roomOperation = SecureRoomManager.RoomOperation.Builder()
                .setvGroupID(secureRoom?.vGroupID)
                .setOperation(SecureRoomManager.Operation.CHANGE_ROLES)
                .setUsers(moderatorList)
                .build()
        secureRoomManager.processRoomOperationEvent(roomOperation)
    }

    fun showEditPurposeDialog() {
        view?.showEditPurposeDialog(secureRoom!!.description)
    }

    fun showEditNameDialog() {
        view?.showEditNameDialog(secureRoom!!.name)
    }

    /**
     * Screen callbacks the presenter drives; it reaches them through the nullable view, so they
     * are skipped when no view is attached.
     */
    interface View : BaseRoomMemberPresenter.BaseRoomMemberView {
        fun setNotificationSwitchSelection(notificationMode: NotificationMode)
        fun setNotificationSpinnerSelection(notificationMode: NotificationMode)
        fun updateRoomMasterFeatures(isRoomMaster: Boolean)
        fun setLeaveAndDeleteButtons(isSecureRoom: Boolean, isRoomMaster: Boolean, numOfMasters: Int)
        fun askToLeaveRoom(isGroupConvo: Boolean)
        fun askToDeleteRoom()
        fun showViewAllMembersButton(vGroupID: String)
        fun hideViewAllMembersButton()
        fun viewAllMembers(vGroupID: String)
        fun addRoomMembers(vGroupID: String, userIds: ArrayList<String>)
        fun inviteMembers(vGroupID: String, userIds: ArrayList<String>, roomType: SelrofenConvo.RoomType)
        fun setupModeratorsListPreview(vGroupID: String)
        fun showViewAllModeratorsButton(vGroupID: String)
        fun hideViewAllModeratorsButton()
        fun showEditPurposeDialog(description: String)
        fun showEditNameDialog(name: String)
        fun updateRoomNameAndDescription(name: String, description: String)
        fun setOutOfNetworkLabel(convo: SelrofenConvoInterface)
        fun showSaveSettingsButton()
        fun hideSaveSettingsButton()
        fun setModeratorsSize(size: Int)
        fun setMembersSize(size: Int)
        fun setExpirationUnavailableAndBorValue(bor: Long)
        fun setExpirationBorValue(ttl: Long, bor: Long)
        fun showCustomTTLDialog(minimumTTLValue: Long, maximumTTLValue: Long)
        fun showCustomBORDialog(minimumBORValue: Long, maximumBORValue: Long)
        fun showMessageTTLDialog(ttl: Long)
        fun showMessageBORDialog(bor: Long)
        fun showInvalidTTLDialog()
        fun showInvalidBORDialog()
        fun setExpirationValue(ttl: Long)
        fun setBorValue(bor: Long)
        fun setRoomUI()
        fun setGroupConvoUI()
        fun refresh()
        fun addModerators(vGroupID: String, userIds: ArrayList<String>)
        fun showNonMigratedUserDialog(errorText: String)
        fun showContactSelectedErrorDialog()
        fun onConfigChanged()
    }

    @Subscribe
    fun onConfigChanged(event: SelrofenConfig.Event) {
        // Failed config events are ignored.
        if(event.success) {
            Single.just(vGroupID)
                    .subscribeOn(Schedulers.io())
                    .map { refreshSecureRoom()?.ttl ?: -1L }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        view?.onConfigChanged()
                        Timber.d("Updating secure room BOR/TTL due to network config change: $vGroupID")
                        // -1 means the room no longer exists, so the screen closes; otherwise the
                        // timer values are redrawn under the new network limits.
                        if(it < 0) view?.finish()
                        else view?.setExpirationBorValue(currentExpiration, currentBor)
                    }, Timber::e)
                    .disposeBy(getActiveUIBag())
        }
    }

    /**
     * Sticky delivery means the last posted event reaches the presenter when it registers, so the
     * vGroupID filter below must reject events for other rooms.
     */
    @Subscribe(sticky = true)
    @Throws(InvalidProtocolBufferException::class)
    fun onSecureRoomServiceEvent(event: SecureRoomManager.Event) {
        if (event.roomOperation.vGroupID == vGroupID) {
            if (event.success) {
                if (event.roomOperation.operation == SecureRoomManager.Operation.CHANGE_MEMBERSHIP) {
                    // Call invites go out only after a successful membership change, and the list
                    // is cleared so they are sent once.
                    inviteToActiveCall?.let {
                        val call = App.getAppContext().sessionManager.activeSession?.callManager
                        call?.inviteUsersToConversationCall(it, vGroupID)
                        inviteToActiveCall = null
                    }
                }
            }
            // A held operation is sent even when this event reports a failure; the progress dialog
            // stays open until that operation's own event arrives.
            runOnUiThread {
                if(pendingRoomOperation != null) {
                    processPendingRoomOperation()
                } else {
                    view?.dismissProgressDialog()
                    updateConvoValues()
                }
            }
        }
    }
}
