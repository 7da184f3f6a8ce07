/*
 * Robolectric tests that drive an account registered with a password through its screens: changing
 * the password, failed logins counting toward lockout, the app lock on return from the background
 * (by password or by biometric prompt), and the network's password policy on the change-password
 * screen. Before each test, setUp loads the local SelrofenServer's configuration, registers, logs
 * in and starts work, so each test begins logged in. Each test sets text and clicks views, waits
 * with idleUntil for the asynchronous outcome, then asserts on the views, the session manager and
 * the server's account state. tearDown closes the screens collected in screens, signs the device
 * out and shuts the server, in that order.
 */
package com.selrofen.enterprise.account

import android.hardware.biometrics.BiometricManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import android.view.View
import com.lanbetro.config.SelrofenConfig
import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.preference.PreferenceManager
import com.selrofen.registration.LoginResult
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertNull
import org.robolectric.android.controller.ActivityController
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
import com.selrofen.testing.waitFor
import org.greenrobot.eventbus.EventBus
import com.selrofen.testing.alertText
import com.selrofen.testing.shownAlert
import com.selrofen.testing.signAppPackage
import com.selrofen.testing.keepElapsedClockWithWallClock
import com.selrofen.testing.startWorkManager
import com.selrofen.registration.LoginDetails
import com.selrofen.server.SelrofenServer
import com.selrofen.testing.Screens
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

    /**
     * Started as the instance is built, so it already runs when setUp reads its configuration
     * JSON; each test instance gets its own server, shut in tearDown.
     */
    private val server = SelrofenServer().start()
    /**
     * Collects the activity controllers a test opens or adds, so tearDown can close them even when
     * an assertion fails midway.
     */
    private val screens = Screens()
    private lateinit var app: App

    @Before
    fun setUp() {
        TestDevice.prepare()
        app = ApplicationProvider.getApplicationContext()
        Robolectric.setupService(SelrofenFcmMessagingService::class.java).onNewToken("push-token-alice")
        // check throws IllegalStateException when loading returns false, failing setUp before
        // registration or any test runs.
        check(SelrofenCore.getDeviceConfig().loadNewConfiguration(app, server.configurationJson()))
        app.initializeApplication()
        // As RegistrationActivity registers and then logs in (registerLegacy, login with the password).
        val details = RegistrationDetails.Builder().setUsername("alice.martin").setPassword(PASSWORD)
            .setNewUser(true).useDebugTag(false).build()
        // The registration call returns a result rather than throwing; the check turns a failure
        // into an error carrying the server's message.
        val registered = RegistrationService.registerUser(app, details, App.appContext.networkClient)
        check(registered.success) { "registration failed: ${registered.errorMessage}" }
        // timeout makes blockingGet throw after 60 seconds instead of blocking the test forever if
        // the login never answers.
        val login = App.appContext.loginManager.login(LoginDetails(password = PASSWORD, firstLogin = true))
            .timeout(60, TimeUnit.SECONDS).blockingGet()
        check(login.success) { "login failed: $login" }
        startWorkManager(app)
        signAppPackage(app)
    }

    @After
    fun tearDown() {
        screens.close()
        TestDevice.signOut()
        server.shutdown()
    }

    @Test
    fun changedPasswordReachesServerAndLogsInAfterLogout() {
        // The server-side record of the account registered in setUp; !! fails at once if the name
        // is missing. Its fields are read after the screens act, so the assertions rely on the
        // server updating this same object.
        val account = server.state.accountByName("alice.martin")!!
        // setup() takes the activity through create, start and resume; adding it to screens lets
        // tearDown close it if the test stops early.
        val controller = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().also { screens.add(it) }
        val screen = controller.get()
        screen.findViewById<EditText>(R.id.oldPasswordEditText).setText(PASSWORD)
        screen.findViewById<EditText>(R.id.newPasswordEditText).setText(NEW_PASSWORD)
        screen.findViewById<EditText>(R.id.passwordConfirmEditText).setText(NEW_PASSWORD)
        screen.findViewById<Button>(R.id.submitButton).performClick()
        // Finishing is the screen's sign that the change went through; passwordChangedAt above
        // zero then shows the server recorded it.
        idleUntil { screen.isFinishing }
        assertTrue(screen.isFinishing)
        assertTrue(account.passwordChangedAt > 0)
        // Closed by hand before logout, so this screen is no longer resumed when the login screen
        // opens.
        controller.pause().stop().destroy()

        // Logged out (the app opens its login screen): the old password no longer opens this device's
        // keys, and the server's check the login screen then asks for refuses it; the new one logs
        // in to the dashboard.
        App.appContext.sessionManager.logout()
        // Drops activities the application started so far, such as any from logout, so later
        // checks see only what the login screen starts.
        shadowOf(app).clearNextStartedActivities()
        val intent = AuthenticationActivity.getLoginIntent(app, DashboardListActivity::class.java, null)
        val login = screens.open(AuthenticationActivity::class.java, intent)
        // Types into the login screen's field and presses sign in; each call is one login attempt.
        fun signIn(password: String) {
            login.findViewById<EditText>(R.id.passwordInput).setText(password)
            login.findViewById<Button>(R.id.signInButton).performClick()
        }
        signIn(PASSWORD)
        // Another event posted on the bus while the screen waits for the server's answer is not
        // taken for that answer.
        waitFor("the login screen's wait for the answer") { EventBus.getDefault().hasSubscriberForEvent(String::class.java) }
        App.postEvent("unrelated")
        val refused = SelrofenAPICode(SelrofenAPICode.BAD_USERNAME_PASSWORD).toString(app)
        fun error() = login.findViewById<TextView>(R.id.errorText).text?.toString()
        // Waits for both the refusal text and exactly one failed attempt counted on the server, so
        // the old password was tried once and refused there.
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
        val screen = screens.open(AuthenticationActivity::class.java, intent)
        fun wrong() {
            screen.findViewById<EditText>(R.id.passwordInput).setText("Wrong-Horse-42")
            screen.findViewById<Button>(R.id.signInButton).performClick()
        }
        // The text of the alert dialog currently shown, where lockout messages appear.
        fun shown() = alertText()

        wrong()
        val oneLeft = app.resources.getQuantityString(R.plurals.dialog_message_lockout_attempts_left, 1, 1)
        idleUntil { shown() == oneLeft }
        assertEquals(oneLeft, shown())
        assertEquals(1L, LockoutUtil.getRemainingFailedAttempts(app))

        wrong()
        // Second failure: 2 − 2 = 0 left, so the locked-account message shows instead of an
        // attempts-left count.
        idleUntil { shown() == app.getString(R.string.error_account_locked) }
        assertTrue(LockoutUtil.isMaxFailedLoginAttemptsReached(app))
        assertEquals(app.getString(R.string.error_account_locked), shown())
    }

    @Test
    fun appLockAsksForThePasswordWhenTheAppComesBack() {
        val account = server.state.accountByName("alice.martin")!!
        // Built without setup so keepElapsedClockWithWallClock runs before the dashboard's first
        // resume; added to screens so tearDown closes it.
        val dashboard = Robolectric.buildActivity(DashboardListActivity::class.java).also { screens.add(it) }
        keepElapsedClockWithWallClock()
        val screen = dashboard.setup().get()
        // Drains every activity the dashboard started while setting up, so later startedOf calls
        // see only those started after returning from the background.
        while (shadowOf(screen).nextStartedActivity != null) continue

        // App lock off (as installed): back from the background, the dashboard stays and logs in again.
        val logins = CopyOnWriteArrayList<LoginResult>()
        // A thread-safe list, since the subscriber may add results while the test thread reads the
        // list inside idleUntil.
        val watching = App.appContext.loginManager.events().subscribe { logins.add(it) }
        toBackgroundAndBack(dashboard)
        idleUntil { logins.isNotEmpty() }
        // Disposed before app lock is turned on, so later logins do not land in this list.
        watching.dispose()
        assertTrue(logins.first().success)
        // startedOf returns null once the queue holds no AuthenticationActivity: with app lock
        // off, no unlock screen was started.
        assertNull(startedOf(screen, AuthenticationActivity::class.java))

        // App lock on, as the Privacy settings switch stores it: back from the background, the unlock screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.pref_key_authentication), true).commit()
        toBackgroundAndBack(dashboard)
        // The unlock screen is built from the exact intent the dashboard started; !! fails the
        // test if the dashboard started none.
        val unlockController = Robolectric.buildActivity(AuthenticationActivity::class.java,
            startedOf(screen, AuthenticationActivity::class.java)!!).setup().also { screens.add(it) }
        // The dashboard stops only after the unlock screen is up, the order Android uses when one
        // activity covers another.
        dashboard.pause().stop()
        val unlock = unlockController.get()
        // The sign-in button reading "unlock" shows the screen opened in its unlock mode rather
        // than as a login.
        assertEquals(app.getString(R.string.registration_button_unlock), unlock.findViewById<Button>(R.id.signInButton).text.toString())
        fun enter(password: String) {
            unlock.findViewById<EditText>(R.id.passwordInput).setText(password)
            unlock.findViewById<Button>(R.id.signInButton).performClick()
        }
        fun error() = unlock.findViewById<TextView>(R.id.errorText).text?.toString()

        // A wrong password is refused there (and by the server's check of it).
        enter("Wrong-Horse-42")
        val refused = SelrofenAPICode(SelrofenAPICode.BAD_USERNAME_PASSWORD).toString(app)
        idleUntil { error() == refused && account.failedPasswordAttempts.get() == 1 }
        assertEquals(refused, error())
        // A refused password keeps the unlock screen open and the session still needing
        // authentication.
        assertFalse(unlock.isFinishing)
        assertTrue(App.appContext.sessionManager.needsUserAuthentication())

        // The right one unlocks: the screen closes onto the dashboard, which does not ask again.
        enter(PASSWORD)
        idleUntil { unlock.isFinishing }
        assertTrue(unlock.isFinishing)
        assertFalse(App.appContext.sessionManager.needsUserAuthentication())
        // Subscribed before the dashboard returns, so the login it runs on resuming is caught.
        val relogins = CopyOnWriteArrayList<LoginResult>()
        val rewatching = App.appContext.loginManager.events().subscribe { relogins.add(it) }
        // Unlock pauses, the dashboard restarts and resumes, then unlock stops and is destroyed:
        // the lifecycle order of one activity finishing onto another.
        unlockController.pause()
        keepElapsedClockWithWallClock()
        dashboard.restart().resume()
        unlockController.stop().destroy()
        // After unlocking, the dashboard's return starts no new authentication screen.
        assertNull(startedOf(screen, AuthenticationActivity::class.java))
        idleUntil { relogins.isNotEmpty() }
        rewatching.dispose()
        assertTrue(relogins.first().success)
        dashboard.pause().stop().destroy()
    }

    @Test
    fun appLockWithBiometricsUnlocksFromThePrompt() {
        // App lock and its biometric unlock on (Privacy settings), on a device with an enrolled biometric.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.pref_key_authentication), true)
            .putBoolean(app.getString(R.string.pref_key_authentication_fingerprint), true).commit()
        // The shadowed BiometricManager reports that authentication is possible, so the unlock
        // screen can choose the biometric prompt.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val dashboard = Robolectric.buildActivity(DashboardListActivity::class.java).also { screens.add(it) }
        keepElapsedClockWithWallClock()
        val screen = dashboard.setup().get()
        while (shadowOf(screen).nextStartedActivity != null) continue

        // Back from the background, the unlock screen opens the system's biometric prompt.
        toBackgroundAndBack(dashboard)
        val unlockController = Robolectric.buildActivity(AuthenticationActivity::class.java,
            startedOf(screen, AuthenticationActivity::class.java)!!).setup().also { screens.add(it) }
        dashboard.pause().stop()
        val unlock = unlockController.get()
        // The prompt opens asynchronously after the unlock screen's setup, hence the wait.
        idleUntil { ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertTrue(ShadowBiometricPrompt.getCurrentPrompt() != null)
        assertTrue(App.appContext.sessionManager.needsUserAuthentication())

        // The user's finger is recognised: the unlock screen closes onto the dashboard.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idleUntil { unlock.isFinishing }
        assertTrue(unlock.isFinishing)
        assertFalse(App.appContext.sessionManager.needsUserAuthentication())
        unlockController.pause()
        keepElapsedClockWithWallClock()
        dashboard.restart().resume()
        unlockController.stop().destroy()
        assertNull(startedOf(screen, AuthenticationActivity::class.java))
        dashboard.pause().stop().destroy()
    }

    @Test
    fun networkPasswordPolicyRulesOnTheChangePasswordScreen() {
        // The administrator's password policy reaches the app with the next login.
        server.state.networkPermissions.apply {
            // The pattern requires two uppercase letters, a lowercase letter, a digit, a
            // non-alphanumeric character and at least ten characters, matching the counts set
            // below. "Correct-Horse-42" (C and H upper, 16 characters) passes; "Newer-horse-77"
            // has one uppercase letter and fails.
            addProperty(SelrofenConfig.KEY_passwordRegex, "^(?=(.*[A-Z]){2})(?=.*[a-z])(?=.*[0-9])(?=.*[^A-Za-z0-9]).{10,}$")
            addProperty(SelrofenConfig.KEY_passwordMinLength, 10)
            addProperty(SelrofenConfig.KEY_passwordUppercase, 2)
            addProperty(SelrofenConfig.KEY_passwordLowercase, 1)
            addProperty(SelrofenConfig.KEY_passwordNumbers, 1)
            addProperty(SelrofenConfig.KEY_passwordSymbols, 1)
        }
        // A plain login fetches the network permissions just set on the server; check fails the
        // test if it is refused.
        check(App.appContext.loginManager.login(LoginDetails()).timeout(60, TimeUnit.SECONDS).blockingGet().success)
        val controller = Robolectric.buildActivity(ChangePasswordActivity::class.java).setup().also { screens.add(it) }
        val screen = controller.get()
        val submit = screen.findViewById<Button>(R.id.submitButton)
        val requirements = screen.findViewById<TextView>(R.id.password_requirements)
        fun type(old: String, new: String, confirmation: String) {
            screen.findViewById<EditText>(R.id.oldPasswordEditText).setText(old)
            screen.findViewById<EditText>(R.id.newPasswordEditText).setText(new)
            screen.findViewById<EditText>(R.id.passwordConfirmEditText).setText(confirmation)
        }

        // Before typing, the policy is spelled out (a count above one in the plural).
        val rules = "At least 10 characters,\n  At least 2 uppercase letters,\n  At least 1 lowercase letter,\n" +
            "  At least 1 number,\n  At least 1 symbol."
        // The count 2 takes the plural "letters"; counts of 1 take the singular.
        assertEquals(rules, requirements.text.toString())
        assertEquals(View.VISIBLE, requirements.visibility)
        // Submit stays off until all three fields pass every check below.
        assertFalse(submit.isEnabled)
        // A new password one uppercase letter short of the policy.
        type(PASSWORD, "Newer-horse-77", "Newer-horse-77")
        assertFalse(submit.isEnabled)
        assertEquals(View.VISIBLE, requirements.visibility)
        // Within the policy, but the old password again.
        type(PASSWORD, PASSWORD, PASSWORD)
        assertFalse(submit.isEnabled)
        // Within the policy (its rules hidden), the confirmation differs.
        type(PASSWORD, NEW_PASSWORD, "Newer-Horse-78")
        assertEquals(View.GONE, requirements.visibility)
        assertFalse(submit.isEnabled)
        // No old password.
        type("", NEW_PASSWORD, NEW_PASSWORD)
        assertFalse(submit.isEnabled)
        // The only combination here that enables submit: old given, new within policy and
        // different, confirmation equal.
        type(PASSWORD, NEW_PASSWORD, NEW_PASSWORD)
        assertTrue(submit.isEnabled)

        // A policy whose pattern does not compile arrives while the screen is open: the screen says
        // so and takes no new password.
        server.state.networkPermissions.addProperty(SelrofenConfig.KEY_passwordRegex, "^([A-Z]")
        // A second login delivers the broken pattern while the change-password screen stays open.
        check(App.appContext.loginManager.login(LoginDetails()).timeout(60, TimeUnit.SECONDS).blockingGet().success)
        val regexError = app.getString(R.string.dialog_message_change_password_regex_error)
        fun alerted() = shownAlert(regexError) != null
        // Waits for both the error alert and submit turning off, as either may follow the other.
        idleUntil { alerted() && !submit.isEnabled }
        assertTrue(alerted())
        assertFalse(submit.isEnabled)
        controller.pause().stop().destroy()
    }

    /** The user leaves the app (its only screen stops) and opens it again. */
    private fun toBackgroundAndBack(screen: ActivityController<*>) {
        // Pause and stop, then restart and resume, as leaving and reopening the app; idling the
        // main looper runs the posted work, so started activities and logins are queued before the
        // caller checks.
        screen.pause().stop()
        keepElapsedClockWithWallClock()
        screen.restart().resume()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The next activity of [type] that [activity] started (others it started meanwhile are passed over). */
    private fun startedOf(activity: Activity, type: Class<out Activity>): Intent? {
        // Each nextStartedActivity call removes one intent from the queue, so non-matching ones
        // are dropped for good; an empty queue ends the loop with null.
        while (true) {
            val next = shadowOf(activity).nextStartedActivity ?: return null
            if (next.component?.className == type.name) return next
        }
    }

    private companion object {
        /**
         * Satisfies the policy of the last test, so it can be reused as a valid but unchanged
         * password there.
         */
        const val PASSWORD = "Correct-Horse-42"
        const val NEW_PASSWORD = "Newer-Horse-77"
    }
}
