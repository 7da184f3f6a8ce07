package com.selrofen.enterprise.settings

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.crypto.ContextGenResult
import com.selrofen.enterprise.App
import com.selrofen.testing.startWorkManager
import com.selrofen.enterprise.notifications.SelrofenFcmMessagingService
import com.selrofen.enterprise.util.SelrofenFCMLoginWorker
import com.lanbetro.selrofen.SelrofenSession
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import java.util.UUID
import java.util.concurrent.Executors
import com.selrofen.proto.MessageProto.MessageBody
import com.selrofen.testing.idle
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.google.protobuf.ByteString
import com.lanbetro.selrofen.NPLCrypto
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenMessage
import com.lanbetro.selrofen.NotificationMode
import com.selrofen.enterprise.R
import com.selrofen.networking.requests.SelrofenReceiveNewDeviceService
import io.reactivex.rxjava3.schedulers.Schedulers
import com.selrofen.registration.LoginDetails
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import com.selrofen.testing.waitFor
import com.selrofen.testing.SignedInTest

/**
 * The app's work on a message from another member: its notification's inline reply, and the
 * push that wakes the app to fetch it.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class NotificationJobsTest : SignedInTest() {
    private lateinit var bobContext: ContextGenResult

    @Before
    fun setUp() {
        bobContext = signedIn.registerOther("bob.stone")
    }

    private val bobDevice get() = signedIn.server.state.accountByName("bob.stone")!!.devices.single()

    /** Bob's device sends [text] to alice in their DM, as ReceiveMessageJobTest does; returns the vGroupID. */
    private fun receiveFromBob(text: String): String = receiveFrom("bob.stone", bobContext, text)

    @Test
    fun inlineReplyFromMessageNotificationIsSent() {
        // Notifications show the message (the notifications screen's content switch; without it there is no reply action).
        SelrofenSession.getActiveSession()!!.settings.isNotificationContentEnabled = true
        val vGroupID = receiveFromBob("Lunch?")
        val notifications = signedIn.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        waitFor("the message's notification") { notifications.activeNotifications.any { it.tag == vGroupID } }
        val reply = notifications.activeNotifications.first { it.tag == vGroupID }.notification.actions
            .single { !it.remoteInputs.isNullOrEmpty() }
        // As the system does with the typed text: the results go into a fill-in intent the action's PendingIntent is sent with.
        val fillIn = Intent()
        android.app.RemoteInput.addResultsToIntent(reply.remoteInputs, fillIn,
            Bundle().apply { putString(reply.remoteInputs.single().resultKey, "On my way") })
        reply.actionIntent.send(signedIn.app, 0, fillIn)
        waitFor("the reply on the server for bob") {
            bobDevice.queue.any { it.vGroupID == vGroupID && it.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_TXT.value }
        }
    }

    @Test
    fun pushWakesTheWorkerWhichFetchesMessages() {
        // In the background the switchboard is gone; a message arrives for alice meanwhile.
        sleepInBackground()
        val vGroupID = receiveFromBob("Are you up?")
        assertTrue(App.appContext.convoRepository.get(vGroupID) == null)
        // The push service hands the app its wake-up as the platform would; the app queues its login worker.
        pushNewMessage()
        val work = WorkManager.getInstance(signedIn.app) as WorkManagerImpl
        val name = SelrofenFCMLoginWorker::class.java.simpleName
        waitFor("the login worker queued") { work.getWorkInfosForUniqueWork(name).get().any { it.state == WorkInfo.State.ENQUEUED } }
        // It logs in, which connects the switchboard; the waiting message is fetched.
        assertEquals(ListenableWorker.Result.success(), runLoginWorker())
        waitFor("the message fetched") { App.appContext.convoRepository.get(vGroupID)?.unreadMessageCount == 1 }
    }

    /** The app goes to the background: its switchboard dropped (WorkManager ready for the push's worker). */
    private fun sleepInBackground() {
        startWorkManager(signedIn.app)
        val switchboard = App.appContext.switchboard
        switchboard.disconnect()
        waitFor("the switchboard dropped") { !switchboard.isConnected() }
    }

    /** The push service hands the app a new message's wake-up, as the platform would. */
    private fun pushNewMessage() = Robolectric.setupService(SelrofenFcmMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("app")
        .addData("isNewMessage", "true").addData("messageType", SelrofenMsgType.SELROFEN_MSGTYPE_TXT.value.toString()).build())

    private val shade get() = signedIn.app.getSystemService(NotificationManager::class.java)

    /**
     * The notification the app posted under [tag], if it shows; on a channel the app installed (a
     * device drops a notification posted on any other).
     */
    private fun posted(tag: String): android.app.Notification? = shade.activeNotifications.firstOrNull { it.tag == tag }?.notification
        ?.also { check(shade.getNotificationChannel(it.channelId) != null) { "$tag posted on the channel ${it.channelId}, never installed" } }

    /** Every text a notification shows (title, text, big text, sub text, ticker, ...). */
    private fun texts(notification: android.app.Notification): List<String> =
        notification.extras.keySet().mapNotNull { (notification.extras.get(it) as? CharSequence)?.toString() } +
            listOfNotNull(notification.tickerText?.toString())

    private fun text(notification: android.app.Notification?) =
        notification?.extras?.getCharSequence(android.app.Notification.EXTRA_TEXT)?.toString()

    /** [sender]'s device ([context], from registerOther) sends [text] to alice in their DM; returns the vGroupID. */
    private fun receiveFrom(sender: String, context: ContextGenResult, text: String): String {
        val user = SelrofenUser.createUserFromInfo(signedIn.server.state.accountByName(sender)!!.usernameHash, sender)
        val vGroupID = SelrofenConvo.getVGroupIDForUser(user, SelrofenConvo.RoomType.PRIVATE_CHAT)
        assertTrue(!signedIn.sendToSelf(context, sender, vGroupID, SelrofenMsgType.SELROFEN_MSGTYPE_TXT, signedIn.textFrom(sender, text)).hasErrorCode())
        return vGroupID
    }

    /** Until the server holds this device's switchboard socket and the app has synced on it (what the server sends before lands nowhere). */
    private fun awaitServerSwitchboard() {
        val appID = SelrofenSession.getActiveSession()!!.appID
        waitFor("the switchboard up at both ends") { signedIn.server.switchboard.isConnected(appID) && App.appContext.switchboard.isSynced }
    }

    /** As the system does when the user swipes a notification away: it is removed and its delete intent sent. */
    private fun swipeAway(tag: String) {
        val shown = shade.activeNotifications.first { it.tag == tag }
        shade.cancel(shown.tag, shown.id)
        shown.notification.deleteIntent.send()
        idle()
    }

    /** The user turns anonymous notifications on in the notifications screen of the settings, and leaves it. */
    @Test
    fun anonymousNotificationHidesTheSenderAndTheMessage() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        try {
            val activity = controller.get()
            idle()
            fun shown() = activity.supportFragmentManager.findFragmentById(R.id.container) as PreferenceFragmentCompat
            val root = shown()
            activity.onPreferenceStartScreen(root, root.findPreference<PreferenceScreen>(activity.getString(R.string.pref_screen_notifications))!!)
            idle()
            shown().findPreference<SwitchPreference>(activity.getString(R.string.pref_key_notifications_anonymous))!!.performClick()
            idle()
        } finally {
            controller.pause().stop().destroy()
        }

        // With the app in the background, bob's message shows as the anonymous notification only.
        val vGroupID = receiveFromBob("The code is 4471")
        waitFor("the anonymous notification") { posted("AnonymousMessageNotification") != null }
        val shown = texts(posted("AnonymousMessageNotification")!!)
        assertTrue(shown.toString(), shown.contains(signedIn.app.getString(R.string.notification_anonymous)))
        assertTrue(shown.toString(), shown.none { it.contains("bob", ignoreCase = true) || it.contains("4471") })
        assertTrue(shade.activeNotifications.none { it.tag == vGroupID })
    }

    /** Messages in two conversations: one notification each, bundled under the group's summary with the unread count. */
    @Test
    fun messagesInSeveralConversationsAreGroupedUnderASummary() {
        SelrofenSession.getActiveSession()!!.settings.isNotificationContentEnabled = true
        val carolContext = signedIn.registerOther("carol.white")
        val bobGroup = receiveFromBob("Lunch?")
        waitFor("bob's notification") { posted(bobGroup) != null }
        val carolGroup = receiveFrom("carol.white", carolContext, "Report is ready")
        receiveFromBob("At noon")
        val count = signedIn.app.getString(R.string.notification_anonymous_with_count, "3")
        waitFor("the summary of three messages, bob's two in his notification") {
            text(posted("GroupedMessageNotification")) == count && posted(carolGroup) != null &&
                posted(bobGroup)?.extras?.getParcelableArray(android.app.Notification.EXTRA_MESSAGES)?.size == 2
        }
        val summary = posted("GroupedMessageNotification")!!
        assertTrue(summary.flags and android.app.Notification.FLAG_GROUP_SUMMARY != 0)
        assertEquals(setOf(summary.group), setOf(posted(bobGroup)!!.group, posted(carolGroup)!!.group))
        assertEquals(signedIn.app.getString(R.string.notification_new_messages_title),
            summary.extras.getCharSequence(android.app.Notification.EXTRA_TITLE).toString())
    }

    /**
     * The actions of message notifications (MessageActionReceiver): a reply marks the conversation read
     * (its message in the database); swiping the notifications away takes the group's summary down
     * with the last of them.
     */
    @Test
    fun notificationActionsMarkReadAndDismiss() {
        SelrofenSession.getActiveSession()!!.settings.isNotificationContentEnabled = true
        val carolContext = signedIn.registerOther("carol.white")
        val bobGroup = receiveFromBob("Lunch?")
        val carolGroup = receiveFrom("carol.white", carolContext, "Report is ready")
        waitFor("both notifications and their summary") {
            posted(bobGroup) != null && posted(carolGroup) != null && posted("GroupedMessageNotification") != null
        }
        // The reply marks what came before it read: carol's message is of an earlier second by then.
        val received = App.appContext.messageRepository.getMessages(carolGroup).toList().blockingGet().single()
        waitFor("a second later") { App.appContext.appClock.currentTime > received.msgTimestamp }
        val reply = posted(carolGroup)!!.actions.single { !it.remoteInputs.isNullOrEmpty() }
        val fillIn = Intent()
        android.app.RemoteInput.addResultsToIntent(reply.remoteInputs, fillIn,
            Bundle().apply { putString(reply.remoteInputs.single().resultKey, "Thanks") })
        reply.actionIntent.send(signedIn.app, 0, fillIn)
        waitFor("carol's message read") {
            App.appContext.convoRepository.get(carolGroup)?.unreadMessageCount == 0 &&
                App.appContext.messageRepository.getMessages(carolGroup).toList().blockingGet()
                    .single { it.isInbox }.readState == SelrofenMessage.ReadState.READ
        }

        swipeAway(bobGroup)
        assertTrue(posted("GroupedMessageNotification") != null)
        swipeAway(carolGroup)
        assertTrue(posted("GroupedMessageNotification") == null)
    }

    /** A new device of alice's account asks for her data: the server tells this device, which (in the background) notifies. */
    @Test
    fun newDeviceOfTheAccountIsNotified() {
        awaitServerSwitchboard()
        // The new device's own receiving service (as its registration builds it) asks for the data.
        val core = App.appContext
        val newDevice = SelrofenReceiveNewDeviceService(core.cipher, core.device, core.networkClient, core.sessionManager, core.convoRepository)
        val listening = newDevice.receiveNewDeviceData("alice.martin", "tx-new-device", false)
            .subscribeOn(Schedulers.io()).subscribe({}, {})
        try {
            waitFor("the new device's notification") { posted("DeviceAddNotification") != null }
            assertTrue(texts(posted("DeviceAddNotification")!!).contains(signedIn.app.getString(R.string.notification_title_device_add)))
        } finally {
            listening.dispose()
        }
    }

    /**
     * Runs the push's login worker as WorkManager runs it, on a background thread (Robolectric runs no queued work),
     * until it is done; its result.
     */
    private fun runLoginWorker(): ListenableWorker.Result {
        val work = WorkManager.getInstance(signedIn.app) as WorkManagerImpl
        val background = Executors.newSingleThreadExecutor()
        val worker = SelrofenFCMLoginWorker(signedIn.app, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(),
            WorkerParameters.RuntimeExtras(), 0, background, work.workTaskExecutor, work.configuration.workerFactory,
            { _, _, _ -> null }, { _, _, _ -> null }))
        val result = background.submit<ListenableWorker.Result> { worker.doWork() }
        waitFor("the login worker done") { result.isDone }
        SelrofenFCMLoginWorker.cancel()
        background.shutdown()
        return result.get()
    }

    /** The administrator suspends alice while the app sleeps; the push's login fails and the app says why. */
    @Test
    fun failedLoginInTheBackgroundIsNotified() {
        sleepInBackground()
        signedIn.server.state.accountByName("alice.martin")!!.suspended = true
        pushNewMessage()
        runLoginWorker()
        val expected = signedIn.app.getString(R.string.notification_content_failed_login_prefix,
            signedIn.app.getString(R.string.app_name), SelrofenAPICode(SelrofenAPICode.USER_SUSPENDED).toString(signedIn.app))
        waitFor("the failed login's notification") { text(posted("FailedLoginNotification")) == expected }
    }

    /**
     * The switchboard's kicks: a device suspended from another of the account's devices is told so (the
     * failed login notice with the suspension), a device whose session the server no longer holds is
     * logged out (its notice offers to restart the app).
     */
    @Test
    fun kickedOffTheSwitchboardIsNotified() {
        val device = signedIn.server.state.device(SelrofenSession.getActiveSession()!!.appID)!!
        awaitServerSwitchboard()
        signedIn.server.switchboard.kick(device, suspended = false)
        waitFor("the logged-out notification") { posted("LoggedOutNotification") != null }
        assertTrue(texts(posted("LoggedOutNotification")!!).contains(signedIn.app.getString(R.string.notification_content_logged_out)))

        // Logged in again (which connects the switchboard), and then suspended.
        assertTrue(App.appContext.loginManager.login(LoginDetails()).timeout(60, TimeUnit.SECONDS).blockingGet().success)
        awaitServerSwitchboard()
        device.suspended = true
        signedIn.server.switchboard.kick(device, suspended = true)
        val expected = signedIn.app.getString(R.string.notification_content_failed_login_prefix,
            signedIn.app.getString(R.string.app_name), SelrofenAPICode(SelrofenAPICode.DEVICE_SUSPENDED).toString(signedIn.app))
        waitFor("the suspension's notification") { text(posted("FailedLoginNotification")) == expected }
    }

    /** A message of the server (its push carries the text) is shown as it came. */
    @Test
    fun serverMessageIsShown() {
        Robolectric.setupService(SelrofenFcmMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("app")
            .addData("message", "Maintenance tonight from 22:00").build())
        waitFor("the server's message") { text(posted("ServerMessageNotification")) == "Maintenance tonight from 22:00" }
    }

    /** Bob's older app calls with a calling version this app does not speak (none set): the app says the call can't be taken. */
    @Test
    fun callOfAnotherVersionIsNotifiedAsIncompatible() {
        val alice = SelrofenUser.getSelfUser()
        val bob = SelrofenUser.createUserFromInfo(bobDevice.account.usernameHash, "bob.stone")
        val vGroupID = SelrofenConvo.getVGroupIDForUser(bob, SelrofenConvo.RoomType.PRIVATE_CHAT)
        val start = MessageBody.CallMessage.CallStart.newBuilder()
            .setStatus(MessageBody.CallMessage.CallStatus.START).setEventID("event-old-app")
            .setMeetingKey(ByteString.copyFrom(NPLCrypto.genKey())).setHostIP("127.0.0.1:1")
            .setVGroupID(vGroupID).setIsFederated(false).setDomain(signedIn.server.hostName)
        val body = MessageBody.newBuilder().setCallmessage(MessageBody.CallMessage.newBuilder().setStartInfo(start))
            .setSenderUserName("bob.stone").addTargetUsers("alice.martin")
            .addTargetUsersv2(MessageBody.User.newBuilder().setUserid(alice.serverIdHash).setUsername("alice.martin"))
            .build().toByteArray()
        assertTrue(!signedIn.sendToSelf(bobContext, "bob.stone", vGroupID, SelrofenMsgType.SELROFEN_MSGTYPE_CALL_MESSAGE, body).hasErrorCode())
        waitFor("the incompatible call's notification") { posted("IncompatibleCallNotification") != null }
        assertTrue(texts(posted("IncompatibleCallNotification")!!).contains(signedIn.app.getString(R.string.notification_call_mismatch_title)))
        assertTrue(posted("IncomingCallNotification") == null)
    }

    /**
     * What a message notification may show, and when none is posted: without content previews (the
     * default) it names the sender but not the text and offers no reply; with all notifications off,
     * or in a conversation set to mentions only, a message posts nothing (the next one allowed posts
     * alone, not after them).
     */
    @Test
    fun messageNotificationRules() {
        val vGroupID = receiveFromBob("Secret plan")
        waitFor("bob's notification") { posted(vGroupID) != null }
        val masked = posted(vGroupID)!!
        val sender = App.appContext.convoRepository.get(vGroupID)!!.oneToOneUser.user.primaryName
        assertEquals(signedIn.app.getString(R.string.notification_message_masked_chat, sender,
            signedIn.app.getString(R.string.notification_content_type_message)), text(masked))
        assertTrue(texts(masked).none { it.contains("Secret plan") })
        assertTrue(masked.actions.orEmpty().none { !it.remoteInputs.isNullOrEmpty() })
        swipeAway(vGroupID)

        // From here the conversation shows its messages' text.
        val settings = SelrofenSession.getActiveSession()!!.settings
        settings.isNotificationContentEnabled = true
        val convo = App.appContext.convoRepository.get(vGroupID)!!
        convo.notificationContentEnabled = true
        App.appContext.convoRepository.add(convo)
        // A message that posts nothing is followed by another one: the app takes bob's messages one after
        // the other, so once the second is in, the first has been through the rules (the second may
        // meet the rule changed back).
        settings.setAllNotificationsEnabled(false)
        receiveFromBob("Two")
        receiveFromBob("(a)")
        waitFor("bob's messages in") { App.appContext.convoRepository.get(vGroupID)!!.unreadMessageCount == 3 }
        settings.setAllNotificationsEnabled(true)
        convo.notificationMode = NotificationMode.MENTIONS
        App.appContext.convoRepository.add(convo)
        receiveFromBob("Three")
        receiveFromBob("(b)")
        waitFor("bob's messages in") { App.appContext.convoRepository.get(vGroupID)!!.unreadMessageCount == 5 }
        convo.notificationMode = NotificationMode.ALL
        App.appContext.convoRepository.add(convo)
        receiveFromBob("Four")
        waitFor("the notification of the fourth message") { text(posted(vGroupID))?.endsWith("Four") == true }
        val shown = posted(vGroupID)!!
        val messages = shown.extras.getParcelableArray(android.app.Notification.EXTRA_MESSAGES).orEmpty()
            .mapNotNull { (it as Bundle).getCharSequence("text")?.toString() }
        assertTrue((texts(shown) + messages).toString(), (texts(shown) + messages).none { it.contains("Two") || it.contains("Three") })
    }

    /**
     * A new device signs in to alice's account and asks to be verified: the server asks her devices
     * (the switchboard's device verification), and this one, in the background, asks her in a
     * notification; the server taking the request down (answered elsewhere) takes it away.
     */
    @Test
    fun signInElsewhereToVerifyIsNotified() {
        awaitServerSwitchboard()
        val account = signedIn.server.state.accountByName("alice.martin")!!
        signedIn.server.switchboard.verifyDevice(account, "482913", hide = false)
        waitFor("the verification's notification") { posted("AtoVerifyNotification") != null }
        assertTrue(texts(posted("AtoVerifyNotification")!!).contains(signedIn.app.getString(R.string.dialog_title_did_you_sign_in)))
        signedIn.server.switchboard.verifyDevice(account, "", hide = true)
        waitFor("the verification's notification taken away") { posted("AtoVerifyNotification") == null }
    }
}
