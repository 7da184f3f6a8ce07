/*
 * Handles taps on message-notification actions. The companion builds broadcast PendingIntents for
 * replying and for three kinds of dismissal, and onReceive decodes them. Each action string is a
 * base name followed by "-" and the vGroupID, and the vGroupID is also sent as an extra. A reply
 * is sent through UploadMessageService for the matching conversation. Every dismiss action is
 * passed unchanged to the app's notificationManager.
 */
package com.selrofen.enterprise.notifications

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.RemoteInput

import com.lanbetro.messaging.upload.UploadMessageParams
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.enterprise.App

import timber.log.Timber

class MessageActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action == null) {
            Timber.e("Ignoring null intent")
            return
        }

        // Actions arrive as "<base>-<vGroupID>" (see getPendingIntent). Cutting at the first "-"
        // recovers the base: "com.selrofen.enterprise.chat.action.reply-abc" becomes
        // "com.selrofen.enterprise.chat.action.reply". Base actions must therefore contain no "-".
        val action = intent.action?.substringBefore("-") ?: ""
        // A missing extra becomes an empty string, which later makes a reply do nothing. The group
        // and anonymous dismiss intents carry an empty vGroupID on purpose.
        val vGroupID = intent.getStringExtra("vGroupID") ?: ""

        Timber.i("Received action: $action for vGroupID: $vGroupID")

        // Any other action falls through without effect.
        when (action) {
            "com.selrofen.enterprise.chat.action.reply" -> {
                processMessageReplyAction(context, vGroupID, intent)
            }
            "com.selrofen.enterprise.chat.action.dismissed" -> {
                App.appContext.notificationManager.onReceive(context, intent)
            }
            "com.selrofen.enterprise.chat.action.dismissed_group" -> {
                App.appContext.notificationManager.onReceive(context, intent)
            }
            "com.selrofen.enterprise.chat.action.dismissed_anonymous" ->
                App.appContext.notificationManager.onReceive(context, intent)
        }
    }

    /**
     * Does nothing unless all of these hold: the RemoteInput results contain a non-empty "reply"
     * text, vGroupID is non-empty, a session is active and the repository has the conversation.
     * The sent message takes the conversation's recipients, ttl and burn-on-read setting, and is
     * flagged as a notification reply.
     */
    private fun processMessageReplyAction(context: Context, vGroupID: String, intent: Intent) {
        val remoteInputResults = RemoteInput.getResultsFromIntent(intent)
        if (remoteInputResults != null) {
            val replyText = remoteInputResults.getString("reply")
            if (replyText != null && vGroupID.isNotEmpty() && replyText.isNotEmpty()) {
                val activeSession = SelrofenSession.getActiveSession()
                if (activeSession != null) {
                    val convoRepository = App.appContext.convoRepository

                    convoRepository.get(vGroupID)?.let { convo ->
                        UploadMessageService.sendTextMessage(
                            context, UploadMessageParams.Builder()
                                .setvGroupID(convo.vGroupID)
                                .setRecipients(convo.allUsers)
                                .setTtl(convo.ttl)
                                .setBor(convo.burnOnRead)
                                .setNotificationReply(true)
                                .build(), replyText
                        )

                        // The conversation is marked read only when the unlock-messages setting is
                        // on. One clock reading fills both time arguments, and blockingGet waits
                        // for the repository to finish. The convo is then written back with add,
                        // so its cleared unread count and refreshed last message are stored.
                        if (activeSession.settings.isUnlockMessagesEnabled) {
                            val currentTime = App.appContext.appClock.currentTime
                            App.appContext.messageRepository
                                .markAllMessagesRead(convo.vGroupID, currentTime, currentTime, 0L)
                                .blockingGet()

                            convo.clearUnreadMessageCount()
                            convo.refreshLastUserVisibleMessage()
                            convoRepository.add(convo)
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Every intent uses request code 0, so only the action string, which carries the vGroupID,
         * keeps PendingIntents for different conversations apart. FLAG_CANCEL_CURRENT cancels any
         * earlier PendingIntent with the same action. Example: getReplyIntent(ctx, "abc") gives
         * the action "com.selrofen.enterprise.chat.action.reply-abc" with FLAG_CANCEL_CURRENT or
         * FLAG_MUTABLE.
         */
        private fun getPendingIntent(
            context: Context,
            action: String,
            vGroupID: String,
            mutable: Boolean = false
        ): PendingIntent {
            val intent = Intent("$action-$vGroupID")
            intent.setClass(context, MessageActionReceiver::class.java)
            intent.putExtra("vGroupID", vGroupID)
            return PendingIntent.getBroadcast(
                context,
                0,
                intent,
                if (!mutable && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                } else if (mutable) {
                    // Reply actions need a mutable intent so RemoteInput can fill in the text
                    PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
                } else {
                    PendingIntent.FLAG_CANCEL_CURRENT
                }
            )
        }

        fun getReplyIntent(context: Context, vGroupID: String): PendingIntent {
            return getPendingIntent(context, "com.selrofen.enterprise.chat.action.reply", vGroupID, mutable = true)
        }

        fun getDismissIntent(context: Context, vGroupID: String): PendingIntent {
            return getPendingIntent(context, "com.selrofen.enterprise.chat.action.dismissed", vGroupID)
        }

        /**
         * With an empty vGroupID the action ends in a bare "-", which onReceive still cuts back to
         * the base name.
         */
        fun getDismissAnonymousIntent(context: Context): PendingIntent {
            return getPendingIntent(context, "com.selrofen.enterprise.chat.action.dismissed_anonymous", "")
        }

        fun getDismissGroupIntent(context: Context): PendingIntent {
            return getPendingIntent(context, "com.selrofen.enterprise.chat.action.dismissed_group", "")
        }
    }
}

/**
 * These values must match the literals in MessageActionReceiver exactly, because the receiver
 * builds and compares the literals rather than these constants.
 */
const val MESSAGE_ACTION_REPLY = "com.selrofen.enterprise.chat.action.reply"
const val MESSAGE_ACTION_NOTIFICATION_DISMISSED = "com.selrofen.enterprise.chat.action.dismissed"
const val MESSAGE_ACTION_NOTIFICATION_DISMISSED_GROUP = "com.selrofen.enterprise.chat.action.dismissed_group"
const val MESSAGE_ACTION_NOTIFICATION_DISMISSED_ANONYMOUS = "com.selrofen.enterprise.chat.action.dismissed_anonymous"

const val MESSAGE_EXTRA_VGROUPID = "vGroupID"
const val MESSAGE_EXTRA_REPLY = "reply"
