// Stand-in for the SSO identity provider (an OpenID Connect provider the network's administrator
// names): a small provider on this machine, OkHttp's MockWebServer over HTTPS (AppAuth talks to
// issuers over https only) with a certificate made at start. It serves the discovery document,
// signs the user in at once (the authorization endpoint redirects straight back with a code) and
// exchanges codes and refresh tokens for tokens. The ID token is an unsigned JWT carrying the
// user's email; AppAuth checks its claims (issuer, audience, times, nonce), not a signature.
package com.selrofen.sso

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.InetAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * The provider. start() listens on hostName (port 0 picks a free one). [issuer] and [clientID]
 * are what the app's server hands out as the network's OIDC configuration ([networkInfo]).
 *
 * Who signs in: the login hint of the request when there is one, otherwise [userEmail].
 */
class StubIdentityProvider @JvmOverloads constructor(
    private val port: Int = 0,
    val hostName: String = "localhost"
) {
    /** The client the app is registered as. */
    val clientID: String = "selrofen-" + UUID.randomUUID().toString().substring(0, 8)

    /** The user who signs in when the request carries no login hint. */
    @Volatile
    var userEmail: String = "user@example.com"

    /** When set, sign-ins are refused with this OAuth error (e.g. "access_denied"). */
    @Volatile
    var refuseWith: String? = null

    val certificate: HeldCertificate = HeldCertificate.Builder()
        .commonName(hostName)
        .addSubjectAlternativeName(hostName)
        .addSubjectAlternativeName("127.0.0.1")
        .duration(365, TimeUnit.DAYS)
        .build()

    /** Trusts this provider's certificate on top of the platform's ones. */
    val clientCertificates: HandshakeCertificates = HandshakeCertificates.Builder()
        .addTrustedCertificate(certificate.certificate())
        .addPlatformTrustedCertificates()
        .build()

    private val server = MockWebServer()

    /** code -> grant given at the authorization endpoint */
    private val codes = ConcurrentHashMap<String, Grant>()

    /** refresh token -> email */
    private val refreshTokens = ConcurrentHashMap<String, String>()

    /** access token -> email, for the user info endpoint */
    private val accessTokens = ConcurrentHashMap<String, String>()

    private class Grant(val email: String, val nonce: String?, val redirectUri: String)

    val issuer: String
        get() = server.url("/").toString().removeSuffix("/")

    fun start(): StubIdentityProvider {
        server.useHttps(
            HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(),
            false
        )
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName(hostName), port)
        return this
    }

    fun shutdown() {
        server.shutdown()
    }

    /** Ends [email]'s sessions as the provider's administrator does: its access and refresh tokens are refused from now on. */
    fun endSessions(email: String) {
        accessTokens.values.removeIf { it.equals(email, ignoreCase = true) }
        refreshTokens.values.removeIf { it.equals(email, ignoreCase = true) }
    }

    /**
     * Lets HttpsURLConnection (which AppAuth uses for discovery and the token request) trust this
     * provider.
     */
    fun trustInHttpsUrlConnection() {
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCertificates.sslSocketFactory())
    }

    /**
     * The network's OIDC configuration as the app's server answers getOpenIdConnectInfo (the
     * field names of its JSON answer).
     */
    fun networkInfo(redirect: String? = null): JsonObject = JsonObject().apply {
        addProperty("issuer", issuer)
        addProperty("clientId", clientID)
        redirect?.let { addProperty("redirect", it) }
        addProperty("usernameField", "email")
    }

    private fun handle(request: RecordedRequest): MockResponse {
        val url = request.requestUrl ?: return MockResponse().setResponseCode(400)
        return when (url.encodedPath()) {
            "/.well-known/openid-configuration" -> json(discovery())
            "/authorize" -> authorize(url)
            "/token" -> token(form(request.body.readUtf8()))
            "/userinfo" -> userInfo(request)
            "/jwks" -> json(JsonObject().apply { add("keys", JsonArray()) })
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun discovery(): JsonObject = JsonObject().apply {
        addProperty("issuer", issuer)
        addProperty("authorization_endpoint", "$issuer/authorize")
        addProperty("token_endpoint", "$issuer/token")
        addProperty("userinfo_endpoint", "$issuer/userinfo")
        addProperty("jwks_uri", "$issuer/jwks")
        add("response_types_supported", array("code"))
        add("subject_types_supported", array("public"))
        add("id_token_signing_alg_values_supported", array("none"))
        add("scopes_supported", array("openid", "offline_access", "profile", "email"))
        add("token_endpoint_auth_methods_supported", array("client_secret_post", "none"))
        add("grant_types_supported", array("authorization_code", "refresh_token"))
    }

    /**
     * Signs in at once: redirects to the request's redirect_uri with a code (or the error set in
     * [refuseWith]) and the request's state.
     */
    private fun authorize(url: HttpUrl): MockResponse {
        val redirectUri = url.queryParameter("redirect_uri") ?: return MockResponse().setResponseCode(400)
        val state = url.queryParameter("state")
        val params = LinkedHashMap<String, String>()
        if (url.queryParameter("client_id") != clientID) {
            params["error"] = "unauthorized_client"
        } else if (refuseWith != null) {
            params["error"] = refuseWith!!
        } else {
            val email = url.queryParameter("login_hint")?.takeIf { it.isNotEmpty() } ?: userEmail
            val code = UUID.randomUUID().toString()
            codes[code] = Grant(email, url.queryParameter("nonce"), redirectUri)
            params["code"] = code
        }
        state?.let { params["state"] = it }
        val separator = if (redirectUri.contains("?")) "&" else "?"
        val location = redirectUri + separator + params.entries.joinToString("&") { (k, v) ->
            k + "=" + URLEncoder.encode(v, "UTF-8")
        }
        return MockResponse().setResponseCode(302).setHeader("Location", location)
    }

    private fun token(fields: Map<String, String>): MockResponse {
        if (fields["client_id"] != null && fields["client_id"] != clientID) {
            return oauthError("invalid_client")
        }
        return when (fields["grant_type"]) {
            "authorization_code" -> {
                val grant = codes.remove(fields["code"] ?: "") ?: return oauthError("invalid_grant")
                if (fields["redirect_uri"] != null && fields["redirect_uri"] != grant.redirectUri) {
                    return oauthError("invalid_grant")
                }
                json(tokens(grant.email, grant.nonce))
            }
            "refresh_token" -> {
                val email = refreshTokens[fields["refresh_token"] ?: ""] ?: return oauthError("invalid_grant")
                json(tokens(email, null))
            }
            else -> oauthError("unsupported_grant_type")
        }
    }

    private fun userInfo(request: RecordedRequest): MockResponse {
        val token = request.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
        val email = accessTokens[token ?: ""] ?: return MockResponse().setResponseCode(401)
        return json(JsonObject().apply {
            addProperty("sub", email)
            addProperty("email", email)
        })
    }

    private fun tokens(email: String, nonce: String?): JsonObject {
        val accessToken = UUID.randomUUID().toString()
        val refreshToken = UUID.randomUUID().toString()
        accessTokens[accessToken] = email
        refreshTokens[refreshToken] = email
        return JsonObject().apply {
            addProperty("access_token", accessToken)
            addProperty("token_type", "Bearer")
            addProperty("expires_in", 3600)
            addProperty("refresh_token", refreshToken)
            addProperty("id_token", idToken(email, nonce))
        }
    }

    /** An unsigned JWT (alg none) with the claims AppAuth checks and the user's email. */
    fun idToken(email: String, nonce: String?): String {
        val now = System.currentTimeMillis() / 1000
        val header = JsonObject().apply {
            addProperty("alg", "none")
            addProperty("typ", "JWT")
        }
        val claims = JsonObject().apply {
            addProperty("iss", issuer)
            addProperty("sub", email)
            addProperty("aud", clientID)
            addProperty("iat", now)
            addProperty("exp", now + 3600)
            addProperty("email", email)
            nonce?.let { addProperty("nonce", it) }
        }
        val encoder = Base64.getUrlEncoder().withoutPadding()
        return encoder.encodeToString(header.toString().toByteArray()) + "." +
                encoder.encodeToString(claims.toString().toByteArray()) + "." +
                encoder.encodeToString("unsigned".toByteArray())
    }

    private fun oauthError(error: String): MockResponse =
        json(JsonObject().apply { addProperty("error", error) }).setResponseCode(400)

    private fun json(body: JsonObject): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun array(vararg values: String): JsonArray = JsonArray().apply { values.forEach { add(it) } }

    private fun form(body: String): Map<String, String> = body.split("&").filter { it.isNotEmpty() }.associate {
        val key = it.substringBefore("=")
        val value = it.substringAfter("=", "")
        URLDecoder.decode(key, "UTF-8") to URLDecoder.decode(value, "UTF-8")
    }
}
