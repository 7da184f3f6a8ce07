package com.selrofen.enterprise.calling

import android.Manifest
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.selrofen.enterprise.R
import com.lanbetro.selrofen.SelrofenHashHelper
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.chat.ConversationActivity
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
        signedIn = SignedInApp()
    }

    @After
    fun tearDown() {
        signedIn.close()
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

    @Test
    fun audioCallFromDMReachesServerAndEnds() {
        val vGroupID = openDM("bob.jones")
        val activity = Robolectric.buildActivity(CallActivity::class.java,
            CallActivity.intentForNewCall(signedIn.app, vGroupID)).setup().get()
        val server = signedIn.server
        waitFor("the call on the server") {
            server.state.calls.values.any { it.vGroupID == vGroupID } &&
                server.callHub!!.getMembers(server.state.calls.values.first { it.vGroupID == vGroupID }.eventID).isNotEmpty()
        }
        val callManager = App.appContext.sessionManager.activeSession!!.callManager
        assertTrue(callManager.isOnCall)
        assertEquals(server.state.calls.values.single().eventID, callManager.activeCallInfo?.eventID)
        // The call screen shows the call with the DM's other member.
        assertFalse(activity.isFinishing)
        val other = App.appContext.convoRepository[vGroupID]!!.oneToOneUser.user.primaryName
        assertTrue(other.contains("bob"))
        assertEquals(other, activity.findViewById<TextView>(R.id.callStatusTitleText).text.toString())

        activity.findViewById<Button>(R.id.callButtonEndCall).performClick()
        waitFor("the call to end") { !callManager.isOnCall }
        val eventID = server.state.calls.values.single().eventID
        waitFor("the call host to empty") { server.callHub!!.getMembers(eventID).isEmpty() }
        // A DM's call closes its screen once it ends without error.
        waitFor("the call screen to close") { activity.isFinishing }
    }
}
