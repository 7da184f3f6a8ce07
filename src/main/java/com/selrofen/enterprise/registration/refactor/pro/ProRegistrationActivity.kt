/*
 * Runs the Pro registration and sign-in flow in one activity by swapping fragments and dialogs in
 * a single container. Fragment and dialog callbacks land here and are passed to a presenter that
 * shares a view model with this activity. The presenter answers through the route and show
 * methods, which pick the next screen. Each fragment swap goes through setFragment; a swap that
 * Back must not undo first runs reset, which waits until the activity is started, pops to the
 * launch screen and removes everything else. The companion's intents choose a plain start,
 * forgot-password, or an invite-code or SSO deep link.
 */
package com.selrofen.enterprise.registration.refactor.pro

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProviders

import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.base.InvalidSessionActivity
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.registration.AtoVerifyFragment
import com.selrofen.enterprise.registration.refactor.RegistrationView
import com.selrofen.enterprise.registration.refactor.RegistrationViewModel
import com.selrofen.enterprise.registration.refactor.RegistrationViewModelProvider
import com.selrofen.enterprise.registration.refactor.ui.AccountAlreadyExistsDialog
import com.selrofen.enterprise.registration.refactor.ui.CheckEmailDialog
import com.selrofen.enterprise.registration.refactor.ui.EmailInputFragment
import com.selrofen.enterprise.registration.refactor.ui.PasswordCreationFragment
import com.selrofen.enterprise.registration.refactor.ui.PasswordInputFragment
import com.selrofen.enterprise.registration.refactor.ui.pro.ClaimFreeProNetworkDialog
import com.selrofen.enterprise.registration.refactor.ui.pro.Email2FAFragment
import com.selrofen.enterprise.registration.refactor.ui.pro.InviteCodeInputFragment
import com.selrofen.enterprise.registration.refactor.ui.pro.Phone2FAFragment
import com.selrofen.enterprise.registration.refactor.ui.pro.ProLaunchFragmentV2
import com.selrofen.enterprise.registration.refactor.ui.sso.CompanyIDInputFragment
import com.selrofen.enterprise.registration.refactor.ui.sso.ExportMasterKeyFragment
import com.selrofen.enterprise.registration.refactor.ui.sso.InputMasterKeyFragment
import com.selrofen.enterprise.registration.refactor.ui.sso.RegisterDeviceFragment
import com.selrofen.enterprise.registration.refactor.ui.sso.ScanMasterKeyFragment
import com.selrofen.enterprise.settings.Theme
import com.selrofen.enterprise.util.BrowserInfo
import com.selrofen.enterprise.util.BrowserInfoListAdapter
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ProgressAware
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil
import com.selrofen.networking.model.UserState

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

import kotlinx.android.synthetic.main.activity_pro_registration.*

import net.openid.appauth.browser.BrowserDescriptor
import net.openid.appauth.browser.BrowserSelector

import org.jetbrains.anko.startActivity

import timber.log.Timber

/**
 * Implements every screen callback of the registration flow, so each fragment or dialog can find
 * its host as its callback and hand user actions back here.
 */
