package com.selrofen.enterprise.registration

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.widget.Button
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.lanbetro.SelrofenCore
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.dashboard.DashboardActivity
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.notifications.SelrofenFcmMessagingService
import com.selrofen.enterprise.registration.ent.EnterpriseDeepLinkLoadingActivity
import com.selrofen.enterprise.registration.pro.PasswordSelectFragment
import com.selrofen.server.SelrofenServer
import com.selrofen.testing.TestDevice
import org.junit.After
import org.junit.Assert.assertEquals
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
 * chooses their own and reaches the dashboard.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class EnterpriseDeepLinkRegistrationTest {

    // The link's host must read as an address or a domain name (a bare "localhost" does not).
    private val server = SelrofenServer(hostName = "127.0.0.1")

    @After
    fun tearDown() {
        TestDevice.signOut()
        server.shutdown()
    }

    @Test
    fun deepLinkConfiguresAndProvisionedUserRegisters() {
        TestDevice.prepare()
        server.start()
        server.openRegistration = false
        server.provisionUser("dana.reyes", "Welcome-2026")
        val app = ApplicationProvider.getApplicationContext<App>()
        Robolectric.setupService(SelrofenFcmMessagingService::class.java).onNewToken("push-token-dana")
        signAppPackage(app)
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)

        // The app opened from the home screen shows registration's first screen; then the link.
        val launcher = Robolectric.buildActivity(DashboardActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        idleUntil { shadowOf(launcher).peekNextStartedActivity() != null }
        assertEquals(RegistrationActivity::class.java.name, shadowOf(launcher).nextStartedActivity.component?.className)

        // The link opened on the device hands its configuration to the registration screen.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("selrofen-enterprise://config?" + server.deepLinkQuery()))
        val loading = Robolectric.buildActivity(EnterpriseDeepLinkLoadingActivity::class.java, link).setup().get()
        val registration = Robolectric.buildActivity(RegistrationActivity::class.java,
            shadowOf(loading).nextStartedActivity).setup().get()
        val fragments = registration.supportFragmentManager
        idleUntil { fragments.fragments.any { it is LoginFragment && it.view != null } && SelrofenCore.getDeviceConfig().exists() }

        // The administrator's initial password, then the user's own.
        val login = fragments.fragments.filterIsInstance<LoginFragment>().single().requireView()
        login.findViewById<EditText>(R.id.usernameInput).setText("dana.reyes")
        login.findViewById<EditText>(R.id.passwordInput).setText("Welcome-2026")
        login.findViewById<Button>(R.id.signInButton).performClick()
        idleUntil { fragments.fragments.any { it is PasswordSelectFragment && it.view != null } }
        val select = fragments.fragments.filterIsInstance<PasswordSelectFragment>().single().requireView()
        select.findViewById<EditText>(R.id.choosePasswordInput).setText("Correct-Horse-42")
        select.findViewById<EditText>(R.id.confirmPasswordInput).setText("Correct-Horse-42")
        select.findViewById<Button>(R.id.submitButton).performClick()

        idleUntil { shadowOf(registration).peekNextStartedActivity() != null }
        assertEquals(DashboardListActivity::class.java.name, shadowOf(registration).nextStartedActivity.component?.className)
        assertNotNull(server.state.accountByName("dana.reyes"))
        assertTrue(App.appContext.sessionManager.isLoggedIn())
    }
}
