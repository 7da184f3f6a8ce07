package com.selrofen.testing

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.IntentService
import android.app.ProgressDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.app.JobIntentService
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.enterprise.R
import com.selrofen.enterprise.chat.ConversationActivity
import com.selrofen.enterprise.registration.LoginFragment
import com.selrofen.enterprise.registration.RegistrationActivity
import com.selrofen.enterprise.registration.pro.PasswordSelectFragment
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.assertNull
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo

/*
 * What the job tests do with the main looper, the screens they open and the dialogs those show: the
 * app's work on other threads answers through the main looper, which Robolectric runs only when a
 * test idles it.
 */

/** Runs the main looper's work; with [ms], keeps running it (every 20 ms) that long, for work other threads hand it. */
fun idle(ms: Long = 0) {
    val deadline = System.currentTimeMillis() + ms
    shadowOf(Looper.getMainLooper()).idle()
    while (System.currentTimeMillis() < deadline) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/**
 * Idles the main looper between polls until [done] holds; fails with "timed out waiting for [what]" after
 * [seconds] (60). [done] is asked once a round (some act, e.g. tap until something happens); one that throws
 * (e.g. on a list still changing) counts as not yet, and what it threw last is the failure's cause.
 */
fun waitFor(what: String = "the condition", seconds: Int = 60, done: () -> Boolean) = poll(what, seconds, {}, done)

/**
 * As [waitFor], also running the services the app started meanwhile as a device does: an IntentService's
 * intent, or a JobIntentService's work handed over as a started service (JobIntentService's way before Android 8,
 * where a test has it so: the system's job scheduler does not run here).
 */
fun idleUntil(what: String = "the condition", seconds: Int = 60, done: () -> Boolean) = poll(what, seconds, ::runStartedService, done)

private fun poll(what: String, seconds: Int, each: () -> Unit, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        idle()
        each()
        val met = runCatching(done)
        if (met.getOrNull() == true) return
        if (System.currentTimeMillis() >= deadline) throw AssertionError("timed out waiting for $what", met.exceptionOrNull())
        Thread.sleep(50)
    }
}

/** The device's Wi-Fi network in [state] (connected or not), broadcast as the platform does when it changes. */
fun network(state: NetworkInfo.State) {
    val app = ApplicationProvider.getApplicationContext<Application>()
    shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
        if (state == NetworkInfo.State.CONNECTED) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, state))
    app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    idle()
}

/** Runs the next service the app started, if any, as the system would (Robolectric only records it). */
private fun runStartedService() {
    val app = ApplicationProvider.getApplicationContext<Application>()
    val started = shadowOf(app).nextStartedService ?: return
    val type = Class.forName(started.component!!.className)
    @Suppress("UNCHECKED_CAST", "DEPRECATION")
    if (IntentService::class.java.isAssignableFrom(type)) {
        Robolectric.buildIntentService(type as Class<IntentService>, started).create().handleIntent()
    } else if (JobIntentService::class.java.isAssignableFrom(type)) {
        val service = Robolectric.buildService(type as Class<JobIntentService>).create().get()
        type.getDeclaredMethod("onHandleWork", Intent::class.java).apply { isAccessible = true }.invoke(service, started)
    }
}

/**
 * The next screen of [type] that [from] started, skipping others, or null: a screen started more than a
 * second after the login also starts the authentication screen (the app's clock-tamper check compares the
 * wall clock with the boot clock, which stands still under Robolectric's paused looper).
 */
fun startedScreen(from: Activity, type: Class<out Activity>): Intent? =
    generateSequence { shadowOf(from).nextStartedActivity }.firstOrNull { it.component?.className == type.name }

/** As [startedScreen], waiting (as [idleUntil]) until [from] has started a screen of [type]. */
fun startedActivity(from: Activity, type: Class<out Activity>): Intent {
    var found: Intent? = null
    idleUntil("${type.simpleName} started") {
        found = found ?: startedScreen(from, type)
        found != null
    }
    return found!!
}

