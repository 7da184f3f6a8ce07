/*
 * Drives two account jobs end to end against the signed-in app that SignedInTest builds with
 * WorkManager started, and checks where the restarted app lands. For logout, the dashboard's
 * button ends the session and the server's switchboard drops this device's connection. The
 * ProcessPhoenix restart intent is then unwrapped and replayed into the launcher, which routes to
 * login. For reset, the test logs out first, opens the login screen, and confirms the reset
 * dialog. That deletes the account database, and the launcher then routes to registration. Both
 * tests save the account's storage keys, sealed under a password, before acting.
 */
package com.selrofen.enterprise.account

import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import com.jakewharton.processphoenix.ProcessPhoenix
import com.lanbetro.selrofen.SelrofenDBAdapter
import com.lanbetro.selrofen.SelrofenFileCache
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.dashboard.DashboardActivity
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.registration.AuthenticationActivity
import com.selrofen.enterprise.registration.RegistrationActivity
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.testing.SignedInApp
import com.selrofen.testing.SignedInTest
import com.selrofen.testing.idleUntil
import com.selrofen.testing.restartIntentOf
import com.selrofen.testing.shownAlert
import com.selrofen.testing.signAppPackage
import com.selrofen.testing.startWorkManager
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

/** Account jobs that start from the signed-in app. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class AccountJobsTest : SignedInTest({ SignedInApp().also { startWorkManager(it.app) } }) {

    @Test
    fun logoutFromDashboardEndsSessionAndReturnsToLogin() {
        // The account's password (its storage keys sealed under it): logging out forgets the session.
        assertTrue(SelrofenFileCache.saveStorageKeys(signedIn.app, SelrofenFileCache.exportAccountStorageKeys("correct horse 42")))
        // Read while the session is still active, so the same ID can be checked on the switchboard
        // after the logout.
        val appID = SelrofenSession.getActiveSession()!!.appID
        // The controller is kept and registered with screens, so the dashboard can be paused,
        // stopped and destroyed by hand before the launcher opens.
        val controller = Robolectric.buildActivity(DashboardListActivity::class.java).setup().also { screens.add(it) }
        val dashboard = controller.get()
        // Runs the loopers until the dashboard has connected; the assert below proves the later
        // disconnect is a real change rather than a connection that never existed.
        idleUntil { signedIn.server.switchboard.isConnected(appID) }
        assertTrue(signedIn.server.switchboard.isConnected(appID))

        dashboard.findViewById<Button>(R.id.logoutButton).performClick()
        // The logout's disconnect reaches the server asynchronously, so the test waits for the
        // switchboard to see it before asserting.
        idleUntil { !signedIn.server.switchboard.isConnected(appID) }
        assertFalse(App.appContext.sessionManager.isLoggedIn())
        assertFalse(signedIn.server.switchboard.isConnected(appID))

        // The app restarts (ProcessPhoenix) into the launcher, which opens the login screen.
        val rebirth = shadowOf(signedIn.app).nextStartedActivity
        // The first recorded start is ProcessPhoenix's own activity rather than the launcher;
        // restartIntentOf pulls out the intent it carries.
        assertEquals(ProcessPhoenix::class.java.name, rebirth.component?.className)
        val restart = restartIntentOf(rebirth)
        assertEquals(DashboardActivity::class.java.name, restart.component?.className)
        // The old dashboard is torn down before the launcher opens, as a restarted process would
        // have none running.
        controller.pause().stop().destroy()
        val launcher = screens.open(DashboardActivity::class.java, restart)
        // The launcher picks its next screen asynchronously; peekNextStartedActivity waits without
        // consuming it, so nextStartedActivity below still returns it.
        idleUntil { shadowOf(launcher).peekNextStartedActivity() != null }
        assertEquals(AuthenticationActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component?.className)
    }

    @Test
    fun resetFromLoginScreenWipesTheAccount() {
        val app = signedIn.app
        signAppPackage(app)
        assertTrue(SelrofenFileCache.saveStorageKeys(app, SelrofenFileCache.exportAccountStorageKeys("correct horse 42")))
        // Logs out directly, without the dashboard, to reach the login screen; the next line drops
        // the restart this queued, so the later nextStartedActivity is the reset's restart.
        SelrofenEnterpriseUtil.logout(app)
        shadowOf(app).clearNextStartedActivities()

        val intent = AuthenticationActivity.getLoginIntent(app, DashboardListActivity::class.java, null)
        val screen = screens.open(AuthenticationActivity::class.java, intent)
        screen.findViewById<Button>(R.id.resetButton).performClick()
        // Idles so the reset's confirmation is showing before shownAlert looks for it.
        shadowOf(Looper.getMainLooper()).idle()
        // The reset's confirmation (another dialog may be shown as well).
        shownAlert { it.getButton(DialogInterface.BUTTON_POSITIVE)?.text == app.getString(R.string.dialog_button_reset) }!!
            .getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // After the positive button and an idle, the account database is gone from the device.
        assertFalse(SelrofenDBAdapter.doesDBExist(app))

        // The app restarts into the launcher, which opens registration.
        val restart = restartIntentOf(shadowOf(app).nextStartedActivity)
        val launcher = screens.open(DashboardActivity::class.java, restart)
        idleUntil { shadowOf(launcher).peekNextStartedActivity() != null }
        // With no database left, the launcher routes to registration, where the logout test's
        // launcher went to login.
        assertEquals(RegistrationActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component?.className)
    }
}
