/*
 * Hosts the registration screens in one container and switches between them by replacing
 * fragments. Each fragment is tagged and back-stack-named by its class's simple name. Route
 * methods build the next fragment and hand it to setFragment. Launch and contact-finder screens
 * are committed without a back-stack entry, so they act as roots. reset and routeToLogin clear the
 * back stack first, and the build type decides which launch screen becomes the root.
 */
package com.selrofen.enterprise.registration.router

import androidx.fragment.app.Fragment
import com.lanbetro.SelrofenCore
import com.lanbetro.registration.ProvisionUserDetails
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.InvalidSessionActivity
import com.selrofen.enterprise.registration.AgreeAndContinueFragment
import com.selrofen.enterprise.registration.LoginFragment
import com.selrofen.enterprise.registration.dialog.ForgotPasswordConfirmationDialog
import com.selrofen.enterprise.registration.ent.EnterpriseConfigFragment
import com.selrofen.enterprise.registration.ent.EnterpriseDeepLinkConfigFragment
import com.selrofen.enterprise.registration.ent.EnterpriseRoutingFragment
import com.selrofen.enterprise.registration.me.MessengerRegistrationFragment
import com.selrofen.enterprise.registration.me.MessengerRoutingFragment
import com.selrofen.enterprise.registration.onboarding.ContactFinderFragment
import com.selrofen.enterprise.registration.pro.PasswordSelectFragment
import com.selrofen.enterprise.registration.refactor.ui.sso.ExportMasterKeyFragment
import com.selrofen.enterprise.registration.refactor.ui.sso.InputMasterKeyFragment
import com.selrofen.enterprise.registration.refactor.ui.sso.RegisterDeviceFragment
import com.selrofen.enterprise.registration.refactor.ui.sso.ScanMasterKeyFragment
import com.selrofen.enterprise.registration.sso.SSOLoginFragment
import com.selrofen.enterprise.settings.Theme
import com.selrofen.enterprise.util.BuildUtils

abstract class RegistrationRoutingActivity : InvalidSessionActivity(), RegistrationRouter {


    /**
     * Empties the back stack, then shows the launch screen for the build type; a build that is
     * neither messenger nor enterprise is only cleared.
     */
    override fun reset() {
        clearBackStack()
        if (BuildUtils.isMessengerBuild()) {
            routeToMessengerLaunch()
        } else if (BuildUtils.isEnterpriseBuild()) {
            routeToEnterpriseLaunch()
        }
    }


    override fun routeToMessengerLaunch() {
        setFragment(MessengerRoutingFragment(), false)
    }

    override fun routeToMessengerRegistration() {
        setFragment(MessengerRegistrationFragment())
    }

    override fun routeToAgreeAndContinue(useSSO: Boolean) {
        setFragment(AgreeAndContinueFragment.newInstance(useSSO))
    }

    override fun routeToPasswordValidation(details: ProvisionUserDetails) {
        // Pops the top entry first, so the password screen takes the previous screen's place on
        // the back stack instead of stacking above it.
        popBackStack()
        setFragment(PasswordSelectFragment.newInstance())
    }

    override fun routeToEnterpriseLaunch() {
        setFragment(EnterpriseRoutingFragment.newInstance(), false)
    }

    override fun routeToEnterpriseLoadConfig(fileName: String, config: ByteArray) {
        (supportFragmentManager.findFragmentByTag(EnterpriseConfigFragment::class.simpleName) as? EnterpriseConfigFragment)?.let {
            it.loadNewConfig(fileName, config)
        } ?: setFragment(EnterpriseConfigFragment.newInstance(fileName, config))
    }

    override fun routeToEnterpriseLoadDLC(
        host: String,
        token: String,
        certs: Array<String>,
        path: String
    ) {
        (supportFragmentManager.findFragmentByTag(EnterpriseDeepLinkConfigFragment::class.simpleName) as? EnterpriseDeepLinkConfigFragment)?.let {
            it.loadNewDLC(host, token, certs, path)
        } ?: setFragment(
            EnterpriseDeepLinkConfigFragment.newInstance(
                host,
                token,
                certs,
                path
            )
        )
    }


    override fun routeToScanRecoveryKey() {
        setFragment(ScanMasterKeyFragment.create())
    }

    override fun routeToExportMasterKey(recoveryKey: String) {
        setFragment(ExportMasterKeyFragment.create(recoveryKey))
    }

    override fun routeToImportMasterKeyCode() {
        setFragment(InputMasterKeyFragment.create())
    }

    override fun routeToAddNewDeviceExplanation(transactionID: String, username: String) {
        setFragment(RegisterDeviceFragment.create())
    }

    override fun routeToLogin(useSSO: Boolean) {
        val fm = supportFragmentManager
        // Looks only at the first fragment in the manager's list; when it already is the requested
        // login screen, the back stack is left alone.
        val alreadyAtDestination = if (!useSSO) {
            fm.fragments[0] is LoginFragment
        } else {
            fm.fragments[0] is SSOLoginFragment
        }
        if (!alreadyAtDestination) {
            // Enterprise builds just empty the back stack; other builds also rebuild the launch
            // screen through reset, so it lies beneath the login screen.
            if (BuildUtils.isEnterpriseBuild()) {
                clearBackStack()
            } else {
                resetBackStack()
            }
        }

        if (useSSO) {
            routeToSSOLogin()
        } else {
            // The login screen gets a back-stack entry only when no device config exists;
            // otherwise it is committed as a root.
            setFragment(LoginFragment.newInstance(), !SelrofenCore.getDeviceConfig().exists())
        }
    }

    override fun routeToSSOLogin() {
        setFragment(SSOLoginFragment(), !SelrofenCore.getDeviceConfig().exists())
    }

    override fun routeToAccountResetConfirmation() {
        ForgotPasswordConfirmationDialog.newInstance()
            .show(
                supportFragmentManager,
                ForgotPasswordConfirmationDialog::class.simpleName
            )
    }

    override fun routeToContactFinder() {
        clearBackStack()
        setFragment(ContactFinderFragment.newInstance(), false)
    }

    /**
     * The tag set here is the one the config and deep-link routes look up with findFragmentByTag
     * to reuse an existing fragment.
     */
    private fun setFragment(fragment: Fragment, addToBackStack: Boolean = true) {
        val transaction = supportFragmentManager.beginTransaction()
            .replace(R.id.registrationContentContainer, fragment, fragment::class.simpleName)
        if (addToBackStack) {
            transaction.addToBackStack(fragment::class.simpleName)
        }
        transaction.commit()
    }

    override fun setTheme(resId: Int) {
        // Enterprise builds always get the light registration theme; other builds choose light or
        // dark from the requested theme resource.
        super.setTheme(
            if (BuildUtils.isEnterpriseBuild() || Theme.fromThemeRes(
                    resId
                ).isLight()
            ) R.style.AppTheme_Registration_Light
            else R.style.AppTheme_Registration_Dark
        )
    }

    private fun popBackStack() {
        supportFragmentManager.popBackStackImmediate()
    }

    private fun clearBackStack() {
        // Pops synchronously one entry at a time and stops early if a pop reports that nothing was
        // removed.
        while (supportFragmentManager.backStackEntryCount > 0) {
            if (!supportFragmentManager.popBackStackImmediate()) {
                break
            }
        }
    }

    private fun resetBackStack() {
        clearBackStack()
        reset()
    }
}
