package com.selrofen.enterprise.settings

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.lanbetro.networking.requests.GetAccountInfoService
import com.lanbetro.networking.requests.SuspendDeviceService
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.enterprise.R
import com.selrofen.server.ServerState
import com.selrofen.testing.SignedInApp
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
import org.robolectric.shadows.ShadowDialog

/**
 * Settings and device management, opened from the signed-in app.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class SettingsJobsTest {
    private lateinit var signedIn: SignedInApp

    @Before
    fun signIn() {
        signedIn = SignedInApp()
    }

    @After
    fun close() = signedIn.close()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Polls the main looper until [done] holds (background work answers through it). */
    private fun waitFor(what: String, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
            idle()
        }
    }

    @Test
    fun eachSettingsScreenOpensAndAnonymousNotificationsTakeEffect() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val activity = controller.get()
        idle()
        fun shown() = activity.supportFragmentManager.findFragmentById(R.id.container) as PreferenceFragmentCompat
        val root = shown()
        assertTrue(root is SettingsFragment)
        val screens = mapOf(
            R.string.pref_screen_notifications to NotificationSettingsFragment::class.java,
            R.string.pref_screen_privacy_safety to PrivacySettingsFragment::class.java,
            R.string.pref_screen_connectivity to ConnectivitySettingsFragment::class.java,
            R.string.pref_screen_calling_features to CallSettingsFragment::class.java,
            R.string.pref_screen_appearance to AppearanceSettingsFragment::class.java,
            R.string.pref_screen_beta_features to BetaFeaturesFragment::class.java,
            R.string.pref_screen_calling_beta_features to CallBetaSettingsFragment::class.java,
            R.string.pref_screen_dev_features to DevFeaturesFragment::class.java
        )
        for ((key, type) in screens) {
            // As the preference library does on a click of the nested screen.
            val screen = root.findPreference<PreferenceScreen>(activity.getString(key))!!
            assertTrue(activity.onPreferenceStartScreen(root, screen))
            idle()
            assertEquals(type, shown().javaClass)
            activity.supportFragmentManager.popBackStackImmediate()
            idle()
        }

        // Anonymous notifications: the switch's change reaches the session's settings, which the
        // notification manager reads.
        screenOf(activity, root, R.string.pref_screen_notifications)
        val anonymous = shown().findPreference<SwitchPreference>(activity.getString(R.string.pref_key_notifications_anonymous))!!
        assertFalse(SelrofenSession.getActiveSession()!!.settings.isAnonymousNotificationsEnabled)
        anonymous.performClick()
        idle()
        assertTrue(anonymous.isChecked)
        assertTrue(SelrofenSession.getActiveSession()!!.settings.isAnonymousNotificationsEnabled)
        // Stopped, the screen leaves the app's event bus (shared by the tests of this JVM).
        controller.pause().stop().destroy()
    }

    private fun screenOf(activity: SettingsActivity, root: PreferenceFragmentCompat, key: Int) {
        activity.onPreferenceStartScreen(root, root.findPreference<PreferenceScreen>(activity.getString(key))!!)
        idle()
    }

    /**
     * Robolectric starts no service: as the platform does, the service is made and handed its
     * work ([method] is the one its base class calls on its worker thread).
     */
    private fun <T : android.app.Service> runService(type: Class<T>, method: String, intent: android.content.Intent) {
        val service = Robolectric.buildService(type, intent).create().get()
        val handler = generateSequence<Class<*>>(type) { it.superclass }.first { c -> c.declaredMethods.any { it.name == method } }
            .getDeclaredMethod(method, android.content.Intent::class.java)
        handler.isAccessible = true
        handler.invoke(service, intent)
    }

    @Test
    fun devicesListFromServerAndSuspendOne() {
        // A second device of the same account, registered on the server.
        val state = signedIn.server.state
        val account = state.accountByName(signedIn.username)!!
        val other = ServerState.DeviceRecord(account, "appid-tablet", "devid-tablet", 1, "android", JsonObject())
        other.description = "Tablet"
        other.lastLoginTime = 1000
        state.addDevice(other)

        val controller = Robolectric.buildActivity(DeviceManagementActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.deviceList)
        // The screen asks GetAccountInfoService for the account's devices (getSelfInfo.php).
        val fetch = generateSequence { shadowOf(signedIn.app).nextStartedService }
            .first { it.component?.className == GetAccountInfoService::class.java.name }
        runService(GetAccountInfoService::class.java, "onHandleIntent", fetch)
        waitFor("both devices listed") { list.adapter!!.itemCount == 2 }
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        // The current install first (from the server), the other device after it.
        val myAppID = SelrofenSession.getActiveSession()!!.appID
        assertTrue(state.device(myAppID) != null)

        val second = list.findViewHolderForAdapterPosition(1)!!.itemView
        second.findViewById<android.view.View>(R.id.deactivate_button).performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // SuspendDeviceService's work goes to the job scheduler; the job runs it as the platform would.
        val scheduler = signedIn.app.getSystemService(android.app.job.JobScheduler::class.java)
        assertTrue(scheduler.allPendingJobs.any { it.service.className == SuspendDeviceService::class.java.name })
        val device = SelrofenSession.getActiveSession()!!.deviceManager.activeDevices.first { it.appID == other.appID }
        runService(SuspendDeviceService::class.java, "onHandleWork",
            android.content.Intent(signedIn.app, SuspendDeviceService::class.java).putExtra("device", device))
        waitFor("the tablet suspended on the server") { other.suspended }
        assertFalse(state.device(myAppID)!!.suspended)
        controller.pause().stop().destroy()
    }
}
