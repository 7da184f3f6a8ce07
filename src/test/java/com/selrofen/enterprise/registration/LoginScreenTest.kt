package com.selrofen.enterprise.registration

import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.lanbetro.selrofen.SelrofenFileCache
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.testing.SignedInApp
import com.selrofen.testing.SignedInTest
import com.selrofen.testing.idleUntil
import com.selrofen.testing.signAppPackage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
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
class LoginScreenTest : SignedInTest({ SignedInApp().also { signAppPackage(it.app) } }) {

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