class ProRegistrationActivity :
    InvalidSessionActivity(),
    RegistrationView,
    ProRegistrationView,
    ProLaunchFragmentV2.Callback,
    ClaimFreeProNetworkDialog.Callback,
    EmailInputFragment.Callback,
    CheckEmailDialog.Callback,
    PasswordInputFragment.Callback,
    CompanyIDInputFragment.Callback,
    InviteCodeInputFragment.Callback,
    Email2FAFragment.Callback,
    Phone2FAFragment.Callback,
    PasswordCreationFragment.Callback,
    ExportMasterKeyFragment.Callback,
    AccountAlreadyExistsDialog.Callback,
    RegisterDeviceFragment.RegistrationHelper,
    ScanMasterKeyFragment.Callback,
    InputMasterKeyFragment.Callback,
    AtoVerifyFragment.Callback {

  companion object {
    /**
     * Request code that marks the SSO browser round trip, so onActivityResult can send that result
     * to the presenter and pass any other code to the superclass.
     */
    private const val REQUEST_SSO_AUTH = 1000
    /**
     * Extra keys read back by onCreate, onNewIntent and processDeepLink; the factory methods below
     * and those readers must use the same strings.
     */
    private const val EXTRA_IS_FORGOT_PASSWORD = "forgotPassword"
    private const val EXTRA_FROM_PROVISION_DEEP_LINK = "fromProvisionDeepLink"
    private const val EXTRA_USERNAME = "username"
    private const val EXTRA_CODE = "code"
    private const val EXTRA_TRANSACTIONID = "transactionID"
    private const val EXTRA_COMPANYID = "ssoCompanyID"
    private const val EXTRA_SHOW_MRK = "ssoShowMRK"

    /**
     * Starts a fresh registration. The flags clear any existing task and make a running top
     * instance receive onNewIntent, but this intent carries no deep-link flag, so onNewIntent only
     * logs it and ignores it.
     */
    fun intentForRegistration(context: Context): Intent {
      return Intent(context, ProRegistrationActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_CLEAR_TASK
      }
    }

    /**
     * Builds an invite-code deep link. It has a username and code but no company ID, so
     * processDeepLink takes the invite-code branch.
     */
    fun intentForProDeepLink(
        context: Context,
        username: String,
        code: String
    ): Intent {
      return Intent(context, ProRegistrationActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TASK
        putExtra(EXTRA_FROM_PROVISION_DEEP_LINK, true)
        putExtra(EXTRA_USERNAME, username)
        putExtra(EXTRA_CODE, code)
      }
    }

    /**
     * Builds an SSO deep link. The company ID it adds makes processDeepLink take the SSO branch,
     * where the transaction ID and the recovery-key flag are stored in the view model.
     */
    fun intentForSSODeepLink(
        context: Context,
        username: String,
        transactionID: String,
        companyID: String,
        showMRK: Boolean
    ): Intent {
      return Intent(context, ProRegistrationActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TASK
        putExtra(EXTRA_FROM_PROVISION_DEEP_LINK, true)
        putExtra(EXTRA_USERNAME, username)
        putExtra(EXTRA_TRANSACTIONID, transactionID)
        putExtra(EXTRA_COMPANYID, companyID)
        putExtra(EXTRA_SHOW_MRK, showMRK)
      }
    }

    /**
     * Opens the flow straight into forgot-password; onCreate checks this flag before the deep-link
     * flag, so if both were set, forgot-password would win.
     */
    fun intentForForgotPassword(context: Context): Intent {
      return Intent(context, ProRegistrationActivity::class.java).apply {
        flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
            Intent.FLAG_ACTIVITY_NEW_TASK or
            Intent.FLAG_ACTIVITY_CLEAR_TASK
        putExtra(EXTRA_IS_FORGOT_PASSWORD, true)
      }
    }
  }

  /**
   * Rotation is left enabled only in the alpha build variant; the activity reads it when it calls
   * lockOrientation in onCreate.
   */
  override val enableRotation: Boolean = BuildUtils.isAlphaVariant

  /**
   * Created on first use with a factory built on the application context. Being a ViewModel, the
   * same instance survives configuration changes, so state such as currentUsername outlives a
   * rotation.
   */
  private val viewModel by lazy {
    ViewModelProviders.of(this, RegistrationViewModelProvider(App.appContext))
        .get(RegistrationViewModel::class.java)
  }

  /**
   * Built lazily with the same view model, so the presenter and this activity read and write one
   * shared registration state.
   */
  private val registrationPresenter by lazy {
    ProRegistrationPresenter(this, viewModel)
  }

  /**
   * Holds the subscriptions created by reset. Disposing them in onDestroy also sets
   * emitter.isDisposed, which ends reset's polling loop.
   */
  private val resetBag = CompositeDisposable()

  override fun onDestroy() {
    resetBag.dispose()
    super.onDestroy()
  }

  /**
   * Restores nothing by hand: on recreation savedInstanceState is non-null and the fragment
   * manager restores the screens, so the launch logic below runs only on first creation.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    lockOrientation()

    setContentView(R.layout.activity_pro_registration)
    setupAppLogo()

    SelrofenAnalytics.logEvent(getString(R.string.countly_registration_v2_registration_started))
    if (savedInstanceState == null) {
      Timber.i("Launching Pro registration")
      // "currentUsername" is not set by any factory in the companion, so here it is only non-empty
      // when some other caller put it on the intent.
      val cachedUsername = intent?.getStringExtra("currentUsername")
      val launchWithUsername = !cachedUsername.isNullOrEmpty() &&
          intent?.getBooleanExtra(EXTRA_IS_FORGOT_PASSWORD, false) != true &&
          intent?.getBooleanExtra(EXTRA_FROM_PROVISION_DEEP_LINK, false) != true
      // Passing false makes the launch screen the root: setFragment resets the stack first, so
      // Back can never step behind it.
      setFragment(
          if (launchWithUsername) ProLaunchFragmentV2.create(cachedUsername!!) else ProLaunchFragmentV2.create(),
          false
      )

      if (intent?.getBooleanExtra(EXTRA_IS_FORGOT_PASSWORD, false) == true) {
        Timber.i("Processing forgot password registration")
        if (!cachedUsername.isNullOrEmpty()) {
          viewModel.currentUsername = cachedUsername
        }
        onForgotPasswordClicked()
      } else if (intent?.getBooleanExtra(EXTRA_FROM_PROVISION_DEEP_LINK, false) == true) {
        Timber.i("Processing deep link data")
        // The non-null assertions hold here because the boolean extra was just read as true, so
        // the intent and its extras bundle exist.
        val extras = intent!!.extras!!
        processDeepLink(extras)
      }
    }
  }

  /**
   * Reached when a deep-link intent hits a running instance. The intent is not stored with
   * setIntent, so onCreate-style lookups through getIntent still see the first intent.
   */
  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    Timber.i("Received new intent")
    if (intent?.getBooleanExtra(EXTRA_FROM_PROVISION_DEEP_LINK, false) == true) {
      Timber.d("Processing deep link data: ${intent.extras}")
      // An empty bundle here makes processDeepLink return early, because its username is then
      // empty.
      val extras = intent.extras ?: Bundle()
      processDeepLink(extras)
    } else {
      Timber.e("Ignoring new intent: ${intent?.extras}")
    }
  }

  private fun processDeepLink(extras: Bundle) {
    val transactionID = extras.getString(EXTRA_TRANSACTIONID) ?: ""
    val username = extras.getString(EXTRA_USERNAME) ?: ""
    val code = extras.getString(EXTRA_CODE) ?: ""
    val companyID = extras.getString(EXTRA_COMPANYID) ?: ""
    val showMRK = extras.getBoolean(EXTRA_SHOW_MRK, true)

    if (username.isEmpty()) return

    viewModel.currentUsername = username

    if (companyID.isEmpty()) {
      setFragment(
          InviteCodeInputFragment.create(viewModel.currentUsername, code),
          false
      )
    } else {
      viewModel.transactionID = transactionID
      viewModel.canShowSSORecoveryKey = showMRK
      setFragment(
          CompanyIDInputFragment.create(viewModel.currentUsername, companyID),
          false
      )
    }
  }

  /**
   * Maps whatever theme is requested onto the registration theme of the same brightness, so the
   * screens always use a registration style and the light or dark choice still applies.
   */
  override fun setTheme(resid: Int) {
    if (Theme.fromThemeRes(resid).isLight) {
      super.setTheme(R.style.AppTheme_Registration_Light)
    } else {
      super.setTheme(R.style.AppTheme_Registration_Dark)
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    return when (item.itemId) {
      // The toolbar Up arrow follows the same rules as the system Back button.
      android.R.id.home -> {
        onBackPressed()
        true
      }
      else -> false
    }
  }

  override fun onActivityResult(
      requestCode: Int,
      resultCode: Int,
      data: Intent?
  ) {
    when (requestCode) {
      // The SSO result goes to the presenter whatever the result code is, and data may be null;
      // the presenter decides what a cancelled or failed login means.
      REQUEST_SSO_AUTH -> registrationPresenter.processSSOLoginResponse(data)
      else -> super.onActivityResult(requestCode, resultCode, data)
    }
  }

  /**
   * Back on the launch screen ends the activity instead of popping its back-stack entry, which
   * would leave an empty container. This check looks at the first fragment in the manager's list,
   * not the top one.
   */
  override fun onBackPressed() {
    if (supportFragmentManager.fragments.isNotEmpty() &&
        supportFragmentManager.fragments[0] is ProLaunchFragmentV2) {
      finish()
      return
    }

    // On the account-takeover screen in email mode, Back only returns that screen to its default
    // view and leaves the fragment in place.
    if (supportFragmentManager.fragments.isNotEmpty()) {
      supportFragmentManager.fragments.lastOrNull()?.let { f ->
        if (f is AtoVerifyFragment) {
          if (f.isVerifyByEmailMode()) {
            f.showDefaultUI()
            return
          }
        }
      }
    }

    super.onBackPressed()
  }

  /**
   * The presenter holds this view only between onStart and onStop, so presenter results that
   * arrive while the activity is stopped have no view to update.
   */
  override fun onStart() {
    super.onStart()
    registrationPresenter.attachView(this)
  }

  override fun onStop() {
    super.onStop()
    registrationPresenter.detachView()
  }

  /**
   * Runs on the UI thread because presenter callbacks may arrive from other threads. A top
   * fragment that draws its own progress, as a ProgressAware that is not a BaseFragment, shows it;
   * otherwise the activity shows its own dialog.
   */
  override fun showProgressDialog(message: String?) {
    runOnUiThread {
      if (supportFragmentManager.fragments.isNotEmpty()) {
        supportFragmentManager.fragments.lastOrNull()?.let { f ->
          if (f is ProgressAware && f !is BaseFragment) {
            f.showProgressDialog(message)
            // Leaves only the runOnUiThread lambda, so the activity-level dialog is skipped.
            return@runOnUiThread
          }
        }
      }

      super<InvalidSessionActivity>.showProgressDialog(message)
    }
  }

  /**
   * Sends the dismiss to the same place showProgressDialog chose, so a dialog shown by the top
   * fragment is also dismissed by it.
   */
  override fun dismissProgressDialog() {
    runOnUiThread {
      if (supportFragmentManager.fragments.isNotEmpty()) {
        supportFragmentManager.fragments.lastOrNull()?.let { f ->
          if (f is ProgressAware && f !is BaseFragment) {
            f.dismissProgressDialog()
            return@runOnUiThread
          }
        }
      }

      super<InvalidSessionActivity>.dismissProgressDialog()
    }
  }

  /**
   * Shows the message on the first fragment in the list. If there is no fragment, or the first one
   * is not a BaseFragment, the exception is caught and the message is dropped.
   */
  override fun showError(errorMessage: String) {
    try {
      (supportFragmentManager.fragments[0] as BaseFragment).showError(errorMessage)
    } catch (e: Exception) {
    }
  }

  /**
   * Clears the error through the same first-fragment lookup as showError, and is dropped the same
   * way if that fragment is missing or of another type.
   */
  override fun clearError() {
    try {
      (supportFragmentManager.fragments[0] as BaseFragment).clearError()
    } catch (e: Exception) {
    }
  }

  /**
   * On tablets the logo's bottom is tied to the top of the top guideline. On phones the logo gets
   * a top margin of 4% of the screen height, for example 2000 px gives 80 px.
   */
  private fun setupAppLogo() {
    if (isTablet()) {
      val set = ConstraintSet()
      set.clone(root)
      set.connect(appLogo.id, ConstraintSet.BOTTOM, guidelineTop.id, ConstraintSet.TOP)
      set.applyTo(root)
    } else {
      val screenHeight = resources.displayMetrics.heightPixels
      (appLogo.layoutParams as ConstraintLayout.LayoutParams).topMargin = (screenHeight * 0.04f).toInt()
    }
  }

  /**
   * Returns the flow to the bare launch screen, then runs onComplete on the main thread. Callers
   * that need a new root screen chain it through onComplete so it is added only after the clean-up
   * transaction is committed.
   */
  fun reset(onComplete: () -> Unit = {}) {
    Timber.i("Scheduling BackStack reset")
    // The subscription is held by this activity and disposed when it is destroyed.
    Single.just(true)
        .subscribeOn(Schedulers.io())
        .observeOn(Schedulers.io())
        .flatMap {
          // Blocks an io thread, not the main thread, while it waits, so the UI keeps running
          // until the lifecycle allows fragment transactions.
          return@flatMap Single.create<Boolean> { emitter ->
            Timber.d("Watching lifecycle state")
            // Fragment transactions committed before the activity is started can throw, so this
            // io-thread loop polls every 100 ms until the lifecycle reaches STARTED. It ends once
            // that state is reached or the subscription is disposed; an interrupted sleep ends it.
            while (!emitter.isDisposed &&
                !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
              try {
                Thread.sleep(100)
              } catch (e: InterruptedException) {
                return@create
              } catch (e: Exception) {
                SelrofenBugReporter.report(e)
              }
            }
            Timber.d("Finished watching lifecycle state")
            emitter.onSuccess(true)
          }
        }
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            {
              Timber.i("Resetting BackStack")
              // setFragment uses each fragment's simple class name as both its tag and its
              // back-stack name, which is why the launch screen's class name finds its back-stack
              // entry here.
              val last = ProLaunchFragmentV2::class.simpleName
              // Flag 0 pops every entry above the launch screen's entry and keeps that entry
              // itself.
              supportFragmentManager.popBackStack(last, 0)

              val transaction = supportFragmentManager.beginTransaction()
              // Removes every fragment that is not the launch screen. Dialog fragments are
              // dismissed on their own instead of being removed in the shared transaction.
              supportFragmentManager.fragments.forEach {
                if (it::class.simpleName != last) {
                  if (it is DialogFragment) {
                    it.dismiss()
                  } else {
                    transaction.remove(it)
                  }
                }
              }
              // commit is asynchronous, so onComplete is queued here before the removals take
              // effect. A transaction it starts is queued after this one and runs after it.
              transaction.commit()
              onComplete()
            },
            {
              SelrofenBugReporter.report(it)
            }).let { resetBag.add(it) }
  }

  /**
   * canStepBack = false makes the new screen the root by running reset first. The default keeps
   * the current screens so Back returns to them.
   */
  private fun setFragment(fragment: Fragment, canStepBack: Boolean = true) {
    Timber.i("Setting current fragment to ${fragment.javaClass}")

    // Uses the same class-name string as tag and back-stack name, which reset depends on to find
    // the launch screen.
    val replaceFragment = {
      supportFragmentManager.beginTransaction()
          .replace(R.id.container, fragment, fragment::class.simpleName)
          .addToBackStack(fragment::class.simpleName)
          .commit()
    }

    // Posting to the container defers the swap to a later main-loop pass, so it is not committed
    // while the caller is still inside a lifecycle method or another transaction.
    container.post {
      if (!canStepBack) {
        reset { replaceFragment() }
      } else {
        replaceFragment()
      }
    }
  }

  override fun resetRegistration() {
    reset()
  }

  /**
   * Stacked on the current screen, so Back returns from the SSO company screen to where sign-in
   * began.
   */
  override fun routeToSSOLoginFlow() {
    setFragment(
        CompanyIDInputFragment.create(viewModel.currentUsername, viewModel.ssoCompanyID),
        true
    )
  }

  @Suppress("NestedBlockDepth")
  override fun launchSSOAuthentication(authenticationIntent: Intent) {
    // Lists browsers without custom-tab support. With two or more the user picks one; with zero or
    // one the intent is started as it is.
    val availableBrowsers = BrowserSelector.getAllBrowsers(this).filter { !it.useCustomTab }
    if (availableBrowsers.size > 1) {
      Timber.i("Prompting user which browser to use for SSO login")
      // The progress dialog is hidden while the chooser is open and shown again once the chosen
      // browser has been launched.
      dismissProgressDialog()
      // Looks up the label and icon of each candidate browser by package name for the chooser
      // rows.
      val browserInfoList = availableBrowsers.map { dit: BrowserDescriptor ->
        val info = packageManager.getApplicationInfo(dit.packageName, 0)
        val title = packageManager.getApplicationLabel(info)
        val icon = packageManager.getApplicationIcon(dit.packageName)
        return@map BrowserInfo(title, icon, dit.packageName)
      }

      AlertDialog.Builder(this)
          .setTitle(getString(R.string.dialog_title_select_browser))
          .setAdapter(
              BrowserInfoListAdapter(this, browserInfoList)
          ) { di, i ->
            di.dismiss()
            Timber.i("Redirecting to authentication screen using $packageName")
            // The chosen package is set on the outer intent and on any nested "authIntent" extra,
            // so both open in the browser the user picked.
            val packageNameToUse = browserInfoList[i].packageName
            authenticationIntent.setPackage(packageNameToUse)
            authenticationIntent.getParcelableExtra<Intent>("authIntent")
                ?.setPackage(packageNameToUse)
            startActivityForResult(authenticationIntent, REQUEST_SSO_AUTH)
            showProgressDialog()
          }
          .show()
    } else {
      Timber.i("Redirecting to authentication screen")
      startActivityForResult(authenticationIntent, REQUEST_SSO_AUTH)
    }
  }

  /**
   * SSO mode makes the dialog's check call go to isSSOEmailVerified in checkIfEmailValidated.
   */
  override fun showSSOEmailConfirmationPopup() {
    CheckEmailDialog.create(CheckEmailDialog.Mode.SSO, viewModel.currentUsername).show(supportFragmentManager, null)
  }

  override fun routeToSaveRecoveryKeyFlow() {
    // Shown as a new root so Back cannot return to the steps that produced the recovery key.
    setFragment(ExportMasterKeyFragment.create(viewModel.masterRecoveryKey), false)
  }

  override fun routeToExistingSSOAccountFlow() {
    setFragment(RegisterDeviceFragment.create(), false)
  }

  override fun showInvalidAttemptsBeforeResetDialog(remainingAttempts: Int) {
    SelrofenEnterpriseUtil.showLockoutAttemptsLeftDialog(this, remainingAttempts)
  }

  override fun showInvalidAttemptsBeforeLockoutDialog(remainingAttempts: Int) {
    SelrofenEnterpriseUtil.showSuspendAttemptsLeftDialog(this, remainingAttempts)
  }

  override fun showMaxPasswordAttemptsReachedDialog() {
    SelrofenEnterpriseUtil.showAccountLockedDialog(this)
  }

  /**
   * The dashboard is started before this activity finishes, so the task is never left empty in
   * between.
   */
  override fun routeToOnboardingFlow() {
    startActivity<DashboardListActivity>()
    finish()
  }

  override fun routeToAtoVerification(deviceStrings: ArrayList<String>, password: String) {
    // With no devices there is nothing to verify and the call does nothing. With exactly one
    // device the screen is created in single-device mode.
    if (deviceStrings.isEmpty()) return
    setFragment(
        AtoVerifyFragment.create(viewModel.currentUsername, password, deviceStrings.size == 1)
    )
  }

  // region ProRegistrationView Implementation
  override fun routeToNewUserFlow() {
    setFragment(CompanyIDInputFragment.create(viewModel.currentUsername))
  }

  override fun routeToExistingUserFlow() {
    showAccountAlreadyExistsPopup()
  }

  /**
   * Offers a free network in a dialog; accepting it lands in onClaimFreeProNetworkClicked.
   */
  override fun routeToCreateNewNetworkFlow() {
    ClaimFreeProNetworkDialog.create().show(supportFragmentManager, null)
  }

  override fun routeToInviteCodeScreen() {
    setFragment(InviteCodeInputFragment.create(viewModel.currentUsername, viewModel.inviteCode))
  }

  /**
   * The 2FA and password-creation screens become the root, so Back cannot return to the steps
   * before them.
   */
  override fun routeToEmail2FAScreen() {
    setFragment(Email2FAFragment.create(viewModel.currentUsername), false)
  }

  override fun routeToPhone2FAScreen() {
    setFragment(Phone2FAFragment.create(viewModel.phoneNumber), false)
  }

  override fun routeToPasswordCreationScreen() {
    setFragment(PasswordCreationFragment.create(viewModel.currentUsername, viewModel.passwordRequirements), false)
  }
  // endregion

  // region RegistrationView Implementation
  override fun showAccountAlreadyExistsPopup() {
    AccountAlreadyExistsDialog.create().show(supportFragmentManager, null)
  }

  /**
   * FPN mode makes the dialog's check call go to isEmailVerified.
   */
  override fun showEmailConfirmationPopup() {
    CheckEmailDialog.create(CheckEmailDialog.Mode.FPN, viewModel.currentUsername).show(supportFragmentManager, null)
  }
  // endregion

  // region ProLaunchFragmentV2 Callback Implementation
  override fun onSignInClicked(email: String, sso: Boolean) {
    registrationPresenter.setIsCreateNewAccountFlow(false)
    registrationPresenter.checkAccount(email, sso)
  }
  // endregion

  // region EmailInputFragment Callback Implementation
  override fun onSubmitEmailClicked(email: String) {
    registrationPresenter.setIsCreateNewAccountFlow(false)
    // Forgot-password wins over network creation, and a plain account check is the fallback. For
    // example, with both flags true the email starts a password reset.
    when {
      viewModel.isForgotPassword ->
        registrationPresenter.provisionUserStartPasswordReset(email)
      viewModel.isCreatingNetwork ->
        registrationPresenter.createProNetwork(email)
      else ->
        registrationPresenter.checkAccount(email, false)
    }
  }
  // endregion

  // region ClaimFreeProNetworkDialog Callback Implementation
  override fun onClaimFreeProNetworkClicked(claimFreeProNetworkDialog: ClaimFreeProNetworkDialog) {
    // Creates the free network for the username already stored in the view model; the dialog
    // passes no email.
    registrationPresenter.setIsCreateNewAccountFlow(true)
    registrationPresenter.createProNetwork(viewModel.currentUsername)
  }
  // endregion

  // region CheckEmailDialog Callback Implementation
  override fun checkIfEmailValidated(mode: CheckEmailDialog.Mode) {
    // Mode tells which flow opened the dialog, so the matching verification check runs.
    when (mode) {
      CheckEmailDialog.Mode.FPN -> registrationPresenter.isEmailVerified()
      CheckEmailDialog.Mode.SSO -> registrationPresenter.isSSOEmailVerified()
    }
  }
  // endregion

  // region PasswordInputFragment Callback Implementation
  override fun onSubmitNewDevicePasswordClicked(password: String) {
    registrationPresenter.registerNewDeviceLegacy(password)
  }

  /**
   * The presenter's forgot-password flag is set before reset runs. The email screen is built and
   * stacked on the launch screen only after the reset has finished.
   */
  override fun onForgotPasswordClicked() {
    registrationPresenter.setIsForgotPasswordFlow(true)
    reset {
      val fragment = EmailInputFragment.create(
          EmailInputFragment.Mode.SIGN_IN,
          viewModel.currentUsername,
          viewModel.isForgotPassword,
          true
      )
      setFragment(fragment)
    }
  }
  // endregion

  // region CompanyIDInputFragment Callback Implementation
  override fun onSubmitCompanyIDClicked(companyID: String) {
    registrationPresenter.authenticateSSOUser(companyID)
  }
  // endregion

  // region InviteCodeInputFragment Callback Implementation
  override fun onUseInviteCodeClicked() {
    routeToInviteCodeScreen()
  }

  /**
   * Becomes the root screen with no prefilled code, unlike onUseInviteCodeClicked, which stacks
   * the screen and prefills the stored invite code.
   */
  override fun onEnterCodeManuallyClicked() {
    setFragment(InviteCodeInputFragment.create(viewModel.currentUsername), false)
  }

  override fun onSubmitInviteCodeClicked(inviteCode: String) {
    SelrofenAnalytics.logEvent(getString(R.string.countly_registration_v2_joining_network))
    registrationPresenter.provisionUserSubmitInviteCode(inviteCode)
  }

  override fun onGenerateNewInviteCodeClicked() {
    registrationPresenter.setIsCreateNewAccountFlow(true)
    registrationPresenter.createProNetwork(viewModel.currentUsername)
  }
  // endregion

  // region Email2FAFragment Callback Implementation
  override fun checkEmailConfirmationStatus(): Completable {
    return registrationPresenter.provisionUserCheckEmailConfirmation()
  }

  override fun onResendEmailConfirmationClicked() {
    // Resend repeats the call that sent the first email: a new password-reset start in
    // forgot-password mode, or the stored invite code again otherwise.
    if (viewModel.isForgotPassword) {
      Timber.d("Email Resend: ${viewModel.currentUsername}")
      registrationPresenter.provisionUserStartPasswordReset(viewModel.currentUsername)
    } else {
      registrationPresenter.provisionUserSubmitInviteCode(viewModel.inviteCode)
    }
  }
  // endregion

  // region Phone2FAFragment Callback Implementation
  override fun onSubmitPhoneConfirmationClicked(confirmationCode: String) {
    registrationPresenter.provisionUserSubmitPhoneConfirmation(confirmationCode)
  }

  /**
   * Sends a new code to the phone number stored in the view model, the same number the 2FA screen
   * was created with.
   */
  override fun onResendPhoneConfirmationClicked() {
    registrationPresenter.provisionUserSendPhoneConfirmation(viewModel.phoneNumber)
  }
  // endregion

  // region PasswordCreationFragment Callback Implementation
  override fun onSubmitNewUserPasswordClicked(password: String) {
    registrationPresenter.registerNewUserLegacy(password)
  }
  // endregion

  // region ExportMasterKeyFragment Callback Implementation
  override fun onExportRecoveryKeyContinueClicked() {
    // An SSO migration always logs in. Otherwise a NOT_REGISTERED user is registered and every
    // other user state logs in.
    if (viewModel.isSSOMigration) {
      registrationPresenter.login()
    } else if (viewModel.userState == UserState.NOT_REGISTERED) {
      registrationPresenter.registerNewUser()
    } else {
      registrationPresenter.login()
    }
  }
  // endregion

  // region AccountAlreadyExistsDialog Callback Implementation
  override fun onContinueToNewDeviceLoginClicked(accountAlreadyExistsDialog: AccountAlreadyExistsDialog) {
    // The dialog is closed 100 ms later, after the posted fragment swap has had a chance to run.
    setFragment(PasswordInputFragment.create(viewModel.currentUsername))
    container.postDelayed({ accountAlreadyExistsDialog.dismiss() }, 100)
  }
  // endregion

  // region RegisterDeviceFragment RegistrationHelper Implementation
  override fun beginListeningForNewDeviceData(
      onConnect: (alias: String) -> Unit,
      onSyncing: () -> Unit,
      onFinished: () -> Unit
  ) {
    registrationPresenter.beginListeningForNewDeviceData(onConnect, onSyncing, onFinished)
  }

  override fun stopListeningForNewDeviceData() {
    registrationPresenter.stopListeningForNewDeviceData()
  }
  // endregion

  // region InputMasterKeyFragment Callback Implementation
  override fun onUseRecoveryKeyClicked() {
    setFragment(InputMasterKeyFragment.create())
  }

  /**
   * Scanned and typed recovery keys go to the same presenter call.
   */
  override fun onRecoveryKeyScanned(recoveryKey: String) {
    registrationPresenter.processMasterRecoveryKey(recoveryKey)
  }
  // endregion

  override fun onScanRecoveryKeyClicked() {
    setFragment(ScanMasterKeyFragment.create())
  }

  /**
   * Account reset is decided by the presenter; its outcome comes back through resetRegistration or
   * other route methods.
   */
  override fun onResetAccountClicked() {
    registrationPresenter.resetAccount()
  }

  // region ScanMasterKeyFragment Callback Implementation
  override fun onSubmitMasterRecoveryKey(recoveryKey: String) {
    registrationPresenter.processMasterRecoveryKey(recoveryKey)
  }
  // endregion

  // region AtoVerifyFragment Callback Implementation
  override fun onSubmitVerificationCodeClicked(password: String, atoCode: String) {
    // Sends the password and the code entered on the account-takeover screen together to the
    // presenter.
    registrationPresenter.registerAtoDeviceLegacy(password, atoCode)
  }

  override fun onResendCodeClicked() {
    registrationPresenter.resendAtoCode()
  }

  override fun onVerifyUsingEmailClicked() {
    registrationPresenter.verifyUsingEmail()
  }
  /**
   * Switches the account-takeover screen into email mode only if it is on top; otherwise the call
   * does nothing. In that mode Back returns to the default view.
   */
  override fun showEmailAtoVerification() {
    if (supportFragmentManager.fragments.isNotEmpty()) {
      supportFragmentManager.fragments.lastOrNull()?.let { f ->
        if (f is AtoVerifyFragment) {
          f.showVerifyByEmailUI()
        }
      }
    }
  }
  // endregion
}
