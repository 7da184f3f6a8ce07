package com.selrofen.enterprise.chat

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.widget.Button
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.create.CreateConversationFragment
import com.selrofen.enterprise.chat.rooms.AddRoomMembersFragment
import com.selrofen.enterprise.convo.create.CreateConversationActivity
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.dashboard.DashboardListFragment
import com.selrofen.enterprise.messages.model.SendState
import com.selrofen.enterprise.messages.model.TextMessageModel
import com.selrofen.enterprise.messages.viewholder.MessageViewHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import com.selrofen.testing.idle
import com.selrofen.testing.shownAlert
import com.selrofen.testing.shownTexts
import com.selrofen.testing.startConvo
import com.selrofen.testing.waitFor
import com.selrofen.testing.SignedInTest

/** Conversations and text messages, from a signed-in app. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class ConversationJobsTest : SignedInTest() {

    /** Registers a second account on the server with keys made by the same crypto, as its own device would. */
    private fun registerOther(username: String): String {
        signedIn.registerOther(username)
        return signedIn.server.state.accountByName(username)!!.usernameHash
    }

    /** Bob's account, with the app logged in and connected. */
    private fun bobAndLogin(): SelrofenUser {
        val bobHash = registerOther("bob.stone")
        // As a contact search finds him (SelrofenUserValidator: a search hit becomes a cached user).
        return SelrofenUser.createUserFromInfo(bobHash, "bob.stone")
    }

    private val bobDevice get() = signedIn.server.state.accountByName("bob.stone")!!.devices.single()

    /** Opens the DM with bob from the chat screen and sends [text]; returns the screen and the DM's vGroupID. */
    private fun openDirectMessageAndSend(text: String): Pair<ConversationActivity, String> {
        val bob = bobAndLogin()
        val vGroupID = SelrofenConvo.getVGroupIDForUser(bob, SelrofenConvo.RoomType.PRIVATE_CHAT)
        assertEquals(vGroupID, startConvo(bob))
        val activity = screens.open(ConversationActivity::class.java, ConversationActivity.intentFor(signedIn.app, vGroupID))
        send(activity, text)
        waitFor { bobDevice.queue.isNotEmpty() }
        return activity to vGroupID
    }

    private fun send(activity: Activity, text: String) {
        idle(500)
        activity.findViewById<EditText>(R.id.messageInput).setText(text)
        idle(500)
        activity.findViewById<ImageButton>(R.id.sendButton).performClick()
    }

    @Test
    fun textSentInDirectMessageReachesTheOtherDevice() {
        val (activity, vGroupID) = openDirectMessageAndSend("Hello Bob")
        assertEquals(vGroupID, bobDevice.queue.single().vGroupID)
        assertEquals(SelrofenMsgType.SELROFEN_MSGTYPE_TXT.value, bobDevice.queue.single().messageType)
        // The message stands in the local database as the conversation's last message, and the
        // chat marks it as sent.
        waitFor { App.appContext.convoRepository.get(vGroupID).lastUserVisibleMessage?.srvMsgID == bobDevice.queue.single().messageID }
        waitFor { activity.findViewById<View>(R.id.messageSentStateImage)?.visibility == View.VISIBLE }
        // Its row shows it: the message's bubble has a width.
        val chat = activity.supportFragmentManager.fragments.filterIsInstance<ConversationFragment>().single()
        val list = activity.findViewById<RecyclerView>(R.id.messageRecyclerView)
        waitFor { (list.findViewHolderForAdapterPosition(chat.messageAdapter.data.indexOfFirst { it is TextMessageModel }) as MessageViewHolder).messageContainer.width > 0 }
    }

    /** On a tablet the dashboard opens a chat in its pane: bob's row on the DMs tab opens the DM, its Send button sends. */
    @Test @Config(qualifiers = "sw600dp-w600dp-h960dp")
    fun textSentFromAChatOpenedOnTheSplitDashboardReachesTheOtherDevice() {
        val vGroupID = startConvo(bobAndLogin())
        val dashboard = screens.open(DashboardListActivity::class.java)
        dashboard.findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.tab_dms
        val lists = dashboard.supportFragmentManager.fragments.filterIsInstance<DashboardListFragment>()
            .map { it.requireView().findViewById<RecyclerView>(R.id.roomList) }
        fun rows() = lists.flatMap { list -> (0 until list.childCount).map(list::getChildAt) }.filter { "bob.stone" in shownTexts(it) }
        waitFor { rows().size == 1 }
        rows().single().performClick()
        waitFor { dashboard.supportFragmentManager.fragments.any { it is ConversationFragment && it.view != null } }
        waitFor { dashboard.findViewById<View>(R.id.voice_record_button).run { isShown && width > 0 } }
        send(dashboard, "Hello from the tablet")
        waitFor { bobDevice.queue.isNotEmpty() }
        assertEquals(vGroupID, bobDevice.queue.single().vGroupID)
    }

    @Test
    fun ownTextEditedThenRecalledReachesTheOtherDevice() {
        val (activity, vGroupID) = openDirectMessageAndSend("Hello Bob")
        val chat = activity.supportFragmentManager.fragments.filterIsInstance<ConversationFragment>().single()
        fun sent() = chat.messageAdapter.data.filterIsInstance<TextMessageModel>().single()
        waitFor { sent().sendState == SendState.SENT }
        // Edit, as the message's options offer it: the input then sends the new text as an edit.
        chat.presenter.startEditing(sent())
        send(activity, "Hello Bob, edited")
        waitFor { bobDevice.queue.any { it.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_EDIT_MESSAGE.value } }
        // Recall, confirmed in its dialog: bob's device gets the deletion.
        waitFor { sent().sendState == SendState.SENT }
        // (asked again until the presenter's list holds the edited message and shows its dialog)
        fun confirm() = shownAlert()
        waitFor { chat.presenter.recallMessage(sent()); idle(500); confirm() != null }
        confirm()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { bobDevice.queue.any { it.messageType == SelrofenMsgType.SELROFEN_MSGTYPE_CTRL_SYNCDELETEMESSAGE.value } }
        assertEquals(setOf(vGroupID), bobDevice.queue.map { it.vGroupID }.toSet())
    }

    @Test
    fun roomCreatedFromTheMenuReachesTheServerAndOpens() {
        val bob = bobAndLogin()
        val intent = Intent(signedIn.app, CreateConversationActivity::class.java)
            .putExtra(CreateConversationActivity.EXTRA_ROOM_TYPE, SelrofenConvo.RoomType.SECURE_ROOM.value)
        val activity = screens.open(CreateConversationActivity::class.java, intent)
        idle(500)
        activity.findViewById<EditText>(R.id.roomName).setText("Project room")
        // Expiry and burn-on-read picked by tapping their rows, from the lists they open; the rows show them.
        fun pick(row: Int, value: Int, label: Int) {
            activity.findViewById<View>(row).performClick()
            idle()
            val list = shownAlert()!!.listView
            val at = (0 until list.adapter.count).first { list.adapter.getItem(it) == activity.getString(label) }
            list.performItemClick(list.adapter.getView(at, null, list), at, list.adapter.getItemId(at))
            idle()
            assertEquals(activity.getString(label), activity.findViewById<TextView>(value).text.toString())
        }
        pick(R.id.messageTtlButton, R.id.expiration_text, R.string.ttl_label_one_day)
        pick(R.id.messageBorButton, R.id.burn_on_read_text, R.string.ttl_label_five_minutes)
        activity.findViewById<Button>(R.id.add_members).performClick()
        idle(500)
        val create = activity.supportFragmentManager.fragments.filterIsInstance<CreateConversationFragment>().single()
        assertTrue(create.childFragmentManager.fragments.toString(),
            create.childFragmentManager.fragments.any { it is AddRoomMembersFragment })
        // Bob picked in the member list, handed on as its add button does.
        create.onContactsSelected(listOf(bob))
        val started = ArrayList<Intent>()
        waitFor {
            generateSequence { shadowOf(activity).nextStartedActivity }.forEach { started.add(it) }
            started.any { it.component?.className == ConversationActivity::class.java.name }
        }
        val vGroupID = started.first { it.component?.className == ConversationActivity::class.java.name }.getStringExtra("vGroupID")!!
        // The server knows the room with both members, and bob's device has its creation message.
        val alice = signedIn.server.state.accountByName("alice.martin")!!.usernameHash
        waitFor {
            signedIn.server.state.conversations[vGroupID]?.toSet() == setOf(alice, bob.serverIdHash) &&
                bobDevice.queue.map { it.vGroupID } == listOf(vGroupID) && App.appContext.convoRepository.get(vGroupID)?.name == "Project room"
        }
        // The room carries the expiry and burn-on-read picked, in the settings it sends its members.
        val settings = App.appContext.convoRepository.get(vGroupID)!!.controlMessageSettings
        assertEquals(24 * 60 * 60L, settings.ttl)
        assertEquals(5 * 60L, settings.bor)
    }
}