/** The shown dialog on top (the last shown still showing) that [matches]. */
fun shownDialog(matches: (Dialog) -> Boolean = { true }): Dialog? =
    ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && matches(it) }

/** The shown alert on top that [matches] (a progress dialog or an earlier alert may have been shown too). */
fun shownAlert(matches: (AlertDialog) -> Boolean = { true }): AlertDialog? =
    ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && matches(it) }

/** The shown alert telling [message]. */
fun shownAlert(message: String): AlertDialog? = shownAlert { alertText(it) == message }

/** The message [alert] (by default the shown alert on top) tells. */
fun alertText(alert: AlertDialog? = shownAlert()): String? =
    alert?.findViewById<TextView>(android.R.id.message)?.text?.toString()

/** The alert of the dialog fragment tagged [tag] on [activity], while it is showing. */
fun shownDialogFragment(activity: FragmentActivity, tag: String): AlertDialog? =
    (activity.supportFragmentManager.findFragmentByTag(tag) as? DialogFragment)?.dialog?.takeIf { it.isShowing } as? AlertDialog

/** The view of the fragment [F] [activity] shows, once it shows one (waiting as [idleUntil]). */
inline fun <reified F : Fragment> shownFragment(activity: FragmentActivity): View {
    val fragments = activity.supportFragmentManager
    idleUntil("${F::class.java.simpleName} shown") { fragments.fragments.any { it is F && it.view != null } }
    return fragments.fragments.filterIsInstance<F>().single().requireView()
}

/**
 * On registration's login screen, the administrator-provisioned [username] signs in with the [initial] password,
 * then chooses [password] on the screen that follows, no progress dialog over it.
 */
fun signInProvisioned(registration: RegistrationActivity, username: String, initial: String, password: String) {
    val login = shownFragment<LoginFragment>(registration)
    login.findViewById<EditText>(R.id.usernameInput).setText(username)
    login.findViewById<EditText>(R.id.passwordInput).setText(initial)
    login.findViewById<Button>(R.id.signInButton).performClick()
    val select = shownFragment<PasswordSelectFragment>(registration)
    assertNull("a progress dialog stands over the password choice", shownDialog { it is ProgressDialog })
    select.findViewById<EditText>(R.id.choosePasswordInput).setText(password)
    select.findViewById<EditText>(R.id.confirmPasswordInput).setText(password)
    select.findViewById<Button>(R.id.submitButton).performClick()
}

/** The texts of the text views shown in [view] and its children. */
fun shownTexts(view: View): List<String> = when {
    !view.isShown -> emptyList()
    view is TextView -> listOf(view.text.toString())
    view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
    else -> emptyList()
}

/** The conversation with [user], as the contact search opens it (ConversationActivity.startConvoCallback): its vGroupID. */
fun startConvo(user: SelrofenUserInterface): String {
    val vGroupID = AtomicReference<String>()
    ConversationActivity.startConvoCallback(ApplicationProvider.getApplicationContext(), user) { vGroupID.set(it) }
    waitFor("the conversation") { vGroupID.get() != null }
    return vGroupID.get()
}

/**
 * The screens a test opened, closed at its end as the user leaves them (last first): a live screen keeps
 * its EventBus listeners for later tests. [close] in the test's @After.
 */
class Screens {
    private val controllers = ArrayList<ActivityController<*>>()

    /** Opens [type] (created, started, resumed and shown) with [intent]. */
    fun <A : Activity> open(type: Class<A>, intent: Intent? = null): A =
        Robolectric.buildActivity(type, intent).setup().also { add(it) }.get()

    /** A screen the test built itself, to be closed with the others. */
    fun add(controller: ActivityController<*>) {
        controllers.add(controller)
    }

    fun close() {
        controllers.asReversed().filter { !it.get().isDestroyed }.forEach { runCatching { it.pause().stop().destroy() } }
        controllers.clear()
    }
}
