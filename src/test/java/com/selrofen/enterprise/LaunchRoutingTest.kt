package com.selrofen.enterprise

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.selrofen.enterprise.dashboard.DashboardActivity
import com.selrofen.enterprise.notifications.SelrofenFcmMessagingService
import com.selrofen.enterprise.registration.AuthenticationActivity
import com.selrofen.enterprise.registration.RegistrationActivity
import com.selrofen.enterprise.registration.ent.EnterpriseRoutingFragment
import com.selrofen.testing.Screens
import com.selrofen.testing.TestDevice
import com.selrofen.testing.waitFor
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad

/**
 * The start: App and the launcher's routing, as a user opens the app from the home screen.
 */
@RunWith(RobolectricTestRunner::class)
// App.onCreate reads the key store and the Android ID: TestDevice gives both before the app is made.
@LazyApplication(LazyLoad.ON)
class LaunchRoutingTest {

    private val screens = Screens()

    @After
    fun closeScreens() {
        screens.close()
    }

    /** Opens the launcher and returns the screen it sends the user to. */
    private fun launch(): Intent {
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val launcher = screens.open(DashboardActivity::class.java, intent)
        waitFor("the launcher's next screen") { shadowOf(launcher).peekNextStartedActivity() != null }
        return shadowOf(launcher).nextStartedActivity
    }

    private fun texts(view: View): List<CharSequence> = when (view) {
        is TextView -> listOf(view.text)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun freshInstallOpensRegistration() {
        TestDevice.prepare()
        val next = launch()
        assertEquals(RegistrationActivity::class.java.name, next.component?.className)
        // The enterprise build's first registration screen: load the organisation's configuration.
        val registration = screens.open(RegistrationActivity::class.java, next)
        shadowOf(Looper.getMainLooper()).idle()
        val first = registration.supportFragmentManager.fragments.single()
        assertTrue(first is EnterpriseRoutingFragment)
        val loadConfig = first.requireView().findViewById<Button>(R.id.loadConfigButton)
        assertTrue(loadConfig.isShown)
        println("Registration's first screen shows: ${texts(first.requireView())}")
    }

    @Test
    fun storedAccountWithoutSessionOpensLogin() {
        TestDevice.prepare()
        ApplicationProvider.getApplicationContext<App>()
        // An installed account: its database on the device, and the push token Firebase handed the app.
        App.appContext.databaseAdapter.initializeDB("0123456789abcdef0123456789abcdef")
        Robolectric.setupService(SelrofenFcmMessagingService::class.java).onNewToken("push-token-1")
        val next = launch()
        assertEquals(AuthenticationActivity::class.java.name, next.component?.className)
    }
}
