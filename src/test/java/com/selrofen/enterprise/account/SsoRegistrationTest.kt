package com.selrofen.enterprise.account

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lanbetro.SelrofenCore
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.dashboard.DashboardActivity
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.notifications.SelrofenFcmMessagingService
import com.selrofen.enterprise.registration.RegistrationActivity
import com.selrofen.enterprise.registration.idleUntil
import com.selrofen.enterprise.registration.refactor.ui.sso.ExportMasterKeyFragment
import com.selrofen.enterprise.registration.signAppPackage
import com.selrofen.enterprise.registration.sso.SSOLoginFragment
import com.selrofen.server.SelrofenServer
import com.selrofen.sso.StubBrowser
import com.selrofen.sso.StubIdentityProvider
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
 * Registration on an SSO network: the organisation's configuration names its company id, the user
 * signs in at the identity provider in the browser, is shown the new account's recovery key and
 * reaches the dashboard.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class SsoRegistrationTest {

    private val provider = StubIdentityProvider().start()
    private val server = SelrofenServer()

    @After
    fun tearDown() {
        App.appContext.sessionManager.logout()
        server.shutdown()
        provider.shutdown()
    }

    @Test
    fun ssoSignInRegistersAndShowsRecoveryKey() {
        TestDevice.prepare()
        provider.userEmail = "sam.lee@example.com"
        provider.trustInHttpsUrlConnection()
        server.identityProvider = provider
        server.start()
        val app = ApplicationProvider.getApplicationContext<App>()
        Robolectric.setupService(SelrofenFcmMessagingService::class.java).onNewToken("push-token-sam")
        signAppPackage(app)
        // Every installed app has an icon on a device; the browser list shows it (the app's own
        // WebViewActivity is one of the browsers).
        shadowOf(app.packageManager).setApplicationIcon(app.packageName, ColorDrawable())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        assertTrue(SelrofenCore.getDeviceConfig().loadNewConfiguration(app, server.configurationJson()))

        // The launcher opens registration, which goes to the SSO sign-in with the company id filled.
        val launcher = Robolectric.buildActivity(DashboardActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        idleUntil { shadowOf(launcher).peekNextStartedActivity() != null }
        val registration = Robolectric.buildActivity(RegistrationActivity::class.java,
            shadowOf(launcher).nextStartedActivity).setup().get()
        val fragments = registration.supportFragmentManager
        idleUntil { fragments.fragments.any { it is SSOLoginFragment } }
        val sso = fragments.fragments.filterIsInstance<SSOLoginFragment>().single().requireView()
        assertEquals(server.networkID, sso.findViewById<TextView>(R.id.companyIDInput).text.toString())
        sso.findViewById<Button>(R.id.signInButton).performClick()

        // The browser shows the provider's sign-in page; it redirects back to the app.
        idleUntil { shadowOf(registration).peekNextStartedActivity() != null }
        val authorization = shadowOf(registration).nextStartedActivity
        val redirect = StubBrowser(provider.clientCertificates.sslSocketFactory()).authorize(authorization)
        shadowOf(registration).receiveResult(authorization, Activity.RESULT_OK, redirect)

        // A new account: its recovery key is shown before registering.
        idleUntil { fragments.fragments.any { it is ExportMasterKeyFragment } }
        val export = fragments.fragments.filterIsInstance<ExportMasterKeyFragment>().single().requireView()
        assertTrue(export.findViewById<TextView>(R.id.recoveryKeyText).text.isNotBlank())
        export.findViewById<CheckBox>(R.id.savedMRKCheckbox).isChecked = true
        export.findViewById<Button>(R.id.nextButton).performClick()

        idleUntil { shadowOf(registration).peekNextStartedActivity() != null }
        assertEquals(DashboardListActivity::class.java.name, shadowOf(registration).nextStartedActivity.component?.className)
        assertNotNull(server.state.accountByName("sam.lee@example.com"))
        assertTrue(App.appContext.sessionManager.isLoggedIn())
    }
}
