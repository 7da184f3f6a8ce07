package com.selrofen.enterprise.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.helpers.SharedPreferencesHelper
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.NotificationMode
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.contacts.Contact
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.LifecycleMonitor
import com.selrofen.enterprise.util.SelrofenFCMLoginWorker
import com.selrofen.enterprise.util.hasAllMention
import com.selrofen.enterprise.util.hasUserMention
import com.selrofen.networking.interceptors.UserSuspensionMonitor
import com.selrofen.networking.websockets.AtoEvent
import com.selrofen.networking.websockets.DeviceAddEvent
import com.selrofen.registration.LoginResult
import com.selrofen.registration.LogoutEvent
import com.selrofen.registration.SSOMigrationEvent
import com.selrofen.registration.SSOTokenExpirationEvent
import java.util.concurrent.ConcurrentHashMap
import org.jetbrains.anko.audioManager
import org.jetbrains.anko.notificationManager
import org.jetbrains.anko.powerManager
import timber.log.Timber

/**
 * Default implementation for displaying local notifications to users.
 */
internal class SelrofenNotificationManager(private val context: Context, private val lifecycleMonitor: LifecycleMonitor) :
    BroadcastReceiver(), NotificationManager {
    /**
     * Only NewMessageNotification instances are stored (see show), keyed by their tag. Lookups
     * elsewhere use convo.getVGroupID(), so a convo notification's tag must be its vGroupID. More
     * than one entry triggers the grouped summary.
     */
    private val messageNotifications = ConcurrentHashMap<String, Notification>()

    private var anonymousMessageNotification: AnonymousMessageNotification? = null
    private var groupedMessageNotification: GroupedMessageNotification? = null
    /** Wake lock to turn on the display for an incoming call. */
    private var incomingCallWakeLock: PowerManager.WakeLock? = null

    private val notificationManager
        get() = context.notificationManager

    private fun show(notification: Notification) {
        Timber.i("Showing notification ${notification.javaClass} with tag ${notification.tag} and id ${notification.id}")
        notificationManager.notify(notification.tag, notification.id, notification.notification)
        if (notification is NewMessageNotification) {
            messageNotifications[notification.tag] = notification
        }
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == null) {
            Timber.e("Ignoring null intent")
            return
        }

        // Actions may carry a suffix after "-", which is stripped so every variant matches one
        // base action. For example, "com.selrofen.enterprise.chat.action.dismissed-abc" becomes
        // "com.selrofen.enterprise.chat.action.dismissed". An action with no "-" is kept whole.
        val action = intent.action!!.substringBefore("-")
        val vGroupID = intent.getStringExtra("vGroupID") ?: ""
        Timber.i("Received action: $action for vGroupID: $vGroupID")

        when (action) {
            "com.selrofen.enterprise.chat.action.dismissed" -> {
                // Returning here also skips the summary pruning below, so a malformed dismiss
                // leaves the summaries in place.
                if (vGroupID.isEmpty()) {
                    SelrofenBugReporter.report(Exception("Notification dismissed broadcast is missing it's vGroupID"))
                    return
                }
                Timber.i("Removing all convo notifications for $vGroupID")
                messageNotifications.remove(vGroupID)
            }
            "com.selrofen.enterprise.chat.action.dismissed_anonymous" -> {
                Timber.i("Removing all convo notifications because anonymous notification was cleared")
                anonymousMessageNotification = null
                messageNotifications.clear()
            }
            "com.selrofen.enterprise.chat.action.dismissed_group" -> {
                Timber.i("Removing all convo notifications because group notification was cleared")
                groupedMessageNotification = null
                messageNotifications.clear()
            }
        }

        // Handle pruning all notifications
        if (messageNotifications.isEmpty()) {
            // Once no convo notifications remain, the anonymous and grouped summaries are
            // cancelled. The tag and id pairs must match the ones those notifications are posted
            // with.
            notificationManager.cancel("AnonymousMessageNotification", NotificationManager.NOTIFICATION_ID_ANONYMOUS_MESSAGE)
            notificationManager.cancel("GroupedMessageNotification", NotificationManager.NOTIFICATION_ID_GROUPED_MESSAGES)
        }
    }

    /**
     * Cancels message, contact and login notifications, and all remaining notifications unless a
     * call is active or pending.
     */
    override fun cancelExternalNotifications() {
        // These scoped cancels always run, so message, contact and login notifications are cleared
        // even during a call.
        cancelNewMessages()
        cancelContactsFound()
        cancelLoginNotifications()

        // Make sure to not cancel any active calls
        val isOnCall = App.appContext.sessionManager.activeSession?.callManager?.activeCall != null
        // Both an active and a pending call block the wider cancel. cancelAll() would also remove
        // the call's notifications and the background call service.
        val hasPendingCall = App.appContext.sessionManager.activeSession?.callManager?.pendingCallInfo != null
        if (!isOnCall && !hasPendingCall) {
            cancelBackgroundCall()
            notificationManager.cancelAll()
        }
    }

    /**
     * Cancels all notifications that are currently showing to a user.
     */
    override fun cancelAll() {
        Timber.i("Cancelling all notifications")
        // cancelExternalNotifications() may skip the global cancel during a call. The incoming
        // call notification is still removed explicitly below.
        cancelExternalNotifications()
        cancelServerMessage()
        cancelIncomingCall()
    }

    /**
     * Notify a user of a general error.
     *
     * @param event An object describing the kind of notification to show.
     */
    override fun notify(event: Any) {
        // These events become system notifications only while the app is in the background. In the
        // foreground, device-add and ATO events are posted as app events and the others are
        // dropped.
        when (event) {
            is LogoutEvent -> if (lifecycleMonitor.isBackground) show(LoggedOutNotification(context))
            is SSOTokenExpirationEvent, is SSOMigrationEvent ->
                if (lifecycleMonitor.isBackground) {
                    val errorMessage = SelrofenAPICode(56).toString(context)
                    show(FailedLoginNotification(context, errorMessage))
                }
            is UserSuspensionMonitor.Event -> if (lifecycleMonitor.isBackground) {
                val errorMessage = when (event.reason) {
                    UserSuspensionMonitor.Reason.DEVICE_SUSPENDED -> SelrofenAPICode(4).toString(
                        context
                    )
                    UserSuspensionMonitor.Reason.CHANGE_PASSWORD -> context.getString(R.string.api_login_password_changed)
                    else -> SelrofenAPICode(3).toString(context)
                }
                show(FailedLoginNotification(context, errorMessage))
            }
            is DeviceAddEvent -> if (lifecycleMonitor.isBackground) {
                if (event.showPrompt) {
                    show(DeviceAddNotification(context))
                } else {
                    // When no prompt is wanted, any device-add notification still showing is
                    // withdrawn.
                    notificationManager.cancel("DeviceAddNotification", NotificationManager.NOTIFICATION_ID_DEVICE_ADD)
                }
            } else App.postEvent(DeviceAddRequestNotificationEvent(event.showPrompt, event.supportsContentSync))
            is AtoEvent -> {
                if (lifecycleMonitor.isBackground) {
                    if (!event.hideRequest) {
                        show(AtoVerifyNotification(context))
                    } else {
                        notificationManager.cancel("AtoVerifyNotification", NotificationManager.NOTIFICATION_ID_ATO_VERIFY)
                    }
                } else App.postEvent(AtoVerifyNotificationEvent(event.code, event.hideRequest))
            }
        }
    }

    /**
     * Notify a user of a server message.
     *
     * @param message The message to show to the user.
     */
    override fun notifyServerMessage(message: String) {
        Timber.d("Showing notification for server message: $message")
        show(ServerMessageNotification(context, message))
    }

    /**
     * Removes a server message notification if it exists.
     */
    override fun cancelServerMessage() {
        notificationManager.cancel("ServerMessageNotification", NotificationManager.NOTIFICATION_ID_SERVER_MESSAGES)
    }

    /**
     * Attempt to show a notification when a new message is received for convo.
     *
     * @param convo The convo a new message was received for.
     * @param message The message to show to the user if it's allowed.
     */
    override fun notifyNewMessage(convo: SelrofenConvoInterface, message: SelrofenMessageInterface) {
        Timber.i("Showing notification for new message ${message.getSrvMsgID()} for convo ${convo.getVGroupID()}")

        // Checks run in order: global switch, then room switch for non-private convos, then
        // mention-only mode.
        if (!canShowNotifications()) {
            Timber.e("Skipping notification because notifications are disabled")
            return
        }

        if (!convo.isPrivateChat() && !canShowRoomNotifications()) {
            Timber.e("Skipping notification because room notifications are disabled")
            return
        }

        // In mention-only mode, a message notifies only if it mentions everyone or the current
        // user.
        if (convo.getNotificationMode() == NotificationMode.MENTIONS && !message.hasAllMention() &&
            !message.hasUserMention()
        ) {
            Timber.e("Skipping notification because user has mentions enabled and was not mentioned")
            return
        }

        // In the foreground no system notification is posted. Only a vibration or sound plays,
        // chosen by the ringer mode, and silent mode does nothing. The grouped summary logic below
        // is skipped too.
        if (!lifecycleMonitor.isBackground) {
            if (useInAppNotification()) {
                Timber.i("Showing in app notification for new message with mode: ${context.audioManager.ringerMode}")
                when (context.audioManager.ringerMode) {
                    AudioManager.RINGER_MODE_VIBRATE -> {
                        // VibrationEffect exists from API 26. The one-shot vibrates for 500 ms at
                        // amplitude 150 on the 1–255 scale, while the older call takes only the
                        // duration.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).vibrate(
                                VibrationEffect.createOneShot(
                                    500,
                                    150
                                )
                            )
                        } else {
                            (
                                context.getSystemService(Context.VIBRATOR_SERVICE)
                                    as Vibrator
                                ).vibrate(500)
                        }
                    }
                    AudioManager.RINGER_MODE_NORMAL -> {
                        val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        val r = RingtoneManager.getRingtone(context, soundUri)
                        if (r != null) {
                            r.play()
                        } else {
                            Timber.e("Unable to fing/play ringtone for in app notification")
                        }
                    }
                }
            } else {
                Timber.e("Skipping notification because user has in app notifications off")
            }
            return
        }

        // The count is summed over every cached convo, not just this one. For example, convos with
        // 2, 0 and 5 unread give 7.
        val unreadMessageCount = App.appContext.convoRepository.cache.map { it.unreadMessageCount }.sum()
        if (useAnonymousNotifications()) {
            Timber.i("Using anonymous notification")
            // A single anonymous notification is reused and updated in place, so all convos share
            // one entry with no sender or content.
            val current = anonymousMessageNotification
            if (current != null) {
                current.updateUnreadCount(unreadMessageCount)
            } else {
                anonymousMessageNotification = AnonymousMessageNotification(context, message, unreadMessageCount)
            }
            // Anonymous notifications are never added to messageNotifications, because show()
            // stores only NewMessageNotification.
            show(anonymousMessageNotification!!)
        } else {
            // Content is shown only when both the global preview setting and the convo's own
            // setting allow it.
            val showContent = canShowNotificationContent() && convo.getNotificationContentEnabled()
            // An existing notification for this convo gets the new message appended, so earlier
            // messages stay visible.
            var notification = messageNotifications[convo.getVGroupID()] as? NewMessageNotification
            if (notification == null) {
                val verb = if (showContent) "with" else "without"
                Timber.i("Showing new message notification $verb content")
                // Create a new notification because we have a new convo to show messages for.
                notification = NewMessageNotification(
                    context,
                    convo,
                    message,
                    showContent,
                    unreadMessageCount
                )
            } else {
                val verb = if (showContent) "with" else "without"
                Timber.i("Showing existing message notification $verb content")
                // Update the existing notification with the new message that appeared in the convo.
                notification.updateUnreadCount(unreadMessageCount)
                notification.addMessage(message)
            }
            show(notification)
        }

        // Handle showing the grouped notification
        if (messageNotifications.size > 1) {
            Timber.i("Showing grouped messages notification")
            val current = groupedMessageNotification
            if (current != null) {
                current.updateUnreadCount(unreadMessageCount)
            } else {
                groupedMessageNotification = GroupedMessageNotification(context, unreadMessageCount)
            }
            show(groupedMessageNotification!!)
        }
    }

    /**
     * Cancel a single message notification that was previously shown.
     *
     * @param convo The convo to cancel for.
     * @param message The message to remove from the notification.
     */
    override fun cancelNewMessage(convo: SelrofenConvoInterface, message: SelrofenMessageInterface) {
        (messageNotifications[convo.getVGroupID()] as? NewMessageNotification)?.also {
            Timber.i("Removing notification for message ${message.getSrvMsgID()} in convo ${convo.getVGroupID()}")
            it.removeMessage(message.getSrvMsgID())
            // If messages remain, the notification is re-posted with the same tag and id, which
            // replaces it. Otherwise it is cancelled.
            if (it.size() > 0) {
                show(it)
            } else {
                messageNotifications.remove(convo.getVGroupID())
                // The id is the convo ID converted with toInt(), which keeps only the low 32 bits.
                // It must equal the id NewMessageNotification was posted with, or the cancel
                // misses.
                notificationManager.cancel(convo.getVGroupID(), convo.getID().toInt())
            }
        }

        // With no convo notifications left, the summary is dropped and its cached instance
        // cleared, so the next one starts fresh.
        if (messageNotifications.isEmpty()) {
            groupedMessageNotification = null
            notificationManager.cancel("GroupedMessageNotification", NotificationManager.NOTIFICATION_ID_GROUPED_MESSAGES)
        }
    }

    /**
     * Cancel notifications associated to a convo based on a given timestamp.
     *
     * @param convo The convo to cancel messages for.
     * @param timestamp The timestamp to remove older messages by; zero or less removes the whole
     * notification for the convo.
     */
    override fun cancelNewMessages(convo: SelrofenConvoInterface, timestamp: Long) {
        Timber.i("Cancelling notifications for convo ${convo.getVGroupID()} with timestamp $timestamp")
        // Cancel and remove the message notification.
        if (timestamp > 0) {
            // A positive timestamp removes only messages older than it. The entry is dropped once
            // none remain.
            messageNotifications[convo.getVGroupID()]?.let notification@{ notification ->
                if (notification is NewMessageNotification) {
                    Timber.d("Removing old messages from notification")
                    notification.removeMessages(timestamp)
                    if (notification.messageCount() == 0) {
                        Timber.d("Removing notification")
                        messageNotifications.remove(convo.getVGroupID())
                    } else {
                        Timber.d("Updating notification")
                        messageNotifications[convo.getVGroupID()] = notification
                    }
                }
            }
        } else {
            // A timestamp of zero or less drops the convo's whole entry.
            messageNotifications.remove(convo.getVGroupID())
        }

        // After pruning, the convo's notification is re-posted if it survived and cancelled
        // otherwise.
        if (messageNotifications.containsKey(convo.getVGroupID())) {
            Timber.d("Updating existing notification")
            show(messageNotifications[convo.getVGroupID()]!!)
        } else {
            Timber.d("Cancelling all notifications")
            notificationManager.cancel(convo.getVGroupID(), convo.getID().toInt())
        }

        // Handle pruning the grouped notification
        if (messageNotifications.isEmpty()) {
            groupedMessageNotification = null
            notificationManager.cancel("GroupedMessageNotification", NotificationManager.NOTIFICATION_ID_GROUPED_MESSAGES)
        }
    }

    /**
     * Cancel all previous shown message notifications.
     */
    override fun cancelNewMessages() {
        Timber.i("Cancelling new messages")
        anonymousMessageNotification = null
        groupedMessageNotification = null
        // Each posted notification is cancelled by its own tag and id before the map is cleared,
        // since clearing the map alone leaves them on screen.
        messageNotifications.forEach { (_, notification) ->
            notificationManager.cancel(notification.tag, notification.id)
        }
        messageNotifications.clear()
        // The summaries are cancelled by fixed tag and id even if their cached instances were
        // already gone.
        notificationManager.cancel("AnonymousMessageNotification", NotificationManager.NOTIFICATION_ID_ANONYMOUS_MESSAGE)
        notificationManager.cancel("GroupedMessageNotification", NotificationManager.NOTIFICATION_ID_GROUPED_MESSAGES)
    }

    /**
     * Update the unread count displayed in message notifications that are showing.
     *
     * @param unreadCount The updated value of the unread messages.
     */
    override fun updateMessageUnreadCount(unreadCount: Int) {
        // Only the summary notifications are refreshed here. Convo notifications keep their count
        // until their next message.
        anonymousMessageNotification?.let {
            it.updateUnreadCount(unreadCount)
            show(it)
        }
        groupedMessageNotification?.let {
            it.updateUnreadCount(unreadCount)
            show(it)
        }
    }

    /**
     * Add a new reply message to any notifications that are currently showing for a convo.
     *
     * @param convo The convo to include the message notification for.
     * @param message The new message to add to the notification.
     */
    override fun addNewMessageReply(convo: SelrofenConvoInterface, message: SelrofenMessageInterface) {
        Timber.i("Adding reply message to convo ${convo.getVGroupID()}")
        (messageNotifications[convo.getVGroupID()] as? NewMessageNotification)?.let { notification ->
            notification.addReply(message)
            show(notification)
        }
    }

    /**
     * Remove a reply message from any notifications that are currently showing for a convo.
     *
     * @param convo The convo to include the message notification for.
     * @param message The message to remove from the notification.
     */
    override fun cancelNewMessageReply(convo: SelrofenConvoInterface, message: SelrofenMessageInterface) {
        Timber.i("Removing reply message from convo ${convo.getVGroupID()}")
        (messageNotifications[convo.getVGroupID()] as? NewMessageNotification)?.let { notification ->
            notification.cancelReply(message)
            show(notification)
        }
    }

    /**
     * Attempt to show a notification when a call is received.
     *
     * @param convo The convo an incoming call was received for.
     * @param caller The user initiating the call.
     * @param version The version of calling code information received.
     */
    @Suppress("MagicNumber")
    override fun notifyIncomingCall(convo: SelrofenConvoInterface, caller: SelrofenUserInterface, version: Long) {
        Timber.i("Showing notification for new call for convo ${convo.getVGroupID()}")

        if (!canShowNotifications()) {
            Timber.i("Skipping notification because notifications are disabled")
            return
        }

        if (!convo.isPrivateChat() && !canShowRoomNotifications()) {
            Timber.i("Skipping notification because room notifications are disabled")
            return
        }

        Timber.i("Showing incoming call notification")
        val callMessage = if (convo.isPrivateChat()) {
            context.getString(R.string.msg_call_incoming_call, caller.primaryName)
        } else {
            context.getString(R.string.msg_meeting_started_in_room, convo.getName())
        }

        // Only calling version 2 is supported
        val notification: Notification = if (version != 2L) {
            Timber.d("App is using the wrong call version")
            IncompatibleCallNotification(context)
        } else {
            IncomingCallNotification(context, convo.getVGroupID(), callMessage)
        }
        show(notification)

        // Any previous lock is released first so that repeated calls never stack wake locks.
        incomingCallWakeLock?.also {
            if (it.isHeld) {
                Timber.i("Releasing previous call wake lock")
                it.release()
            }
        }

        context.powerManager.also {
            // The screen is woken only if it is off.
            if (!it.isInteractive) {
                @Suppress("DEPRECATION")
                val wakeLockFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK or
                    PowerManager.ON_AFTER_RELEASE or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP

                val lock = it.newWakeLock(wakeLockFlags, IncomingCallNotification::class.java.simpleName)
                Timber.i("Acquiring new call wake lock")
                // The timeout releases the lock after 5000 ms even if nothing else does.
                lock.acquire(5000)
                incomingCallWakeLock = lock
            }
        }
    }

    /**
     * Cancel all incoming call notifications that are showing.
     */
    override fun cancelIncomingCall() {
        Timber.i("Cancelling incoming call notifications")
        notificationManager.cancel("IncomingCallNotification", NotificationManager.NOTIFICATION_ID_INCOMING_CALL)
    }

    /**
     * Attempt to show a notification when a call is in the background.
     *
     * @param convo The convo to show the background call notification for.
     * @param eventID The call event ID.
     * @param startTime The time the call started.
     * @param isInitiator Whether the user initiated the call.
     */
    override fun notifyBackgroundCall(convo: SelrofenConvoInterface, eventID: String, startTime: Long, isInitiator: Boolean) {
        Timber.i("Showing notification for background call for convo ${convo.getVGroupID()}")
        BackgroundCallNotificationService.start(
            context,
            convo.getVGroupID(),
            eventID,
            convo.getName(),
            startTime,
            isInitiator
        )
    }

    /**
     * Cancel all background call notifications that are showing.
     */
    override fun cancelBackgroundCall() {
        Timber.i("Cancelling background call notifications")
        // The foreground service is stopped before its notification is cancelled by tag.
        BackgroundCallNotificationService.stop(context)
        notificationManager.cancel("BackgroundCallNotification", NotificationManager.NOTIFICATION_ID_BACKGROUND_CALL)
    }

    /**
     * Notifies user that contacts were found after syncing.
     *
     * @param contacts An associative array that maps a user contact to a Selrofen user.
     */
    override fun notifyContactsFound(contacts: List<Pair<Contact, SelrofenUserInterface>>) {
        if (lifecycleMonitor.isBackground) {
            Timber.i("Showing notification that ${contacts.size} contacts were found")
            // The third argument is false when anonymous notifications are in use.
            show(ContactFinderNotification(context, contacts, !useAnonymousNotifications()))
        } else {
            App.postEvent(ContactsFoundNotificationEvent(contacts))
        }
    }

    /**
     * Cancels all previously shown contact found notifications.
     */
    private fun cancelContactsFound() {
        notificationManager.cancel("ContactFinderNotification", NotificationManager.NOTIFICATION_ID_CONTACT_FINDER)
    }

    /**
     * Called when any login attempt completes, successfully or not.
     *
     * @param result The result of the login attempt.
     */
    override fun notifyLoginCompleted(result: LoginResult) {
        Timber.i("Saw global login event")
        val sp = SharedPreferencesHelper.getDefaultSharedPreferences(context)
        // The flag is read before it is removed below, so its value still drives the message
        // choice.
        val newMessageReceived = sp.getBoolean("prefFCMNewMessageReceived", false)

        // Clear the new message received flag once it has been read.
        sp.edit().remove("prefFCMNewMessageReceived").commit()

        if (lifecycleMonitor.isBackground) {
            // A success withdraws any earlier failure notice. Network errors show nothing.
            if (result.success) {
                notificationManager.cancel("FailedLoginNotification", NotificationManager.NOTIFICATION_ID_FAILED_LOGIN)
            } else if (!result.networkError) {
                // Every branch below assigns this val exactly once, as Kotlin requires for a val
                // declared without a value.
                val newMessageTokensExpired: Boolean
                val errorMessage = when {
                    // Codes 57 and 56 get the token-expired text only when the new-message flag
                    // was set. Otherwise the code's own text is used.
                    result.apiCode.value == 57 ||
                        result.apiCode.value == 56 -> {
                        if (newMessageReceived) {
                            newMessageTokensExpired = true
                            context.getString(R.string.api_login_new_message_tokens_expired)
                        } else {
                            newMessageTokensExpired = false
                            result.apiCode.toString(context)
                        }
                    }
                    result.apiCode.isError -> {
                        newMessageTokensExpired = false
                        result.apiCode.toString(context)
                    }
                    result.errorMessage.isNotEmpty() -> {
                        newMessageTokensExpired = false
                        result.errorMessage
                    }
                    else -> {
                        newMessageTokensExpired = false
                        context.getString(R.string.api_error_unknown)
                    }
                }
                show(FailedLoginNotification(context, errorMessage, newMessageTokensExpired))
            }
        } else {
            App.postEvent(LoginCompletedNotificationEvent(result))
        }
    }

    /**
     * Cancels a failed log in notification if one was shown.
     */
    override fun cancelLoginNotifications() {
        notificationManager.cancel("FailedLoginNotification", NotificationManager.NOTIFICATION_ID_FAILED_LOGIN)
    }

    /**
     * No notification is shown for critical upload errors.
     */
    override fun notifyCriticalUploadError(lastSeenMSN: Long, currentMSN: Long) {}

    override fun showFileExportCompletedNotification(fileName: String, uri: Uri, mimeType: String) {
        show(FileExportCompletedNotification(context, fileName, uri, mimeType))
    }

    /**
     * Register notification channels that can be used to show notifications on supported versions
     * of Android (anything >=Oreo).
     */
    override fun installNotificationChannels() {
        // Notification channels exist from Android O onward. Obsolete channels are deleted before
        // the current ones are installed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            deleteLegacyNotificationChannels()
            Timber.i("Installing notification channels")
            SelrofenFCMLoginWorker.installNotificationChannel(context)
            ServerMessageNotification.installServerNoticeChannel(context)
            NewMessageNotification.Companion.installNewMessageChannel(context)
            IncomingCallNotification.installIncomingCallChannel(context)
            BackgroundCallNotification.installBackgroundCallChannel(context)
            ContactFinderNotification.installContactFinderChannel(context)
        }
    }

    /**
     * Determines whether notifications are enabled in the active session's settings.
     */
    override fun canShowNotifications(): Boolean = SelrofenSession.getActiveSession()?.settings?.areAllNotificationsEnabled() ?: false

    /**
     * Returns true if the user has room notifications turned on in settings.
     * @return boolean true when the user has room notifications turned on.
     */
    override fun canShowRoomNotifications(): Boolean = SelrofenSession.getActiveSession()?.settings?.areRoomNotificationsEnabled() ?: false

    /**
     * Determines whether push notifications are allowed to show a content preview of the message
     * that making up the notifications.
     */
    override fun canShowNotificationContent(): Boolean {
        // Anonymous mode overrides both preview settings.
        return if (useAnonymousNotifications()) {
            // Anonymous notifications never show content.
            false
        } else {
            // Use preview only if device-wide and account-wide settings have it turned on.
            val accountFlagEnabled = SelrofenSession.getActiveSession()?.settings?.isNotificationContentEnabled ?: false
            SelrofenConfig.areNotificationPreviewsEnabled() && accountFlagEnabled
        }
    }

    /**
     * Determines whether to show anonymous notifications for the current logged-in user.
     * @return true if there are no settings, message unlock is disabled or anonymous
     * notifications are enabled.
     */
    override fun useAnonymousNotifications(): Boolean {
        // This holds the session's settings, not the session. With no active session, anonymous
        // mode is assumed.
        val session = SelrofenSession.getActiveSession()?.settings
        return when {
            session == null -> true
            // Disabled message unlock forces anonymous notifications whatever the anonymous
            // setting says.
            !session.isUnlockMessagesEnabled -> true
            session.isAnonymousNotificationsEnabled -> true
            else -> false
        }
    }

    /**
     * Determines whether to show in app notifications.
     * @return true if in app notifications are enabled in the preferences.
     */
    override fun useInAppNotification(): Boolean = PreferenceUtil.isInAppNotificationsEnabled(context)

    /**
     * Cleans up any notification channels that are no longer used.
     */
    private fun deleteLegacyNotificationChannels() {
        Timber.i("Deleting obsolete notification channels")
        context.notificationManager.deleteNotificationChannel("com.selrofen.enterprise.logout")
    }
}
