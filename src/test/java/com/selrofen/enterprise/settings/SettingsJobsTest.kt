package com.selrofen.enterprise.settings

import android.content.DialogInterface
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import android.content.Intent
import android.net.NetworkInfo
import com.lanbetro.networking.requests.GetAccountInfoService
import com.lanbetro.networking.requests.GetConvoBackupService
import com.lanbetro.networking.requests.SetConvoBackupService
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.SelrofenOutbox
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.settings.idconnect.AddIDConnectionActivity
import com.selrofen.enterprise.settings.idconnect.ConfirmIDConnectionFragment
import com.lanbetro.networking.requests.IDConnectionService
import com.selrofen.enterprise.user.UserProfileActivity
import com.selrofen.networking.requests.RefreshUserProfileService
import com.selrofen.server.UserProfileFields
import org.robolectric.shadows.ShadowStatFs
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.util.CreateConvoObservable
import com.selrofen.registration.LoginDetails
import java.util.concurrent.TimeUnit
import com.lanbetro.networking.requests.SuspendDeviceService
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.enterprise.R
import com.selrofen.server.ServerState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad
import com.selrofen.testing.idle
import com.selrofen.testing.network
import com.selrofen.testing.shownAlert
import com.selrofen.testing.waitFor
import com.selrofen.testing.SignedInTest

