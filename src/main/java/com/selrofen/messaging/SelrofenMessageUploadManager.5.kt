package com.selrofen.messaging

import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenComposeCtx
import com.lanbetro.selrofen.SelrofenConvoUser
import com.lanbetro.selrofen.SelrofenKeyVerificationStatus
import com.lanbetro.selrofen.SelrofenMemberKeys
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.SelrofenOutbox
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.SelrofenUser
import com.lanbetro.selrofen.SelrofenUserValidator
import com.lanbetro.selrofen.SelrofenUserValidatorResult
import com.selrofen.proto.MessageProto.MessageBody
import com.selrofen.proto.MessageProto.MessageBody.Control
import com.selrofen.proto.MessageProto.MessageBody.UploadError
import com.selrofen.util.logNetworkError
import timber.log.Timber

class SelrofenMessageUploadManager : MessageUploadManager {

    /**
     * Validates the recipients against the server.
     * Returns the API code and, on success, the per-user validation results.
     */
    private fun validateUsers(recipients: List<SelrofenConvoUser>, useTransitiveKeys: Boolean): Pair<Int?, List<SelrofenUserValidatorResult>?> {
        // The API requires the transitive key no matter what
        val users = recipients.map { selrofenConvoUser ->
            selrofenConvoUser.user as SelrofenUser
        }

        // One key entry per recipient, in recipient order, matching the users array.
        val keys = if (useTransitiveKeys) {
            recipients.map { selrofenConvoUser ->
                SelrofenMemberKeys(selrofenConvoUser.serverIDHash, selrofenConvoUser.transitiveKey)
            }
        } else {
            emptyList()
        }

        try {
            val now = System.currentTimeMillis()
            val validator = SelrofenUserValidator(users.toTypedArray(), keys.toTypedArray(), false, false, true)

            val response = validator.makeServerCall(now)
            val body = response.body
            if (response.isSuccessful) {
                val processStart = System.currentTimeMillis()
                val serverResponseBody = body?.bytes()

                // A null or empty body yields -1, a one-byte body is parsed as the API code, and
                // anything longer is treated as 0 and handed to the validator. For example, the
                // body "7" gives 7, and a multi-byte body gives 0.
                val apiCode: Int = if (serverResponseBody != null && serverResponseBody.isNotEmpty()) {
                    if (serverResponseBody.size < 2) {
                        // Throws NumberFormatException on a non-digit byte; the outer catch turns
                        // that into (-1, null).
                        Integer.parseInt(String(serverResponseBody, Charsets.UTF_8))
                    } else {
                        0
                    }
                } else {
                    -1
                }

                if (apiCode != 0) { // getUserInfo returned an API error
                    Timber.e("Unable to validate users. Server returned an Selrofen Api code $apiCode")
                    return Pair(apiCode, null)
                }

                Timber.d("Benchmark getUserInfo.php Processing started: $processStart")
                // The body stream was consumed once by bytes(), so the same array is reused here
                // rather than reading the response again.
                val validatorResult = validator.processServerResponse(serverResponseBody)
                Timber.d("Benchmark getUserInfo.php Processing total time: ${System.currentTimeMillis() - processStart}")

                return Pair(apiCode, validatorResult.toList())
            } else {
                Timber.e("Unable to validate users. Server returned an http code ${response.code}")
                // A failure while closing is only logged; the method still falls through to return
                // (-1, null).
                try {
                    response.close()
                } catch (ex: Exception) {
                    logNetworkError(ex)
                }
            }
        } catch (ex: Exception) {
            logNetworkError(ex)
        }

        // If we got to this point it means something went wrong
        return Pair(-1, null)
    }

