package com.selrofen.enterprise.registration

import android.app.Application
import android.app.IntentService
import android.content.pm.Signature
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.lanbetro.selrofen.SelrofenFileCache
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.testing.SignedInApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/** Account jobs on the login screen (AuthenticationActivity). */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class LoginScreenTest {

    private lateinit var signedIn: SignedInApp

    @Before
    fun setUp() {
        signedIn = SignedInApp()
        signAppPackage(signedIn.app)
    }

    @After
    fun tearDown() = signedIn.close()

    @Test
    fun loggedOutAccountLogsInWithItsPassword() {
        val app = signedIn.app
        // The account's password (its storage keys sealed under it), then the user logs out.
        assertTrue(SelrofenFileCache.saveStorageKeys(app, SelrofenFileCache.exportAccountStorageKeys("correct horse 42")))
        App.appContext.sessionManager.logout()

        val intent = AuthenticationActivity.getLoginIntent(app, DashboardListActivity::class.java, null)
        val screen = Robolectric.buildActivity(AuthenticationActivity::class.java, intent).setup().get()
        val password = screen.findViewById<EditText>(R.id.passwordInput)
        val signIn = screen.findViewById<Button>(R.id.signInButton)
        val error = screen.findViewById<TextView>(R.id.errorText)

        // A wrong password: the error is shown and the screen stays.
        password.setText("wrong horse 42")
        signIn.performClick()
        idleUntil { error.text.isNotEmpty() }
        // The answer to the password check is shown.
        assertTrue(error.text.isNotEmpty())
        assertFalse(screen.isFinishing)
        assertNull(shadowOf(screen).peekNextStartedActivity())

        // The right one reaches the dashboard.
        password.setText("correct horse 42")
        signIn.performClick()
        idleUntil { shadowOf(screen).peekNextStartedActivity() != null }
        assertEquals(DashboardListActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        assertTrue(App.appContext.sessionManager.isLoggedIn())
        assertTrue(screen.isFinishing)
    }
}

/**
 * Every installed package is signed on a device; Robolectric installs the app's own without a
 * signature. The app is one of the browsers AppAuth lists (WebViewActivity), and it reads each
 * browser's signatures when a login or registration screen builds the SSO provider.
 */
internal fun signAppPackage(app: Application) {
    @Suppress("DEPRECATION")
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        .signatures = arrayOf(Signature(ByteArray(16) { it.toByte() }))
}

/** Idles the main looper, running the services the app starts as a device does, until [done]. */
internal fun idleUntil(done: () -> Boolean) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    val deadline = System.currentTimeMillis() + 60_000
    while (!done() && System.currentTimeMillis() < deadline) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).nextStartedService ?: continue
        val type = Class.forName(started.component!!.className)
        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        if (IntentService::class.java.isAssignableFrom(type)) {
            Robolectric.buildIntentService(type as Class<IntentService>, started).create().handleIntent()
        }
    }
}
