package com.selrofen.enterprise.registration

import android.content.Intent
import android.net.Uri
import android.widget.Button
import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenServerConfiguration
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.dashboard.DashboardActivity
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.registration.dialog.ForgotPasswordConfirmationDialog
import com.selrofen.enterprise.registration.ent.EnterpriseDeepLinkLoadingActivity
import com.selrofen.server.SelrofenServer
import com.selrofen.testing.Screens
import com.selrofen.testing.TestDevice
import com.selrofen.testing.idleUntil
import com.selrofen.testing.restartIntentOf
import com.selrofen.testing.shownFragment
import com.selrofen.testing.signInProvisioned
import com.selrofen.testing.startWorkManager
import org.junit.After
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

/**
 * Enterprise registration from a fresh install: the administrator's deep link configures the app
 * from the server, and an administrator-provisioned user signs in with the initial password,
 * chooses their own and reaches the dashboard; one who forgot the password resets the app from the sign-in.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class EnterpriseDeepLinkRegistrationTest {

    // The link's host must read as an address or a domain name (a bare "localhost" does not).
    private val server = SelrofenServer(hostName = "127.0.0.1")
    private val screens = Screens()

    @After
    fun tearDown() {
        screens.close()
        TestDevice.signOut()
        server.shutdown()
    }

    @Test
    fun deepLinkConfiguresAndProvisionedUserRegisters() {
        TestDevice.prepare()
        TestDevice.provisioned(server.start(), "dana.reyes", "Welcome-2026")

        // The app opened from the home screen shows registration's first screen; then the link.
        val launcher = screens.open(DashboardActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        idleUntil { shadowOf(launcher).peekNextStartedActivity() != null }
        assertEquals(RegistrationActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component?.className)

        // The link opened on the device hands its configuration to the registration screen.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("selrofen-enterprise://config?" + server.deepLinkQuery()))
        val loading = screens.open(EnterpriseDeepLinkLoadingActivity::class.java, link)
        val registration = screens.open(RegistrationActivity::class.java,
            shadowOf(loading).nextStartedActivity)
        val fragments = registration.supportFragmentManager
        idleUntil { fragments.fragments.any { it is LoginFragment && it.view != null } && SelrofenCore.getDeviceConfig().exists() }

        // The administrator's initial password, then the user's own.
        signInProvisioned(registration, "dana.reyes", "Welcome-2026", "Correct-Horse-42")

        idleUntil { shadowOf(registration).peekNextStartedActivity() != null }
        assertEquals(DashboardListActivity::class.java.name, shadowOf(registration).nextStartedActivity.component?.className)
        assertNotNull(server.state.accountByName("dana.reyes"))
        assertTrue(App.appContext.sessionManager.isLoggedIn())
    }

    @Test
    fun forgotPasswordOnTheSignInResetsTheApp() {
        TestDevice.prepare()
        val app = TestDevice.provisioned(server.start(), "dana.reyes", "Welcome-2026").also { startWorkManager(it) }
        check(SelrofenCore.getDeviceConfig().loadNewConfiguration(app, server.configurationJson()))
        val launcher = screens.open(DashboardActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
        idleUntil { shadowOf(launcher).peekNextStartedActivity() != null }
        val registration = screens.open(RegistrationActivity::class.java, shadowOf(launcher).nextStartedActivity)

        // Forgot password? on the sign-in, then Reset your account in its dialog.
        shownFragment<LoginFragment>(registration).findViewById<Button>(R.id.forgotPasswordButton).performClick()
        shownFragment<ForgotPasswordConfirmationDialog>(registration).findViewById<Button>(R.id.resetAccountButton).performClick()

        // The app is reset (its configuration gone, as the restarted app reads it) and restarts into registration.
        idleUntil { shadowOf(app).peekNextStartedActivity()?.hasExtra("phoenix_restart_intents") == true }
        assertFalse(SelrofenServerConfiguration.loadExistingConfiguration(app).exists())
        val restart = restartIntentOf(shadowOf(app).nextStartedActivity)
        val relaunch = screens.open(DashboardActivity::class.java, restart)
        idleUntil { shadowOf(relaunch).peekNextStartedActivity() != null }
        assertEquals(RegistrationActivity::class.java.name, shadowOf(relaunch).nextStartedActivity.component?.className)
    }
}
