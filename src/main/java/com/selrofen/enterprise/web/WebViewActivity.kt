package com.selrofen.enterprise.web

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.selrofen.enterprise.R
import timber.log.Timber

/**
 * The app's own browser for the SSO sign-in, used when no other browser can complete it. It shows
 * the identity provider's pages of the allowed domains. A page of one of the redirect URIs ends
 * the sign-in: it is handed back to the app (AppAuth's redirect receiver). External app redirect
 * URIs (e.g. an authenticator app) are opened by the app that handles them.
 */
class WebViewActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_EXTERNAL_REDIRECT_URIS = "webViewExternalRedirectUris"
        private const val EXTRA_DOMAINS = "webViewDomains"
        private const val EXTRA_REDIRECT_URIS = "webViewRedirectUris"

        /**
         * Points the browser intent that AppAuth built for the authorization request at this
         * activity, with the places it may go to.
         *
         * @param intent The browser intent (ACTION_VIEW of the authorization URL).
         * @param externalAppRedirectUris URI prefixes opened outside, by the app that handles them.
         * @param domains Hosts whose pages are shown here (sub domains included).
         * @param redirectUris URI prefixes that end the sign-in and go back to the app.
         */
        @JvmStatic
        fun configure(
            context: Context,
            intent: Intent,
            externalAppRedirectUris: List<String>,
            domains: List<String>,
            redirectUris: List<String>
        ) {
            intent.setClass(context, WebViewActivity::class.java)
            intent.putStringArrayListExtra(EXTRA_EXTERNAL_REDIRECT_URIS, ArrayList(externalAppRedirectUris))
            intent.putStringArrayListExtra(EXTRA_DOMAINS, ArrayList(domains))
            intent.putStringArrayListExtra(EXTRA_REDIRECT_URIS, ArrayList(redirectUris))
        }
    }

    private lateinit var webView: WebView

    private val externalAppRedirectUris: List<String> by lazy {
        intent.getStringArrayListExtra(EXTRA_EXTERNAL_REDIRECT_URIS) ?: emptyList<String>()
    }
    private val domains: List<String> by lazy {
        intent.getStringArrayListExtra(EXTRA_DOMAINS) ?: emptyList<String>()
    }
    private val redirectUris: List<String> by lazy {
        intent.getStringArrayListExtra(EXTRA_REDIRECT_URIS) ?: emptyList<String>()
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.web_view_title_sign_in)

        webView = WebView(this)
        setContentView(webView)

        // Identity provider sign-in pages need scripts and storage.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                handleNavigation(request.url)
        }

        val url = intent.data
        if (url == null) {
            Timber.e("No URL to open")
            finish()
            return
        }

        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
        } else if (!handleNavigation(url)) {
            webView.loadUrl(url.toString())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        webView.saveState(outState)
    }

    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }

    /**
     * @return true when the page is not shown here (handed on or blocked)
     */
    private fun handleNavigation(uri: Uri): Boolean {
        val url = uri.toString()
        return when {
            redirectUris.any { url.startsWith(it) } -> {
                Timber.i("Sign-in redirect reached, returning to the app")
                // Goes to the activity of this app that receives the redirect.
                startActivity(Intent(Intent.ACTION_VIEW, uri).setPackage(packageName))
                finish()
                true
            }
            externalAppRedirectUris.any { url.startsWith(it) } -> {
                Timber.i("Opening external app for ${uri.scheme}")
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    Timber.e(e)
                }
                true
            }
            uri.scheme != "http" && uri.scheme != "https" -> {
                // Other schemes belong to apps, as in any browser. When it is this app (its
                // redirect receiver), the sign-in is over.
                val intent = Intent(Intent.ACTION_VIEW, uri)
                val handler = intent.resolveActivity(packageManager)
                if (handler == null) {
                    Timber.w("No app handles ${uri.scheme}")
                } else {
                    startActivity(intent)
                    if (handler.packageName == packageName) {
                        finish()
                    }
                }
                true
            }
            isAllowedDomain(uri.host) -> false
            else -> {
                Timber.w("Blocked navigation outside the sign-in domains: ${uri.host}")
                Toast.makeText(this, R.string.web_view_error_blocked_page, Toast.LENGTH_SHORT).show()
                true
            }
        }
    }

    /**
     * No domains given means no restriction.
     */
    private fun isAllowedDomain(host: String?): Boolean {
        if (domains.isEmpty()) return true
        if (host == null) return false
        return domains.any { host.equals(it, true) || host.endsWith(".$it", true) }
    }
}
