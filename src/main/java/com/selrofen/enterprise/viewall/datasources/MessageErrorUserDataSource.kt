package com.selrofen.enterprise.viewall.datasources

import android.content.Context
import android.os.Bundle
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.util.aliases
import com.selrofen.enterprise.util.asUserErrorFields
import com.selrofen.proto.MessageProto
import com.selrofen.repository.MessageRepository
import timber.log.Timber

/**
 * Class that acts as a datasource for the users of a message upload error.
 *
 * @param messageRepository Get a message by message id.
 * @param convoRepository Get a conversation by message group id.
 */
class MessageErrorUserDataSource(
        val context: Context,
        val messageRepository: MessageRepository,
        val convoRepository: ConvoRepository
) : ViewAllUserDataSource {

    //region Data Model
    data class MessageErrorUserModel(
            val user: SelrofenUserInterface,
            private val convoMod: Boolean
    ) : ViewAllUserModel(
            user.serverIdHash,
            user.primaryName,
            user.userAlias,
            user.isSelf,
            user.isHidden,
            convoMod,
            user.isBot,
            user.userImage
    )
    //endregion

    companion object {
        const val ARG_MESSAGE_ID = "MessageId"
        const val ARG_MESSAGE_INBOX = "MessageInbox"
        const val ARG_ERROR_CODE = "ErrorCode"
    }

    //region Data Source Members
    private lateinit var screenTitle: String

    /** The error code used to query the users with. */
    private var errorCode: MessageProto.MessageBody.UploadError.ErrorCode? = null
    /** Flag used for retrieving the title description for the screen. */
    private var inboxMessage: Boolean = false
    /** Local cache copy of all error users associated with the error code we are searching for. */
    private lateinit var allErrorUsers: ArrayList<MessageErrorUserModel>
    //endregion

    /** The message ID of this message. */
    private var messageId: Int = -1

    override fun loadArguments(arguments: Bundle) {
        messageId = arguments.getInt(ARG_MESSAGE_ID, -1)
        inboxMessage = arguments.getBoolean(ARG_MESSAGE_INBOX, false)
        // The error code is matched by ordinal, so a missing argument (-1) or an out-of-range
        // value leaves errorCode null and the title falls back to "UNKNOWN".
        errorCode = MessageProto.MessageBody.UploadError.ErrorCode
                .values()
                .firstOrNull { it.ordinal == arguments.getInt(ARG_ERROR_CODE, -1) }
    }

    override fun getTitle(context: Context): String {
        // The title is computed once and cached for later calls.
        if (!::screenTitle.isInitialized) {
            screenTitle = errorCode
                    ?.asUserErrorFields(context, inboxMessage)
                    ?.first
                    ?: "UNKNOWN"
        }
        return screenTitle
    }

    override fun loadUsers(query: String?): List<ViewAllUserModel> {
        // Initialize list if not already.
        if(!::allErrorUsers.isInitialized) {
            // Users are loaded once; later queries only filter the cached list.
            loadAllUsers()
        }

        // Return full list if filter is empty.
        if(query == null || query.isBlank()) {
            return allErrorUsers
        }

        // Get the set of users who matches the search filter.
        return allErrorUsers.filter { model ->
            query.let { filter -> model.user.aliases() .any { it.contains(filter, true) } }
        }
    }

    /**
     * allErrorUsers is assigned before any early return, so a missing message, conversation or
     * payload yields an empty list that is never reloaded.
     */
    private fun loadAllUsers() {
        // Initialize empty array.
        allErrorUsers = ArrayList()

        // Get the message from repository and error check.
        @Suppress("UsePropertyAccessSyntax")
        val selrofenMessage: SelrofenMessageInterface = messageRepository.getMessage(messageId).blockingGet().value
                ?: return

        // Get the conversation from message and error check.
        val convo = convoRepository[selrofenMessage.vGroupId]
                ?: return

        // Verify a valid payload.
        if (selrofenMessage.messagePayload == null || selrofenMessage.messagePayload.isEmpty()) {
            Timber.e("Message<ID: $messageId> had empty payload!")
            return
        }

        // A parse failure is logged and leaves the list empty rather than failing the screen.
        try {
            // Retrieve a list of uploadErrors in message and get a list of users with error codes.
            val errorUsers = ArrayList<SelrofenUserInterface>()
            MessageProto.MessageBody
                    .parseFrom(selrofenMessage.messagePayload)
                    .uploadErrorsList
                    .flatMap { uploadError -> uploadError.usersList.map { uploadError to it } }
                    .filter { (uploadError, user) -> (if (user.hasErrorCode()) user.errorCode else uploadError.errorCode) == errorCode }
                    .forEach { (_, user) ->
                        // Skip users that were already added.
                        if (errorUsers.none { it.serverIdHash == user.idHash }) {
                            // Users that cannot be resolved by server ID hash are left out of the
                            // list.
                            SelrofenUser.getUserWithServerIDHash(user.idHash)?.also { errorUsers.add(it) }
                        }
                    }

            // Add errored users to list.
            errorUsers
                    .sortedWith(SelrofenUser.selrofenUserInterfaceComparator)
                    .forEach { user ->
                        /* Determine if the user is moderator. */
                        val userMod: Boolean = convo.allUsers.firstOrNull { it.serverIDHash == user.serverIdHash }?.isMaster ?: false

                        /* Build user for list. */
                        val model = MessageErrorUserModel(user, userMod)
                        allErrorUsers.add(model)
                    }
        } catch (ex: Exception) {
            // Error in parsing user list. Print errors to log.

            Timber.e("Message<ID: $messageId> had issue pulling the error user list!")
            Timber.e(ex)
        }
    }
}
