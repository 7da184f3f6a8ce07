package com.lanbetro.networking.requests

import android.app.Application
import com.selrofen.testing.TestDevice
import com.lanbetro.SelrofenCore
import com.lanbetro.registration.ProvisionUserDetails
import com.lanbetro.registration.RegistrationDetails
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenAccount
import com.lanbetro.selrofen.SelrofenCryptoIface
import com.lanbetro.selrofen.SelrofenDBKey
import com.lanbetro.selrofen.SelrofenFileCache
import com.lanbetro.selrofen.SelrofenRegistrationCtx
import com.selrofen.server.CryptoServerCipher
import com.selrofen.server.SelrofenServer
import com.selrofen.server.ServerCipher
import com.selrofen.session.SelrofenJNISession
import java.lang.reflect.Proxy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Enterprise registration of an administrator-provisioned user, through the app's own services
 * against the local server replacement: ProvisionUserService's on-premises step hands out the
 * transaction and salt, RegistrationService runs the registration context through
 * registerUserCheck.php and registerUser.php, and the account it leaves on the device opens the
 * session's crypto context with the chosen password (and not with the administrator's initial one).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EnterpriseRegistrationTest {

    /** A registration answer the server seals in place of its own next one (when set). */
    private var nextAnswer: String? = null
    private lateinit var server: SelrofenServer
    private lateinit var app: Application

    @Before
    fun setUp() {
        // Only the users the administrator provisioned register; the server's own ciphering.
        server = SelrofenServer(cipher = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ServerCipher::class.java)) { _, method, args ->
            if (method.name == "sealRegistration") nextAnswer?.let { args[1] = it; nextAnswer = null }
            method.invoke(CryptoServerCipher(server.registrationKeyPair.private), *args)
        } as ServerCipher).apply { openRegistration = false }
        app = TestDevice.startCore("7c1e94a2b05d38f6", server)
    }

    @After
    fun tearDown() {
        SelrofenRegistrationCtx.getActiveCtx()?.endOrCancelRegistration()
        TestDevice.stopCore(server)
    }

    @Test
    fun provisionedUserRegistersThisDevice() {
        val core = SelrofenCore.coreContext
        val username = "dana.reyes"
        val initialPassword = "Welcome-2026"
        val password = "correct horse battery"
        server.provisionUser(username, initialPassword)

        // The on-premises step, as LoginFragment starts it.
        val provisioning = ProvisionUserDetails.Builder()
            .setCurrentStep(ProvisionUserDetails.PROVISION_STEP_ON_PREM)
            .setUsername(username)
            .setInitialPassword(initialPassword)
            .setRegistrationToken(SelrofenCore.getDeviceConfig().registrationToken)
            .build()
        val provisioned = ProvisionUserService.provisionUser(app, provisioning, core.networkClient)
        assertTrue("provisioning failed: ${provisioned.rawResponse}", provisioned.success)
        val response = provisioned.response!!
        assertNotNull(response.transaction_id)
        assertEquals(1, response.canChangePassword)

        // The chosen password, with the challenge over the initial one (RegistrationActivity,
        // PasswordSelectFragment).
        val details = RegistrationDetails.Builder()
            .setNewUser(true)
            .setOnPrem(true)
            .setUsername(username)
            .setPassword(password)
            .setTransactionID(response.transaction_id)
            .setChallenge(SelrofenCryptoIface.cryptoGetHash(initialPassword, response.salt))
            .useDebugTag(false)
            .build()
        // A challenge over another initial password is refused.
        val refused = RegistrationService.registerUser(app, RegistrationDetails.Builder(details)
            .setChallenge(SelrofenCryptoIface.cryptoGetHash("Welcome-2025", response.salt)).build(), core.networkClient)
        assertFalse(refused.success)
        assertEquals(SelrofenAPICode.BAD_USERNAME_PASSWORD, refused.apiCode?.value)

        val registered = RegistrationService.registerUser(app, details, core.networkClient)
        assertTrue("registration failed: ${registered.errorMessage} ${registered.apiCode?.value}", registered.success)
        assertNotNull(registered.recoveryKey)

        // The server holds the account with this device.
        val account = server.state.accountByName(username)
        assertNotNull(account)
        assertEquals(1, account!!.devices.size)

        // The account and storage keys left on the device open the session's crypto context (the
        // session manager's login step) with the chosen password only.
        val storageKeys = SelrofenFileCache.retrieveStorageKeys(app)
        assertNull(SelrofenDBKey.getKeyUsingPassword(initialPassword, storageKeys))
        val databaseKey = SelrofenDBKey.getKeyUsingPassword(password, storageKeys)
        assertNotNull(databaseKey)
        val jniSession = SelrofenJNISession()
        val status = jniSession.attemptLogin(SelrofenAccount(1), password, databaseKey!!, core.device.uuid,
            core.device.salt, storageKeys, core.product.version)
        assertFalse("login failed: $status", status.isError)
        assertEquals(username, jniSession.getUsername())
        assertEquals(account.devices[0].appID, jniSession.getAppID())
        jniSession.logout()
    }

    /**
     * The server holds a registration for approval on the account's active devices (1063, which
     * the server stand-in does not ask for itself) and names their platforms: the approval screen
     * gets one entry per platform, here two.
     */
    @Test
    fun approvalRequestNamesThePlatformsOfTheActiveDevices() {
        nextAnswer = "{\"apiCode\":1063,\"active_devices\":[{\"platform\":\"iphone\",\"deviceCount\":1}," +
                "{\"platform\":\"android\",\"deviceCount\":2}]}"
        val details = RegistrationDetails.Builder()
            .setNewUser(true)
            .setUsername("dana.reyes")
            .setPassword("correct horse battery")
            .useDebugTag(false)
            .build()
        val event = RegistrationService.registerUser(app, details, SelrofenCore.coreContext.networkClient)
        assertFalse(event.success)
        assertEquals(SelrofenAPICode.REQUIRES_ATO_VERIFICATION, event.apiCode?.value)
        assertEquals(listOf("iPhone", "Android"), event.deviceStrings)
    }
}