/**
 * Settings and device management, opened from the signed-in app.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class SettingsJobsTest : SignedInTest() {

    @Test
    fun eachSettingsScreenOpens() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup().also { screens.add(it) }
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

        // Stopped, the screen leaves the app's event bus (shared by the tests of this JVM).
        controller.pause().stop().destroy()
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

        val controller = Robolectric.buildActivity(DeviceManagementActivity::class.java).setup().also { screens.add(it) }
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
        // This install's description was sent ciphered for the account's devices; it shows deciphered.
        assertEquals("Android - ${App.appContext.device.description}",
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.widget.TextView>(R.id.device_description).text.toString())

        val second = list.findViewHolderForAdapterPosition(1)!!.itemView
        second.findViewById<android.view.View>(R.id.deactivate_button).performClick()
        idle()
        val dialog = shownAlert()!!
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

    @Test
    fun convoBackupReachesServerAndFirstLoginRestoresIt() {
        val state = signedIn.server.state
        val bob = addBob()
        val user = SelrofenUser.createUserFromInfo(bob.usernameHash, bob.username)!!.also { it.save() }
        val repository = App.appContext.convoRepository
        // As the dashboard opens a chat with a contact: the new chat's backup is uploaded.
        CreateConvoObservable(signedIn.app, repository).create(user).blockingAwait(30, TimeUnit.SECONDS)
        val vGroupID = SelrofenConvo.getVGroupIDForUser(user, SelrofenConvo.RoomType.PRIVATE_CHAT)
        runService(SetConvoBackupService::class.java, "onHandleWork", Intent(signedIn.app, SetConvoBackupService::class.java))
        val alice = state.accountByName(signedIn.username)!!
        assertNotNull(alice.convoBackup)

        // The chat gone from this install; a first login (as after registering) fetches the backup.
        repository.remove(repository[vGroupID])
        waitFor("the chat deleted") { repository[vGroupID] == null && SelrofenConvo.getSelrofenConvoWithVGroupID(vGroupID) == null }
        while (shadowOf(signedIn.app).nextStartedService != null) Unit
        assertTrue(App.appContext.loginManager.login(LoginDetails(firstLogin = true)).timeout(60, TimeUnit.SECONDS).blockingGet().success)
        val fetch = generateSequence { shadowOf(signedIn.app).nextStartedService }
            .first { it.component?.className == GetConvoBackupService::class.java.name }
        runService(GetConvoBackupService::class.java, "onHandleIntent", fetch)
        val restored = repository[vGroupID]!!
        assertEquals(bob.usernameHash, restored.oneToOneUser.user.serverIdHash)
    }

    @Test
    fun expiredMessageIsCleanedUpWhileTheAppIsShown() {
        val session = SelrofenSession.getActiveSession()!!
        val now = App.appContext.appClock.currentTime
        // Two sent messages of a chat: one whose one-minute expiry has passed, one that never expires.
        fun sent(id: String, ttl: Long) = SelrofenOutbox(now - 120, SelrofenMsgType.SELROFEN_MSGTYPE_TXT.msgTypeString, "temp-$id",
            ttl, 0, "hello".toByteArray(), null, session.usernameHash, session.appID).apply {
            setvGroupID("0a1b2c3d")
            setSrvMsgID(id)
            save()
            assertTrue(this.id > -1)
        }
        val expired = sent("m-expired", 60)
        val kept = sent("m-kept", 0)
        // In the foreground the session's MessageCleanupService checks every few seconds.
        val controller = Robolectric.buildActivity(DashboardListActivity::class.java).setup().also { screens.add(it) }
        waitFor("the expired message deleted") { SelrofenOutbox(expired.id).id == -1 }
        assertEquals(kept.id, SelrofenOutbox(kept.id).id)
        controller.pause().stop().destroy()
    }

    @Test
    fun manualShredderFillsAndShredsFreeSpace() {
        val controller = Robolectric.buildActivity(SecureShredderActivity::class.java).setup().also { screens.add(it) }
        val activity = controller.get()
        // 25 MB free (4 kB blocks): the shredder writes three 10 MB files before it shreds them all.
        ShadowStatFs.registerStats(signedIn.app.cacheDir, 6104, 6104, 6104)
        activity.findViewById<android.view.View>(R.id.manualShredButton).performClick()
        idle()
        shownAlert()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val title = activity.findViewById<android.widget.TextView>(R.id.shredderStatusTitle)
        waitFor("the shred completed") { title.text == activity.getString(R.string.secure_shredder_complete_title) }
        assertEquals(activity.getString(R.string.secure_shredder_progress, String.format("%.2f", 100f)),
            activity.findViewById<android.widget.TextView>(R.id.progressText).text.toString())
        assertEquals(0, java.io.File(activity.cacheDir, "fst").listFiles()!!.size)
        controller.pause().stop().destroy()
    }

    @Test
    fun shownUserGetsProfileRefreshedFromServer() {
        val bob = addBob()
        bob.profile[UserProfileFields.FIRST_NAME] = "Robert"
        bob.profile[UserProfileFields.LAST_NAME] = "Stone"
        bob.profileModified = System.currentTimeMillis() / 1000
        SelrofenUser.createUserFromInfo(bob.usernameHash, bob.username)!!.save()
        // Showing the user queues him for RefreshUserProfileService, whose job runs as the platform would.
        val intent = Intent(signedIn.app, UserProfileActivity::class.java).putExtra("userHash", bob.usernameHash)
        val controller = Robolectric.buildActivity(UserProfileActivity::class.java, intent).setup().also { screens.add(it) }
        idle()
        runService(RefreshUserProfileService::class.java, "onHandleWork", Intent(signedIn.app, RefreshUserProfileService::class.java))
        assertEquals("Robert Stone", SelrofenUser.getUserWithServerIDHash(bob.usernameHash)!!.userName)
        controller.pause().stop().destroy()
    }

    @Test
    fun contactBackupReachesServerAndNewLoginRestoresIt() {
        signedIn.registerOther("bob.stone")
        val bob = signedIn.server.state.accountByName("bob.stone")!!
        val session = SelrofenSession.getActiveSession()!!
        // As the chat info's star does: the contact changes, the backup is posted.
        SelrofenUser.createUserFromInfo(bob.usernameHash, bob.username)!!.apply { setIsStarred(true); save() }
        session.contactManager.postBackupIfNeeded()
        val alice = signedIn.server.state.accountByName(signedIn.username)!!
        waitFor("the backup on the server and its answer taken") {
            alice.contactBackup != null && session.settings.lastContactBackupTimestamp == alice.contactBackupTimestamp
        }
        // The install's contacts gone and its record of an older backup (the account's other device made this one).
        SelrofenUser.getUserWithServerIDHash(bob.usernameHash)!!.delete()
        session.settings.setLastContactBackupTimestamp(alice.contactBackupTimestamp - 60)
        session.settings.save()
        // The login reports the server's backup timestamp, which is newer: the contacts come back.
        assertTrue(App.appContext.loginManager.login(LoginDetails(firstLogin = true)).timeout(60, TimeUnit.SECONDS).blockingGet().success)
        waitFor("bob restored") { SelrofenUser.getUserWithServerIDHash(bob.usernameHash)?.getIsStarred() == true }
        assertEquals(alice.contactBackupTimestamp, session.settings.lastContactBackupTimestamp)
    }

    @Test
    fun logFileSharedThroughTheProvider() {
        val controller = Robolectric.buildActivity(com.selrofen.enterprise.logs.LogManagementActivity::class.java).setup().also { screens.add(it) }
        val activity = controller.get()
        // The switch turns logging on; a line logged lands in today's file, which the list shows.
        val enable = activity.findViewById<android.widget.CompoundButton>(R.id.preferenceSwitch)
        if (!enable.isChecked) enable.performClick()
        timber.log.Timber.w("log line to share")
        activity.refreshList()
        val list = activity.findViewById<RecyclerView>(R.id.logsList)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<android.view.View>(R.id.shareButton).performClick()
        val chooser = shadowOf(activity).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        val uri = share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.selrofen.enterprise.logs.provider", uri.authority)
        // The provider serves today's log file under that address.
        val file = com.selrofen.enterprise.logs.SelrofenLog.fileLogger.logFolder.listFiles()!!.single()
        activity.contentResolver.query(uri, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(file.name, it.getString(it.getColumnIndexOrThrow(android.provider.OpenableColumns.DISPLAY_NAME)))
            assertEquals(file.length(), it.getLong(it.getColumnIndexOrThrow(android.provider.OpenableColumns.SIZE)))
        }
        assertTrue(file.readText().contains("log line to share"))
        enable.performClick()
        controller.pause().stop().destroy()
    }

    /** A second account of the network, as the directory holds it. */
    private fun addBob() = ServerState.Account("b0b5hash00000000000000000000000000000000000000000000000000000000", "bob.stone",
        "", "", null, 0, fullName = "Bob Stone").also { signedIn.server.state.accounts[it.usernameHash] = it }

    @Test
    fun phoneNumberLinkedAndConfirmed() {
        val controller = Robolectric.buildActivity(AddIDConnectionActivity::class.java).setup().also { screens.add(it) }
        val activity = controller.get()
        fun runIDConnection() = runService(IDConnectionService::class.java, "onHandleIntent",
            generateSequence { shadowOf(signedIn.app).nextStartedService }.first { it.component?.className == IDConnectionService::class.java.name })
        // As the number screen submits it: the link reaches the server, the code screen follows.
        activity.onSubmitIDConnectPhoneNumber("+14155550123")
        runIDConnection()
        idle()
        val links = signedIn.server.state.accountByName(signedIn.username)!!.externalIDs
        assertEquals(listOf("+14155550123"), links.map { it.get("linkID").asString })
        val confirm = activity.supportFragmentManager.findFragmentById(R.id.container) as ConfirmIDConnectionFragment
        // A wrong code is refused by the server: the number stays unconfirmed.
        confirm.setConfirmationCode("0000000")
        runIDConnection()
        idle()
        assertEquals("0", links.single().get("active").asString)
        assertTrue(SelrofenSession.getActiveSession()!!.deviceManager.activeIDConnections.isEmpty())
        assertFalse(activity.isFinishing)
        // The code the server sent to the number (as the SMS carries it) confirms it.
        confirm.setConfirmationCode(signedIn.server.state.sentCodes["+14155550123"]!!)
        runIDConnection()
        idle()
        assertEquals("1", links.single().get("active").asString)
        assertEquals(listOf("+14155550123"), SelrofenSession.getActiveSession()!!.deviceManager.activeIDConnections.map { it.value })
        assertTrue(activity.isFinishing)
        controller.pause().stop().destroy()
    }

    @Test
    fun networkBackLogsInAgainAndReconnectsTheSwitchboard() {
        val switchboard = App.appContext.switchboard
        waitFor("the switchboard connected") { switchboard.isConnected() }
        // The network monitor drops the switchboard when the network goes; when it is back the app
        // logs in again, which connects it (LoginManager is its only connecting caller).
        network(NetworkInfo.State.DISCONNECTED)
        waitFor("the switchboard dropped") { !switchboard.isConnected() }
        network(NetworkInfo.State.CONNECTED)
        waitFor("the switchboard connected again") { switchboard.isConnected() }
    }
}
