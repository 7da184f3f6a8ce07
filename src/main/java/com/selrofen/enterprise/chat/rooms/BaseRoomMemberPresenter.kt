/*
 * Keeps a cached room, looked up by group ID from the repository, and turns leave, delete,
 * role-change and member-removal requests into room operations sent to the room manager.
 * attachView subscribes to App and refreshes the room, finishing the view if the room no longer
 * exists; detachView unsubscribes. Each operation method returns early while the cached room is
 * null, so a refresh, normally through attachView, has to run first. Leave and delete also show a
 * progress dialog, which relies on the attached view being ProgressAware.
 */
package com.selrofen.enterprise.chat.rooms

import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.SecureRoomManager.Operation
import com.lanbetro.messaging.SecureRoomManager.RoomOperation
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenConvoUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.base.BasePresenter
import com.selrofen.enterprise.base.BaseView
import com.selrofen.enterprise.util.ProgressAware

/**
 * @desc    Base presenter for room member operations.
 */
open class BaseRoomMemberPresenter<T : BaseRoomMemberPresenter.BaseRoomMemberView>(
    private val convoRepository: ConvoRepository,
    private val secureRoomManager: SecureRoomManager,
    private val vGroupID: String
) : BasePresenter<T>() {

    /**
     * Result of the last repository lookup; it stays null until refreshSecureRoom runs, and again
     * once the room is gone, and the operation methods then do nothing.
     */
    var secureRoom: SelrofenConvoInterface? = null
        private set

    /**
     * updates the SelrofenRoom object with the latest
     * @param finishIfNull - finish if the SelrofenRoom is no longer present.
     * @return SelrofenRoom
     */
    fun refreshSecureRoom(finishIfNull: Boolean = false): SelrofenConvoInterface? {
        // Re-reads the repository on every call, so a room removed elsewhere clears the cached
        // value here.
        secureRoom = convoRepository.get(vGroupID)
        if (secureRoom == null && finishIfNull) view?.finish()
        return secureRoom
    }

    override fun attachView(view: T) {
        super.attachView(view)
        App.subscribe(this)
        // Passing true closes the screen if the room is already gone when the view attaches.
        refreshSecureRoom(true)
    }

    override fun detachView() {
        super.detachView()
        App.unsubscribe(this)
    }

    fun leaveRoom() {
        if (secureRoom == null) return

        // The group ID comes from the cached room, not from the constructor argument.
        val operation = RoomOperation.Builder()
            .setvGroupID(secureRoom?.vGroupID)
            .setOperation(Operation.LEAVE_ROOM)
            .build()

        // The cast throws if the attached view is not ProgressAware; with no view attached, no
        // dialog is shown but the operation is still sent.
        view?.let { (it as ProgressAware).showProgressDialog() }
        secureRoomManager.processRoomOperationEvent(operation)
    }

    fun deleteRoom() {
        if (secureRoom == null) return

        val operation = RoomOperation.Builder()
            .setvGroupID(secureRoom?.vGroupID)
            .setOperation(Operation.DELETE_ROOM)
            .build()

        view?.let { (it as ProgressAware).showProgressDialog() }
        secureRoomManager.processRoomOperationEvent(operation)
    }

    fun onMemberRoleChange(convoUser: SelrofenConvoUser) {
        if (secureRoom == null) return

        // One user goes out as a one-element list, and no progress dialog is shown for role or
        // membership changes.
        val operation = RoomOperation.Builder()
            .setvGroupID(secureRoom?.vGroupID)
            .setOperation(Operation.CHANGE_ROLES)
            .setUsers(listOf(convoUser))
            .build()

        secureRoomManager.processRoomOperationEvent(operation)

    }

    fun onMembersDelete(convoUsers: List<SelrofenConvoUser>) {
        if (secureRoom == null) return

        // An empty list is not filtered out, so it still sends a CHANGE_MEMBERSHIP operation with
        // no removed users.
        val operation = RoomOperation.Builder()
            .setvGroupID(secureRoom?.vGroupID)
            .setOperation(Operation.CHANGE_MEMBERSHIP)
            .setRemovedUsers(convoUsers)
            .build()

        secureRoomManager.processRoomOperationEvent(operation)

    }

    /**
     * refreshSecureRoom calls finish when asked to close a screen whose room has disappeared.
     */
    interface BaseRoomMemberView : BaseView {
        fun finish()
    }
}