    /**
     * Returns whether or not a given [convo] requires transitive trust validation.
     *
     * Note: Only non-private conversations are validated, except for key verification
     *       messages and ROOMWTF control messages. While the conversation is syncing,
     *       leave and delete room messages are not validated either.
     *
     * @param convo The conversation to check against.
     * @param outbox The message that we are sending.
     */
    private fun requiresTransitiveTrustValidation(convo: SelrofenConvoInterface, outbox: SelrofenOutbox): Boolean {
        // ROOMWTF is never validated, even in a non-private or syncing conversation.
        if (outbox.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF) {
            return false
        }
        val isApplicable =
            !convo.isPrivateChat && outbox.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION
        // Syncing only exempts leave and delete room messages; every other applicable type is
        // still validated.
        return if (isApplicable && convo.isSyncing) {
            when (outbox.messageType) {
                SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_LEAVEROOM,
                SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_DELETEROOM -> false
                else -> true
            }
        } else {
            isApplicable
        }
    }

    /**
     * Mutates recipients in place and returns the removed users. A null or empty transitive key
     * counts as unverified.
     */
    private fun removeUnverifiedUsers(recipients: MutableList<SelrofenConvoUser>): List<SelrofenConvoUser> {
        val unverifiedUsers = ArrayList<SelrofenConvoUser>()
        val iter = recipients.iterator()
        while (iter.hasNext()) {
            val next = iter.next()
            if (next.transitiveKey.isNullOrEmpty()) {
                Timber.e("Removing user with no transitive key: ${next.serverIDHash}")
                unverifiedUsers.add(next)
                iter.remove()
            }
        }
        return unverifiedUsers
    }

