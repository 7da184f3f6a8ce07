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
    private fun receiveFromBob(text: String): String {
        val bob = SelrofenUser.createUserFromInfo(bobDevice.account.usernameHash, "bob.stone")
        val vGroupID = SelrofenConvo.getVGroupIDForUser(bob, SelrofenConvo.RoomType.PRIVATE_CHAT)
        assertTrue(!signedIn.sendToSelf(bobContext, "bob.stone", vGroupID, SelrofenMsgType.SELROFEN_MSGTYPE_TXT, signedIn.textFrom("bob.stone", text)).hasErrorCode())
        return vGroupID
    }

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
        startWorkManager(signedIn.app)
        // In the background the switchboard is gone; a message arrives for alice meanwhile.
        val switchboard = App.appContext.switchboard
        switchboard.disconnect()
        waitFor("the switchboard dropped") { !switchboard.isConnected() }
        val vGroupID = receiveFromBob("Are you up?")
        assertTrue(App.appContext.convoRepository.get(vGroupID) == null)
        // The push service hands the app its wake-up as the platform would; the app queues its login worker.
        Robolectric.setupService(SelrofenFcmMessagingService::class.java).onMessageReceived(RemoteMessage.Builder("app")
            .addData("isNewMessage", "true").addData("messageType", SelrofenMsgType.SELROFEN_MSGTYPE_TXT.value.toString()).build())
        val work = WorkManager.getInstance(signedIn.app) as WorkManagerImpl
        val name = SelrofenFCMLoginWorker::class.java.simpleName
        waitFor("the login worker queued") { work.getWorkInfosForUniqueWork(name).get().any { it.state == WorkInfo.State.ENQUEUED } }
        // Robolectric runs no queued work: the worker runs as WorkManager runs it, on a background thread.
        val background = Executors.newSingleThreadExecutor()
        val worker = SelrofenFCMLoginWorker(signedIn.app, WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(),
            WorkerParameters.RuntimeExtras(), 0, background, work.workTaskExecutor, work.configuration.workerFactory,
            { _, _, _ -> null }, { _, _, _ -> null }))
        val result = background.submit<ListenableWorker.Result> { worker.doWork() }
        // It logs in, which connects the switchboard; the waiting message is fetched.
        waitFor("the message fetched and the worker done") {
            App.appContext.convoRepository.get(vGroupID)?.unreadMessageCount == 1 && result.isDone
        }
        assertEquals(ListenableWorker.Result.success(), result.get())
        SelrofenFCMLoginWorker.cancel()
        background.shutdown()
    }
}
