package com.selrofen.messaging

import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.contacts.Contact
import com.selrofen.registration.LoginResult

/**
 * Manager code to push notifications of Selrofen events
 */
interface NotificationManager {
    /**
     * Add a message reply
     * @param convo The conversation
     * @param message The reply
     */
    fun addNewMessageReply(convo: SelrofenConvoInterface, message: SelrofenMessageInterface)

    /**
     * Cancel the current phone call in the background
     */
    fun cancelBackgroundCall()

    /**
     * Cancel an incoming call notification
     */
    fun cancelIncomingCall()

    /**
     * Cancel a new message notification for a conversation
     * @param convo The conversation
     * @param message The message
     */
    fun cancelNewMessage(convo: SelrofenConvoInterface, message: SelrofenMessageInterface)

    /**
     * Cancel a new message reply notification for a conversation
     * @param convo The conversation
     * @param message The reply
     */
    fun cancelNewMessageReply(convo: SelrofenConvoInterface, message: SelrofenMessageInterface)

    /**
     * Cancel all message notifications
     */
    fun cancelNewMessages()

    /**
     * Cancel new messages for a conversation
     * @param convo The conversation
     * @param timestamp The timestamp of the last message seen
     */
    fun cancelNewMessages(convo: SelrofenConvoInterface, timestamp: Long)

    /**
     * Raise an event
     * @param event The event to raise
     */
    fun notify(event: Any)

    /**
     * Add a background call notification
     * @param convo The conversation for the call
     * @param eventID The ID of the event
     * @param startTime The start time of the call
     * @param isInitiator True if the call was started by this user
     */
    fun notifyBackgroundCall(
        convo: SelrofenConvoInterface,
        eventID: String,
        startTime: Long,
        isInitiator: Boolean
    )

    /**
     * Notify contacts were found
     * @param contacts The list of found contacts
     */
    fun notifyContactsFound(contacts: List<Pair<Contact, SelrofenUserInterface>>)

    /**
     * Sets a notification error
     * @param lastSeenMSN The last seen message serial number
     * @param currentMSN The current message serial number
     */
    fun notifyCriticalUploadError(lastSeenMSN: Long, currentMSN: Long)

    /**
     * Notify that there is an incoming call
     * @param convo The conversation for the incoming call
     * @param caller The user placing the incoming call
     * @param version The version of the call
     */
    fun notifyIncomingCall(
        convo: SelrofenConvoInterface,
        caller: SelrofenUserInterface,
        version: Long
    )

    /**
     * Notify that the login has completed
     * @param result The result of the login
     */
    fun notifyLoginCompleted(result: LoginResult)

    /**
     * Notify new message was received
     * @param convo The conversation of the message
     * @param message The message received
     */
    fun notifyNewMessage(convo: SelrofenConvoInterface, message: SelrofenMessageInterface)

    /**
     * Notify that we received a new message from the server
     * @param message The message received from the server
     */
    fun notifyServerMessage(message: String)

    /**
     * Updates the unread badge for messages
     */
    fun updateMessageUnreadCount(unreadCount: Int)
}
