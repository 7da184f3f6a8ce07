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
import com.selrofen.server.SelrofenServer
import com.selrofen.session.SelrofenJNISession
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

    // Only the users the administrator provisioned register.
    private val server = SelrofenServer().apply { openRegistration = false }
    private lateinit var app: Application

    @Before
    fun setUp() {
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
}
