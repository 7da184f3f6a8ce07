package com.selrofen.enterprise.chat

import android.content.DialogInterface
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.crypto.ContextGenResult
import com.selrofen.enterprise.chat.bottable.BotTableBottomSheetDialog
import com.selrofen.proto.MessageProto.MessageBody
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.views.TapjackingDialog
import com.selrofen.enterprise.messages.model.SendState
import com.selrofen.enterprise.messages.model.TextMessageModel
import com.selrofen.registration.LoginDetails
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import com.selrofen.testing.idle
import com.selrofen.testing.startConvo
import com.selrofen.testing.waitFor
import com.selrofen.testing.SignedInTest
import android.app.Activity

/** Chat jobs from an open DM: expiring messages, search in the conversation, quick responses, a bot's table, the overlay warning. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ChatJobsTest : SignedInTest(cleanUp = { SelrofenConfig.loadConfig("{}", false) }) {
    // (cleanUp: the config is the process's, quickResponseSendsItsText's login fetches into it: later tests start from the defaults.)
    private lateinit var bobContext: ContextGenResult

    /** Bob registered on the server with keys made by the same crypto, as a contact search finds him. */
    private fun bob(): SelrofenUser {
        bobContext = signedIn.registerOther("bob.stone")
        return SelrofenUser.createUserFromInfo(signedIn.server.state.accountByName("bob.stone")!!.usernameHash, "bob.stone")
    }

    private val bobQueue get() = signedIn.server.state.accountByName("bob.stone")!!.devices.single().queue

    /** The DM with bob opened from the chat screen; returns its screen, chat and vGroupID. */
    private fun openDirectMessage(): Triple<ConversationActivity, ConversationFragment, String> {
        val bob = bob()
        val vGroupID = startConvo(bob)
        val activity = screens.open(ConversationActivity::class.java, ConversationActivity.intentFor(signedIn.app, vGroupID))
        idle(500)
        val chat = activity.supportFragmentManager.fragments.filterIsInstance<ConversationFragment>().single()
        return Triple(activity, chat, vGroupID)
    }

    private fun send(activity: ConversationActivity, text: String) {
        activity.findViewById<EditText>(R.id.messageInput).setText(text)
        idle(500)
        activity.findViewById<ImageButton>(R.id.sendButton).performClick()
    }

    private fun texts(chat: ConversationFragment) = chat.messageAdapter.data.filterIsInstance<TextMessageModel>()

    @Test
    fun messageWithExpiryTimerIsGoneAfterItsTime() {
        val (activity, chat, vGroupID) = openDirectMessage()
        // The timers as their dialogs hand them on: one minute each, the shortest expiry allowed (the
        // network's burn-on-read maximum, a week, stands in for an unset burn-on-read and wins over a shorter expiry).
        chat.convoPresenter.onBurnOnReadSelected(60)
        chat.convoPresenter.onExpirationSelected(60)
        assertEquals(60L, App.appContext.convoRepository.get(vGroupID).ttl)
        send(activity, "Gone in a minute")
        waitFor { texts(chat).singleOrNull()?.sendState == SendState.SENT && App.appContext.convoRepository.get(vGroupID).lastUserVisibleMessage != null }
        // A minute and a half passes on the app's clock (as a resync with the server sets it).
        val clock = SelrofenCore.coreContext.appClock
        clock.seed(clock.getCurrentTime() + 90)
        // The open chat deletes it on the clock's next tick: gone from the list and the database.
        waitFor { texts(chat).isEmpty() && chat.presenter.searchMessagesInDatabase(vGroupID, "Gone").isEmpty() }
    }

    @Test
    fun searchInConversationFindsAMessage() {
        val (activity, chat, _) = openDirectMessage()
        send(activity, "Hello Bob")
        waitFor { bobQueue.size == 1 }
        send(activity, "Lunch at noon?")
        waitFor { bobQueue.size == 2 && texts(chat).all { it.sendState == SendState.SENT } }
        // The search is tapped in the chat's one bar, its toolbar.
        val bar = chat.requireView().findViewById<Toolbar>(R.id.toolbar).menu
        bar.performIdentifierAction(R.id.menu_search, 0)
        val searchItem = bar.findItem(R.id.menu_search)
        idle(500)
        (searchItem.actionView as SearchView).setQuery("lunch", false)
        waitFor { texts(chat).map { it.text.toString() } == listOf("Lunch at noon?") }
    }

    @Test
    fun quickResponseSendsItsText() {
        // The account's group gets a quick response; the next login fetches it from the server.
        signedIn.server.state.quickResponses.add("On my way")
        signedIn.server.state.quickResponsesModified++
        val login = App.appContext.loginManager.login(LoginDetails()).timeout(60, TimeUnit.SECONDS).blockingGet()
        assertTrue(login.toString(), login.success)
        signedIn.awaitSwitchboard()
        val (_, chat, vGroupID) = openDirectMessage()
        // The attachment menu's quick responses entry lists them; the user picks one.
        val controller = Robolectric.buildActivity(QuickResponsesActivity::class.java).setup().also { screens.add(it) }
        val responses = controller.get()
        idle(500)
        val list = responses.findViewById<RecyclerView>(R.id.quickResponsesList)
        // Left and come back to (not destroyed meanwhile), it lists the response once still.
        controller.pause().stop().restart().resume()
        assertEquals(1, list.adapter!!.itemCount)
        list.measure(0, 0); list.layout(0, 0, 1000, 1000)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val result = shadowOf(responses)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        chat.onActivityResult(ConversationFragment.REQUEST_QUICK_RESPONSES, Activity.RESULT_OK, result.resultIntent)
        waitFor { bobQueue.size == 1 }
        assertEquals(vGroupID, bobQueue.single().vGroupID)
        waitFor { texts(chat).singleOrNull()?.text?.toString() == "On my way" }
    }

    @Test
    fun overlayWarningAfterARotationStillSilencesWithItsOk() {
        val vGroupID = startConvo(bob())
        val controller = Robolectric.buildActivity(ConversationActivity::class.java, ConversationActivity.intentFor(signedIn.app, vGroupID)).setup().also { screens.add(it) }
        idle(500)
        // A touch on the message input through another app's overlay (blocked by default) brings the warning.
        fun obscuredTouch() {
            val pointer = arrayOf(MotionEvent.PointerProperties().apply { id = 0 })
            controller.get().findViewById<View>(R.id.messageInput).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1,
                pointer, arrayOf(MotionEvent.PointerCoords()), 0, 0, 1f, 1f, 0, 0, 0, MotionEvent.FLAG_WINDOW_IS_OBSCURED))
            idle()
        }
        fun warning() = controller.get().supportFragmentManager.findFragmentByTag(TapjackingDialog::class.java.simpleName) as TapjackingDialog?
        obscuredTouch()
        assertTrue(warning()!!.dialog!!.isShowing)
        // Recreated (a rotation), the screen comes up without it; the next such touch warns again, and its OK silences it.
        controller.recreate()
        idle(500)
        assertNull(warning())
        obscuredTouch()
        (warning()!!.dialog as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(BaseActivity.SESSION_DISABLE_TAPJACKING_WARNING)
        BaseActivity.SESSION_DISABLE_TAPJACKING_WARNING = false
    }

    @Test
    fun sendToSuspendedRecipientFailsAndItsRetryDelivers() {
        val (activity, chat, vGroupID) = openDirectMessage()
        val bobAccount = signedIn.server.state.accountByName("bob.stone")!!
        // The server refuses bob while he is suspended: the upload's recipient validation fails the message.
        bobAccount.suspended = true
        send(activity, "Are you there?")
        waitFor { texts(chat).singleOrNull()?.sendState == SendState.FAILED }
        assertTrue(bobQueue.isEmpty())
        // Back again; the failed message's resend (its retry button) delivers it.
        bobAccount.suspended = false
        chat.presenter.resendMessage(texts(chat).single())
        waitFor { bobQueue.size == 1 && texts(chat).single().sendState == SendState.SENT }
        assertEquals(vGroupID, bobQueue.single().vGroupID)
    }

    /** Bob's device sends [body] to alice's devices in their DM, as ReceiveMessageJobTest does; returns the vGroupID. */
    private fun receiveFromBob(bob: SelrofenUser, body: MessageBody): String {
        val vGroupID = SelrofenConvo.getVGroupIDForUser(bob, SelrofenConvo.RoomType.PRIVATE_CHAT)
        assertTrue(!signedIn.sendToSelf(bobContext, "bob.stone", vGroupID, SelrofenMsgType.SELROFEN_MSGTYPE_TXT, body.toByteArray()).hasErrorCode())
        return vGroupID
    }

    private fun shown(view: View): List<View> = if (!view.isShown) emptyList() else
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shown(g.getChildAt(it)) } } ?: emptyList())

    /** On a phone-sized screen the message shows whole, so opening the chat reads it (the default screen is too short). */
    @Test @Config(qualifiers = "h1000dp")
    fun botTableButtonSendsItsText() {
        // Bob is a bot (the server's directory says so); he answers with a table of choices.
        val bob = bob()
        signedIn.server.state.accountByName("bob.stone")!!.bot = true
        val table = MessageBody.Text.TableMeta.newBuilder().setName("Open tickets")
            .setFirstColumnName("Ticket").setSecondColumnName("State").setActionColumnName("Close")
            .addItems(MessageBody.Text.TableItem.newBuilder().setFirstColumnValue("#12").setSecondColumnValue("open").setResponse("close 12"))
        val alice = SelrofenUser.getSelfUser()
        val vGroupID = receiveFromBob(bob, MessageBody.newBuilder().setSenderUserName("bob.stone")
            .setText(MessageBody.Text.newBuilder().setText("Your tickets").setTableMeta(table))
            .addTargetUsers("alice.martin")
            .addTargetUsersv2(MessageBody.User.newBuilder().setUserid(alice.serverIdHash).setUsername("alice.martin"))
            .build())
        waitFor { App.appContext.convoRepository.get(vGroupID)?.unreadMessageCount == 1 }
        // The chat shows the message, read once seen, with the table's chip; tapping it opens the table, a row's button sends its response.
        // (Its reaction coach marks seen already: a rotation while they are due is another matter.)
        PreferenceUtil.setShouldShowReactionMessageCoachMarks(signedIn.app, false)
        val controller = Robolectric.buildActivity(ConversationActivity::class.java, ConversationActivity.intentFor(signedIn.app, vGroupID)).setup().also { screens.add(it) }
        fun chat() = controller.get().supportFragmentManager.fragments.filterIsInstance<ConversationFragment>().single()
        fun openTable() {
            waitFor { shown(controller.get().window.decorView).any { it is Chip } }
            shown(controller.get().window.decorView).filterIsInstance<Chip>().single().performClick()
            idle(500)
        }
        openTable()
        // Recreated with the table open (a rotation), the screen comes up without it; the chip opens it again.
        controller.recreate()
        idle(500)
        assertTrue(chat().childFragmentManager.fragments.none { it is BotTableBottomSheetDialog })
        openTable()
        val chat = chat()
        val sheet = chat.childFragmentManager.fragments.filterIsInstance<BotTableBottomSheetDialog>().single()
        val rows = sheet.requireView().findViewById<RecyclerView>(R.id.contentRecyclerView)
        rows.measure(0, 0); rows.layout(0, 0, 1000, 1000)
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.actionButton).performClick()
        waitFor { bobQueue.size == 1 }
        assertEquals(vGroupID, bobQueue.single().vGroupID)
        waitFor { texts(chat).any { it.text.toString() == "close 12" && it.sendState == SendState.SENT } }
    }
}
