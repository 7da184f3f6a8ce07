/*
 * Sends breadcrumbs and error reports to Bugsnag through the BugReporter interface. The
 * constructor starts the Bugsnag client, which addBreadcrumb and report then use. The release
 * stage comes from the build variant, and breadcrumbs are capped at 50. isEnabled depends on the
 * network client's current SOCKS proxy.
 */
package com.selrofen.enterprise.bugreporting

import android.content.Context
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Configuration
import com.bugsnag.android.Event
import com.bugsnag.android.OnErrorCallback
import com.selrofen.bugreporter.BugReporter
import com.selrofen.bugreporter.Severity
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.networking.NetworkClient
import java.net.Proxy
import timber.log.Timber

class BugsnagBugReporter(context: Context, private val networkClient: NetworkClient, apiKey: String) : BugReporter {

    init {
            Timber.i("Initializing Bugsnag BugReporter")
            // Alpha is checked before beta, so a build flagged as both reports as
            // "EnterpriseAlpha".
            val releaseStage = when {
                BuildUtils.isAlphaVariant -> "EnterpriseAlpha"
                BuildUtils.isBetaVariant -> "EnterpriseBeta"
                else -> "Enterprise"
            }

            val bugsnagConfiguration = Configuration(apiKey)
            bugsnagConfiguration.releaseStage = releaseStage
            bugsnagConfiguration.maxBreadcrumbs = 50
            Bugsnag.start(context, bugsnagConfiguration)
    }

    /**
     * This is computed on every read, not stored, so isEnabled follows proxy changes made after
     * construction.
     */
    private val proxy: Proxy? get() = networkClient.proxy?.getSocksProxy()

    // Reporting is disabled while traffic goes through a SOCKS proxy
    override val isEnabled: Boolean
        get() = proxy == null

    override fun addBreadcrumb(crumb: String) {
        Bugsnag.leaveBreadcrumb(crumb)
    }

    override fun report(throwable: Throwable, severity: Severity) {
        val bugsnagSeverity = when (severity) {
            Severity.INFO -> com.bugsnag.android.Severity.INFO
            Severity.WARNING -> com.bugsnag.android.Severity.WARNING
            Severity.ERROR -> com.bugsnag.android.Severity.ERROR
            // FATAL also maps to ERROR, so fatal and error reports look the same in Bugsnag.
            Severity.FATAL -> com.bugsnag.android.Severity.ERROR
        }

        // The callback stamps the mapped severity on the event, and returning true keeps the event
        // so it is sent.
        Bugsnag.notify(throwable, object : OnErrorCallback {
            override fun onError(event: Event): Boolean {
                event.severity = bugsnagSeverity
                return true
            }
        })
    }
}
