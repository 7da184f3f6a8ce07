package com.selrofen.enterprise.calling

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.telephony.TelephonyManager
import android.hardware.Camera
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.test.core.app.ApplicationProvider
import com.selrofen.enterprise.R
import com.lanbetro.selrofen.SelrofenHashHelper
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.chat.ConversationActivity
import com.selrofen.enterprise.notifications.BackgroundCallNotificationService
import com.selrofen.enterprise.notifications.CallActionReceiver
import com.selrofen.calling.media.audio.AudioMode
import com.selrofen.calling.participant.SelfPopcornParticipant
import com.selrofen.server.ServerState
import com.selrofen.testing.SignedInApp
import com.selrofen.testing.TestDevice
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/**
 * Calling (job 40): an audio call started from a DM with a second account reaches the server's
 * call host (the app's calling transport joins the call's room on the server's hub), shows on the
 * call screen and ends from its end button.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class CallingJobTest {
    private lateinit var signedIn: SignedInApp

    @Before
    fun setUp() {
        TestDevice.prepare()
        // A device extracts the app's native libraries here; the calling transport's stand-in is built into target/native.
        val app = ApplicationProvider.getApplicationContext<App>()
        app.applicationInfo.nativeLibraryDir = File("target/native").absolutePath
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
        // A device plays the app's raw sounds (the outgoing ringer); Robolectric's player needs to be told they exist.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        signedIn = SignedInApp()
    }

    @After
    fun tearDown() {
        signedIn.close()
        ShadowCamera.clearCameraInfo()
    }

    private fun waitFor(what: String, check: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!check()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The DM with a second account [username] made on the server, as the contact search opens it (ConversationActivity.startConvoCallback). */
    private fun openDM(username: String): String {
        val hash = SelrofenHashHelper.getServerHash(username)
        signedIn.server.state.accounts[hash] = ServerState.Account(hash, username, "signing-key", "recovery", null, 1)
        val user = SelrofenUser.createNewUserWithAlias(username)
        var vGroupID: String? = null
        ConversationActivity.startConvoCallback(signedIn.app, user) { vGroupID = it }
        waitFor("the DM") { vGroupID != null }
        return vGroupID!!
    }

    /** Starts a call from the DM [vGroupID] on the call screen and waits until the app is in it on the server's call host. */
    private fun startCall(vGroupID: String): CallActivity {
        val activity = Robolectric.buildActivity(CallActivity::class.java,
            CallActivity.intentForNewCall(signedIn.app, vGroupID)).setup().get()
        val server = signedIn.server
        waitFor("the call on the server") {
            server.state.calls.values.any { it.vGroupID == vGroupID } &&
                server.callHub!!.getMembers(server.state.calls.values.first { it.vGroupID == vGroupID }.eventID).isNotEmpty()
        }
        return activity
    }

    private val callManager get() = App.appContext.sessionManager.activeSession!!.callManager

    /** The hub's view of the app's own media in the active call ("audio", "video", "hold"). */
    private fun hubMedia(): List<String> {
        val state = callManager.activeCall!!.state
        return signedIn.server.callHub!!.getMedia(state.eventID, state.userID)
    }

    /** Whether the app's own mute state is settled: its last mute change was echoed back by the call host. */
    private fun SelfPopcornParticipant.settled() = !waitingForAudioMuteAction && !waitingForVideoMuteAction

    private fun endCall(activity: CallActivity) {
        activity.findViewById<Button>(R.id.callButtonEndCall).performClick()
        waitFor("the call to end") { !callManager.isOnCall }
        val eventID = signedIn.server.state.calls.values.single().eventID
        waitFor("the call host to empty") { signedIn.server.callHub!!.getMembers(eventID).isEmpty() }
    }

    @Test
    fun audioCallFromDMReachesServerAndEnds() {
        val vGroupID = openDM("bob.jones")
        val activity = startCall(vGroupID)
        val server = signedIn.server
        assertTrue(callManager.isOnCall)
        assertEquals(server.state.calls.values.single().eventID, callManager.activeCallInfo?.eventID)
        // The call screen shows the call with the DM's other member.
        assertFalse(activity.isFinishing)
        val other = App.appContext.convoRepository[vGroupID]!!.oneToOneUser.user.primaryName
        assertTrue(other.contains("bob"))
        assertEquals(other, activity.findViewById<TextView>(R.id.callStatusTitleText).text.toString())

        endCall(activity)
        // A DM's call closes its screen once it ends without error.
        waitFor("the call screen to close") { activity.isFinishing }
    }

    /** A video call (calls start with video, a front camera): the camera streams to the call host, and the video button turns it off and on. */
    @Test
    fun videoCallTurnsCameraOffAndOn() {
        val app = signedIn.app
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.pref_key_calling_start_with_video), true).commit()

        val activity = startCall(openDM("bob.jones"))
        waitFor("the camera to stream") { "video" in hubMedia() && ShadowCamera.getLastOpenedCameraId() == 0 }
        val self = callManager.activeCall!!.state.selfParticipant!!
        waitFor("the video on") { !self.isVideoMuted && self.settled() }
        assertTrue(self.videoStreamer.isPlaying())

        val videoButton = activity.findViewById<Button>(R.id.callButtonVideoEnable)
        videoButton.performClick()
        waitFor("the video to stop") { "video" !in hubMedia() && self.isVideoMuted && self.settled() }
        waitFor("the camera to stop") { !self.videoStreamer.isPlaying() }
        videoButton.performClick()
        waitFor("the video to start again") { "video" in hubMedia() && self.videoStreamer.isPlaying() }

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
        val vGroupID = openDM("bob.jones")
        val controller = Robolectric.buildActivity(CallActivity::class.java,
            CallActivity.intentForNewCall(app, vGroupID)).setup()
        val activity = controller.get()
        waitFor("the microphone on") {
            val self = callManager.activeCall?.state?.selfParticipant
            self != null && !self.isAudioMuted && self.settled() && "audio" in hubMedia()
        }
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

        // The user leaves the call screen; the call goes on, and its notification brings the screen back.
        controller.pause().stop().destroy()
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == BackgroundCallNotificationService::class.java.name }
        val service = Robolectric.buildService(BackgroundCallNotificationService::class.java, started).create().get()
        val notification = shadowOf(service).lastForegroundNotification
        val returned = Robolectric.buildActivity(CallActivity::class.java,
            shadowOf(notification.contentIntent).savedIntent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(callManager.isOnCall)
        assertEquals(call, callManager.activeCall)
        assertFalse(returned.isFinishing)
        assertEquals(App.appContext.convoRepository[vGroupID]!!.oneToOneUser.user.primaryName,
            returned.findViewById<TextView>(R.id.callStatusTitleText).text.toString())
        assertEquals(1, signedIn.server.state.calls.size)

        // The notification's end action ends the call.
        CallActionReceiver().onReceive(app, shadowOf(notification.actions[0].actionIntent).savedIntent)
        waitFor("the call to end") { !callManager.isOnCall }
    }
}
