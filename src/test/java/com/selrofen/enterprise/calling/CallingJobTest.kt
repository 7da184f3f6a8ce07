package com.selrofen.enterprise.calling

import android.Manifest
import android.app.NotificationManager
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.protobuf.ByteString
import com.lanbetro.selrofen.NPLCrypto
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.SelrofenMsgClass
import com.lanbetro.SelrofenCore
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.messaging.upload.UploadState
import org.greenrobot.eventbus.Subscribe
import com.selrofen.crypto.ContextGenResult
import com.selrofen.proto.MessageProto.MessageBody
import com.selrofen.server.SelrofenServer
import com.selrofen.util.toCallingCerts
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.telephony.TelephonyManager
import android.hardware.Camera
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.EditText
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenHashHelper
import com.quavaria.spin.api.popcorn.protocol.Protocol
import com.quavaria.spin.npl.NplHubs
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.robolectric.shadows.ShadowDialog
import com.selrofen.testing.shownTexts
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.chat.create.CreateConversationFragment
import com.selrofen.enterprise.convo.create.CreateConversationActivity
import androidx.appcompat.widget.Toolbar
import androidx.preference.PreferenceManager
import com.selrofen.enterprise.R
import com.selrofen.enterprise.App
import com.selrofen.enterprise.chat.ConversationActivity
import com.selrofen.enterprise.chat.ConversationFragment
import com.selrofen.enterprise.notifications.BackgroundCallNotificationService
import com.selrofen.enterprise.notifications.CallActionReceiver
import com.selrofen.calling.media.audio.AudioMode
import com.selrofen.calling.participant.SelfPopcornParticipant
import com.selrofen.server.ServerState
import com.selrofen.registration.LoginDetails
import com.lanbetro.config.SelrofenConfig
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import com.selrofen.testing.alertText
import com.selrofen.testing.shownAlert
import com.selrofen.testing.waitFor
import com.selrofen.testing.idle
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkDialog
import androidx.fragment.app.DialogFragment
import java.time.Duration
import com.selrofen.testing.SignedInTest

