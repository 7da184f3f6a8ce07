/*
 * Runs device and network jobs end to end against an in-process SelrofenServer. The jobs are:
 * registering a provisioned user from an encrypted configuration file, approving a second device
 * that then receives the account's root storage keys, and joining a network from invitations
 * reported at login. Two shorter tests check the network-choice screen after recreation and when
 * Join is tapped too early. Robolectric only records started activities, so each test replays the
 * recorded intent into the next screen itself. idleUntil drives the loopers until app and server
 * state agree. Each test builds its own server or signed-in app and releases it in a finally
 * block.
 */
package com.selrofen.enterprise.account

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.core.app.JobIntentService
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.commonsware.cwac.camera.CameraView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.lanbetro.SelrofenCore
import com.lanbetro.networking.requests.NetworkManagementService
import com.lanbetro.selrofen.SelrofenCryptoIface
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.dashboard.DashboardActivity
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.registration.LoginFragment
import com.selrofen.enterprise.registration.RegistrationActivity
import com.selrofen.enterprise.registration.ent.EnterpriseConfigFragment
import com.selrofen.enterprise.registration.ent.EnterpriseConfigLoadingActivity
import com.selrofen.enterprise.registration.ent.EnterpriseRoutingFragment
import com.selrofen.testing.idleUntil
import com.selrofen.enterprise.registration.onboarding.NetworkSelectActivity
import com.selrofen.enterprise.registration.refactor.RegistrationViewModel
import com.selrofen.enterprise.registration.refactor.RegistrationViewModelProvider
import com.selrofen.testing.signAppPackage
import com.selrofen.enterprise.settings.OnboardNewDeviceActivity
import com.selrofen.networking.requests.ConnectedEvent
import com.selrofen.networking.requests.FinishedSyncingEvent
import com.selrofen.networking.requests.ReceiveDeviceDataEvent
import com.selrofen.networking.requests.RootKeysDataEvent
import com.selrofen.registration.LoginDetails
import com.selrofen.registration.LoginResult
import com.selrofen.server.SelrofenServer
import com.selrofen.server.ServerState
import com.selrofen.testing.Screens
import com.selrofen.testing.SignedInApp
import com.selrofen.testing.TestDevice
import com.selrofen.testing.shownDialogFragment
import com.selrofen.testing.shownFragment
import com.selrofen.testing.signInProvisioned
import com.selrofen.testing.startWorkManager
import com.selrofen.testing.startedActivity
import com.selrofen.utils.Base32Utils
import io.reactivex.rxjava3.schedulers.Schedulers
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** Account jobs around the device and the network: the configuration file, a second device, network invitations. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class DeviceAndNetworkJobsTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with its own empty Screens.
     */
    private val screens = Screens()

    /**
     * Runs after every test, failed ones included, so screens left open do not carry into the next
     * test.
     */
    @After
    fun closeScreens() {
        screens.close()
    }

    @Test
    fun configurationFileConfiguresAndProvisionedUserRegisters() {
        TestDevice.prepare()
        // The server lives only for this test; it is shut down in the finally block below.
        val server = SelrofenServer().start()
        try {
            val app = TestDevice.provisioned(server, "omar.haddad", "Welcome-2026")
            // The administrator's configuration file, encrypted under the password they hand out with it.
            val file = File(app.cacheDir, "network.selrofen")
            // The server's configuration JSON, encrypted under the file password; the same
            // password typed into the configuration screen below must open it.
            file.writeBytes(SelrofenCryptoIface.cryptoEncryptConfiguration("File-Pass-7", server.configurationJson().toString()))
            // A file manager that answers the app's file request.
            val picker = ResolveInfo().apply {
                // Only a package and activity name are needed; it is registered below as the
                // handler for the loading screen's file request.
                activityInfo = ActivityInfo().apply { packageName = "org.files"; name = "org.files.Pick" }
            }

            // Opened as from the home screen; on this prepared device with no account, the
            // launcher's next screen is registration.
            val launcher = screens.open(DashboardActivity::class.java,
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
            idleUntil { shadowOf(launcher).peekNextStartedActivity() != null }
            val routing = screens.open(RegistrationActivity::class.java, shadowOf(launcher).nextStartedActivity)
            // The click only records the start of EnterpriseConfigLoadingActivity; the test builds
            // that activity itself from the recorded intent.
            shownFragment<EnterpriseRoutingFragment>(routing).findViewById<Button>(R.id.loadConfigButton).performClick()

            // The user picks the file in the file manager.
            val loadingIntent = shadowOf(routing).nextStartedActivity
            assertEquals(EnterpriseConfigLoadingActivity::class.java.name, loadingIntent.component?.className)
            // Built but not yet set up, so the file manager can be registered for the GET_CONTENT
            // request before setup() makes the loading screen send it.
            val loadingController = Robolectric.buildActivity(EnterpriseConfigLoadingActivity::class.java, loadingIntent).also { screens.add(it) }
            shadowOf(app.packageManager).addResolveInfoForIntent(
                Intent(Intent.ACTION_GET_CONTENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE), picker)
            val loading = loadingController.setup().get()
            val browse = shadowOf(loading).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, browse.intent.action)
            // Delivers RESULT_OK with the file's URI, as if the user had picked network.selrofen
            // in the file manager.
            shadowOf(loading).receiveResult(browse.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))

            // Registration shows the file; its password opens it and the login follows.
            val registration = screens.open(RegistrationActivity::class.java,
                shadowOf(loading).nextStartedActivity)
            // shownFragment returns the configuration fragment registration is showing for the
            // loaded file.
            val config = shownFragment<EnterpriseConfigFragment>(registration)
            config.findViewById<EditText>(R.id.passwordInput).setText("File-Pass-7")
            config.findViewById<Button>(R.id.continueButton).performClick()
            shownFragment<LoginFragment>(registration)
            // The login screen appearing and the active server matching the test server's base URL
            // show the file was decrypted and applied.
            assertEquals(server.baseUrl, SelrofenCore.getDeviceConfig().activeServer)

            // Drives the login screen with the provisioned password and a second one, after which
            // the account must exist on the server.
            signInProvisioned(registration, "omar.haddad", "Welcome-2026", "Correct-Horse-42")

            // Asserts registration started the dashboard list after the login.
            startedActivity(registration, DashboardListActivity::class.java)
            assertTrue(server.state.accountByName("omar.haddad") != null)
            assertTrue(App.appContext.sessionManager.isLoggedIn())
        } finally {
            // Signs out before the server stops, so a session does not outlive this test.
            TestDevice.signOut()
            server.shutdown()
        }
    }

    @Test
    fun signedInDeviceApprovesNewDeviceAndSendsItTheAccountKeys() {
        // This class has no shared signed-in app, so each test makes its own and closes it in
        // finally.
        val signedIn = SignedInApp().also { startWorkManager(it.app) }
        try {
            val app = signedIn.app
            // Granted up front, so the onboarding screen's camera can start without a permission
            // prompt.
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
            signAppPackage(app)
            val appID = SelrofenSession.getActiveSession()!!.appID
            val dashboard = screens.open(DashboardListActivity::class.java)
            // The dashboard's server connection is up before the new device asks for keys.
            idleUntil { signedIn.server.switchboard.isConnected(appID) }

            // The new device (the registration's own receiving service, as on the other phone) asks for the keys.
            val newDevice = RegistrationViewModelProvider(App.appContext).create(RegistrationViewModel::class.java).receiveDeviceService
            // Events arrive on an io thread while the test thread reads the list, hence a
            // copy-on-write list.
            val received = CopyOnWriteArrayList<ReceiveDeviceDataEvent>()
            val listening = newDevice.receiveNewDeviceData("alice.martin", "tx-new-device", false)
                .subscribeOn(Schedulers.io()).subscribe({ received.add(it) }, {})
            try {
                // This device is asked whether the user signed in elsewhere, and approves.
                fun prompt() = shownDialogFragment(dashboard, "DeviceSyncPromptDialogFragment")
                // Waits for both sides: the prompt on this device, and the new device's
                // ConnectedEvent, whose key data becomes the QR code below.
                idleUntil { prompt() != null && received.any { it is ConnectedEvent } }
                prompt()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                // Idles so the approval starts OnboardNewDeviceActivity, whose recorded intent is
                // then opened.
                shadowOf(Looper.getMainLooper()).idle()
                val onboarding = screens.open(OnboardNewDeviceActivity::class.java,
                    startedActivity(dashboard, OnboardNewDeviceActivity::class.java))

                // The camera sees the code the new device shows.
                val code = Base32Utils.toBase32String(received.filterIsInstance<ConnectedEvent>().single().localKeyData)
                val camera = onboarding.findViewById<CameraView>(R.id.cameraView)
                // The preview callback is only set once the camera view has started, so frames
                // cannot be fed before then.
                idleUntil { camera.previewCallback != null }
                camera.previewCallback!!.onPreview(qrFrame(code))
                // The signed-in account's root storage keys, which the new device must receive
                // byte for byte.
                val rootKeys = SelrofenSession.getActiveSession()!!.account.rootStorageKeys
                // Onboarding finishes, the new device reports it has finished syncing, and it has
                // received matching root keys; all three must hold together.
                idleUntil {
                    onboarding.isFinishing && received.any { it is FinishedSyncingEvent } &&
                        received.filterIsInstance<RootKeysDataEvent>().any { it.rootKeys.contentEquals(rootKeys) }
                }
                assertTrue(onboarding.isFinishing)
                // single() also requires that the root keys were sent exactly once.
                assertTrue(received.filterIsInstance<RootKeysDataEvent>().single().rootKeys.contentEquals(rootKeys))
            } finally {
                // Stops the new device's subscription even when an assertion above fails.
                listening.dispose()
            }
        } finally {
            signedIn.close()
        }
    }

    @Test
    fun invitationAtLoginIsAcceptedAndSwitchesNetwork() {
        val signedIn = SignedInApp().also { startWorkManager(it.app) }
        try {
            // The server keys its invitations and joined networks by the account's username hash.
            val alice = signedIn.server.state.accountByName("alice.martin")!!.usernameHash
            signedIn.server.state.networkInvites[alice] = CopyOnWriteArrayList(listOf(
                ServerState.Network("4821", "North Ops"), ServerState.Network("7310", "Harbor Lab")))
            val dashboard = screens.open(DashboardListActivity::class.java)

            // The next login tells of the invitations; the app fetches them and offers them.
            startAsServices(NetworkManagementService::class.java)
            // Blocks for the login's answer, up to 60 seconds; the app reacts by starting
            // NetworkSelectActivity, recorded on the dashboard.
            App.appContext.loginManager.login(LoginDetails()).timeout(60, TimeUnit.SECONDS).blockingGet()
            val select = screens.open(NetworkSelectActivity::class.java,
                startedActivity(dashboard, NetworkSelectActivity::class.java))
            val list = select.findViewById<RecyclerView>(R.id.availableNetworkList)
            // Waits until both invitations are in the adapter and both rows are laid out, since
            // getChildAt only sees laid-out rows.
            idleUntil { list.adapter!!.itemCount == 2 && list.childCount == 2 }
            // The chosen row (Harbor Lab, sorted first) shows its mark.
            assertTrue(list.getChildAt(0).findViewById<ImageView>(R.id.checkmark).run { isShown && drawable != null })

            // The user picks North Ops (listed second) and joins it; the other invitation is refused.
            list.getChildAt(1).performClick()
            // Joining logs in again (in the new network).
            val logins = CopyOnWriteArrayList<LoginResult>()
            // Subscribed before Join is tapped, so the re-login the join triggers is caught.
            val watching = App.appContext.loginManager.events().subscribe { logins.add(it) }
            select.findViewById<Button>(R.id.joinNetworkButton).performClick()
            // Four conditions are needed together: the screen finishing, the server recording
            // 4821, a successful login, and the session's network ID.
            idleUntil {
                select.isFinishing && signedIn.server.state.joinedNetworks[alice]?.code == "4821" && logins.any { it.success } &&
                    SelrofenSession.getActiveSession()?.settings?.networkID == "4821"
            }
            watching.dispose()
            assertTrue(logins.any { it.success })
            assertEquals("4821", signedIn.server.state.joinedNetworks[alice]?.code)
            // The unchosen invitation, Harbor Lab, is gone from the server too.
            assertTrue(signedIn.server.state.networkInvites[alice]!!.isEmpty())
            assertEquals("4821", SelrofenSession.getActiveSession()!!.settings.networkID)

            // A later invitation: the list shows what the server answers, not the invitations joined or refused before.
            signedIn.server.state.networkInvites[alice]!!.add(ServerState.Network("5902", "Delta Yard"))
            // A second login, with one new invitation on the server, opens a fresh selection
            // screen.
            App.appContext.loginManager.login(LoginDetails()).timeout(60, TimeUnit.SECONDS).blockingGet()
            val again = screens.open(NetworkSelectActivity::class.java,
                startedActivity(dashboard, NetworkSelectActivity::class.java)).findViewById<RecyclerView>(R.id.availableNetworkList)
            idleUntil { again.childCount > 0 }
            // Exactly one row: Delta Yard only, not the two invitations handled before.
            assertEquals(1, again.adapter!!.itemCount)
        } finally {
            // Turns off the started-service hand-off, even after a failure, so later enqueues
            // build the usual enqueuer.
            startAsServices(NetworkManagementService::class.java, false)
            signedIn.close()
        }
    }

    /** A camera frame (NV21, luminance first) showing [text] as a QR code. */
    private fun qrFrame(text: String): CameraView.Preview {
        // 480 by 480 pixels, enough for the QR code's modules to scale up.
        val size = 480
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
        // NV21 holds a full-size luminance plane plus half as many chroma bytes: 480 × 480 =
        // 230400, times 3/2 gives 345600 bytes; chroma stays 0.
        val data = ByteArray(size * size * 3 / 2)
        // A dark module gives luminance 0; a light one gives -1, which as an unsigned byte is 255,
        // full white.
        for (y in 0 until size) for (x in 0 until size) data[y * size + x] = if (matrix[x, y]) 0 else -1
        // Landscape orientation is passed along with the frame's width and height.
        return CameraView.Preview(data, size, size, Configuration.ORIENTATION_LANDSCAPE)
    }

    /**
     * Has JobIntentService hand the work for [type] over as a started service (its way before
     * Android 8, where the system's job scheduler does not run here), for [idleUntil] to
     * run; [on] false drops that, so the next enqueue builds its usual one again.
     */
    private fun startAsServices(type: Class<out JobIntentService>, on: Boolean = true) {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val name = ComponentName(app, type)
        // Reads a private static field of JobIntentService by reflection; get(null) because the
        // field is static, and !! fails if it is absent.
        fun field(name: String) = JobIntentService::class.java.getDeclaredField(name).apply { isAccessible = true }.get(null)!!
        @Suppress("UNCHECKED_CAST")
        val enqueuers = field("sClassWorkEnqueuer") as MutableMap<ComponentName, Any>
        // Locks the same object JobIntentService holds while it uses this map, so the swap does
        // not race an enqueue.
        synchronized(field("sLock")) {
            if (on) {
                // CompatWorkEnqueuer is not public, so its constructor is found and opened by
                // reflection, then called with the app and the component.
                enqueuers[name] = Class.forName("androidx.core.app.JobIntentService\$CompatWorkEnqueuer")
                    .getDeclaredConstructor(Context::class.java, ComponentName::class.java).apply { isAccessible = true }.newInstance(app, name)
            } else {
                enqueuers.remove(name)
            }
        }
    }

    @Test
    fun networkChoiceStillShowsItsButtonsAfterTheScreenTurns() {
        val signedIn = SignedInApp().also { startWorkManager(it.app) }
        try {
            // Registered with screens, so it is closed after the test like the opened screens.
            val select = Robolectric.buildActivity(NetworkSelectActivity::class.java).also { screens.add(it) }.setup()

            // The screen turned (built again from its saved state) still offers joining and declining.
            val turned = select.recreate().get()
            assertTrue(turned.findViewById<Button>(R.id.joinNetworkButton).isShown)
            assertTrue(turned.findViewById<Button>(R.id.notNowButton).isShown)
        } finally {
            signedIn.close()
        }
    }

    @Test
    fun networkJoinTappedBeforeTheInvitationsLoadKeepsTheScreen() {
        val signedIn = SignedInApp().also { startWorkManager(it.app) }
        try {
            // Opened directly, not from a login, and clicked at once before any invitation list
            // arrives.
            val select = screens.open(NetworkSelectActivity::class.java)

            // Join tapped before the invitations arrive: no network is chosen yet, so the screen stays for the choice.
            select.findViewById<Button>(R.id.joinNetworkButton).performClick()
            // The screen did not finish: with no network chosen, the click left it open.
            assertFalse(select.isFinishing)
        } finally {
            signedIn.close()
        }
    }
}