    private fun processValidatedUser(
        composeContext: SelrofenComposeCtx,
        uploadParams: MessageUploadParams,
        convo: SelrofenConvoInterface,
        user: SelrofenUserInterface,
        validationCode: SelrofenAPICode,
        invalidatedUsers: HashMap<String, SelrofenUserInterface>,
        userErrors: HashMap<String, UploadError.ErrorCode>,
    ): Boolean {
        try {
            Timber.i("Processing user validation result for ${user.serverIdHash} with apiCode ${validationCode.value}")

            // For key validation and room control messages, apps whose key
            // verification failed are reset to unverified.
            val outbox = composeContext.outboxMessage
            val messageType = outbox.messageType
            val msgClass = outbox.msgClass
            // This reset runs before any result code is checked, so it applies even when the user
            // later fails validation.
            if ((msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION ||
                messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMWTF ||
                messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_ROOMTITF)
            ) {
                user.apps.forEach { app ->
                    if (app.keyVerificationStatusInt == SelrofenKeyVerificationStatus.KEY_VERIFICATION_FAILED.value) {
                        app.setToUnverified()
                    }
                }
                user.validatorApps.forEach { app ->
                    if (app.keyVerificationStatusInt == SelrofenKeyVerificationStatus.KEY_VERIFICATION_FAILED.value) {
                        app.setToUnverified()
                    }
                }
            }

            // Must stay ahead of the error checks so that a self user with code 27 counts as sent.
            if (validationCode.value == 27 && user.isSelf) {
                Timber.i("User has no other apps, faking sending")
                return true
            }

            // Record an error for the user when the server rejected them
            if (validationCode.value == 2) {
                Timber.e("Unable to validate user, server returned a 2")

                // Checks run in this order, so an inactive user is reported as USER_NOT_ACTIVE
                // even if it also has no devices.
                val errorUserStatus = if (!user.isActive) {
                    UploadError.ErrorCode.USER_NOT_ACTIVE
                } else if (!user.hasDevices()) {
                    UploadError.ErrorCode.USER_NO_ACTIVE_DEVICES
                } else if (user.isSuspended) {
                    UploadError.ErrorCode.USER_SUSPENDED
                } else if (user.isNonFederated) {
                    UploadError.ErrorCode.NETWORK_FEDERATION_FAILED
                } else {
                    UploadError.ErrorCode.USER_VALIDATION_ERROR
                }
                Timber.d("User error mapped to ${errorUserStatus.name}")
                userErrors[user.serverIdHash] = errorUserStatus
                return false
            }

            if (validationCode.value == 66) {
                Timber.e("Unable to validate user, server returned a 66")
                userErrors[user.serverIdHash] = UploadError.ErrorCode.NETWORK_FEDERATION_FAILED
                return false
            }

            // When a recovery response targets a specific app, only that validator app is kept.
            val appDefaulter = uploadParams.recoveryResponseAppIDHash
            // This filter runs before the -34 and generic error checks, so it applies whatever the
            // result code is.
            if (!appDefaulter.isNullOrEmpty()) {

                // Remove all validator apps except for the one we want to send to
                user.validatorApps.forEach { validatorApp ->
                    if (validatorApp.serverAppID != appDefaulter) {
                        Timber.d("Removing app %s from recipient %s", validatorApp.serverAppID, user.primaryName)
                        user.removeValidatorApp(validatorApp)
                    } else {
                        Timber.d("Sending to app %s for recipient %s", validatorApp.serverAppID, user.primaryName)
                    }
                }
                // When no validator app matches the requested app ID, the user ends up with none
                // and is rejected here.
                if (user.validatorApps.isEmpty()) {
                    Timber.e("Unable to validate user, user has no valid device")
                    userErrors[user.serverIdHash] = UploadError.ErrorCode.USER_NO_ACTIVE_DEVICES
                    return false
                }
            }

            // Invalidate the user on a -34 result, unless this is a key validation message
            if (validationCode.value == -34 && msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION) {
                // The local user is never invalidated
                if (!user.isSelf) {
                    Timber.e("Processing -34 error for user %s", user.serverIdHash)
                    invalidatedUsers[user.serverIdHash] = user

                    if (!convo.isPrivateChat &&
                        msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CONTROL
                    ) {
                        try {
                            Timber.i("Checking for invalid transitive keys for user %s in outgoing control message", user.serverIdHash)

                            // A parse or build failure is caught here, so the invalidation entry
                            // and the user refresh below still happen.
                            val messageBody = MessageBody.parseFrom(outbox.messagePayload)
                            val messageBuilder = messageBody.toBuilder()

                            if (messageBody.hasControl()) {
                                val controlMessage = messageBody.control
                                val controlBuilder = controlMessage.toBuilder()

                                if (controlMessage.hasUpdate()) {
                                    val updateMessage = controlMessage.update
                                    val updateBuilder = updateMessage.toBuilder()

                                    val updatedMembers = ArrayList<Control.RoomMember>()
                                    // Rebuilds the member list in its original order, clearing
                                    // only the pubkey of members whose idhash matches this user.
                                    updateMessage.activeMembersList.forEach { member ->
                                        if (member.idhash == user.serverIdHash) {
                                            Timber.i("Removing invalid transitive key for user %s in outgoing control message", user.serverIdHash)

                                            val updatedMember = member.toBuilder().clearPubkey().build()
                                            updatedMembers.add(updatedMember)
                                        } else {
                                            updatedMembers.add(member)
                                        }
                                    }

                                    updateBuilder.clearActiveMembers()
                                    updateBuilder.addAllActiveMembers(updatedMembers)

                                    controlBuilder.clearUpdate()
                                    controlBuilder.setUpdate(updateBuilder)

                                    messageBuilder.clearControl()
                                    messageBuilder.setControl(controlBuilder)

                                    val messageBytes = messageBuilder.build().toByteArray()

                                    // The outbox is saved before the compose context is updated,
                                    // so the stored message already carries the cleaned payload.
                                    outbox.messagePayload = messageBytes
                                    outbox.save()

                                    // Keep the compose context payload in sync with the outbox
                                    composeContext.setPayload(messageBytes)
                                }
                            }
                        } catch (e: Exception) {
                            Timber.e(e)
                        }
                    }

                    // Throws when there is no active session; the outer catch then returns false,
                    // with the user already recorded in invalidatedUsers.
                    val session = SelrofenSession.getActiveSession()!!
                    session.userStatusManager.refreshUsers(listOf(user), false, true) { }
                }
                return false
            }

            // Any remaining nonzero code for the self user falls through and returns true.
            if (validationCode.value != 0 && !user.isSelf) {
                Timber.e("Unable to validate user, got an unknown error: ${validationCode.value}")
                userErrors[user.serverIdHash] = UploadError.ErrorCode.USER_VALIDATION_ERROR
                return false
            }
        } catch (ex: Exception) {
            // Any exception makes this user fail validation, but entries already written to the
            // maps stay.
            Timber.e(ex)
            return false
        }

        return true
    }

}