/**
 * Calling: an audio call started from a DM with a second account reaches the server's
 * call host (the app's calling transport joins the call's room on the server's hub), shows on the
 * call screen and ends from its end button.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class CallingJobTest : SignedInTest(::signedInForCalls, ::callsCleanUp) {

    /** Starts a call from the DM [vGroupID] on the call screen and waits until the app is in it on the server's call host. */
    private fun startCall(vGroupID: String, intent: Intent = CallActivity.intentForNewCall(signedIn.app, vGroupID)): CallActivity {
        val activity = screens.open(CallActivity::class.java, intent)
        val server = signedIn.server
        waitFor("the call on the server") {
            server.state.calls.values.any { it.vGroupID == vGroupID } &&
                server.callHub!!.getMembers(server.state.calls.values.first { it.vGroupID == vGroupID }.eventID).isNotEmpty()
        }
        return activity
    }

    /** The hub's view of the app's own media in the active call ("audio", "video", "hold"). */
    private fun hubMedia(): List<String> {
        val state = callManager.activeCall!!.state
        return signedIn.server.callHub!!.getMedia(state.eventID, state.userID)
    }

    /** Whether the app's own mute state is settled: its last mute change was echoed back by the call host. */
    private fun SelfPopcornParticipant.settled() = !waitingForAudioMuteAction && !waitingForVideoMuteAction

    /** The window of the bottom sheet on top (the call screen's More menu and the pages it opens). */
    private fun shownSheet() = ShadowDialog.getShownDialogs().filterIsInstance<BottomSheetDialog>().last { it.isShowing }.window!!.decorView

    /** The option of the bottom sheet on top that reads [text]. */
    private fun sheetOption(text: Int) = shownSheet().touchables.single { signedIn.app.getString(text) in shownTexts(it) }

    private fun endCall(activity: CallActivity) {
        activity.findViewById<Button>(R.id.callButtonEndCall).performClick()
        waitFor("the call to end") { !callManager.isOnCall }
        val eventID = signedIn.server.state.calls.values.single().eventID
        waitFor("the call host to empty") { signedIn.server.callHub!!.getMembers(eventID).isEmpty() }
    }

    @Test
    fun audioCallFromDMReachesServerAndEnds() {
        val vGroupID = signedIn.openDM("bob.jones")
        // The DM's call button, and yes to the warning before calling bob, open the call screen.
        val conversation = screens.open(ConversationActivity::class.java, ConversationActivity.intentFor(signedIn.app, vGroupID))
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = conversation.supportFragmentManager.fragments.filterIsInstance<ConversationFragment>().single()
        fragment.requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_chat_call, 0)
        waitFor("the warning before the call") { shownAlert() != null }
        shownAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val callIntent = shadowOf(conversation).nextStartedActivity
        assertEquals(CallActivity::class.java.name, callIntent.component?.className)
        val activity = startCall(vGroupID, callIntent)
        val server = signedIn.server
        // The call screen shows the call with the DM's other member.
        val other = App.appContext.convoRepository[vGroupID]!!.oneToOneUser.user.primaryName
        assertTrue(other.contains("bob"))
        waitFor("the call on the call screen") {
            callManager.isOnCall && callManager.activeCallInfo?.eventID == server.state.calls.values.single().eventID &&
                !activity.isFinishing && activity.findViewById<TextView>(R.id.callStatusTitleText).text.toString() == other
        }

        // The transport logs what its callbacks throw: the connection's close reaches its listeners without one.
        val thrown = java.util.concurrent.CopyOnWriteArrayList<Throwable>()
        val log = object : timber.log.Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) { t?.let(thrown::add) }
        }
        timber.log.Timber.plant(log)
        endCall(activity)
        // A DM's call closes its screen once it ends without error.
        waitFor("the call screen to close") { activity.isFinishing }
        timber.log.Timber.uproot(log)
        assertEquals(emptyList<Throwable>(), thrown.filterIsInstance<ConcurrentModificationException>())
    }

    /** The call screen, its call refused (bob's account is gone from the server), takes a call to another DM: it calls that DM. */
    @Test
    fun callScreenCallsTheConversationOfANewIntent() {
        val server = signedIn.server
        val first = signedIn.openDM("bob.jones")
        server.state.accounts.remove(SelrofenHashHelper.getServerHash("bob.jones"))
        val controller = Robolectric.buildActivity(CallActivity::class.java, CallActivity.intentForNewCall(signedIn.app, first))
            .setup().also { screens.add(it) }
        val refused = signedIn.app.getString(R.string.event_string_network_error_occurred)
        waitFor("the call refused") { alertText() == refused && !callManager.isOnCall && !callManager.isShuttingDown }

        val second = signedIn.openDM("carol.white")
        controller.newIntent(CallActivity.intentForNewCall(signedIn.app, second))
        waitFor("the call to carol") {
            server.state.calls.values.singleOrNull()?.vGroupID == second && callManager.activeCallInfo?.vGroupID == second &&
                controller.get().findViewById<TextView>(R.id.callStatusTitleText).text.contains("carol")
        }
        endCall(controller.get())
    }

    /**
     * A video call (calls start with video, a front camera): the camera streams to the call host, and the video button turns it off
     * and on. Audio-only mode (More → Calling modes → Audio) stops it; the video button then offers the switch to video, which
     * leaves audio-only mode, and starts the camera again.
     */
    @Test
    fun videoCallTurnsCameraOffAndOn() {
        val app = signedIn.app
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.pref_key_calling_start_with_video), true).commit()

        val controller = Robolectric.buildActivity(CallActivity::class.java, CallActivity.intentForNewCall(app, signedIn.openDM("bob.jones")))
            .setup().also { screens.add(it) }
        val activity = controller.get()
        waitFor("the camera to stream") { "video" in hubMedia() && ShadowCamera.getLastOpenedCameraId() == 0 }
        val self = callManager.activeCall!!.state.selfParticipant!!
        waitFor("the video on") { !self.isVideoMuted && self.settled() && self.videoStreamer.isPlaying() }

        val videoButton = activity.findViewById<Button>(R.id.callButtonVideoEnable)
        videoButton.performClick()
        waitFor("the video to stop") { "video" !in hubMedia() && self.isVideoMuted && self.settled() }
        waitFor("the camera to stop") { !self.videoStreamer.isPlaying() }
        videoButton.performClick()
        waitFor("the video to start again") { "video" in hubMedia() && self.videoStreamer.isPlaying() }

        activity.findViewById<View>(R.id.callButtonMore).performClick()
        idle()
        sheetOption(R.string.call_menu_calling_modes).performClick()
        idle()
        sheetOption(R.string.call_mode_audio).performClick()
        waitFor("audio-only mode") {
            callManager.activeCall!!.state.audioOnlyMode && self.isVideoMuted && self.settled() && "video" !in hubMedia() &&
                activity.findViewById<View>(R.id.audioOnlyTitle).visibility == View.VISIBLE
        }
        // The user leaves the screen before the coachmarks the audio-only screen brings are due: they show on return.
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        controller.restart().resume()
        idle()
        val coachmarks = activity.supportFragmentManager.findFragmentByTag(SelrofenCoachmarkDialog::class.java.simpleName) as DialogFragment
        assertTrue(coachmarks.dialog!!.isShowing)
        coachmarks.requireView().findViewById<View>(R.id.skipButton).performClick()
        idle()

        videoButton.performClick()
        waitFor("the switch to video offered") { shownAlert() != null }
        shownAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("audio-only mode left") { !callManager.activeCall!!.state.audioOnlyMode && self.isVideoMuted && self.settled() }
        videoButton.performClick()
        waitFor("the video to start from the button") { "video" in hubMedia() && self.videoStreamer.isPlaying() }

        endCall(activity)
    }

    /**
     * The call screen's controls change the call the call host sees: mute and unmute, the speaker
     * (the audio mode button), a phone call holding it; once the screen is gone, the ongoing
     * call's notification returns to it, and its end action ends the call.
     */
    @Test
    fun callControlsAndTheOngoingCallNotification() {
        val app = signedIn.app
        val audioManager = app.getSystemService(AudioManager::class.java)
        shadowOf(audioManager).addOutputDevice(
            AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(), false)
        val vGroupID = signedIn.openDM("bob.jones")
        val controller = Robolectric.buildActivity(CallActivity::class.java,
            CallActivity.intentForNewCall(app, vGroupID)).setup().also { screens.add(it) }
        val activity = controller.get()
        waitFor("the microphone on") {
            val self = callManager.activeCall?.state?.selfParticipant
            self != null && !self.isAudioMuted && self.settled() && "audio" in hubMedia()
        }
        // The subtitle counts the call's time from its start.
        waitFor("the call's time in the subtitle") { activity.findViewById<Toolbar>(R.id.toolbar).subtitle?.matches(Regex("00:0\\d:\\d\\d")) == true }
        val call = callManager.activeCall!!
        val self = call.state.selfParticipant!!

        val muteButton = activity.findViewById<Button>(R.id.callButtonAudioEnable)
        muteButton.performClick()
        waitFor("the call muted") { self.isAudioMuted && self.settled() && "audio" !in hubMedia() }
        muteButton.performClick()
        waitFor("the call unmuted") { !self.isAudioMuted && self.settled() && "audio" in hubMedia() }

        // A DM's caller starts on the speaker; the audio mode button moves it to the earpiece and back.
        waitFor("the speaker") { call.state.audioMode == AudioMode.SPEAKER && audioManager.isSpeakerphoneOn }
        shadowOf(activity).clickMenuItem(R.id.menu_audio_mode)
        waitFor("the earpiece") { call.state.audioMode == AudioMode.NORMAL && !audioManager.isSpeakerphoneOn }
        shadowOf(activity).clickMenuItem(R.id.menu_audio_mode)
        waitFor("the speaker again") { call.state.audioMode == AudioMode.SPEAKER && audioManager.isSpeakerphoneOn }

        // A phone call taken on the device holds the call until it ends.
        val telephony = shadowOf(app.getSystemService(TelephonyManager::class.java))
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        waitFor("the call on hold") { self.isOnHold && "hold" in hubMedia() }
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        waitFor("the call off hold") { !self.isOnHold && "hold" !in hubMedia() }
        // Leaving hold restores the audio the hold paused.
        waitFor("the audio back after hold") { !self.isAudioMuted && self.settled() && "audio" in hubMedia() }

        // The user leaves the call screen; the call goes on, and its notification brings the screen back.
        controller.pause().stop().destroy()
        // The call's thread starts the ongoing call's service once connected.
        var started: Intent? = null
        waitFor("the ongoing call's service") {
            started = generateSequence { shadowOf(app).nextStartedService }
                .firstOrNull { it.component?.className == BackgroundCallNotificationService::class.java.name } ?: started
            started != null
        }
        val service = Robolectric.buildService(BackgroundCallNotificationService::class.java, started).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        val returned = screens.open(CallActivity::class.java, shadowOf(notification.contentIntent).savedIntent)
        val other = App.appContext.convoRepository[vGroupID]!!.oneToOneUser.user.primaryName
        waitFor("the call screen back") {
            callManager.isOnCall && callManager.activeCall == call && !returned.isFinishing &&
                returned.findViewById<TextView>(R.id.callStatusTitleText).text.toString() == other
        }
        assertEquals(1, signedIn.server.state.calls.size)

        // The notification's end action ends the call.
        CallActionReceiver().onReceive(app, shadowOf(notification.actions[0].actionIntent).savedIntent)
        waitFor("the call to end") { !callManager.isOnCall }
    }

    /** A second account registered on the server with keys made by the same crypto, as its own device would (as ConversationJobsTest does); with its device's crypto context. */
    private fun registerOther(username: String): Pair<SelrofenUser, ContextGenResult> {
        val context = signedIn.registerOther(username)
        return SelrofenUser.createUserFromInfo(signedIn.server.state.accountByName(username)!!.usernameHash, username) to context
    }

    /** A group call: a room made with two others from the new-room screen, called from its call button, calls all its members. */
    @Test
    fun groupCallFromARoom() {
        val others = listOf(registerOther("bob.stone").first, registerOther("carol.white").first)
        val create = screens.open(CreateConversationActivity::class.java, Intent(signedIn.app, CreateConversationActivity::class.java)
            .putExtra(CreateConversationActivity.EXTRA_ROOM_TYPE, SelrofenConvo.RoomType.SECURE_ROOM.value))
        shadowOf(Looper.getMainLooper()).idle()
        create.findViewById<EditText>(R.id.roomName).setText("Team room")
        create.findViewById<Button>(R.id.add_members).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        create.supportFragmentManager.fragments.filterIsInstance<CreateConversationFragment>().single().onContactsSelected(others)
        var opened: Intent? = null
        waitFor("the room") {
            opened = generateSequence { shadowOf(create).nextStartedActivity }
                .firstOrNull { it.component?.className == ConversationActivity::class.java.name } ?: opened
            opened != null
        }
        val vGroupID = opened!!.getStringExtra("vGroupID")!!

        val room = screens.open(ConversationActivity::class.java, opened!!)
        shadowOf(Looper.getMainLooper()).idle()
        room.supportFragmentManager.fragments.filterIsInstance<ConversationFragment>().single()
            .requireView().findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.menu_chat_call, 0)
        waitFor("the warning before calling the room") { shownAlert() != null }
        shownAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = startCall(vGroupID, generateSequence { shadowOf(room).nextStartedActivity }
            .first { it.component?.className == CallActivity::class.java.name })
        // The server's call has every member of the room.
        val call = signedIn.server.state.calls.values.single()
        assertEquals(signedIn.server.state.conversations[vGroupID]!!.toSet(), call.participants.toSet())
        assertEquals(3, call.participants.size)
        endCall(activity)
    }

    /**
     * An incoming call: bob starts a call in the DM on the server (its call start handler, as the app's
     * own call start) and announces it to alice in a call message through the switchboard. Returns the
     * server's call and alice's incoming-call notification (actions: answer, decline).
     */
    private fun ringFromBob(): Pair<ServerState.Call, android.app.Notification> {
        val (bob, bobContext) = registerOther("bob.stone")
        val server = signedIn.server
        val bobDevice = server.state.accountByName("bob.stone")!!.devices.single()
        val alice = SelrofenUser.getSelfUser()
        val vGroupID = SelrofenConvo.getVGroupIDForUser(bob, SelrofenConvo.RoomType.PRIVATE_CHAT)
        SelrofenServer::class.java.getDeclaredMethod("startCall", ServerState.DeviceRecord::class.java, JsonObject::class.java)
            .apply { isAccessible = true }.invoke(server, bobDevice, JsonObject().apply {
                add("participants", JsonArray().apply { add(alice.serverIdHash) })
                addProperty("groupId", vGroupID)
            })
        val call = server.state.calls.values.single()
        // Bob's device announces it as SelrofenCallManagerImpl.sendCallStartMessage and the upload manager do.
        val start = MessageBody.CallMessage.CallStart.newBuilder().setVersion(2)
            .setStatus(MessageBody.CallMessage.CallStatus.START).setEventID(call.eventID)
            .setMeetingKey(ByteString.copyFrom(NPLCrypto.genKey())).setHostIP(call.host)
            .addAllCertificates(App.appContext.networkClient.config.server.certificates.toCallingCerts())
            .setVGroupID(vGroupID).setIsFederated(false).setDomain(server.hostName)
        val body = MessageBody.newBuilder().setCallmessage(MessageBody.CallMessage.newBuilder().setStartInfo(start))
            .setSenderUserName("bob.stone").addTargetUsers("alice.martin")
            .addTargetUsersv2(MessageBody.User.newBuilder().setUserid(alice.serverIdHash).setUsername("alice.martin"))
            .build().toByteArray()
        val confirmation = signedIn.sendToSelf(bobContext, "bob.stone", vGroupID, SelrofenMsgType.SELROFEN_MSGTYPE_CALL_MESSAGE, body)
        assertTrue(confirmation.toString(), !confirmation.hasErrorCode())

        waitFor("the incoming call notification") { ringingNotification() != null }
        return call to ringingNotification()!!
    }

    private fun ringingNotification(): android.app.Notification? = signedIn.app.getSystemService(NotificationManager::class.java)
        .activeNotifications.singleOrNull { it.tag == "IncomingCallNotification" }?.notification

    /**
     * The incoming call's notification shows who calls; its answer action opens the call screen, which joins the call.
     * When bob's device joins too, the call screen shows a cell for each, and More → Participants lists both.
     */
    @Test
    fun incomingCallIsAnsweredFromItsNotification() {
        val host = HostInFront(signedIn.server.callHub!!).also { NplHubs.register(signedIn.server.callHost, it) }
        try {
            val (call, ringing) = ringFromBob()
            assertTrue(ringing.extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString().contains("bob"))
            val activity = screens.open(CallActivity::class.java, shadowOf(ringing.actions[0].actionIntent).savedIntent)
            waitFor("alice in the call on the call host") {
                signedIn.server.callHub!!.getMembers(call.eventID).isNotEmpty() &&
                    callManager.activeCallInfo?.eventID == call.eventID && ringingNotification() == null && host.link != null
            }
            host.link!!.deliver(Protocol.MessageType.USER_STATUS.number, Protocol.UserList.newBuilder().addSessions(Protocol.UserStatus.newBuilder()
                .setAction(Protocol.UserStatus.Action.JOIN).setUserid(SelrofenHashHelper.getServerHash("bob.stone")).setAllowedToPublish(true))
                .build().toByteArray())
            waitFor("bob on the call") { callManager.activeCall!!.state.participants.size == 2 }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(2, activity.findViewById<RecyclerView>(R.id.callerList).childCount)
            activity.findViewById<View>(R.id.callButtonMore).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            sheetOption(R.string.call_menu_participants).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(shownTexts(shownSheet()).containsAll(listOf("alice.martin", "bob.stone")))
            endCall(activity)
        } finally {
            NplHubs.register(signedIn.server.callHost, signedIn.server.callHub!!)
        }
    }

    /** The dismiss call messages (SyncCall) the app sent and the server took: their server message IDs, as the upload manager hands them on. */
    class SentDismisses {
        val ids = java.util.concurrent.CopyOnWriteArrayList<String>()

        @Subscribe
        fun onUpload(event: UploadMessageService.Event) {
            val message = event.outbox ?: return
            if (event.state == UploadState.DELETE && message.msgClass == SelrofenMsgClass.SELROFEN_MSGCLASS_CALL &&
                !message.srvMsgID.isNullOrEmpty() && MessageBody.parseFrom(message.messagePayload).callmessage.hasSyncCall()) {
                ids.add(message.srvMsgID)
            }
        }
    }

    /**
     * The incoming call's decline action: the ringing stops and the call is no longer pending; the
     * server takes the app's dismiss for alice's other devices (they stop ringing); alice never joins
     * the call on the call host, and no call screen or ongoing-call notification shows.
     */
    @Test
    fun incomingCallIsDeclinedFromItsNotification() {
        val (call, ringing) = ringFromBob()
        val app = signedIn.app
        val dismisses = SentDismisses().also { SelrofenCore.eventBus.register(it) }
        CallActionReceiver().onReceive(app, shadowOf(ringing.actions[1].actionIntent).savedIntent)
        waitFor("the call declined") {
            ringingNotification() == null && !callManager.hasPendingCall() && dismisses.ids.size == 1
        }
        SelrofenCore.eventBus.unregister(dismisses)
        assertFalse(callManager.isOnCall)
        assertTrue(signedIn.server.callHub!!.getMembers(call.eventID).isEmpty())
        val started = generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList() +
            generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toList()
        assertFalse(started.toString(), CallActivity::class.java.name in started ||
            BackgroundCallNotificationService::class.java.name in started)
    }
}
