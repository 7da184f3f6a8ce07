package com.selrofen.enterprise.account

import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.gson.JsonObject
import com.lanbetro.helpers.SharedPreferencesHelper
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.networking.model.AtoUpdateRequest
import com.selrofen.registration.LoginDetails
import com.selrofen.registration.LoginManager
import com.selrofen.server.ServerState
import com.selrofen.testing.SignedInApp
import com.selrofen.testing.SignedInTest
import com.selrofen.testing.idle
import com.selrofen.testing.idleUntil
import com.selrofen.testing.shownAlert
import com.selrofen.testing.shownDialogFragment
import com.selrofen.testing.startWorkManager
import java.util.concurrent.TimeUnit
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

/** What the login tells the dashboard to show and the account-takeover prompt. */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyLoad.ON)
class LoginDialogsTest : SignedInTest({ SignedInApp().also { startWorkManager(it.app) } }) {

    @Test
    fun newDeviceOfTheAccountIsNoticedAfterTheNextLogin() {
        val app = signedIn.app
        val prefs = SharedPreferencesHelper.getDefaultSharedPreferences(app)
        // The first login finds no other device of the account.
        assertFalse(prefs.getBoolean(LoginManager.PREF_NEW_DEVICE_ADDED, true))

        // The user adds the account to a second device; the app logs in again (as after an unlock).
        val account = signedIn.server.state.accountByName(signedIn.username)!!
        signedIn.server.state.addDevice(ServerState.DeviceRecord(account, "0badc0de0badc0de", "second-device", 1, "Android", JsonObject()))
        assertTrue(App.appContext.loginManager.login(LoginDetails()).timeout(60, TimeUnit.SECONDS).blockingGet().success)

        // The dashboard's one-time call-state permission prompt (Android 12 on) was answered on an
        // earlier visit; it would take the place of the notice (one alert at a time).
        prefs.edit().putBoolean(DashboardListActivity.PREF_SHOWED_CALL_STATE_PERMISSION_DIALOG, true).commit()
        screens.open(DashboardListActivity::class.java)
        val notice = app.getString(R.string.device_management_device_has_been_added)
        idleUntil { shownAlert(notice) != null }
        // Not to be cancelled: the back key leaves it showing.
        shownAlert(notice)!!.onBackPressed()
        assertNotNull(shownAlert(notice))
        shownAlert(notice)!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.getBoolean(LoginManager.PREF_NEW_DEVICE_ADDED, true))
    }

    /** The server's message, kept by the login, on the dashboard: cancelled, it shows again on the next visit; confirmed, it is gone. */
    @Test
    fun serverMessageStaysUntilConfirmed() {
        val prefs = SharedPreferencesHelper.getDefaultSharedPreferences(signedIn.app)
        // As the login keeps it from the server's answer; the call-state prompt answered before (as above).
        prefs.edit().putString(LoginManager.PREF_SERVER_MESSAGE, "Maintenance tonight")
            .putBoolean(DashboardListActivity.PREF_SHOWED_CALL_STATE_PERMISSION_DIALOG, true).commit()
        fun visit(): AlertDialog {
            screens.open(DashboardListActivity::class.java)
            idleUntil { shownAlert("Maintenance tonight") != null }
            return shownAlert("Maintenance tonight")!!
        }
        visit().onBackPressed()
        idle()
        assertEquals(null, shownAlert("Maintenance tonight"))
        assertEquals("Maintenance tonight", prefs.getString(LoginManager.PREF_SERVER_MESSAGE, null))
        visit().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(null, prefs.getString(LoginManager.PREF_SERVER_MESSAGE, null))
    }

    @Test
    fun takeoverPromptShowsTheCodeOrDeniesTheNewDevice() {
        val server = signedIn.server
        val account = server.state.accountByName(signedIn.username)!!
        val appID = SelrofenSession.getActiveSession()!!.appID
        val dashboard = screens.open(DashboardListActivity::class.java)
        idleUntil { server.switchboard.isConnected(appID) }
        fun dialog(tag: String) = shownDialogFragment(dashboard, tag)
        // A new device of the account asks to be verified, as its registration asks the server.
        fun newDeviceAsks() = App.appContext.networkClient.selrofenRestAPI
            .atoUpdate(AtoUpdateRequest(account.usernameHash, "", "new-device", 1, 0, 0)).blockingGet()

        // "Get code": the code the server made is shown, for the user to type on the new device.
        newDeviceAsks()
        idleUntil { dialog("AtoPromptDialogFragment") != null }
        dialog("AtoPromptDialogFragment")!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        fun shownCode() = dialog("AtoCodeDialogFragment")?.findViewById<TextView>(R.id.ato_code)?.text?.toString()
        idleUntil { shownCode() != null && shownCode() == account.atoCode }
        assertNotNull(account.atoCode)
        assertEquals(account.atoCode, shownCode())
        dialog("AtoCodeDialogFragment")!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { dashboard.supportFragmentManager.findFragmentByTag("AtoCodeDialogFragment") == null }

        // "Deny": the server drops the verification, and the app offers a password change.
        newDeviceAsks()
        idleUntil { dialog("AtoPromptDialogFragment") != null }
        dialog("AtoPromptDialogFragment")!!.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { account.atoDenied && account.atoCode == null && dialog("AtoDenyDialogFragment") != null }
        assertTrue(account.atoDenied)
        assertEquals(null, account.atoCode)
        assertNotNull(dialog("AtoDenyDialogFragment"))
    }
}
