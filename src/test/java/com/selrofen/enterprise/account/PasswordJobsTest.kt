package com.selrofen.enterprise.account

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lanbetro.helpers.SharedPreferencesHelper
import com.lanbetro.util.LockoutUtil
import androidx.test.core.app.ApplicationProvider
import com.lanbetro.SelrofenCore
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.networking.requests.RegistrationService
import com.lanbetro.registration.RegistrationDetails
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.notifications.SelrofenFcmMessagingService
import com.selrofen.enterprise.registration.AuthenticationActivity
import com.selrofen.enterprise.registration.ChangePasswordActivity
import com.selrofen.testing.idleUntil
import com.selrofen.testing.alertText
import com.selrofen.testing.signAppPackage
import com.selrofen.testing.startWorkManager
import com.selrofen.registration.LoginDetails
import com.selrofen.server.SelrofenServer
import com.selrofen.testing.TestDevice
import java.util.concurrent.TimeUnit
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

/** Password jobs of an account registered with a password (the legacy registration the enterprise screens run). */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class PasswordJobsTest {

    private val server = SelrofenServer().start()
    private lateinit var app: App

    @Before
    fun setUp() {
        TestDevice.prepare()
        app = ApplicationProvider.getApplicationContext()
        Robolectric.setupService(SelrofenFcmMessagingService::class.java).onNewToken("push-token-alice")
        check(SelrofenCore.getDeviceConfig().loadNewConfiguration(app, server.configurationJson()))
        app.initializeApplication()
        // As RegistrationActivity registers and then logs in (registerLegacy, login with the password).
        val details = RegistrationDetails.Builder().setUsername("alice.martin").setPassword(PASSWORD)
            .setNewUser(true).useDebugTag(false).build()
        val registered = RegistrationService.registerUser(app, details, App.appContext.networkClient)
        check(registered.success) { "registration failed: ${registered.errorMessage}" }
        val login = App.appContext.loginManager.login(LoginDetails(password = PASSWORD, firstLogin = true))
            .timeout(60, TimeUnit.SECONDS).blockingGet()
        check(login.success) { "login failed: $login" }
        startWorkManager(app)
        signAppPackage(app)
    }

    @After
    fun tearDown() {
        TestDevice.signOut()
        server.shutdown()
    }

    @Test
    fun changedPasswordReachesServerAndLogsInAfterLogout() {
        val account = server.state.accountByName("alice.martin")!!
        val controller = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup()
        val screen = controller.get()
        screen.findViewById<EditText>(R.id.oldPasswordEditText).setText(PASSWORD)
        screen.findViewById<EditText>(R.id.newPasswordEditText).setText(NEW_PASSWORD)
        screen.findViewById<EditText>(R.id.passwordConfirmEditText).setText(NEW_PASSWORD)
        screen.findViewById<Button>(R.id.submitButton).performClick()
        idleUntil { screen.isFinishing }
        assertTrue(screen.isFinishing)
        assertTrue(account.passwordChangedAt > 0)
        controller.pause().stop().destroy()

        // Logged out (the app opens its login screen): the old password no longer opens this device's
        // keys, and the server's check the login screen then asks for refuses it; the new one logs
        // in to the dashboard.
        App.appContext.sessionManager.logout()
        shadowOf(app).clearNextStartedActivities()
        val intent = AuthenticationActivity.getLoginIntent(app, DashboardListActivity::class.java, null)
        val login = Robolectric.buildActivity(AuthenticationActivity::class.java, intent).setup().get()
        fun signIn(password: String) {
            login.findViewById<EditText>(R.id.passwordInput).setText(password)
            login.findViewById<Button>(R.id.signInButton).performClick()
        }
        signIn(PASSWORD)
        val refused = SelrofenAPICode(SelrofenAPICode.BAD_USERNAME_PASSWORD).toString(app)
        fun error() = login.findViewById<TextView>(R.id.errorText).text?.toString()
        idleUntil { error() == refused && account.failedPasswordAttempts.get() == 1 }
        assertEquals(refused, error())
        assertEquals(1, account.failedPasswordAttempts.get())
        assertFalse(App.appContext.sessionManager.isLoggedIn())
        signIn(NEW_PASSWORD)
        idleUntil { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals(DashboardListActivity::class.java.name, shadowOf(login).nextStartedActivity.component?.className)
        assertTrue(App.appContext.sessionManager.isLoggedIn())
    }

    @Test
    fun wrongPasswordsCountTowardLockoutAndShowAttemptsLeft() {
        // The administrator allows two failed logins on a device.
        SharedPreferencesHelper.getDefaultSharedPreferences(app).edit().putLong(LockoutUtil.PREF_FORCE_DEVICE_LOCKOUT, 2).commit()
        App.appContext.sessionManager.logout()
        val intent = AuthenticationActivity.getLoginIntent(app, DashboardListActivity::class.java, null)
        val screen = Robolectric.buildActivity(AuthenticationActivity::class.java, intent).setup().get()
        fun wrong() {
            screen.findViewById<EditText>(R.id.passwordInput).setText("Wrong-Horse-42")
            screen.findViewById<Button>(R.id.signInButton).performClick()
        }
        fun shown() = alertText()

        wrong()
        val oneLeft = app.resources.getQuantityString(R.plurals.dialog_message_lockout_attempts_left, 1, 1)
        idleUntil { shown() == oneLeft }
        assertEquals(oneLeft, shown())
        assertEquals(1L, LockoutUtil.getRemainingFailedAttempts(app))

        wrong()
        idleUntil { shown() == app.getString(R.string.error_account_locked) }
        assertTrue(LockoutUtil.isMaxFailedLoginAttemptsReached(app))
        assertEquals(app.getString(R.string.error_account_locked), shown())
    }

    private companion object {
        const val PASSWORD = "Correct-Horse-42"
        const val NEW_PASSWORD = "Newer-Horse-77"
    }
}
