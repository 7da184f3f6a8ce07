package com.selrofen.enterprise.chat

import android.app.NotificationManager
import android.content.Context
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.proto.MessageProto.MessageBody
import com.selrofen.testing.SignedInTest
import com.selrofen.testing.shownTexts
import com.selrofen.testing.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/**
 * Receiving: a message another account sends to the signed-in user arrives over the switchboard,
 * decrypts, is stored, shows in the chat and as a notification.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ReceiveMessageJobTest : SignedInTest() {

    @Test
    fun textFromAnotherMemberArrivesInChatAndNotifies() {
        val bobContext = signedIn.registerOther("bob.stone")
        val bob = SelrofenUser.createUserFromInfo(signedIn.server.state.accountByName("bob.stone")!!.usernameHash, "bob.stone")
        val vGroupID = SelrofenConvo.getVGroupIDForUser(bob, SelrofenConvo.RoomType.PRIVATE_CHAT)
        val confirmation = signedIn.sendToSelf(bobContext, "bob.stone", vGroupID, SelrofenMsgType.SELROFEN_MSGTYPE_TXT, signedIn.textFrom("bob.stone", "Hi Alice"))
        assertTrue(confirmation.toString(), !confirmation.hasErrorCode())

        // The switchboard delivers it; the app validates Bob, decrypts and stores the message.
        val convos = App.appContext.convoRepository
        fun stored() = App.appContext.messageRepository.getMessage(confirmation.messageId).blockingGet().value
        waitFor { convos.get(vGroupID)?.unreadMessageCount == 1 && stored() != null }
        assertEquals("Hi Alice", MessageBody.parseFrom(stored()!!.messagePayload).text.text)

        // A new-message notification for the conversation is posted.
        val notifications = signedIn.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        waitFor { notifications.activeNotifications.any { it.tag == vGroupID } }

        // The conversation list shows the DM.
        val dashboard = Robolectric.buildActivity(DashboardListActivity::class.java).setup().also { screens.add(it) }
        waitFor { "bob.stone" in shownTexts(dashboard.get().window.decorView) }
        dashboard.pause().stop().destroy()

        // The chat screen shows it.
        val controller = Robolectric.buildActivity(ConversationActivity::class.java,
            ConversationActivity.intentFor(signedIn.app, vGroupID)).setup().also { screens.add(it) }
        waitFor { "Hi Alice" in shownTexts(controller.get().window.decorView) }
        // Closed as the user leaves it: a live screen keeps its EventBus listener for later tests.
        controller.pause().stop().destroy()
    }
}
