/*
 * Applies server status responses to locally cached users and withdraws users from secure rooms
 * when a status is rejected. The applier looks up the cached user by server ID hash, copies the
 * response fields onto it, and persists the result with a single save. A shared room filter
 * decides which rooms count. Both the pending-change check and the rejection path use it.
 * Instances come only from the companion factory, because the implementing class is private.
 */
package com.selrofen.status

import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenSettings
import com.lanbetro.selrofen.SelrofenUser
import com.lanbetro.selrofen.SelrofenUserVerificationStatus
import com.selrofen.session.Session
import com.selrofen.utils.Base64Utils

import java.util.Arrays

import timber.log.Timber

/**
 * Used to perform application specific action based on user status updates
 */
interface UserStatusApplier {

    /**
     * Determine if there are visible secure rooms, mastered by the current user, that contain this user
     */
    fun hasPendingChanges(userStatus: UserStatus): Boolean

    /**
     * Apply a user status update to the local cache
     */
    fun applyStatusChange(userStatus: UserStatus): Boolean

    /**
     * Reject a status result by removing the user from the secure rooms that contain them
     *
     * @return Whether the action was successfully handled
     */
    fun rejectStatusChange(serverIdHash: String): Boolean


    /**
     * Private, so outside code reaches it only through create; session and settings are held but
     * never read here.
     */
    private class SelrofenUserStatusApplier(
            private val session: Session,
            private val settings: SelrofenSettings,
            private val convoRepository: ConvoRepository,
            private val secureRoomManager: SecureRoomManager) : UserStatusApplier {

        /**
         * A room qualifies only if all four filters pass: it is a secure room, it is neither
         * syncing nor hidden, the current user is its master, and it has a member with this hash.
         */
        private fun getRooms(serverIDHash: String): List<SelrofenConvoInterface> {
            return convoRepository.cache.filter { it.isSecureRoom }
                    .filterNot { it.isSyncing || it.isHidden }
                    .filter { it.selfUser?.isMaster == true }
                    // Contains the user the status belongs to
                    .filter { room -> room.getAllUsers().any { user -> user.serverIDHash == serverIDHash } }
        }

        /**
         * True when at least one room passes the getRooms filter for this user; an empty cache
         * gives false.
         */
        override fun hasPendingChanges(userStatus: UserStatus): Boolean {
            return getRooms(userStatus.response.serverIDHash).isNotEmpty()
        }

        /**
         * Returns false without touching anything if no cached user has this hash; otherwise
         * returns whatever save reports.
         */
        override fun applyStatusChange(userStatus: UserStatus): Boolean {
            Timber.i("Attempting to apply status update to ${userStatus.response.serverIDHash}")
            val user = SelrofenUser.getUserWithServerIDHash(userStatus.response.serverIDHash)
            if (user == null) {
                Timber.e("Unable to find user for status change: ${userStatus.response.serverIDHash}")
                return false
            }
            Timber.d("Applying status update to ${user.serverIdHash}(${user.userAlias})")
            // The network ID, visibility and activity flags, and signing key are changed only for
            // other users; the profile flag, source, security level and times are updated for the
            // current user too.
            if (!user.isSelf) {
                val originalNetworkId = user.networkID
                user.networkID = userStatus.response.networkID
                // needsProfileUpdate is only ever set to true here, never cleared, so a later
                // status cannot undo it.
                if (originalNetworkId != user.networkID) {
                    Timber.i("Updated user networkID from $originalNetworkId to ${user.networkID}")
                    user.needsProfileUpdate = true
                }
            }

            if (userStatus.response.hasProfileChanged) {
                Timber.i("User's profile has changed")
                user.needsProfileUpdate = true
            }
            // Hidden is the inverse of active, and hasDevices is the inverse of hasNoDevices.
            if (!user.isSelf) {
                user.setIsHidden(!userStatus.response.isActive)
                user.setIsActive(userStatus.response.isActive)
                user.setHasDevices(!userStatus.response.hasNoDevices)
                user.setIsSuspended(userStatus.response.isSuspended)
                user.setIsNonFederated(userStatus.response.isNonFederated)
            }
            // Blank sources are stored as null
            user.setSource(userStatus.response.source?.takeUnless { it.isBlank() })

            // A null list or an empty list leaves the stored level unchanged; for ids [7, 3] the
            // level becomes 7.
            userStatus.response.securityLevelIds?.let {
                val securityLevelId = it.firstOrNull()
                if (securityLevelId != null) {
                    user.securityLevel = securityLevelId
                    Timber.i("User's security level set to ${user.securityLevel}")
                } else {
                    Timber.d("Missing security level id")
                }
            } ?: Timber.d("Missing security level id array")

            // The key is compared byte by byte; the stored key is replaced and verification marked
            // FAILED only when a previous key exists and differs.
            if (!user.isSelf && userStatus.response.hasKeyChanged) {
                Timber.i("User's signing key has been updated since the last refresh")
                val userSigningKey = userStatus.response.signingKey?.let { key ->
                    Base64Utils.fromBase64(key)
                }

                if (userSigningKey != null) {
                    if (user.userSigningKey != null && !Arrays.equals(user.userSigningKey, userSigningKey)) {
                        user.userVerificationStatus = SelrofenUserVerificationStatus.FAILED
                        user.userSigningKey = userSigningKey
                    } else {
                        Timber.w("User's signing key is already correct")
                    }
                    // Runs whenever a decoded key is present, including when the stored key
                    // already matched.
                    secureRoomManager.removeTransitiveKeys(user.serverIdHash, userSigningKey)
                } else {
                    Timber.e("Missing new user signing key")
                }
            }

            // Both times are set before save so they persist together with the other field
            // changes.
            user.lastRefreshTime = userStatus.refreshTime

            Timber.i("Updating lastRefreshTime to ${userStatus.refreshTime} and lastActivityTime to ${userStatus.response.lastActivityTime}")
            user.lastActivityTime = userStatus.response.lastActivityTime

            return user.save()
        }

        override fun rejectStatusChange(serverIdHash: String): Boolean {
            // Each qualifying room gets its own CHANGE_MEMBERSHIP operation; with no qualifying
            // rooms nothing is sent and true is still returned.
            for (room in getRooms(serverIdHash)) {
                Timber.i("Removing user $serverIdHash from room ${room.vGroupID}")
                // getRooms only yields rooms containing a member with this hash, so first finds a
                // user.
                val roomOperation = SecureRoomManager.RoomOperation.Builder()
                        .setOperation(SecureRoomManager.Operation.CHANGE_MEMBERSHIP)
                        .setvGroupID(room.vGroupID)
                        .setRemovedUsers(listOf(room.allUsers.first { it.serverIDHash == serverIdHash }))
                        .build()
                secureRoomManager.processRoomOperationEvent(roomOperation)
            }
            return true
        }

    }

    companion object {
        /**
         * The only way to obtain an applier; all four dependencies are passed straight to the
         * private implementation.
         */
        fun create(
                session: Session,
                settings: SelrofenSettings,
                convoRepository: ConvoRepository,
                secureRoomManager: SecureRoomManager
        ): UserStatusApplier {
            return SelrofenUserStatusApplier(session, settings, convoRepository, secureRoomManager)
        }
    }

}
