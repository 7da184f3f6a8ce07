package com.selrofen.enterprise.settings

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.os.Looper
import android.view.ContextThemeWrapper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import com.lanbetro.selrofen.SelrofenDBAdapter
import com.lanbetro.selrofen.SelrofenKeyPairFactory
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.testing.startWorkManager
import com.selrofen.testing.restartIntentOf
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.dialog.CoachMarksDialogFragment
import com.selrofen.enterprise.dialog.CrashAlertDialogFragment
import com.selrofen.enterprise.dialog.OpenSourceLicensesDialog
import com.selrofen.enterprise.util.UncaughtCrashHandler
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkDialog
import com.selrofen.proto.MessageProto.MessageBody
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenMsgType
import com.selrofen.registration.LoginDetails
import com.selrofen.testing.SignedInTest
import com.selrofen.testing.idle
import com.selrofen.testing.network
import com.selrofen.testing.shownDialogFragment
import com.selrofen.testing.startedActivity
import com.selrofen.testing.waitFor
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
import java.time.Duration
import java.util.concurrent.TimeUnit

/**
 * The drawer's support screen and admin console, the dashboard's theme and guided tour, the crash
 * report, the server status screen, and the key and user-status work the app does by itself.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class SupportAndBackgroundJobsTest : SignedInTest() {
    /** The dashboard's drawer item [id] chosen, as a tap on it does. */
    private fun drawerItem(dashboard: DashboardListActivity, id: Int) {
        val navigation = dashboard.findViewById<NavigationView>(R.id.navigationView)
        assertTrue(navigation.menu.findItem(id).isVisible)
        navigation.menu.performIdentifierAction(id, 0)
        idle()
    }

    /** The alert of the dialog fragment tagged [tag] in [host] (a fragment's own manager), while it is showing. */
    private fun shownDialog(host: androidx.fragment.app.FragmentManager, tag: String) =
        (host.findFragmentByTag(tag) as DialogFragment?)?.dialog?.takeIf { it.isShowing } as AlertDialog?

    @Test
    fun supportScreenShowsTheLicencesAndResetsTheDevice() {
        startWorkManager(signedIn.app)
        val dashboard = screens.open(DashboardListActivity::class.java)
        drawerItem(dashboard, R.id.navigation_item_support)
        val support = screens.open(SupportActivity::class.java, startedActivity(dashboard, SupportActivity::class.java))
        idle()
        val fragment = support.supportFragmentManager.findFragmentById(R.id.container) as PreferenceFragmentCompat
        fun pref(key: Int) = fragment.findPreference<Preference>(support.getString(key))!!
        // The enterprise build hides the web links, account termination and leaving the network.
        for (key in listOf(R.string.pref_key_faq, R.string.pref_key_privacy_policy, R.string.pref_key_support_site,
                R.string.pref_key_terminate_account, R.string.pref_key_leave_network)) {
            assertFalse(support.getString(key), pref(key).isVisible)
        }
        // Legal: the open source licences, read from the app's assets.
        pref(R.string.pref_key_legal).performClick()
        idle()
        val licences = shownDialog(fragment.childFragmentManager, OpenSourceLicensesDialog::class.java.simpleName)!!
        assertTrue(licences.findViewById<TextView>(R.id.textView)!!.text.contains("Apache License 2.0"))
        licences.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()

        // Reset device, confirmed: the account is wiped and the app restarts into the launcher.
        pref(R.string.pref_key_reset_device).performClick()
        idle()
        val confirm = shownDialog(fragment.childFragmentManager, com.selrofen.enterprise.base.dialog.AlertDialogFragment::class.java.simpleName)!!
        assertEquals(support.getString(R.string.dialog_button_reset), confirm.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(SelrofenDBAdapter.doesDBExist(signedIn.app))
        // The app restarts into the launcher.
        val phoenix = generateSequence { shadowOf(signedIn.app).nextStartedActivity }.first { it.hasExtra("phoenix_restart_intents") }
        val restart = restartIntentOf(phoenix)
        assertEquals(com.selrofen.enterprise.dashboard.DashboardActivity::class.java.name, restart.component?.className)
    }

    @Test
    fun restartedGuidedTourShowsTheCoachMarksAgain() {
        val first = Robolectric.buildActivity(DashboardListActivity::class.java).setup().also { screens.add(it) }
        val dashboard = first.get()
        // A first dashboard offers the tour; skipped, it is not offered again.
        val tag = CoachMarksDialogFragment::class.java.simpleName
        waitFor("the tour offered") { (dashboard.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog?.isShowing == true }
        (dashboard.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!
            .findViewById<TextView>(R.id.coachmarks_skip).performClick()
        idle()
        first.pause().resume()
        idle()
        assertTrue(dashboard.supportFragmentManager.findFragmentByTag(tag) == null)

        // Support: restart the guided tour; the screen closes and the dashboard offers the tour again.
        drawerItem(dashboard, R.id.navigation_item_support)
        val support = screens.open(SupportActivity::class.java, startedActivity(dashboard, SupportActivity::class.java))
        idle()
        val fragment = support.supportFragmentManager.findFragmentById(R.id.container) as PreferenceFragmentCompat
        fragment.findPreference<Preference>(support.getString(R.string.pref_key_restart_guided_tour))!!.performClick()
        assertTrue(support.isFinishing)
        first.pause().resume()
        waitFor("the tour offered again") { (dashboard.supportFragmentManager.findFragmentByTag(tag) as DialogFragment?)?.dialog?.isShowing == true }
        assertTrue(PreferenceUtil.shouldShowReactionMessageCoachMarks(signedIn.app))

        // Started and stepped through: the create-chat step is shown on the chats tab's button.
        (dashboard.supportFragmentManager.findFragmentByTag(tag) as DialogFragment).dialog!!
            .findViewById<Button>(R.id.startButton).performClick()
        idle()
        val tour = dashboard.supportFragmentManager.findFragmentByTag(SelrofenCoachmarkDialog::class.java.simpleName) as SelrofenCoachmarkDialog
        val createChat = dashboard.getString(R.string.coachmarks_create_direct_message)
        waitFor("the create-chat step") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val shown = tour.requireView().findViewById<TextView>(R.id.messageTitleTextView).text.toString()
            if (shown != createChat) tour.requireView().findViewById<View>(R.id.messageCloseImageView).performClick()
            shown == createChat
        }
    }

    @Test
    fun adminConsoleOpensInTheBrowserWithTheServersToken() {
        // An administrator of the network: the login says so and the drawer offers the console.
        val account = signedIn.server.state.accountByName(signedIn.username)!!
        account.admin = true
        assertTrue(App.appContext.loginManager.login(LoginDetails()).timeout(60, TimeUnit.SECONDS).blockingGet().success)
        // A browser is installed.
        val packageManager = shadowOf(signedIn.app.packageManager)
        val browser = ComponentName("org.example.browser", "org.example.browser.Browser")
        packageManager.addActivityIfNotPresent(browser)
        packageManager.addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        val dashboard = screens.open(DashboardListActivity::class.java)
        drawerItem(dashboard, R.id.navigation_item_admin_console)
        var opened: Intent? = null
        waitFor("the console opened in the browser") {
            while (opened == null) {
                val next = shadowOf(dashboard).nextStartedActivity ?: break
                if (next.action == Intent.ACTION_VIEW) opened = next
            }
            opened != null
        }
        val session = App.appContext.sessionManager.activeSession!!
        val baseURL = App.appContext.networkClient.config.server.baseURL
        assertEquals("$baseURL/admin/console?app=${session.appID}&token=${account.adminConsoleToken}", opened!!.dataString)
    }

    @Test
    fun themeToggleAppliesTheOtherTheme() {
        assertEquals(Theme.LIGHT, ThemeManager.getCurrentTheme())
        val controller = Robolectric.buildActivity(DashboardListActivity::class.java).setup().also { screens.add(it) }
        controller.get().findViewById<android.view.View>(R.id.themeToggle).performClick()
        idle()
        // The dashboard is made again; its screens take their theme from the stored choice.
        assertEquals(Theme.DARK, ThemeManager.getCurrentTheme())
        val themeRes = ContextThemeWrapper::class.java.getMethod("getThemeResId")
        assertEquals(Theme.DARK.themeRes, themeRes.invoke(controller.get()))
        assertEquals(android.graphics.Color.WHITE, controller.get().findViewById<Button>(R.id.logoutButton).currentTextColor)
        assertEquals(Theme.DARK.themeRes, themeRes.invoke(screens.open(SettingsActivity::class.java)))
    }

    @Test
    fun crashIsReportedAtTheNextStartAndItsLogShared() {
        // The app's crash handler, as an uncaught exception reaches it.
        val handler = Thread.getDefaultUncaughtExceptionHandler()!!
        assertTrue(handler is UncaughtCrashHandler)
        runCatching { handler.uncaughtException(Thread.currentThread(), IllegalStateException("settings crash 59")) }
        // The next screen shown offers the report; Share sends the log.
        val screen = screens.open(SettingsActivity::class.java)
        idle()
        val dialog = shownDialogFragment(screen, CrashAlertDialogFragment::class.java.simpleName)!!
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val chooser = shadowOf(screen).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("settings crash 59"))
        // Reported once: the crash file is gone.
        assertFalse(UncaughtCrashHandler.getExceptionFile(signedIn.app).exists())
    }

    @Test
    fun serverStatusScreenShowsTheServerAndFollowsTheNetwork() {
        val settings = screens.open(SettingsActivity::class.java)
        idle()
        val root = settings.supportFragmentManager.findFragmentById(R.id.container) as PreferenceFragmentCompat
        settings.onPreferenceStartScreen(root, root.findPreference(settings.getString(R.string.pref_screen_connectivity))!!)
        idle()
        val connectivity = settings.supportFragmentManager.findFragmentById(R.id.container) as PreferenceFragmentCompat
        connectivity.findPreference<Preference>(settings.getString(R.string.pref_key_server_management))!!.performClick()
        val screen = screens.open(ServerConnectionActivity::class.java, startedActivity(settings, ServerConnectionActivity::class.java))
        val status = screen.findViewById<TextView>(R.id.connectionStatusText)
        // The server's address, and its heartbeat answered.
        assertEquals(com.lanbetro.SelrofenCore.getDeviceConfig().getActiveServer(), screen.findViewById<TextView>(R.id.currentServerText).text.toString())
        waitFor("the server reachable") { status.text == screen.getString(R.string.server_status_connection_good) }
        // The network lost, the screen says so; back, it checks again.
        network(NetworkInfo.State.DISCONNECTED)
        waitFor("the server unreachable") { status.text == screen.getString(R.string.server_status_connection_error) }
        network(NetworkInfo.State.CONNECTED)
        waitFor("the server reachable again") { status.text == screen.getString(R.string.server_status_connection_good) }
    }

    /** The device's key pairs (the repository emits them as it subscribes, then completes). */
    private fun allKeys() = mutableListOf<com.lanbetro.selrofen.SelrofenKeyPair>().also { keys ->
        App.appContext.sessionManager.activeSession!!.keyPairRepository.getAllKeys().subscribe { keys.add(it) }.dispose()
    }

    @Test
    fun usedFallbackKeyIsReplacedOnTheServerAndTheOldOneExpires() {
        val session = App.appContext.sessionManager.activeSession!!
        val device = signedIn.server.state.device(session.appID)!!
        // The login replenished the one-time keys on the server.
        waitFor("the login's keys on the server") { device.messagingKeys.size >= 20 && device.fallbackKey == null }
        val oldFallback = session.keyPairFactory.getActiveFallbackKeys().single()
        assertEquals(device.registration.getAsJsonObject("initialFallbackKey").get("eccid").asLong, oldFallback.identifier)

        // Bob writes, to the fallback key the server hands out; reading it uses the key up.
        val bobContext = signedIn.registerOther("bob.stone")
        val bob = SelrofenUser.createUserFromInfo(signedIn.server.state.accountByName("bob.stone")!!.usernameHash, "bob.stone")
        val vGroupID = SelrofenConvo.getVGroupIDForUser(bob, SelrofenConvo.RoomType.PRIVATE_CHAT)
        val body = MessageBody.newBuilder().setText(MessageBody.Text.newBuilder().setText("hello"))
            .setSenderUserName("bob.stone").addTargetUsers(signedIn.username).build().toByteArray()
        val before = App.appContext.appClock.currentTime
        assertFalse(signedIn.sendToSelf(bobContext, "bob.stone", vGroupID, SelrofenMsgType.SELROFEN_MSGTYPE_TXT, body).hasErrorCode())

        // A new fallback key reaches the server; the old one expires a day after its use.
        waitFor("the new fallback key on the server and the old one expiring") {
            val newFallback = device.fallbackKey
            newFallback != null && session.keyPairFactory.getActiveFallbackKeys().map { it.identifier } == listOf(newFallback.get("eccid").asLong) &&
                session.keyPairFactory.retrieveKeyPair(oldFallback.identifier)!!.expiration > 0
        }
        val expiration = session.keyPairFactory.retrieveKeyPair(oldFallback.identifier)!!.expiration
        assertTrue(expiration in before + TimeUnit.DAYS.toSeconds(1)..App.appContext.appClock.currentTime + TimeUnit.DAYS.toSeconds(1))
        // The next login finds the server's fallback key among the device's own.
        val login = App.appContext.loginManager.login(LoginDetails()).timeout(60, TimeUnit.SECONDS).blockingGet()
        assertTrue(login.success && !login.invalidFallbackKey)

        // Beta features' key management lists the keys: the old fallback with its expiry, the new one unused.
        val keys = screens.open(KeyManagementActivity::class.java)
        val list = keys.findViewById<RecyclerView>(R.id.keyList)
        val count = allKeys().size
        waitFor("the keys listed") { list.adapter!!.itemCount == count }
        list.measure(0, 0)
        list.layout(0, 0, 1080, 100_000)
        val rows = (0 until count).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        fun row(id: Long) = rows.single { it.findViewById<TextView>(R.id.idText).text == id.toString() }
        val newRow = row(device.fallbackKey!!.get("eccid").asLong)
        assertEquals("true", newRow.findViewById<TextView>(R.id.fallbackText).text.toString())
        assertEquals("Not Used", newRow.findViewById<TextView>(R.id.expirationText).text.toString())
        assertFalse(row(oldFallback.identifier).findViewById<TextView>(R.id.expirationText).text == "Not Used")
    }

    @Test
    fun loginRefreshesTheStatusOfAKnownUser() {
        // Bob, known on this device before the app learnt his network; since then suspended by the
        // administrator and his profile changed.
        signedIn.registerOther("bob.stone")
        val bob = signedIn.server.state.accountByName("bob.stone")!!
        SelrofenUser.createUserFromInfo(bob.usernameHash, bob.username)!!.apply { needsProfileUpdate = false; save() }
        bob.suspended = true
        bob.profileModified = System.currentTimeMillis() / 1000
        // The login refreshes users whose network is unknown (getUserStatus.php) and applies the answer.
        assertTrue(App.appContext.loginManager.login(LoginDetails()).timeout(60, TimeUnit.SECONDS).blockingGet().success)
        waitFor("bob's status applied") { SelrofenUser.getUserWithServerIDHash(bob.usernameHash)!!.lastRefreshTime > 0 }
        val user = SelrofenUser.getUserWithServerIDHash(bob.usernameHash)!!
        assertEquals(signedIn.server.networkID, user.networkID)
        assertTrue(user.isSuspended)
        assertFalse(user.isActive)
        assertTrue(user.isHidden)
        assertTrue(user.needsProfileUpdate)
    }

    @Test
    fun keyPairRotationAndExpiryRules() {
        val session = App.appContext.sessionManager.activeSession!!
        val factory = session.keyPairFactory
        val device = signedIn.server.state.device(session.appID)!!
        waitFor("the login's keys on the server") { device.messagingKeys.size >= 20 }
        val uploaded = device.messagingKeys.size
        // Enough unused keys and the fallback unused: nothing is made.
        factory.rotateKeyPairs(0)
        assertEquals(uploaded, device.messagingKeys.size)
        // More than the batch maximum asked for: 100 one-time keys, no new fallback.
        val lastApid = session.account.lastApid
        factory.rotateKeyPairs(150)
        assertEquals(uploaded + 100, device.messagingKeys.size)
        assertEquals(lastApid + 100, session.account.lastApid)
        assertEquals(null, device.fallbackKey)

        // A used one-time key expires a day later, or after the time set in Beta features; the
        // account's highest used key follows it.
        val unused = allKeys().filter { !it.fallback && it.expiration == 0L }
        val now = App.appContext.appClock.currentTime
        factory.consumeKeyPair(unused[0])
        assertTrue(factory.retrieveKeyPair(unused[0].identifier)!!.expiration in now + TimeUnit.DAYS.toSeconds(1)..now + TimeUnit.DAYS.toSeconds(1) + 60)
        assertEquals(unused[0].identifier, session.account.highECID)
        SelrofenKeyPairFactory.keyExpirationTimeNormal = 600
        try {
            factory.consumeKeyPair(unused[1])
            assertTrue(factory.retrieveKeyPair(unused[1].identifier)!!.expiration in now + 600..now + 660)
        } finally {
            SelrofenKeyPairFactory.keyExpirationTimeNormal = null
        }
        assertEquals(unused[0].identifier, session.account.highECID)
        // Used keys whose time has passed are deleted (one used more than a day ago), the others kept.
        session.keyPairRepository.saveKeyPair(unused[2].apply { expiration = now - 1 })
        factory.deleteExpiredKeys()
        assertEquals(null, factory.retrieveKeyPair(unused[2].identifier))
        assertTrue(factory.retrieveKeyPair(unused[0].identifier) != null)
        assertTrue(factory.retrieveKeyPair(unused[3].identifier) != null)
    }

    @Test
    fun userStatusRefreshRules() {
        signedIn.registerOther("bob.stone")
        val bob = signedIn.server.state.accountByName("bob.stone")!!
        SelrofenUser.createUserFromInfo(bob.usernameHash, bob.username)!!.save()
        val manager = App.appContext.sessionManager.activeSession!!.userStatusManager
        fun refresh(force: Boolean): SelrofenUser {
            var done = false
            manager.refreshUsers(listOf(SelrofenUser.getUserWithServerIDHash(bob.usernameHash)!!), false, force) { done = true }
            waitFor("the refresh done") { done }
            return SelrofenUser.getUserWithServerIDHash(bob.usernameHash)!!
        }
        // Never refreshed: the server is asked.
        val first = refresh(false)
        assertTrue(first.lastRefreshTime > 0 && first.isActive)
        // Refreshed within the interval: not asked again, so a suspension since is not seen yet.
        bob.suspended = true
        val cached = refresh(false)
        assertTrue(cached.isActive && !cached.isSuspended)
        assertEquals(first.lastRefreshTime, cached.lastRefreshTime)
        // Forced (as a shown profile does), it is; the deactivation of a user in none of my rooms
        // needs no approval and is applied at once.
        val forced = refresh(true)
        assertTrue(!forced.isActive && forced.isSuspended && forced.isHidden)
        assertFalse(manager.hasChanges(bob.usernameHash))
    }

    @Test
    fun crashReportStaysOfferedWhenTheScreenTurns() {
        runCatching { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("settings crash 60")) }
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup().also { screens.add(it) }
        idle()
        assertTrue(shownDialogFragment(controller.get(), CrashAlertDialogFragment::class.java.simpleName) != null)
        // The screen turned (made again for the new configuration): the report is still offered and its log shared.
        controller.recreate()
        idle()
        val screen = controller.get()
        val dialog = shownDialogFragment(screen, CrashAlertDialogFragment::class.java.simpleName)!!
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val share = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("settings crash 60"))
    }
}
