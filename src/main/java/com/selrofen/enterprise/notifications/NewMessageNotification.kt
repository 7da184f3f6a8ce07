/*
 * Builds and keeps up to date one Android message notification for a single conversation. The
 * constructor sets up a shared NotificationCompat builder once: its tap and dismiss intents, alert
 * settings and an optional reply action. After that, every add or remove call edits the message
 * list and re-renders only the title, text and style through setMessages. The notification
 * property builds a fresh platform object from the builder on each read, so changes appear only
 * when a caller reads it again and reposts it. When useContent is false, the text is masked format
 * strings instead of message bodies.
 */
package com.selrofen.enterprise.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.app.RemoteInput
import androidx.core.app.TaskStackBuilder
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.selrofen.SelrofenMsgClass
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.ConversationActivity
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.hasAllMention
import com.selrofen.enterprise.util.hasUserMention
import org.jetbrains.anko.notificationManager
import timber.log.Timber

class NewMessageNotification(
    private val context: Context,
    private val convo: SelrofenConvoInterface,
    message: SelrofenMessageInterface,
    private val useContent: Boolean,
    totalUnreadCount: Int
) : Notification, MessageNotification {
    /**
     * The id and tag both come from the conversation, so each conversation maps to one id/tag
     * pair.
     */
    override val id = convo.id
    override val tag = convo.vGroupID
    /**
     * The list is replaced rather than mutated, and starts with the message given to the
     * constructor. Removals can empty it, and in that case the builder keeps showing its last
     * rendered content.
     */
    private var messages: List<SelrofenMessageInterface> = listOf(message)
    /**
     * This channel id must match the one registered in installNewMessageChannel.
     */
    private val builder = NotificationCompat.Builder(context, "com.selrofen.enterprise.chat")

    init {
        val appName = context.getString(R.string.app_name)
        // Below Android N the sub text is the app name followed by the flavor text. From N on,
        // only the flavor text is used.
        val subText = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            "${String.format("%s %s", appName, BuildUtils.getBuildFlavorText())}"
        } else {
            "${BuildUtils.getBuildFlavorText()}"
        }

        // Tablets open the dashboard list for this group, and phones open the conversation
        // directly.
        val openConvoIntent = if (context.resources.getBoolean(R.bool.isTablet)) {
            DashboardListActivity.intentFor(context, convo.vGroupID)
        } else {
            ConversationActivity.intentFor(context, convo.vGroupID)
        }

        // Setting the action to the group id makes intents for different conversations differ
        // under Intent.filterEquals. Without it, FLAG_UPDATE_CURRENT with request code 0 would
        // overwrite another conversation's pending intent.
        openConvoIntent.apply {
            action = convo.vGroupID
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        }

        // FLAG_IMMUTABLE is only available from API 23.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

        // This builds a back stack from the target activity's declared parents. If the component
        // is null, the class cannot be loaded or stack building throws, it falls back to a plain
        // activity intent with no back stack.
        val convoPendingIntent = try {
            TaskStackBuilder.create(context).run {
                addParentStack(Class.forName(openConvoIntent.component!!.className))
                addNextIntent(openConvoIntent)
                getPendingIntent(0, flags)
            }
        } catch (e: Exception) {
            PendingIntent.getActivity(context, 0, openConvoIntent, flags)
        }

        // Fires when the user dismisses the notification for this group.
        val deleteIntent = MessageActionReceiver.getDismissIntent(this.context, convo.vGroupID)

        // Every instance shares the same group key, the simple name of GroupedMessageNotification.
        // Because of setOnlyAlertOnce, later updates to an already shown notification do not sound
        // or vibrate again.
        builder
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setSmallIcon(R.drawable.ic_notification_logo)
            .setSubText(subText)
            .setGroup(GroupedMessageNotification::class.java.simpleName)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setWhen(message.fullTimestampMillis())
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setContentIntent(convoPendingIntent)
            .setDeleteIntent(deleteIntent)
            .setNumber(totalUnreadCount)

        // setMessages leaves actions alone, so adding the reply action here once keeps re-renders
        // from duplicating it.
        setMessages(builder, this.context, convo, messages, this.useContent)

        // The inline reply action is added only when content is shown and the device runs Android
        // N or later.
        if (this.useContent && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            addReplyAction(builder, this.context)
        }
    }

    /**
     * Each read builds a new platform Notification from the builder's current state.
     */
    override val notification: android.app.Notification
        get() = builder.build()

    fun addMessage(message: SelrofenMessageInterface) {
        messages = messages.toMutableList().also { it.add(message) }
        setMessages(builder, context, convo, messages, useContent)
    }

    /**
     * Every message with a matching server id is removed. If none remain, the builder is not
     * re-rendered and still shows the removed text, so callers can check messageCount first.
     */
    fun removeMessage(messageID: String) {
        messages = messages.filterNot { it.srvMsgID == messageID }
        if (messages.isNotEmpty()) {
            setMessages(builder, context, convo, messages, useContent)
        }
    }

    /**
     * Keeps only messages strictly newer than timestamp, compared in microseconds. For example,
     * with a timestamp of 1000, a message at 1000 is dropped and one at 1001 stays.
     */
    fun removeMessages(timestamp: Long) {
        messages = messages.filter { it.fullTimestampMicros() > timestamp }
        if (messages.isNotEmpty()) {
            setMessages(builder, context, convo, messages, useContent)
        }
    }

    fun messageCount(): Int = messages.size

    /**
     * The reduced defaults stay on the builder for every later update, because nothing in this
     * class sets DEFAULT_ALL again.
     */
    fun addReply(message: SelrofenMessageInterface) {
        addMessage(message)
        // Own replies only use the light, no sound or vibration
        builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS)
    }

    fun cancelReply(message: SelrofenMessageInterface) = removeMessage(message.srvMsgID)

    /**
     * Changes only the builder; the new count is seen after the notification is read again and
     * reposted.
     */
    override fun updateUnreadCount(unreadCount: Int) {
        builder.setNumber(unreadCount)
    }

    fun size(): Int = messages.size

    /**
     * Picks a format string based on message class, private versus room conversation, and
     * useContent. File messages never show their content, and screenshot metadata selects
     * dedicated strings. Key validation ignores the conversation type. Masked room text names the
     * conversation and distinguishes an all-mention, then a user mention, then a plain message.
     */
    private fun generateNotificationContent(
        context: Context,
        convo: SelrofenConvoInterface,
        message: SelrofenMessageInterface,
        useContent: Boolean,
        includeSenderName: Boolean
    ): String {
        val sender = message.sender.primaryName

        val masked = when (message.msgClass) {
            SelrofenMsgClass.SELROFEN_MSGCLASS_FILE -> {
                if (message.dimension?.hasScreenshotMeta() == true) {
                    if (convo.isPrivateChat()) {
                        context.getString(
                            R.string.notification_message_masked_chat_screenshot,
                            sender
                        )
                    } else {
                        context.getString(
                            R.string.notification_message_masked_room_screenshot,
                            sender,
                            convo.name
                        )
                    }
                } else {
                    if (convo.isPrivateChat()) {
                        context.getString(
                            R.string.notification_message_masked_chat,
                            sender,
                            context.getString(R.string.notification_content_type_file)
                        )
                    } else {
                        context.getString(
                            R.string.notification_message_masked_room,
                            sender,
                            context.getString(R.string.notification_content_type_file),
                            convo.name
                        )
                    }
                }
            }

            SelrofenMsgClass.SELROFEN_MSGCLASS_LOCATION -> {
                if (useContent) {
                    if (convo.isPrivateChat()) {
                        context.getString(
                            R.string.notification_message_masked_chat_location,
                            sender
                        )
                    } else {
                        context.getString(
                            R.string.notification_message_masked_room_location,
                            sender,
                            convo.name
                        )
                    }
                } else {
                    if (convo.isPrivateChat()) {
                        context.getString(
                            R.string.notification_message_masked_chat,
                            sender,
                            context.getString(R.string.notification_content_type_message)
                        )
                    } else {
                        context.getString(
                            R.string.notification_message_masked_room,
                            sender,
                            context.getString(R.string.notification_content_type_message),
                            convo.name
                        )
                    }
                }
            }

            SelrofenMsgClass.SELROFEN_MSGCLASS_KEYVALIDATION -> {
                if (useContent) {
                    context.getString(
                        R.string.notification_message_content_format,
                        sender,
                        context.getString(R.string.verification_video_id)
                    )
                } else {
                    context.getString(
                        R.string.notification_message_masked_chat,
                        sender,
                        context.getString(R.string.notification_content_type_message)
                    )
                }
            }

            else -> {
                // Private chats with content show the cached text without the conversation name.
                if (convo.isPrivateChat()) {
                    if (useContent) {
                        context.getString(
                            R.string.notification_message_content_format,
                            sender,
                            message.cachedText
                        )
                    } else {
                        context.getString(
                            R.string.notification_message_masked_chat,
                            sender,
                            context.getString(R.string.notification_content_type_message)
                        )
                    }
                } else if (useContent) {
                    context.getString(
                        R.string.notification_message_content_format,
                        sender,
                        message.cachedText
                    )
                } else {
                    when {
                        message.hasAllMention() ->
                            context.getString(
                                R.string.notification_message_masked_mention_all,
                                sender,
                                convo.name
                            )
                        message.hasUserMention() ->
                            context.getString(
                                R.string.notification_message_masked_mention,
                                sender,
                                convo.name
                            )
                        else ->
                            context.getString(
                                R.string.notification_message_masked_room,
                                sender,
                                context.getString(R.string.notification_content_type_message),
                                convo.name
                            )
                    }
                }
            }
        }

        // substringAfter cuts at the first occurrence of the delimiter and returns the whole
        // string if it is absent. For example, with sender "A" and useContent true, "A: hi"
        // becomes "hi".
        return if (includeSenderName) {
            masked
        } else {
            val senderName = if (useContent) {
                "$sender: "
            } else {
                "$sender "
            }

            masked.substringAfter(senderName)
        }
    }

    private fun setMessages(
        builder: NotificationCompat.Builder,
        context: Context,
        convo: SelrofenConvoInterface,
        messages: List<SelrofenMessageInterface>,
        useContent: Boolean
    ): NotificationCompat.Builder {
        // The conversation name is used as the title only for room conversations when content is
        // shown. Otherwise a generic title is used.
        val title = if (useContent && !convo.isPrivateChat()) {
            convo.name
        } else {
            context.getString(R.string.notification_new_message_title)
        }

        // MessagingStyle is used only when content is shown and there are at least two messages.
        // Otherwise BigTextStyle shows just the newest message.
        if (useContent && messages.size > 1) {
            // This Person represents the local user, whom MessagingStyle requires.
            val person = Person.Builder()
                .setName(context.getString(R.string.notification_sender_me))
                .build()
            val messageStyle = NotificationCompat.MessagingStyle(person)
            if (!convo.isPrivateChat() && useContent) {
                messageStyle.conversationTitle = convo.name
            }

            // Sorting ascending by microsecond timestamp makes the last index the newest message,
            // so the collapsed text and ticker show the latest one.
            val sortedMessages = messages.sortedBy { it.fullTimestampMicros() }
            sortedMessages.forEachIndexed { index, wmi ->
                // The sender is shown through the Person, so the text leaves it out
                val msg = generateNotificationContent(context, convo, wmi, useContent, false)
                // Messages that are not inbox messages get a Person with no name.
                val sender = if (wmi.isInbox()) {
                    wmi.sender.primaryName
                } else {
                    null
                }
                messageStyle.addMessage(
                    msg,
                    wmi.fullTimestampMillis(),
                    Person.Builder().setName(sender).build()
                )
                if (index == sortedMessages.lastIndex) {
                    builder.setContentText(msg)
                    builder.setTicker(msg)
                }
            }
            builder.setStyle(messageStyle)
        } else {

            // last() throws on an empty list. Every call within this class passes a non-empty
            // list: the constructor passes one message, add adds one, and both remove methods
            // check for emptiness first.
            val msg =
                generateNotificationContent(
                    context,
                    convo,
                    messages.sortedBy { it.fullTimestampMicros() }.last(), useContent, true
                )
            val contentStyle = NotificationCompat.BigTextStyle()
                .setBigContentTitle(title)
                .bigText(msg)

            builder.setContentText(msg)
            builder.setTicker(msg)
            builder.setStyle(contentStyle)
        }

        builder.setContentTitle(title)
        return builder
    }

    /**
     * The text the user types arrives in the remote input results of the reply intent under
     * MESSAGE_EXTRA_REPLY.
     */
    private fun addReplyAction(builder: NotificationCompat.Builder, context: Context): NotificationCompat.Builder {
        val replyLabel = context.getString(R.string.notification_action_reply)
        val remoteInput = RemoteInput.Builder(MESSAGE_EXTRA_REPLY)
            .setLabel(context.getString(R.string.notification_action_reply_label))
            .build()

        val pendingIntent = MessageActionReceiver.getReplyIntent(context, convo.vGroupID)

        val action = NotificationCompat.Action.Builder(
            R.drawable.ic_send,
            replyLabel,
            pendingIntent
        )
            .addRemoteInput(remoteInput)
            .build()

        builder.addAction(action)
        return builder
    }

    companion object {
        /**
         * NotificationChannel needs API 26 and this method does not check the version, so callers
         * must do so. Creating a channel that already exists updates its name and description but
         * keeps the settings the user has changed.
         */
        fun installNewMessageChannel(context: Context) {
            Timber.d("Installing new message notification channel")
            val name = context.getString(R.string.notification_channel_new_messages_title)
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel("com.selrofen.enterprise.chat", name, importance).apply {
                description = context.getString(R.string.notification_channel_new_messages_desc)
                lightColor = Color.BLUE
                lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
                enableLights(true)
                enableVibration(true)
                setShowBadge(true)
            }
            context.notificationManager.createNotificationChannel(channel)
        }
    }
}
