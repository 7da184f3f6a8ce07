package com.selrofen.enterprise.calling

import android.Manifest
import androidx.test.core.app.ApplicationProvider
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.selrofen.SelrofenHashHelper
import com.lanbetro.selrofen.SelrofenUser
import com.quavaria.spin.api.popcorn.protocol.Protocol
import com.quavaria.spin.npl.CallHub
import com.quavaria.spin.npl.NplHub
import com.quavaria.spin.npl.NplLink
import com.selrofen.enterprise.App
import com.selrofen.server.ServerState
import com.selrofen.testing.SignedInApp
import com.selrofen.testing.TestDevice
import com.selrofen.testing.idle
import com.selrofen.testing.startConvo
import java.io.File
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaPlayer

/*
 * The call set-up CallingJobTest and CallRulesTest share.
 */

/**
 * A signed-in app ready to call: the calling transport's stand-in (a device extracts the app's native libraries
 * where the pom builds it, target/native), the microphone and the phone state allowed, the app's raw sounds (the
 * outgoing ringer) known to Robolectric's player.
 */
internal fun signedInForCalls(): SignedInApp {
    TestDevice.prepare()
    val app = ApplicationProvider.getApplicationContext<App>()
    app.applicationInfo.nativeLibraryDir = File("target/native").absolutePath
    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE)
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
    val signedIn = SignedInApp()
    // The call manager makes its phone state listener on the main thread (PopcornCallManager's init), which a
    // device's main thread runs at once; here the test runs it, before any call can connect and listen with it.
    assertTrue(callManager.isCallingSupported)
    idle()
    return signedIn
}

/** After a calling test: the cameras it added are gone, and the config (the process's; a login fetches into it) is back to its defaults for later tests. */
internal fun callsCleanUp() {
    ShadowCamera.clearCameraInfo()
    SelrofenConfig.loadConfig("{}", false)
}

/** The signed-in session's call manager. */
internal val callManager get() = App.appContext.sessionManager.activeSession!!.callManager

/** The DM with a second account [username] made on the server, as the contact search opens it (ConversationActivity.startConvoCallback). */
internal fun SignedInApp.openDM(username: String): String {
    val hash = SelrofenHashHelper.getServerHash(username)
    server.state.accounts[hash] = ServerState.Account(hash, username, "signing-key", "recovery", null, 1)
    return startConvo(SelrofenUser.createNewUserWithAlias(username))
}

/**
 * The call host as the server's own hub, in front of it: it keeps the app's link, and while
 * [full] it answers a join as a host whose room is at its limit does.
 */
internal class HostInFront(private val hub: CallHub) : NplHub {
    @Volatile var full = false
    @Volatile var link: NplLink? = null

    override fun onConnect(link: NplLink) = hub.onConnect(link)

    override fun onPacket(link: NplLink, channel: Int, packetId: Int, data: ByteArray) {
        if (packetId == Protocol.MessageType.CONNECTION_REQUEST.number) {
            this.link = link
            if (full) {
                link.deliver(Protocol.MessageType.CONNECTION_RESPONSE.number, Protocol.ConnectionResponse.newBuilder()
                    .setAnswer(Protocol.ConnectionResponse.Answer.REJECTED).setError("maximum_users_in_room")
                    .build().toByteArray())
                return
            }
        }
        hub.onPacket(link, channel, packetId, data)
    }

    override fun onClose(link: NplLink) = hub.onClose(link)
}
