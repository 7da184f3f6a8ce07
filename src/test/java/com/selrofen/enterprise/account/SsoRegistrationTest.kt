package com.selrofen.enterprise.account

import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenHashHelper
import com.selrofen.proto.ConvoBackupProto
import com.selrofen.proto.DeviceSyncProto
import com.selrofen.proto.MessageProto
import com.selrofen.util.compress
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.ImageView
import com.google.protobuf.ByteString
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.crypto.CryptoEngine
import com.selrofen.crypto.ECDHCipherContext
import com.selrofen.crypto.KDFAlgo
import com.selrofen.crypto.KDFMeta
import com.selrofen.proto.DeviceToDeviceProto
import com.selrofen.utils.Base32Utils
import com.selrofen.utils.HexUtils
import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import com.jakewharton.processphoenix.ProcessPhoenix
import com.selrofen.networking.model.DoSSOReauthRequest
import com.selrofen.testing.shownAlert
import com.selrofen.testing.restartIntentOf
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lanbetro.SelrofenCore
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.dashboard.DashboardActivity
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.notifications.SelrofenFcmMessagingService
import com.selrofen.enterprise.registration.AuthenticationActivity
import com.selrofen.enterprise.registration.RegistrationActivity
import com.selrofen.enterprise.registration.refactor.ui.sso.ExportMasterKeyFragment
import com.selrofen.enterprise.registration.refactor.ui.sso.InputMasterKeyFragment
import com.selrofen.enterprise.registration.refactor.ui.sso.RegisterDeviceFragment
import com.selrofen.enterprise.registration.sso.SSOLoginFragment
import com.selrofen.server.SelrofenServer
import com.selrofen.sso.StubBrowser
import com.selrofen.sso.StubIdentityProvider
import com.selrofen.testing.Screens
import com.selrofen.testing.TestDevice
import com.selrofen.testing.idleUntil
import com.selrofen.testing.shownFragment
import com.selrofen.testing.signAppPackage
import com.selrofen.testing.keepElapsedClockWithWallClock
import com.selrofen.testing.startWorkManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
 * Registration on an SSO network: the organisation's configuration names its company id and the
 * user signs in at the identity provider in the browser.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class SsoRegistrationTest {

    private val provider = StubIdentityProvider().start()
    private val server = SelrofenServer()
    private val screens = Screens()
    private lateinit var app: App

    @Before
    fun setUp() {
        TestDevice.prepare()
        provider.userEmail = "sam.lee@example.com"
        provider.trustInHttpsUrlConnection()
        server.identityProvider = provider
        server.start()
        app = ApplicationProvider.getApplicationContext()
        Robolectric.setupService(SelrofenFcmMessagingService::class.java).onNewToken("push-token-sam")
        signAppPackage(app)
        startWorkManager(app)
        // Every installed app has an icon on a device; the browser list shows it (the app's own
        // WebViewActivity is one of the browsers).
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, ColorDrawable())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
    }

    @After
    fun tearDown() {
        screens.close()
        TestDevice.signOut()
        server.shutdown()
        provider.shutdown()
    }

    @Test
    fun ssoSignInRegistersAndShowsRecoveryKey() {
        val registration = signInWithSso()

        // A new account: its recovery key is shown before registering.
        assertTrue(saveRecoveryKey(registration).isNotBlank())

        assertDashboard(registration)
        assertNotNull(server.state.accountByName("sam.lee@example.com"))
    }

    @Test
    fun recoveryKeyTypedAfterResetRestoresAccount() {
        // The first device registers and the user notes the recovery key.
        val first = signInWithSso()
        val key = saveRecoveryKey(first)
        assertDashboard(first)
        val account = server.state.accountByName("sam.lee@example.com")!!
        val firstRegistration = account.devices.single()

        // Nothing of the account is left on the device (the app wiped, as a reset leaves it).
        wipe()

        // Signed in at the provider, the account exists: with no other device at hand, the key is typed.
        val second = signInWithSso()
        shownFragment<RegisterDeviceFragment>(second).findViewById<TextView>(R.id.scanCodeButton).performClick()
        val input = shownFragment<InputMasterKeyFragment>(second)
        // Typed in the groups the screen showed (the field drops the spaces); Recover turns on at the whole key.
        input.findViewById<EditText>(R.id.mrkInput).setText(key.replace('\n', ' '))
        assertTrue(input.findViewById<Button>(R.id.recoverButton).isEnabled)
        input.findViewById<Button>(R.id.recoverButton).performClick()

        assertDashboard(second)
        // The same account, the device added to it anew (addDevice.php) with the keys the key unlocked.
        assertEquals(1, server.state.accounts.size)
        assertTrue(account.devices.single() !== firstRegistration)
    }

    @Test
    fun ssoLogoutFromDashboardEndsTheSsoSession() {
        val registration = signInWithSso()
        saveRecoveryKey(registration)
        assertDashboard(registration)

        // Logout from the dashboard, confirmed in the SSO warning, ends the SSO session at the server.
        val dashboard = screens.open(DashboardListActivity::class.java)
        dashboard.findViewById<Button>(R.id.logoutButton).performClick()
        idleUntil { shownAlert() != null }
        shownAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == ProcessPhoenix::class.java.name }
        assertEquals(56, reauth())

        // The restarted app opens the dashboard; its login (back in the foreground) is refused (56), so it asks
        // for SSO sign-in, which signs in anew.
        val restart = restartIntentOf(shadowOf(app).nextStartedActivity)
        shadowOf(app).clearNextStartedActivities()
        screens.close()
        keepElapsedClockWithWallClock()
        val launcher = screens.open(DashboardActivity::class.java, restart)
        idleUntil { shadowOf(launcher).peekNextStartedActivity() != null }
        val home = screens.open(DashboardListActivity::class.java, shadowOf(launcher).nextStartedActivity)
        idleUntil { shadowOf(home).peekNextStartedActivity() != null }
        val login = screens.open(AuthenticationActivity::class.java, shadowOf(home).nextStartedActivity)
        login.findViewById<Button>(R.id.signInButton).performClick()
        signInAtProvider(login)
        assertDashboard(login)
        assertEquals(0, reauth())
    }

    @Test
    fun ssoSessionEndedByTheProviderLeadsToSsoSignIn() {
        val registration = signInWithSso()
        saveRecoveryKey(registration)
        assertDashboard(registration)

        // The provider ends the session; the login screen a refused call opens (uiLogin) unlocks with a login
        // the server refuses (57), which goes on to SSO sign-in.
        provider.endSessions("sam.lee@example.com")
        shadowOf(app).clearNextStartedActivities()
        val login = screens.open(AuthenticationActivity::class.java,
            AuthenticationActivity.getIntentForAuthentication(app, DashboardListActivity::class.java, null, true, false))
        login.findViewById<Button>(R.id.signInButton).performClick()
        signInAtProvider(login)
        assertDashboard(login)
        assertEquals(0, reauth())
    }

    /** The server's check of the device's SSO session (doSSOReauth.php, as before a call). */
    private fun reauth() = App.appContext.networkClient.selrofenRestAPI.doSSOReauth(DoSSOReauthRequest()).blockingGet().apiCode

    /** The recovery key screen of a new account: the key as shown (returned), "I saved it" ticked and Next. */
    private fun saveRecoveryKey(registration: RegistrationActivity): String {
        val export = shownFragment<ExportMasterKeyFragment>(registration)
        val key = export.findViewById<TextView>(R.id.recoveryKeyText).text.toString()
        export.findViewById<CheckBox>(R.id.savedMRKCheckbox).isChecked = true
        export.findViewById<Button>(R.id.nextButton).performClick()
        return key
    }

    /** Nothing of the account left on the device: signed out and the app wiped, as a reset leaves it. */
    private fun wipe() {
        App.appContext.switchboard.disconnect()
        App.appContext.sessionManager.logout()
        app.resetApp()
    }

    @Test
    fun anotherDeviceOfTheAccountApprovesThisNewDevice() {
        // The account's first device (this app, before it is wiped) registers; its root keys stay on it.
        val first = signInWithSso()
        saveRecoveryKey(first)
        assertDashboard(first)
        val session = SelrofenSession.getActiveSession()!!
        val rootKeys = session.account.rootStorageKeys
        val usernameHash = session.usernameHash
        val account = server.state.accountByName("sam.lee@example.com")!!
        val otherDevice = account.devices.single()
        wipe()

        // This app signs in to the same account and shows its code for another device of the account.
        val second = signInWithSso()
        val qr = shownFragment<RegisterDeviceFragment>(second).findViewById<ImageView>(R.id.qrCodeImage)
        idleUntil { qr.visibility == View.VISIBLE && (qr.drawable as? BitmapDrawable)?.bitmap != null }
        val code = readQr((qr.drawable as BitmapDrawable).bitmap)

        // The other device scans it and sends the account's root keys and its content backup (a group
        // conversation), each sealed for this device, through the server.
        val group = "g7d1c0a9e5b3f4821"
        val backup = DeviceSyncProto.DeviceBackup.newBuilder().setVersion(1).setPlatformName("Android")
            .setConvoBackup(ConvoBackupProto.ConvoBackup.newBuilder().setVersion(1).addConvos(
                ConvoBackupProto.ConvoBackup.ConvoInfo.newBuilder().setVGroupID(group)
                    .addParticipants(member(usernameHash, "sam.lee@example.com"))
                    .addParticipants(member(SelrofenHashHelper.getServerHash("rio.diaz"), "rio.diaz"))
                    .setSettings(MessageProto.MessageBody.Control.Settings.newBuilder().setTitle("Harbor shift").setTtl(604800))))
            .build().toByteArray().compress()
        val keys = sealedForNewDevice(code, usernameHash, rootKeys, hasMore = true)
        val content = sealedForNewDevice(code, usernameHash, backup, hasMore = false, isBackup = true)
        var delivered = false
        idleUntil {
            delivered = delivered || server.switchboard.pushToNewDevices(otherDevice, keys, content)
            delivered && account.devices.single() !== otherDevice
        }
        assertDashboard(second)
        idleUntil { SelrofenConvo.getSelrofenConvoWithVGroupID(group)?.name == "Harbor shift" }
        // This device added to the account (addDevice.php; the same device id, so its record anew) with the
        // account's keys, and the conversation imported.
        assertTrue(account.devices.single() !== otherDevice)
        assertTrue(SelrofenSession.getActiveSession()!!.account.rootStorageKeys.contentEquals(rootKeys))
        assertEquals("Harbor shift", SelrofenConvo.getSelrofenConvoWithVGroupID(group)?.name)
    }

    /**
     * A frame of what the other device's push service (SelrofenPushNewDeviceService) sends: [payload] (the root
     * keys, or with [isBackup] the compressed content backup) encrypted to the new device's key from its code
     * ([code], Base32), the account's username hash as the KDF info.
     */
    private fun sealedForNewDevice(code: String, usernameHash: String, payload: ByteArray, hasMore: Boolean,
                                   isBackup: Boolean = false): ByteArray {
        val sender = ECDHCipherContext()
        val meta = KDFMeta.fromComponents(KDFAlgo.hkdfSha512(), null, HexUtils.fromHex(usernameHash))
        val sealed = sender.encrypt(payload, CryptoEngine.importEcKey(Base32Utils.fromBase32(code), false), meta)!!.serialize()
        val message = DeviceToDeviceProto.DeviceToDevice.CipherMessage.newBuilder()
            .setPubkey(ByteString.copyFrom(sender.getLocalKey().pubData)).setCiphertext(ByteString.copyFrom(sealed))
        val frame = DeviceToDeviceProto.DeviceToDevice.newBuilder()
        if (isBackup) frame.setMessageBackup(message) else frame.setSendTimestamp(System.currentTimeMillis()).setNewDevice(message).setHasMore(hasMore)
        return frame.build().toByteArray()
    }

    private fun member(idHash: String, name: String) =
        MessageProto.MessageBody.Control.RoomMember.newBuilder().setIdhash(idHash).setName(name).setMaster(true)

    /** The text of the QR code a screen shows (as the other device's camera reads it). */
    private fun readQr(bitmap: Bitmap): String {
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
    }

    /**
     * From the launcher with the organisation's configuration loaded: registration goes to the SSO
     * sign-in with the company id filled; the browser shows the provider's page, which redirects
     * back to the app.
     */
    private fun signInWithSso(): RegistrationActivity {
        assertTrue(SelrofenCore.getDeviceConfig().loadNewConfiguration(app, server.configurationJson()))
        val launcher = screens.open(DashboardActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        idleUntil { shadowOf(launcher).peekNextStartedActivity() != null }
        val registration = screens.open(RegistrationActivity::class.java,
            shadowOf(launcher).nextStartedActivity)
        val sso = shownFragment<SSOLoginFragment>(registration)
        assertEquals(server.networkID, sso.findViewById<TextView>(R.id.companyIDInput).text.toString())
        sso.findViewById<Button>(R.id.signInButton).performClick()
        signInAtProvider(registration)
        return registration
    }

    /** The browser [screen] opened shows the provider's page, which redirects back to the app. */
    private fun signInAtProvider(screen: Activity) {
        idleUntil { shadowOf(screen).peekNextStartedActivity() != null }
        val authorization = shadowOf(screen).nextStartedActivity
        val redirect = StubBrowser(provider.clientCertificates.sslSocketFactory()).authorize(authorization)
        shadowOf(screen).receiveResult(authorization, Activity.RESULT_OK, redirect)
    }

    private fun assertDashboard(screen: Activity) {
        idleUntil { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(DashboardListActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertTrue(App.appContext.sessionManager.isLoggedIn())
    }
}
