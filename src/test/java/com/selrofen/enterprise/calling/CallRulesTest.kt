package com.selrofen.enterprise.calling

import android.content.DialogInterface
import android.telephony.TelephonyManager
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenConvoUser
import com.lanbetro.selrofen.SelrofenHashHelper
import com.quavaria.spin.api.popcorn.protocol.Protocol
import com.quavaria.spin.npl.NplHubs
import com.selrofen.calling.connection.CallStatus
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.convo.helpers.CallStartHelper
import com.selrofen.registration.LoginDetails
import com.selrofen.testing.alertText
import com.selrofen.testing.shownAlert
import com.selrofen.testing.waitFor
import java.util.UUID
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import com.selrofen.testing.SignedInTest

/**
 * The rules under calling: which calls the administrator's permissions allow (CallStartHelper,
 * SelrofenCallManagerImpl's config handler), and how a refusal of the server or the call host is
 * told on the call screen (CallError and its text).
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class CallRulesTest : SignedInTest(::signedInForCalls, ::callsCleanUp) {

    /** The call screen calling [vGroupID]; it shows the error [message] in its alert, whose OK closes it. */
    private fun callFails(vGroupID: String, message: Int) {
        val controller = Robolectric.buildActivity(CallActivity::class.java, CallActivity.intentForNewCall(signedIn.app, vGroupID))
            .setup().also { screens.add(it) }
        val text = signedIn.app.getString(message)
        waitFor("the error \"$text\"") { alertText() == text && !callManager.isOnCall && !callManager.isShuttingDown }
        shownAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the call screen to close") { controller.get().isFinishing }
    }

    /** What the call button of [vGroupID] does (CallStartHelper, as the conversation screen uses it): "call" or the alert's text. */
    private fun pressCall(vGroupID: String): String {
        val outcome = AtomicReference<String>()
        val helper = CallStartHelper(signedIn.app, vGroupID, App.appContext.convoRepository)
        helper.attachListener(object : CallStartHelper.Listener {
            override fun showSelrofenUpgradeDialog() = outcome.set("upgrade")
            override fun showJoinActiveCallDialog(vGroupId: String, eventId: String) = outcome.set("join")
            override fun routeToOngoingCallScreen(vGroupId: String, eventId: String) = outcome.set("ongoing")
            override fun routeToNewCallScreen(convo: SelrofenConvoInterface) = outcome.set("call")
            override fun showCallAlertDialog(title: String, message: String) = outcome.set(message)
            override fun showCallProgressDialog(message: String?) {}
            override fun hideCallProgressDialog() {}
        })
        helper.initiateCall()
        waitFor("the call button in $vGroupID") { outcome.get() != null }
        helper.detachListener()
        return outcome.get()
    }

    /**
     * Each kind of call needs calling at all and its own permission: a DM the 1:1 one, a room the
     * room one, a group the group one; a phone call on the device stops any call first.
     */
    @Test
    fun eachKindOfCallNeedsItsPermission() {
        val bob = SelrofenHashHelper.getServerHash("bob.jones")
        val dm = signedIn.openDM("bob.jones")
        val (room, group) = listOf("s" to SelrofenConvo.RoomType.SECURE_ROOM, "g" to SelrofenConvo.RoomType.GROUP_CONVERSATION)
            .map { (prefix, type) ->
                SelrofenConvo.Builder().setvGroupID(prefix + UUID.randomUUID().toString().replace("-", ""))
                    .setRoomType(type).setName("Team")
                    .addUser(SelrofenConvoUser(bob, "", SelrofenConvoUser.Role.MEMBER, null)).build()
                    .also { App.appContext.convoRepository.add(it) }.vGroupID
            }
        val off = signedIn.app.getString(R.string.permissions_feature_disabled_message)
        val cases = linkedMapOf(
            "{}" to listOf("call", "call", "call"),
            """{"canStartCall": false}""" to listOf(off, off, off),
            """{"canStart1To1Call": false}""" to listOf(off, "call", "call"),
            """{"canStartRoomCall": false}""" to listOf("call", off, "call"),
            """{"canStartGroupCall": false}""" to listOf("call", "call", off)
        )
        for ((config, expected) in cases) {
            assertTrue(SelrofenConfig.loadConfig(config, false))
            assertEquals(config, expected, listOf(dm, room, group).map { pressCall(it) })
        }
        SelrofenConfig.loadConfig("{}", false)
        val telephony = shadowOf(signedIn.app.getSystemService(TelephonyManager::class.java))
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        assertEquals(signedIn.app.getString(R.string.call_message_tele_call_already_in_progress), pressCall(dm))
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
    }

    /** The administrator turns 1:1 calls off during a DM call: the next login's permissions end it, and the call screen says why. */
    @Test
    fun administratorTurningCallsOffEndsTheCall() {
        val vGroupID = signedIn.openDM("bob.jones")
        Robolectric.buildActivity(CallActivity::class.java, CallActivity.intentForNewCall(signedIn.app, vGroupID))
            .setup().also { screens.add(it) }
        val server = signedIn.server
        waitFor("the call") { callManager.activeCall?.state?.status == CallStatus.CONNECTED }
        val eventID = callManager.activeCallInfo!!.eventID
        waitFor("alice on the call host") { server.callHub!!.getMembers(eventID).isNotEmpty() }

        server.state.networkPermissions.addProperty(SelrofenConfig.KEY_canStart1To1Call, false)
        assertTrue(App.appContext.loginManager.login(LoginDetails()).timeout(60, TimeUnit.SECONDS).blockingGet().success)
        val text = signedIn.app.getString(R.string.call_status_admin_disabled_calls)
        waitFor("the call ended by the administrator") {
            !callManager.isOnCall && server.callHub!!.getMembers(eventID).isEmpty() && alertText() == text
        }
    }

    /**
     * What the call screen says when the call is refused or ended by others: the server refusing the
     * call's start, the call host refusing a full room, the call host sending the user away because
     * the account joined the call from another device.
     */
    @Test
    fun refusalsOfTheServerAndTheCallHostAreShown() {
        val server = signedIn.server
        val vGroupID = signedIn.openDM("bob.jones")
        // The server refuses a call with an account it doesn't know (bob's account is gone).
        val bob = server.state.accounts.remove(SelrofenHashHelper.getServerHash("bob.jones"))!!
        callFails(vGroupID, R.string.event_string_network_error_occurred)
        assertTrue(server.state.calls.isEmpty())
        server.state.accounts[bob.usernameHash] = bob

        val host = HostInFront(server.callHub!!)
        NplHubs.register(server.callHost, host)
        try {
            host.full = true
            callFails(vGroupID, R.string.error_max_users_on_call)

            host.full = false
            host.link = null
            Robolectric.buildActivity(CallActivity::class.java, CallActivity.intentForNewCall(signedIn.app, vGroupID))
                .setup().also { screens.add(it) }
            waitFor("the call") { callManager.activeCall?.state?.status == CallStatus.CONNECTED && host.link != null }
            val eventID = callManager.activeCallInfo!!.eventID
            host.link!!.deliver(Protocol.MessageType.BYE_CLIENT.number,
                Protocol.ByeMessage.newBuilder().setReason(Protocol.ByeReason.BYE_NEW_DEVICE_JOINED).build().toByteArray())
            val text = signedIn.app.getString(R.string.call_message_user_switched_device)
            waitFor("the call left for the other device") {
                !callManager.isOnCall && server.callHub!!.getMembers(eventID).isEmpty() && alertText() == text
            }
        } finally {
            NplHubs.register(server.callHost, server.callHub!!)
        }
    }
}
