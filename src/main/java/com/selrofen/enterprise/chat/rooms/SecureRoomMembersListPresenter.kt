/*
 * Presents the members of the room whose vGroupID it was built with. It gets the room through
 * refreshSecureRoom and pushes a sorted, possibly truncated member list, plus the self user's role
 * flags, to the attached View. EventBus handlers drive it: contact backup events rebuild the list,
 * while config, upload and room-manager events are filtered and then forwarded to the View. Every
 * View call goes through the nullable view, so those calls are skipped while no view is attached.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.Context

import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenContactMan
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenConvoUser
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.networking.requests.RefreshUserProfileService

import org.greenrobot.eventbus.Subscribe

import timber.log.Timber

class SecureRoomMembersListPresenter(convoRepository: ConvoRepository,
                                     secureRoomManager: SecureRoomManager,
                                     private val maxVisibleMembers: Int,
                                     val vGroupID: String)
    : BaseRoomMemberPresenter<SecureRoomMembersListPresenter.View>(convoRepository, secureRoomManager, vGroupID) {


    interface View : BaseRoomMemberPresenter.BaseRoomMemberView {
        fun onConfigChanged()
        fun onMemberClicked(convoUser: SelrofenConvoUser)
        fun onMembersDelete(convoUsers: List<SelrofenConvoUser>)
        fun onMemberRoleChange(convoUser: SelrofenConvoUser)
        fun onMemberLongClicked(anchorView: android.view.View, convoUser: SelrofenConvoUser, showMenu:Boolean, isRoomMaster: Boolean, canDemote: Boolean, isOnlyRoomMaster: Boolean)
        fun onSecureRoomServiceEvent(event: SecureRoomManager.Event, vGroupID: String, selfUser: SelrofenConvoUser)
        fun onUploadMessageServiceEventFailed(event: UploadMessageService.Event)
        fun refreshList(allMembers: List<SelrofenConvoUser>, isSecureRoom: Boolean, canDemote: Boolean, isRoomMaster: Boolean, isOnlyRoomMaster: Boolean)
        fun setOutOfNetworkLabel(convo: SelrofenConvoInterface)
    }

    /**
     * Issues one profile refresh per member, in list order; an empty list does nothing.
     */
    fun startRefreshProfileService(context: Context, convoUserList: List<SelrofenConvoUser>) {

        convoUserList.forEach {
            RefreshUserProfileService.refreshUserProfile(context, it.user)
        }

    }

    /**
     * Sorts by primary name, ignoring case, then truncates only when limit is positive and smaller
     * than the member count. For 10 members and limit 5, the first five alphabetically come back
     * as a subList view; limit 0 returns every member.
     */
    private fun getRoomMembers(room: SelrofenConvoInterface, limit: Int = 0): MutableList<SelrofenConvoUser> {
        val allMembers = room.allUsers

        if (allMembers.size > 1) {
            // Sort users by display name before truncating
            allMembers.sortBy { it.user.primaryName.toLowerCase() }
        }

        return if (limit > 0 && limit < allMembers.size) {
            allMembers.subList(0, limit)
        } else {
            allMembers
        }
    }

    fun updateMembersList() {
        refreshSecureRoom()?.let { secureRoom ->
            view?.setOutOfNetworkLabel(secureRoom)

            val allMembers = getRoomMembers(secureRoom, maxVisibleMembers)
            // Masters are counted over all room users, not the truncated list, so the role flags
            // stay correct when members are hidden. With two masters and self a master,
            // isOnlyRoomMaster is false and canDemote is true unless the room is a group
            // conversation; with one master both flip.
            val currentMasterCount = secureRoom.allUsers.count { it.isMaster }
            // Throws if no self user is set.
            val selfUser = SelrofenUser.getSelfUser()!!
            val selfConvoUser = secureRoom.getUser(selfUser.serverIdHash)
            val isRoomMaster = selfConvoUser?.isMaster ?: false
            val isOnlyRoomMaster = (isRoomMaster && currentMasterCount == 1)
            val canDemote = !secureRoom.isGroupConversation && isRoomMaster && (currentMasterCount > 1)
            val isSecureRoom = secureRoom.roomType == SelrofenConvo.RoomType.SECURE_ROOM

            view?.refreshList(allMembers, isSecureRoom, canDemote, isRoomMaster, isOnlyRoomMaster)
        }
    }


    @Subscribe
    fun onConfigChanged(event: SelrofenConfig.Event) {
        if (event.success)
            view?.onConfigChanged()
    }

    @Subscribe
    fun onContactBackEvent(event: SelrofenContactMan.ContactBackupEvent) {
        Timber.d("Received Contact Backup Event")
        updateMembersList()
    }

    @Subscribe
    fun onUploadMessageServiceEvent(event: UploadMessageService.Event) {
        if(!event.success) {
            view?.onUploadMessageServiceEventFailed(event)
        }
    }

    /**
     * Sticky, so an event posted before registration is still delivered. Events for other rooms
     * are ignored, and a matching one is removed after handling so it is not delivered again.
     */
    @Subscribe(sticky = true)
    fun onSecureRoomServiceEvent(event: SecureRoomManager.Event) {
        if (event.roomOperation.vGroupID == vGroupID) {
            view?.onSecureRoomServiceEvent(event, vGroupID, secureRoom!!.selfUser)
            App.removeStickyEvent(event)
        }
    }

}
