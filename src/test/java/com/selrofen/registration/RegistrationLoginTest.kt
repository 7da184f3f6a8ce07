package com.selrofen.registration

import android.app.Application
import com.selrofen.testing.TestDevice
import com.lanbetro.SelrofenCore
import com.selrofen.networking.NetworkClient
import com.selrofen.server.SelrofenServer
import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * An account's registration and first login, end to end between the app's core layer and the
 * local server replacement: the app is pointed at the server through the enterprise
 * configuration, the account is made through SelrofenRegistrationManager the way the registration
 * screen does it, and LoginManager logs it in against the server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RegistrationLoginTest {

    private val server = SelrofenServer()

    @Before
    fun setUp() {
        TestDevice.startCore("5b8e21c7a94d03f6", server)
    }

    @After
    fun tearDown() {
        TestDevice.stopCore(server)
    }

    /** As RegistrationViewModelProvider builds it and RegistrationPresenter.registerNewUser uses it. */
    private fun newRegistrationManager(): SelrofenRegistrationManager {
        val core = SelrofenCore.coreContext
        return SelrofenRegistrationManager(
            core.context, core.product, core.device, core.cipher, core.keyGenerator,
            core.contextFactory, core.networkClient, core.sessionManager
        )
    }

    @Test
    fun registeredAccountLogsInAndHoldsASession() {
        val core = SelrofenCore.coreContext
        val username = "alice.martin"

        val registrationManager = newRegistrationManager()
        assertTrue(registrationManager.initialize(username))
        assertTrue("registration did not finish", registrationManager.registerNewUser(server.configToken).blockingAwait(60, TimeUnit.SECONDS))

        // The server holds the account with its one device.
        val account = server.state.accountByName(username)
        assertNotNull(account)
        assertEquals(1, account!!.devices.size)

        // The first login, as RegistrationPresenter.login starts it after registering.
        val result = core.loginManager.login(LoginDetails(firstLogin = true))
            .timeout(60, TimeUnit.SECONDS)
            .blockingGet()
        assertTrue("login failed: $result", result.success)

        val session = core.sessionManager.activeSession
        assertTrue(core.sessionManager.isLoggedIn())
        assertNotNull(session)
        // The server saw the login of this device, with the session id its requests carry.
        val device = account.devices[0]
        assertTrue(device.lastLoginTime > 0)
        assertNotNull(device.switchboardToken)
        assertEquals(session!!.sessionID, device.sessionID)
    }

    @Test
    fun loginOnAnErrorAnswerThenTwoDroppedConnectionsIsANetworkError() {
        val core = SelrofenCore.coreContext
        val registrationManager = newRegistrationManager()
        assertTrue(registrationManager.initialize("bob.keller"))
        assertTrue(registrationManager.registerNewUser(server.configToken).blockingAwait(60, TimeUnit.SECONDS))

        // The link to the server as a bad network gives it: the login is answered once with an
        // error status, and the two attempts after it lose the connection.
        var attempts = 0
        val flakyNetwork = object : NetworkClient by core.networkClient {
            override fun performRequest(endpoint: String, jsonID: String, jsonSecure: String, file: ByteArray?): Response {
                if (endpoint != "doLogin.php") return core.networkClient.performRequest(endpoint, jsonID, jsonSecure, file)
                if (++attempts > 1) throw IOException("Connection reset")
                return Response.Builder()
                    .request(Request.Builder().url(server.baseUrl + "/117/src/doLogin.php").build())
                    .protocol(Protocol.HTTP_1_1).code(503).message("Service Unavailable")
                    .body(ResponseBody.create(null, ""))
                    .build()
            }
        }
        val loginManager = LoginManager(
            core.context, core.appClock, core.cipher, flakyNetwork, core.switchboard,
            core.fileManager, core.sessionManager, core.convoRepository, core.messageRepository
        )
        val result = loginManager.login(LoginDetails()).timeout(60, TimeUnit.SECONDS).blockingGet()

        assertEquals(3, attempts)
        assertFalse(result.success)
        // A network failure, not the error answer read as the server's login reply.
        assertTrue("login result: $result", result.networkError)
    }

    @Test
    fun capitalINameOnATurkishDeviceRegistersUnderTheLowercaseName() {
        val registrationManager = newRegistrationManager()
        val language = Locale.getDefault()
        Locale.setDefault(Locale("tr", "TR"))
        try {
            assertTrue(registrationManager.initialize("Ivan.Lee"))
            assertTrue("registration did not finish", registrationManager.registerNewUser(server.configToken).blockingAwait(60, TimeUnit.SECONDS))
        } finally {
            Locale.setDefault(language)
        }

        // The account is made under the name other devices lowercase it to, "ivan.lee" (not with a dotless i).
        assertEquals("ivan.lee", server.state.accounts.values.single().username)
    }
}
