/*
 * Runs the launch sequence on a background thread: app initialization, a check that the database
 * exists, login, migrations, then loading the user and convo caches. Each step publishes a
 * LaunchState through a BehaviorSubject. An attached view receives these states on the main
 * thread, and a view that attaches late still gets the latest one. A run ends in either a redirect
 * intent or a failure flag. The last state is saved to and restored from a Bundle, so
 * startLoadingThread can skip work already finished.
 */
package com.selrofen.enterprise.dashboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import androidx.annotation.StringRes
import com.lanbetro.db.MigrationHelper
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenDBAdapter
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BasePresenter
import com.selrofen.enterprise.base.BaseView
import com.selrofen.enterprise.registration.AuthenticationActivity
import com.selrofen.enterprise.registration.RegistrationActivity
import com.selrofen.enterprise.registration.refactor.pro.ProRegistrationActivity
import com.selrofen.util.disposeBy
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.subjects.BehaviorSubject
import kotlinx.parcelize.Parcelize
import timber.log.Timber

class LaunchPresenter(private val context: Context, private val activityIntent: Intent?) : BasePresenter<LaunchPresenter.View>() {

    /**
     * Once assigned it is never cleared, so this presenter creates at most one loading thread,
     * even after that thread has ended.
     */
    lateinit var taskThread: Thread

    interface View : BaseView {
        fun updateState(state: LaunchState)
        fun finish()
    }

    /**
     * The worker thread calls onNext on this subject. New subscribers get the most recent state
     * first, then any later ones.
     */
    private val statePublisher = BehaviorSubject.create<LaunchState>()

    override fun attachView(view: View) {
        super.attachView(view)

        // States reach the view on the main thread. An error ends the stream and closes the
        // screen. The subscription is disposed with activeUIBag.
        statePublisher.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    this@LaunchPresenter.view?.updateState(it)
                }, {
                    Timber.e(it)
                    this@LaunchPresenter.view?.finish()
                })
                .disposeBy(activeUIBag)
    }

    fun onSaveInstance(bundle: Bundle) {
        Timber.d("Saving launch state instance")
        // Save the current state of the screen
        statePublisher.value?.let { bundle.putParcelable(BUNDLE_LAUNCH_STATE, it) }
    }

    fun onRestoreInstance(bundle: Bundle) {
        Timber.d("Restoring launch state instance")
        // Restore the previous state of the screen
        val state = bundle.getParcelable<LaunchState>(BUNDLE_LAUNCH_STATE) ?: LaunchState()
        statePublisher.onNext(state)
    }

    fun startLoadingThread(returnClass: Class<*>, returnBundle: Bundle) {
        //if we already finish loading everything
        if (statePublisher.hasValue() && (statePublisher.value!!.loadingFailed || statePublisher.value!!.redirectIntent != null)) {
            Timber.i("Avoiding creating a new task thread. Already finish loading everything.")
            return
        }
        if (this::taskThread.isInitialized) {
            Timber.i("Avoiding creating a new task thread. Already have one running.")
            return
        }
        taskThread = Thread(Runnable {
            Timber.i("Initializing app")
            try {
                val app = (context.applicationContext as App)
                if (!app.isInitialized) {
                    emitLoadingText(R.string.launch_status_app)
                    app.initializeApplication()
                }
                // Ensure registration is done
                if (!SelrofenDBAdapter.doesDBExist(context)) {
                    // if there's an issue with registration, let's do our best to get the user back to the pro flow.
                    if (returnClass in listOf(ProRegistrationActivity::class.java, RegistrationActivity::class.java)) {
                        Timber.i("Routing back to in progress registration flow")
                        routeIntoApp(returnClass, returnBundle)
                    } else {
                        Timber.i("Database does not exist, launching registration")
                        val intent = RegistrationActivity.getIntent(context)
                        // Extras from the intent that started this screen are carried into the
                        // registration intent.
                        activityIntent?.extras?.let {
                            intent.putExtras(it)
                        }
                        emitRedirectApp(intent)
                    }
                    // Every later step needs the database, so the thread stops here after choosing
                    // a redirect.
                    return@Runnable
                }
                val sessionManager = App.getAppContext().sessionManager
                // Ensure login is done
                emitLoadingText(R.string.launch_status_logging_in)
                // A cached session is restored only when the user is not already logged in. The
                // check below then decides whether login succeeded.
                if (!sessionManager.isLoggedIn() && sessionManager.isSessionCached()) {
                    Timber.i("Attempting to log in")
                    // TODO handle failure and ask user for password
                    sessionManager.restoreCachedSession()
                }
                if (!sessionManager.isLoggedIn()) {
                    Timber.i("Unable to log in, launching auth screen")
                    val intent = AuthenticationActivity.getLoginIntent(context, DashboardListActivity::class.java, activityIntent?.extras)
                    emitRedirectApp(intent)
                    return@Runnable
                }
                // Ensure migrations have been performed
                Timber.i("Checking for migrations")
                if (MigrationHelper.needsMigration(context)) {
                    emitLoadingText(R.string.launch_status_migrations)
                    Timber.i("Running migrations")
                    MigrationHelper.performMigrations(context)
                }
                // Ensure the user DB is set up
                Timber.i("Loading user cache")
                emitLoadingText(R.string.launch_status_users)
                SelrofenUser.getUserCacheList(true)
                // Ensure the convo pointer is synced with db
                Timber.i("Loading convo cache")
                emitLoadingText(R.string.launch_status_convos)
                if (!ConvoRepository.isInitialized()) {
                    // blockingAwait holds this worker thread until the refresh completes. If the
                    // refresh fails, its error is thrown into the catch below.
                    App.getAppContext().convoRepository.refreshFromDatabase().blockingAwait()
                }
                // Pick where we should redirect to
                // Theoretically if something happens in the background that causes this to be called again, its OK since we have main thread sequential ordering of state updates
                Timber.i("Routing to app")
                routeIntoApp(returnClass, returnBundle)
            } catch (e: Exception) {
                SelrofenBugReporter.report(e)
                Timber.e(e)
                emitLoadingFailed()
            }
        })
        taskThread.start()
    }

    private fun routeIntoApp(clazz: Class<*>, extras: Bundle) {
        val intent = Intent(context, clazz)
        intent.putExtras(extras)
        emitRedirectApp(intent)
    }

    private fun emitLoadingText(@StringRes loadingRes: Int) {
        // Each progress update is a new state with default flags, so loadingFailed is false and
        // redirectIntent is null.
        val newState = LaunchState(loadingText = context.getString(loadingRes))
        statePublisher.onNext(newState)
    }

    private fun emitLoadingFailed() {
        val newState = LaunchState(loadingText = context.getString(R.string.launch_status_error), loadingFailed = true)
        statePublisher.onNext(newState)
    }

    private fun emitRedirectApp(intent: Intent) {
        // The previous loading text is kept so the screen text stays put during the redirect. If
        // nothing was emitted yet, it is empty.
        val newState = LaunchState(loadingText = statePublisher.value?.loadingText ?: "", redirectIntent = intent)
        statePublisher.onNext(newState)
    }

    @Parcelize
    data class LaunchState(val loadingText: String = "", val loadingFailed: Boolean = false, val redirectIntent: Intent? = null) : Parcelable {}

    companion object {
        private const val BUNDLE_LAUNCH_STATE = "bundle_launch_state"
    }
}
