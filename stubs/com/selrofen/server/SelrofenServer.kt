// Stand-in for the app's backend server: a small working server on this machine (OkHttp's
// MockWebServer with a Dispatcher and a WebSocket upgrade, TLS with a certificate made at start)
// answering the REST posts, the switchboard websocket and the file proxy the app uses, with real
// state (accounts, devices, keys, conversations, per-device message queues, files, calls).
package com.selrofen.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.protobuf.ByteString
import com.quavaria.spin.npl.CallHub
import com.quavaria.spin.npl.NplHubs
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage
import java.net.InetAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import okio.Buffer

/**
 * The server. start() listens on hostName:port (port 0 picks a free one) with a certificate made
 * at start. The app is pointed at it the way a user does it: the enterprise configuration
 * (serviceHost, token, certificate) from [deepLinkQuery] or [configurationJson], downloaded through
 * the config route with [configToken].
 *
 * Rules kept: unknown users and wrong passwords are refused with the API codes the app knows
 * (2 USER_NOT_FOUND, 13 BAD_USERNAME_PASSWORD); a suspended device is refused (4) and kicked off
 * the switchboard; a message reaches every device named as its recipient or the sender's outbox
 * that belongs to a member of the conversation, and no one else; queued messages stay until the
 * device has them.
 */
class SelrofenServer @JvmOverloads constructor(
    private val port: Int = 0,
    val hostName: String = "localhost",
    cipher: ServerCipher? = null
) {
    val state = ServerState()

    /** P-521 key pair the registration requests are ciphered to (its public half is in the config). */
    val registrationKeyPair: KeyPair = KeyPairGenerator.getInstance("EC").run {
        initialize(ECGenParameterSpec("secp521r1"))
        generateKeyPair()
    }

    /** The request ciphering: the app's own (on the crypto stand-in) unless another is given. */
    val cipher: ServerCipher = cipher ?: CryptoServerCipher(registrationKeyPair.private)

    val certificate: HeldCertificate = HeldCertificate.Builder()
        .commonName(hostName)
        .addSubjectAlternativeName(hostName)
        .addSubjectAlternativeName("127.0.0.1")
        .duration(365, TimeUnit.DAYS)
        .build()

    /** The token that unlocks the enterprise configuration download. */
    val configToken: String = state.newID()

    val switchboard = SwitchboardHub(this)

    private val server = MockWebServer()

    /**
     * The network's SSO identity provider, when it has one: getOpenIdConnectInfo.php hands out its
     * configuration and provisionSSOUser.php checks the user's tokens with it.
     */
    @Volatile
    var identityProvider: com.selrofen.sso.StubIdentityProvider? = null

    /** The network (company) id the app names for SSO sign-in. */
    @Volatile
    var networkID: String = hostName

    /**
     * Whether any username may register through provisionUser.php (users choose their
     * credentials, as the configuration's userManagedCredentials says); when off, only users
     * provisioned with [provisionUser].
     */
    @Volatile
    var openRegistration: Boolean = true

    /**
     * The call host the call routes hand out ("address:port" of this machine, the server's own
     * port): the calling transport's hub registered for it in NplHubs while the server runs.
     */
    val callHost: String
        get() {
            val address = InetAddress.getByName(hostName)
            val host = if (address is java.net.Inet6Address) "[${address.hostAddress}]" else address.hostAddress
            return "$host:${server.port}"
        }

    /** The calls' hub (signalling of the calling transport), registered under [callHost] at start. */
    var callHub: CallHub? = null
        private set

    /** host:port the app stores as its service host. */
    val serviceHost: String get() = "$hostName:${server.port}"

    val baseUrl: String get() = "https://$serviceHost"

    /** The server certificate, PEM, as the configuration carries it. */
    val certificatePem: String get() = certificate.certificatePem()

    /** The registration public key, PEM. */
    val registrationKeyPem: String
        get() = "-----BEGIN PUBLIC KEY-----\n" +
                Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(registrationKeyPair.public.encoded) +
                "\n-----END PUBLIC KEY-----"

    @Synchronized
    fun start(): SelrofenServer {
        val handshake = HandshakeCertificates.Builder().heldCertificate(certificate).build()
        server.useHttps(handshake.sslSocketFactory(), false)
        server.setDispatcher(dispatcher)
        state.configTokens[configToken] = ServerState.ConfigToken(configToken, null, Long.MAX_VALUE)
        server.start(InetAddress.getByName(hostName), port)
        callHub = CallHub(callHost).also { NplHubs.register(callHost, it) }
        return this
    }

    @Synchronized
    fun shutdown() {
        switchboard.closeAll()
        callHub?.let { NplHubs.unregister(callHost) }
        callHub = null
        server.shutdown()
    }

    /**
     * Provisions a user as the network's administrator does (on-premises): registration through
     * provisionUser.php accepts the username, and the user proves [initialPassword] (when given)
     * with the challenge over the salt handed out.
     */
    fun provisionUser(username: String, initialPassword: String? = null) {
        val name = username.lowercase(java.util.Locale.ENGLISH)
        state.provisionedUsers[name] = ServerState.ProvisionedUser(name, initialPassword)
    }

    /** The enterprise configuration the config route hands out. */
    fun configurationJson(): JsonObject = JsonObject().apply {
        addProperty("serviceHost", serviceHost)
        add("serviceSSLKeys", JsonArray().apply { add(certificatePem) })
        add("serviceRegKeys", JsonArray().apply { add(registrationKeyPem) })
        // an SSO network names its accounts by e-mail (provisionSSOUser.php)
        addProperty("usernameMode", if (identityProvider != null) 1 else 0)
        addProperty("requireEmailVerification", false)
        addProperty("requirePhoneVerification", false)
        addProperty("requireVideoVerification", false)
        addProperty("userManagedCredentials", openRegistration)
        addProperty("regToken", configToken)
        // An SSO network's configuration names its company id.
        if (identityProvider != null) addProperty("companyId", networkID)
    }

    /** Query of the enterprise deep link: serviceHost, token and the certificate. */
    fun deepLinkQuery(): String {
        fun enc(value: String) = java.net.URLEncoder.encode(value, "UTF-8")
        val cert = certificatePem.lines().filterNot { it.startsWith("-----") }.joinToString("")
        return "serviceHost=${enc(serviceHost)}&token=${enc(configToken)}&cert=${enc(cert)}"
    }

    // region dispatch

    private val dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest): MockResponse {
            return try {
                route(request)
            } catch (e: Exception) {
                System.err.println("[server] ${request.path}: $e")
                MockResponse().setResponseCode(500)
            }
        }
    }

    private fun route(request: RecordedRequest): MockResponse {
        val path = (request.path ?: "/").substringBefore("?")
        return when {
            path == "/switchboard" -> switchboard.upgrade(request)
            path == "/push-device" -> switchboard.pushDeviceUpgrade(request)
            path.endsWith("/heartbeat.php") -> code(0)
            path.startsWith("/admin-api/client-management/") -> appConfig(request)
            path == "/fileproxy/upload" -> fileUpload(request)
            path == "/fileproxy/download" -> fileDownloadUrl(request)
            path.startsWith("/fileproxy/files/") -> fileContent(path.substringAfterLast("/"))
            request.method != "POST" -> MockResponse().setResponseCode(405)
            path == "/switchboard/message/send" -> session(request) { device, json -> restSendMessage(device, json) }
            path == "/directory/index" || path == "/directory/search" -> directory(request, path.substringAfterLast("/"))
            path == "/api/call/start" -> session(request) { device, json -> startCall(device, json) }
            path == "/api/call/status" -> session(request) { device, json -> callStatus(json) }
            path.startsWith("/117/src/") -> messaging(request, path.substringAfterLast("/"))
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun messaging(request: RecordedRequest, name: String): MockResponse = when (name) {
        "userExists.php" -> registration(request) { checkAccount(it) }
        "createAccount.php" -> registration(request) { createAccount(it, reset = false) }
        "resetAccount.php" -> registration(request) { createAccount(it, reset = true) }
        "addDevice.php" -> registration(request) { addDevice(it) }
        "isEmailVerified.php" -> registration(request) { emailVerified(it) }
        "atoUpdate.php" -> registration(request) { atoUpdate(it) }
        "newFreeUser.php" -> registration(request) { newFreeUser(it) }
        "inviteFreeUser.php" -> session(request) { device, json -> inviteUsers(device, json) }
        "getOpenIdConnectInfo.php" -> registration(request) { openIDConnectInfo(it) }
        "provisionSSOUser.php" -> registration(request) { provisionSSOUser(it) }
        "provisionUser.php" -> registration(request) { provisionUser(it) }
        "registerUserCheck.php" -> registration(request) { registerUserCheck(it) }
        "registerUser.php" -> registration(request) { registerUser(it) }
        "doLogin.php" -> login(request)
        "getSelfInfo.php" -> session(request) { device, _ -> selfInfo(device) }
        "getUserInfo.php" -> session(request) { device, json -> userInfo(device, json) }
        "getUserStatus.php" -> session(request) { device, json -> userStatus(device, json) }
        "getXUsers.php" -> session(request) { _, json -> contactFinder(json) }
        "doSuspend.php" -> session(request) { device, json -> suspendDevice(device, json) }
        "doKill.php" -> session(request) { device, _ -> terminateAccount(device) }
        "doChangePw.php" -> session(request) { device, json -> changePassword(device, json) }
        "getNetworkConfig.php" -> session(request) { _, _ -> obj("hosts" to JsonArray().apply { add(serviceHost) }) }
        "getQuickResponses.php" -> session(request) { _, _ -> quickResponses() }
        "getAdminConsoleToken.php" -> session(request) { device, _ -> adminConsoleToken(device) }
        "rotateKey.php" -> session(request) { device, json -> rotateKeys(device, json) }
        "initCall.php" -> session(request) { device, json -> startCall(device, json) }
        "getCallStatus.php" -> session(request) { _, json -> callStatus(json) }
        "setUserProfile.php" -> session(request) { device, json -> setUserProfile(device, json) }
        "getUserProfile.php" -> session(request) { device, json -> userProfile(device, json) }
        "linkExternalID.php", "verifyUserRegistrationCode.php", "skipExternalId.php" ->
            session(request) { device, json -> externalID(device, json, name) }
        "pushNewDevice.php" -> session(request) { device, json -> pushNewDevice(device, json) }
        "setContacts.php" -> session(request) { device, json -> setContacts(device, json) }
        "getContacts.php" -> getContacts(request)
        "setGroupBackup.php" -> session(request) { device, json -> setGroupBackup(device, json) }
        "getGroupBackup.php" -> getGroupBackup(request)
        "postMessage.php" -> session(request) { device, json -> postMessage(device, json) }
        "downloadMessage.php" -> downloadMessage(request)
        "getNetworkInvites.php" -> session(request) { device, _ -> networkInvites(device) }
        "joinNetwork.php" -> session(request) { device, json -> joinNetwork(device, json) }
        "refuseNetwork.php" -> session(request) { device, json -> refuseNetworks(device, json) }
        "getNetworkInfo.php" -> session(request) { device, _ -> networkInfo(device) }
        "doSSOReauth.php" -> session(request) { device, _ -> ssoReauth(device) }
        "doSSOLogout.php" -> session(request) { device, _ -> device.ssoTokens = null; codeOnly(0) }
        else -> MockResponse().setResponseCode(404)
    }

    // endregion

    // region ciphering helpers

    /** An answer: a JSON document, or a bare API code. */
    private sealed class Answer {
        class Json(val json: JsonElement) : Answer()
        class Code(val code: Int) : Answer()
        class Bytes(val data: ByteArray) : Answer()
    }

    private fun codeOnly(code: Int): Answer = Answer.Code(code)

    /** The fields of the session request being answered (for handlers that read the file part). */
    private var lastFields: RequestFields? by ThreadLocalField()

    private class ThreadLocalField {
        private val local = ThreadLocal<RequestFields?>()
        operator fun getValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>): RequestFields? = local.get()
        operator fun setValue(thisRef: Any?, property: kotlin.reflect.KProperty<*>, value: RequestFields?) = local.set(value)
    }

    private fun obj(vararg pairs: Pair<String, Any?>): Answer = Answer.Json(JsonObject().apply {
        for ((key, value) in pairs) {
            when (value) {
                null -> {}
                is JsonElement -> add(key, value)
                is Number -> addProperty(key, value)
                is Boolean -> addProperty(key, value)
                else -> addProperty(key, value.toString())
            }
        }
    })

    private fun code(code: Int): MockResponse = MockResponse().setResponseCode(200).setBody(code.toString())

    private fun parse(json: String): JsonObject =
        JsonParser.parseString(json).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }

    private fun RequestFields.id(): String? = this["json_id"] ?: this["id"] ?: this["appId"]

    private fun RequestFields.secure(): String? = this["json_secure"] ?: this["encrypted"]

    private fun registration(request: RecordedRequest, handler: (JsonObject) -> Answer): MockResponse {
        val fields = RequestFields.read(request)
        val opened = cipher.openRegistration(fields.id() ?: "", fields.secure() ?: "")
            ?: return code(17) // DECRYPTION_ERROR
        return when (val answer = handler(parse(opened.json))) {
            is Answer.Code -> code(answer.code)
            is Answer.Json -> MockResponse().setBody(Buffer().write(cipher.sealRegistration(opened.context, answer.json.toString())))
            is Answer.Bytes -> MockResponse().setBody(Buffer().write(answer.data))
        }
    }

    /**
     * A session request: the json id names the device, the body is sealed with its session key and
     * carries uname/appid/devid/ctr. Unknown devices get USER_NOT_FOUND, suspended ones
     * DEVICE_SUSPENDED, a stale session counter or missing login BAD_USERNAME_PASSWORD.
     */
    private fun session(
        request: RecordedRequest,
        handler: (ServerState.DeviceRecord, JsonObject) -> Answer
    ): MockResponse {
        val fields = RequestFields.read(request)
        lastFields = fields
        val device = state.device(fields.id()) ?: return code(2)
        if (device.account.suspended) return code(3)
        if (device.suspended) return code(4)
        val key = device.sessionKey ?: return code(13)
        val plain = cipher.openSession(key, fields.secure() ?: "") ?: return code(17)
        val json = parse(plain)
        // the session fields must name this device and its account
        val uname = json.get("uname")?.asString
        if (!uname.isNullOrEmpty() && uname != device.account.usernameHash) return code(13)
        val appid = json.get("appid")?.asString
        if (!appid.isNullOrEmpty() && appid != device.appID) return code(13)
        val ctr = json.get("ctr")?.asLong
        if (ctr != null && ctr != -1L && device.sessionID != -1L && ctr != device.sessionID) return code(13)
        return when (val answer = handler(device, json)) {
            is Answer.Code -> code(answer.code)
            is Answer.Json -> MockResponse().setBody(Buffer().write(cipher.sealSession(key, answer.json.toString().toByteArray())))
            is Answer.Bytes -> MockResponse().setBody(Buffer().write(cipher.sealSession(key, answer.data)))
        }
    }

    // endregion

    // region configuration

    /**
     * The enterprise configuration download: unciphered JSON {"token", "password"}. 400 for an
     * unknown token, 410 for an expired one, 401 for a missing or wrong password.
     */
    private fun appConfig(request: RecordedRequest): MockResponse {
        val body = parse(request.body.readUtf8().ifEmpty { "{}" })
        val token = state.configTokens[body.get("token")?.asString ?: ""] ?: return MockResponse().setResponseCode(400)
        if (token.expiresAt < System.currentTimeMillis()) return MockResponse().setResponseCode(410)
        if (token.password != null && token.password != body.get("password")?.takeUnless { it.isJsonNull }?.asString) {
            return MockResponse().setResponseCode(401)
        }
        val answer = JsonObject().apply { add("config", configurationJson()) }
        return MockResponse().setHeader("Content-Type", "application/json").setBody(answer.toString())
    }

    // endregion

    // region accounts and devices

    private fun checkAccount(json: JsonObject): Answer {
        val email = json.get("email")?.asString ?: ""
        val account = state.accounts.values.firstOrNull { it.email.equals(email, true) || it.username.equals(email, true) }
        return obj("userState" to if (account == null) 0 else 1, "isUserInvited" to state.invitations.containsKey(email.lowercase()))
    }

    /**
     * newFreeUser.php {email}: a new user record for the address, an open transaction whose
     * address the user confirms from the server's verification mail ([ServerState.verifiedEmails]).
     * Answers {userState (0 new, 1 registered, 2 registered on this SSO network), companyId (the
     * SSO network's id), transactionId (a new user only)}.
     */
    private fun newFreeUser(json: JsonObject): Answer {
        val email = json.text("email")?.trim()?.lowercase(java.util.Locale.ENGLISH)?.takeIf { it.isNotEmpty() } ?: return codeOnly(29)
        if (state.accounts.values.any { it.email.equals(email, true) || it.username.equals(email, true) }) {
            if (identityProvider != null) return obj("userState" to 2, "companyId" to networkID)
            return obj("userState" to 1)
        }
        val provisioning = ServerState.Provisioning(state.newID(), email, randomHex(16), null)
        state.provisionings[provisioning.transactionID] = provisioning
        return obj("userState" to 0, "transactionId" to provisioning.transactionID)
    }

    /**
     * isEmailVerified.php {transactionId, username}: whether the address of the transaction's user
     * (the account's e-mail, else the username) was confirmed, {success: 1 or 0}; 28 for a
     * transaction that is not open for this username.
     */
    private fun emailVerified(json: JsonObject): Answer {
        val provisioning = state.provisionings[json.text("transactionId") ?: ""]
        val username = json.text("username")?.lowercase(java.util.Locale.ENGLISH)
        if (provisioning == null || provisioning.username != username) return codeOnly(28)
        val email = state.accountByName(username)?.email ?: username
        return obj("success" to if (email.lowercase(java.util.Locale.ENGLISH) in state.verifiedEmails) 1 else 0)
    }

    private fun createAccount(json: JsonObject, reset: Boolean): Answer {
        val user = json.getAsJsonObject("user") ?: return codeOnly(9)
        val deviceJson = json.getAsJsonObject("initialDevice") ?: return codeOnly(9)
        val hash = user.get("selrofenHash")?.asString ?: return codeOnly(9)
        val existing = state.accounts[hash]
        if (existing != null && !reset) return codeOnly(6) // USERNAME_TAKEN
        if (existing == null && reset) return codeOnly(2)
        existing?.devices?.toList()?.forEach {
            switchboard.deleteDevice(it)
            state.removeDevice(it)
        }
        val account = ServerState.Account(
            usernameHash = hash,
            username = user.get("username")?.asString ?: "",
            publicSigningKey = user.get("pubSigningKey")?.asString ?: "",
            recoveryData = user.get("recoveryData")?.asString ?: "",
            passwordAuth = user.getAsJsonObject("passwordAuth"),
            product = user.get("product")?.asInt ?: 0
        )
        state.accounts[hash] = account
        takeSsoSession(json, registerDevice(account, deviceJson))
        return codeOnly(0)
    }

    /**
     * A registration in an SSO provisioning's transaction ("transactionID", see provisionSSOUser.php)
     * of the same user: the tokens checked there become the new device's SSO session, and the
     * transaction closes.
     */
    private fun takeSsoSession(json: JsonObject, device: ServerState.DeviceRecord) {
        val provisioning = state.provisionings[json.text("transactionID") ?: return] ?: return
        val tokens = provisioning.ssoTokens ?: return
        if (!provisioning.username.equals(device.account.username, ignoreCase = true)) return
        device.ssoTokens = tokens
        device.sso = true
        state.provisionings.remove(provisioning.transactionID)
    }

    // region legacy registration (provisionUser, registerUserCheck, registerUser)

    /** Wrong passwords an account takes at registration before it refuses (MAX_REGISTRATION_ATTEMPTS). */
    private val maxPasswordAttempts = 10

    private fun usernameHash(username: String): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(username.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun JsonObject.text(name: String): String? = get(name)?.takeUnless { it.isJsonNull }?.asString

    private fun JsonObject.flag(name: String): Boolean = get(name)?.takeUnless { it.isJsonNull }?.asString?.let {
        it.equals("true", ignoreCase = true) || it == "1"
    } ?: false

    /** The account a legacy registration request names: by "selrofenHash", else by "username". */
    private fun namedAccount(json: JsonObject): ServerState.Account? =
        state.account(json.text("selrofenHash")) ?: json.text("username")?.let { state.accountByName(it) }

    /**
     * provisionUser.php, on-premises step: {step: 0, username, regtoken}. The registration token
     * must be one of this server's configuration tokens (33 unknown, 28 expired). A registered
     * username gives 6 (the app then adds this device to the account), a suspended one 3; with
     * [openRegistration] off only provisioned users (provisionUser) are accepted (2 otherwise).
     * Answers {transaction_id, salt, canChangePassword (1 when the administrator set an initial
     * password, which the registration proves with the challenge over this salt), next_step: -1
     * (password selection), need_migration: 0}. The other steps (invite code, email and phone
     * confirmation) are the consumer product's and are refused (9).
     */
    private fun provisionUser(json: JsonObject): Answer {
        val step = json.get("step")?.takeUnless { it.isJsonNull }?.asInt ?: 0
        if (step != 0) return codeOnly(9)
        val username = json.text("username")?.trim()?.lowercase(java.util.Locale.ENGLISH)?.takeIf { it.isNotEmpty() }
            ?: return codeOnly(9)
        val token = state.configTokens[json.text("regtoken") ?: json.text("registrationToken") ?: ""] ?: return codeOnly(33)
        if (token.expiresAt < System.currentTimeMillis()) return codeOnly(28)
        val account = state.account(usernameHash(username)) ?: state.accountByName(username)
        if (account != null) return codeOnly(if (account.suspended) 3 else 6)
        val provisioned = state.provisionedUsers[username]
        if (provisioned == null && !openRegistration) return codeOnly(2)
        val salt = randomHex(16)
        val provisioning = ServerState.Provisioning(state.newID(), username, salt, provisioned?.initialPassword)
        state.provisionings[provisioning.transactionID] = provisioning
        return obj(
            "transaction_id" to provisioning.transactionID,
            "salt" to salt,
            "canChangePassword" to if (provisioned?.initialPassword != null) 1 else 0,
            "next_step" to -1,
            "need_migration" to 0
        )
    }

    /** Counts a wrong password; the answer tells how many are left (14 once none are). */
    private fun wrongPassword(account: ServerState.Account): Answer {
        val failed = account.failedPasswordAttempts.incrementAndGet()
        val left = maxPasswordAttempts - failed
        if (left <= 0) return codeOnly(14)
        return obj("apiCode" to 13, "attemptsRemaining" to left)
    }

    /**
     * registerUserCheck.php: {username, selrofenHash, isNewUser, isSync, isRekey, transactionID,
     * challenge, passAuthenticator, getSalt}.
     *  - getSalt: the existing account's password salt {apiCode: 0, salt} (2 unknown, 3 suspended).
     *  - a new user: 6 when the username is registered already (a rekey takes that as going on);
     *    a transactionID must be an open provisioning of this username (28 otherwise) and, when
     *    the administrator set an initial password, the challenge must be
     *    cryptoGetHash(initialPassword, salt) (13 with attemptsRemaining otherwise).
     *  - an existing account (new device): passAuthenticator must match the account's (13 with
     *    attemptsRemaining, 14 after [maxPasswordAttempts]); answers {apiCode: 0, recoveryData,
     *    passwordKeyRecoveryData, pubSigningKey, salt}.
     */
    private fun registerUserCheck(json: JsonObject): Answer {
        val account = namedAccount(json)
        if (json.flag("getSalt")) {
            account ?: return codeOnly(2)
            if (account.suspended) return codeOnly(3)
            return obj("apiCode" to 0, "salt" to (account.passwordSalt ?: ""))
        }
        if (json.flag("isNewUser")) {
            if (account != null) return codeOnly(6)
            val username = json.text("username")?.lowercase(java.util.Locale.ENGLISH) ?: return codeOnly(9)
            json.text("transactionID")?.takeIf { it.isNotEmpty() }?.let { id ->
                val provisioning = state.provisionings[id]
                if (provisioning == null || provisioning.username != username) return codeOnly(28)
                val initial = provisioning.initialPassword
                if (initial != null && json.text("challenge") != com.lanbetro.selrofen.SelrofenCryptoIface.cryptoGetHash(initial, provisioning.salt)) {
                    return codeOnly(13)
                }
            }
            return obj("apiCode" to 0)
        }
        account ?: return codeOnly(2)
        if (account.suspended) return codeOnly(3)
        if (account.failedPasswordAttempts.get() >= maxPasswordAttempts) return codeOnly(14)
        val expected = account.passwordAuth?.get("passAuthenticator")?.asString
        if (expected != null && expected != json.text("passAuthenticator")) return wrongPassword(account)
        account.failedPasswordAttempts.set(0)
        return obj(
            "apiCode" to 0,
            "recoveryData" to account.recoveryData,
            "passwordKeyRecoveryData" to account.passwordAuth?.get("passwordKeyRecoveryData")?.asString,
            "pubSigningKey" to account.publicSigningKey,
            "salt" to account.passwordSalt
        )
    }

    /**
     * registerUser.php: the registration itself, in the fields of the REST routes:
     *  - a new account: {user, initialDevice, transactionID, challenge, isRekey} as createAccount
     *    (resetAccount when isRekey); user may carry "salt", the password salt kept for new devices;
     *    the transaction must be an open provisioning of the username when given (28);
     *  - a new device of an account: {selrofenHash, device, passAuthenticator} as addDevice; the
     *    authenticator must match the account's (13 with attemptsRemaining).
     * Answers {apiCode: 0}; the provisioning transaction is closed.
     */
    private fun registerUser(json: JsonObject): Answer {
        val user = json.getAsJsonObject("user")
        if (user != null) {
            val transactionID = json.text("transactionID")?.takeIf { it.isNotEmpty() }
            val provisioning = transactionID?.let { state.provisionings[it] ?: return codeOnly(28) }
            val username = user.text("username")?.lowercase(java.util.Locale.ENGLISH) ?: return codeOnly(9)
            if (provisioning != null && provisioning.username != username) return codeOnly(28)
            val answer = createAccount(JsonObject().apply {
                add("user", user)
                json.get("initialDevice")?.let { add("initialDevice", it) } ?: json.get("device")?.let { add("initialDevice", it) }
            }, reset = json.flag("isRekey"))
            if (answer is Answer.Code && answer.code != 0) return answer
            state.account(user.text("selrofenHash"))?.let { account ->
                account.passwordSalt = user.text("salt") ?: provisioning?.salt ?: account.passwordSalt
            }
            provisioning?.let { state.provisionings.remove(it.transactionID) }
            return obj("apiCode" to 0)
        }
        val account = namedAccount(json) ?: return codeOnly(2)
        if (account.suspended) return codeOnly(3)
        val expected = account.passwordAuth?.get("passAuthenticator")?.asString
        if (expected != null && expected != json.text("passAuthenticator")) return wrongPassword(account)
        account.failedPasswordAttempts.set(0)
        val deviceJson = json.getAsJsonObject("device") ?: json.getAsJsonObject("initialDevice") ?: return codeOnly(9)
        registerDevice(account, deviceJson)
        return obj("apiCode" to 0)
    }

    // endregion

    /**
     * doChangePw.php: a session request naming the device whose user changed the password, with
     * the new password's proofs (SelrofenPasswordChanger): "salt", "passAuthenticator" over it and
     * "passwordKeyRecoveryData" (the recovery key sealed under the new password). They replace the
     * account's, so the registration check (registerUserCheck.php, registerUser.php) takes the new
     * password from now on and no longer the old one. Answers the bare code 0.
     */
    private fun changePassword(device: ServerState.DeviceRecord, json: JsonObject): Answer {
        val account = device.account
        val authenticator = json.text("passAuthenticator") ?: return codeOnly(9)
        val passwordAuth = account.passwordAuth?.deepCopy() ?: JsonObject()
        passwordAuth.addProperty("passAuthenticator", authenticator)
        json.text("passwordKeyRecoveryData")?.let { passwordAuth.addProperty("passwordKeyRecoveryData", it) }
        account.passwordAuth = passwordAuth
        json.text("salt")?.let { account.passwordSalt = it }
        account.failedPasswordAttempts.set(0)
        account.passwordChangedAt = System.currentTimeMillis() / 1000
        return codeOnly(0)
    }

    /**
     * atoUpdate.php: {uname, appid, devid1, generate_code, block_add_device, verify_by_email}.
     * generate_code: a new device of the account asks to be verified; the server makes a code and
     * asks the account's devices to confirm (DeviceAddVerification over the switchboard, and the
     * login's pending_actions.ato until it is answered). block_add_device: a device of the account
     * denies it; the verification is dropped and the devices take the prompt down (hide_request).
     * 2 for an unknown account; answers the bare code 0.
     */
    private fun atoUpdate(json: JsonObject): Answer {
        val uname = json.text("uname") ?: return codeOnly(2)
        val account = state.account(uname) ?: state.accountByName(uname) ?: return codeOnly(2)
        if (json.flag("generate_code")) {
            val code = (100000 + java.security.SecureRandom().nextInt(900000)).toString()
            account.atoCode = code
            account.atoDenied = false
            switchboard.verifyDevice(account, code, hide = false)
        } else if (json.flag("block_add_device")) {
            account.atoCode = null
            account.atoDenied = true
            switchboard.verifyDevice(account, "", hide = true)
        }
        return codeOnly(0)
    }

    private fun addDevice(json: JsonObject): Answer {
        val account = state.account(json.get("selrofenHash")?.asString) ?: return codeOnly(2)
        if (account.suspended) return codeOnly(3)
        val deviceJson = json.getAsJsonObject("device") ?: return codeOnly(9)
        takeSsoSession(json, registerDevice(account, deviceJson))
        return codeOnly(0)
    }

    private fun registerDevice(account: ServerState.Account, deviceJson: JsonObject): ServerState.DeviceRecord {
        val device = ServerState.DeviceRecord(
            account = account,
            appID = deviceJson.get("appID")?.asString ?: state.newID(),
            deviceID = deviceJson.get("srvCommID")?.asString ?: state.newID(),
            platform = deviceJson.get("platform")?.asInt ?: 1,
            type = deviceJson.get("type")?.asString ?: "Android",
            registration = deviceJson
        )
        // the description comes ciphered for the account's devices: handed back as descr_s
        device.descriptionSecure = deviceJson.get("privateDescription")?.asString
        // the device's session key is the refresh key it registered with
        device.sessionKey = deviceJson.get("refreshKey")?.asString?.let {
            try {
                Base64.getMimeDecoder().decode(it)
            } catch (e: IllegalArgumentException) {
                null
            }
        }
        state.addDevice(device)
        return device
    }

    /**
     * doLogin.php: the json id is the device's appID; the body is sealed with the device's session
     * key (its registered refresh key; ServerCipher.openLogin covers a body that names its own
     * key). It proves the password with the account's authenticator ("passAuthenticator" must match
     * the one given at registration, when one was: passwordAuth's loginAuthenticator, else its
     * passAuthenticator). The answer is sealed with the session key and
     * carries the login settings (DoLoginResponse) and the switchboard token.
     */
    private fun login(request: RecordedRequest): MockResponse {
        val fields = RequestFields.read(request)
        val appID = fields.id() ?: return code(2)
        val device = state.device(appID) ?: return code(2)
        val body = fields.secure() ?: ""
        val login = device.sessionKey?.let { key -> cipher.openSession(key, body)?.let { ServerCipher.Login(it, key) } }
            ?: cipher.openLogin(appID, body) ?: return code(17)
        val json = parse(login.json)
        val account = device.account
        // an account registered through registerUser.php keeps the login's proof apart from the
        // password's (loginAuthenticator)
        val expected = (account.passwordAuth?.get("loginAuthenticator") ?: account.passwordAuth?.get("passAuthenticator"))?.asString
        val given = json.get("passAuthenticator")?.asString
        if (expected != null && expected != given) return code(13)
        if (account.suspended) return code(3)
        if (device.suspended) return code(4)
        // an SSO device logs in with its SSO session, the tokens handed over now or those kept: 56 when it
        // has none (ended by doSSOLogout.php), 57 when the identity provider refuses them
        if (device.sso) {
            val sso = ssoSessionCode(device, json.text("sso_access_token") ?: device.ssoTokens?.text("access_token"))
            if (sso != 0) return code(sso)
        }
        device.sessionKey = login.sessionKey
        device.sessionID = json.get("ctr")?.asLong ?: System.currentTimeMillis()
        device.switchboardToken = state.newID()
        device.lastLoginTime = System.currentTimeMillis() / 1000
        // an SSO login hands over the identity provider's tokens: the device's SSO session
        json.text("sso_access_token")?.let { access ->
            device.ssoTokens = JsonObject().apply {
                addProperty("access_token", access)
                json.text("sso_refresh_token")?.let { addProperty("refresh_token", it) }
            }
        }
        val answer = JsonObject().apply {
            addProperty("apiCode", 0)
            addProperty("time", System.currentTimeMillis() / 1000)
            addProperty("ctr", device.sessionID)
            addProperty("switchboard_server", "$baseUrl/switchboard")
            addProperty("switchboard_token", device.switchboardToken)
            addProperty("is_admin", if (account.admin) 1 else 0)
            addProperty("allow_network_invites", if (state.allowNetworkInvites) 1 else 0)
            addProperty("network_invite_pending", if (state.networkInvites[account.usernameHash].isNullOrEmpty()) 0 else 1)
            addProperty("is_id_connect_required", if (idConnectRequired(account)) 1 else 0)
            addProperty("user_refresh_interval", 3600)
            addProperty("group_last_modified", state.quickResponsesModified)
            addProperty("fallback_ecc_id", (device.fallbackKey ?: device.registration.getAsJsonObject("initialFallbackKey"))?.get("eccid")?.asLong ?: 0)
            addProperty("security_group_id", "")
            // the network code, as the directory's network_id (the one the account joined by invitation, if any)
            addProperty("network", state.joinedNetworks[account.usernameHash]?.code ?: networkID)
            addProperty("call_api_version", 2)
            addProperty("file_api_version", 2)
            addProperty("s3_is_local", true)
            addProperty("suspend", 0)
            addProperty("sync", if (device.newDeviceAdded.getAndSet(false)) 1 else 0)
            addProperty("pending_messages", device.queue.size)
            account.atoCode?.let { code ->
                add("pending_actions", JsonObject().apply {
                    add("ato", JsonObject().apply { addProperty("code", code); addProperty("hideRequest", false) })
                })
            }
            add("permissions", state.networkPermissions.deepCopy())
            // the account's contact backup, when it has one (the app downloads a newer one)
            if (account.contactBackup != null) addProperty("backup_timestamp", account.contactBackupTimestamp)
        }
        return MockResponse().setBody(Buffer().write(cipher.sealSession(login.sessionKey, answer.toString().toByteArray())))
    }

    private fun selfDeviceJson(device: ServerState.DeviceRecord) = JsonObject().apply {
        addProperty("uname", device.account.usernameHash)
        addProperty("appid", device.appID)
        addProperty("devid2", device.deviceID)
        addProperty("type", device.type)
        device.description?.let { addProperty("descr", it) }
        device.descriptionSecure?.let { addProperty("descr_s", it) }
        addProperty("contacts_ts", device.account.contactBackupTimestamp)
        addProperty("lastl", device.lastLoginTime)
        add("eid", JsonArray().apply {
            device.account.externalIDs.forEach { id ->
                add(JsonObject().apply { listOf("eid2", "type", "active").forEach { key -> id.get(key)?.let { add(key, it) } } })
            }
        })
        addProperty("suspend", if (device.suspended) 1 else 0)
        addProperty("sync", if (device.syncEnabled) 1 else 0)
    }

    /** getSelfInfo.php: this device first, then the account's other devices. */
    private fun selfInfo(device: ServerState.DeviceRecord): Answer {
        val others = device.account.devices.filter { it !== device && !it.deleted }
        val list = JsonArray().apply {
            add(selfDeviceJson(device))
            others.forEach { add(selfDeviceJson(it)) }
        }
        return obj("devices" to list)
    }

    private fun userInfoDevice(device: ServerState.DeviceRecord) = JsonObject().apply {
        val reg = device.registration
        addProperty("appid", device.appID)
        addProperty("devid2", device.deviceID)
        reg.get("pubSigningKey")?.let { add("pubkey2", it) }
        reg.get("signature")?.let { add("usig", it) }
        (device.fallbackKey ?: reg.getAsJsonObject("initialFallbackKey"))?.let { key ->
            key.get("eccid")?.let { add("eccid", it) }
            key.get("eccpub")?.let { add("ecc", it) }
            key.get("eccsig")?.let { add("eccsig", it) }
        }
    }

    /**
     * getUserInfo.php: for each target (by username hash, or by alias when searched) its active
     * devices with their keys; ret_code 2 for an unknown user, 24 for a suspended one.
     */
    private fun userInfo(device: ServerState.DeviceRecord, json: JsonObject): Answer {
        val users = JsonArray()
        json.getAsJsonArray("targets")?.forEach { element ->
            val target = element.asJsonObject
            val key = target.get("uname")?.asString ?: ""
            val account = state.account(key) ?: state.accountByName(key)
            val user = JsonObject()
            user.addProperty("uname", account?.usernameHash ?: key)
            when {
                account == null -> user.addProperty("ret_code", 2)
                account.suspended -> user.addProperty("ret_code", 24)
                else -> {
                    user.addProperty("ret_code", 0)
                    user.addProperty("skey", account.publicSigningKey)
                    device.fetchedSigningKeys[account.usernameHash] = account.publicSigningKey
                    user.addProperty("is_bot", if (account.bot) 1 else 0)
                    user.add("devices", JsonArray().apply { state.activeDevices(account).forEach { add(userInfoDevice(it)) } })
                }
            }
            users.add(user)
        }
        // the app's user validator reads the answer as a bare array
        return Answer.Json(users)
    }

    /**
     * getUserStatus.php: {users: [{uname, lastRefreshTime}]}. Per user the flags the app reads:
     * isActive, isSuspended, hasNoDevices, hasProfileChanged (profile changed after
     * lastRefreshTime), isBot (a bot account), hasKeyChanged (the signing key is another than the
     * one the asking device was last handed), signingKey, lastActivityTime (last login of its devices).
     */
    private fun userStatus(device: ServerState.DeviceRecord, json: JsonObject): Answer {
        val users = JsonArray()
        json.getAsJsonArray("users")?.forEach { element ->
            val asked = element.asJsonObject
            val hash = asked.get("uname")?.asString ?: return@forEach
            val since = asked.get("lastRefreshTime")?.asLong ?: 0
            val account = state.account(hash)
            users.add(JsonObject().apply {
                addProperty("uname", hash)
                if (account == null) {
                    addProperty("isActive", 0)
                    addProperty("hasNoDevices", 1)
                    return@apply
                }
                val devices = state.activeDevices(account)
                addProperty("networkId", networkID)
                addProperty("signingKey", account.publicSigningKey)
                addProperty("isBot", if (account.bot) 1 else 0)
                val fetched = device.fetchedSigningKeys.put(hash, account.publicSigningKey)
                addProperty("hasKeyChanged", if (fetched != null && fetched != account.publicSigningKey) 1 else 0)
                addProperty("isActive", if (account.suspended) 0 else 1)
                addProperty("isSuspended", if (account.suspended) 1 else 0)
                addProperty("hasNoDevices", if (devices.isEmpty()) 1 else 0)
                addProperty("hasProfileChanged", if (account.profileModified > since) 1 else 0)
                addProperty("lastActivityTime", maxOf(0, account.devices.maxOfOrNull { it.lastLoginTime } ?: 0))
            })
        }
        return obj("users" to users)
    }

    private fun directoryUser(account: ServerState.Account) = JsonObject().apply {
        addProperty("uname", account.usernameHash)
        addProperty("username", account.username)
        account.fullName?.let { addProperty("full_name", it) }
        addProperty("in_network", true)
        addProperty("is_bot", account.bot)
        addProperty("network_id", networkID)
    }

    /** Directory search (by username substring) and index (paged, by username). */
    private fun directory(request: RecordedRequest, route: String): MockResponse =
        session(request) { _, json ->
            val all = state.accounts.values.filter { !it.suspended }.sortedBy { it.username.lowercase() }
            when (route) {
                "search" -> {
                    val term = json.get("term")?.asString?.lowercase() ?: ""
                    val found = all.filter { it.username.lowercase().contains(term) || (it.fullName?.lowercase()?.contains(term) ?: false) }
                    obj("matches" to JsonArray().apply { found.forEach { add(directoryUser(it)) } })
                }
                else -> {
                    val page = json.get("page")?.asInt ?: 0
                    val size = json.get("size")?.asInt ?: 50
                    val slice = all.drop(page * size).take(size)
                    obj("total_results" to all.size, "matches" to JsonArray().apply { slice.forEach { add(directoryUser(it)) } })
                }
            }
        }

    /** getXUsers.php: matches the link hashes of the targets against the accounts' external IDs. */
    private fun contactFinder(json: JsonObject): Answer {
        val results = JsonArray()
        json.getAsJsonArray("targets")?.forEach { element ->
            val target = element.asJsonObject
            target.getAsJsonArray("links")?.forEach { linkElement ->
                val link = linkElement.asJsonObject.get("linkID")?.asString ?: return@forEach
                val account = state.accounts.values.firstOrNull { acc ->
                    acc.externalIDs.any { it.get("active")?.asString == "1" && linkHash(it) == link }
                } ?: return@forEach
                results.add(JsonObject().apply {
                    addProperty("id", target.get("id")?.asString)
                    addProperty("linkID", link)
                    addProperty("target_uname", account.usernameHash)
                    addProperty("username", account.username)
                })
            }
        }
        return obj("results" to results)
    }

    /** The server hash of a linked ID (as the contact finder and the code's confirmation name it). */
    private fun linkHash(id: JsonObject): String? =
        id.get("linkID")?.asString?.let { com.lanbetro.selrofen.SelrofenHashHelper.getServerExternalIDHash(it) }

    /**
     * The account's external IDs (a phone number linked to it):
     *  - linkExternalID.php {linkType, linkID, linkSec2 (the ID ciphered for the account's
     *    devices), remove}: a link is kept unconfirmed (getSelfInfo.php's eid: eid2, type, active
     *    "0") and a new 7-digit code is sent to it ([ServerState.sentCodes]); remove 1 drops it;
     *  - verifyUserRegistrationCode.php {xid (the link's server hash), regcode}: the code sent to
     *    that link confirms it (active "1"); a wrong code, or none sent, is INVALID_ATO_CODE (62,
     *    the app's code for a wrong verification code);
     *  - skipExternalId.php: the account opts out (the login no longer asks for a link).
     */
    private fun externalID(device: ServerState.DeviceRecord, json: JsonObject, route: String): Answer {
        val account = device.account
        val ids = account.externalIDs
        when (route) {
            "linkExternalID.php" -> {
                val linkID = json.text("linkID") ?: return codeOnly(9)
                ids.removeAll { it.get("linkID")?.asString == linkID }
                if (json.flag("remove")) {
                    state.sentCodes.remove(linkID)
                } else {
                    ids.add(JsonObject().apply {
                        addProperty("linkID", linkID)
                        addProperty("eid2", json.text("linkSec2") ?: "")
                        addProperty("type", json.text("linkType") ?: "")
                        addProperty("active", "0")
                    })
                    state.sentCodes[linkID] = (1000000 + java.security.SecureRandom().nextInt(9000000)).toString()
                }
            }
            "verifyUserRegistrationCode.php" -> {
                val link = ids.firstOrNull { linkHash(it) == json.text("xid") } ?: return codeOnly(62)
                val linkID = link.get("linkID").asString
                if (state.sentCodes[linkID] == null || state.sentCodes[linkID] != json.text("regcode")) return codeOnly(62)
                state.sentCodes.remove(linkID)
                link.addProperty("active", "1")
            }
            "skipExternalId.php" -> account.idConnectOptedOut = true
        }
        return codeOnly(0)
    }

    /** The network requires a linked phone number of an account that has none confirmed and did not opt out. */
    private fun idConnectRequired(account: ServerState.Account): Boolean =
        state.idConnectRequired && !account.idConnectOptedOut && account.externalIDs.none { it.get("active")?.asString == "1" }

    /**
     * inviteFreeUser.php: {emailList}. Each address that names no account is recorded as invited
     * (userExists.php then reports isUserInvited); answers invitedUsers [{email, success,
     * alreadyExists}].
     */
    private fun inviteUsers(device: ServerState.DeviceRecord, json: JsonObject): Answer {
        val invited = JsonArray()
        json.getAsJsonArray("emailList")?.forEach { element ->
            val email = element.asString.trim()
            val exists = state.accounts.values.any { it.email.equals(email, true) || it.username.equals(email, true) }
            if (!exists && email.isNotEmpty()) state.invitations[email.lowercase()] = device.account.usernameHash
            invited.add(JsonObject().apply {
                addProperty("email", email)
                addProperty("success", !exists && email.isNotEmpty())
                addProperty("alreadyExists", exists)
            })
        }
        return obj("invitedUsers" to invited)
    }

    /** doSuspend.php: suspends one device of the same account and kicks it off the switchboard. */
    private fun suspendDevice(device: ServerState.DeviceRecord, json: JsonObject): Answer {
        val target = state.device(json.get("target_appid")?.asString) ?: return codeOnly(2)
        if (target.account !== device.account) return codeOnly(9)
        target.suspended = true
        switchboard.kick(target, suspended = true)
        return codeOnly(0)
    }

    /** rotateKey.php: {fallback, keys: [{eccid, eccpub, eccsig}]}; with fallback 1 the batch's first key is the device's new fallback. */
    private fun rotateKeys(device: ServerState.DeviceRecord, json: JsonObject): Answer {
        val keys = json.getAsJsonArray("keys")?.map { it.asJsonObject } ?: return codeOnly(13)
        device.messagingKeys.addAll(keys)
        if (json.get("fallback")?.asInt == 1 && keys.isNotEmpty()) device.fallbackKey = keys.first()
        return codeOnly(0)
    }

    /** doKill.php: terminates the account; all its devices are deleted and disconnected. */
    private fun terminateAccount(device: ServerState.DeviceRecord): Answer {
        val account = device.account
        account.devices.toList().forEach {
            switchboard.deleteDevice(it)
            state.removeDevice(it)
        }
        state.accounts.remove(account.usernameHash)
        return codeOnly(0)
    }

    /** getAdminConsoleToken.php: a new admin console token for an administrator account (kept by it); 9 for another. */
    private fun adminConsoleToken(device: ServerState.DeviceRecord): Answer {
        if (!device.account.admin) return codeOnly(9)
        return obj("admin_console_token" to state.newID().also { device.account.adminConsoleToken = it })
    }

    private fun quickResponses(): Answer = obj(
        "quickResponses" to JsonArray().apply { state.quickResponses.forEach { add(it) } },
        "groupLastModified" to state.quickResponsesModified
    )

    /** pushNewDevice.php: hands the pushed data to the account's new device waiting on /push-device. */
    private fun pushNewDevice(device: ServerState.DeviceRecord, json: JsonObject): Answer {
        val decoder = Base64.getMimeDecoder()
        val devicePayload = json.get("devicePayload")?.asString?.let { decoder.decode(it) } ?: return codeOnly(9)
        val messagePayload = json.get("messagePayload")?.takeUnless { it.isJsonNull }?.asString?.let { decoder.decode(it) }
        return codeOnly(if (switchboard.pushToNewDevices(device, devicePayload, messagePayload)) 0 else 16)
    }

    /**
     * setContacts.php: {hash, ver (the backup's timestamp), num}; keeps the (encrypted) contact
     * backup blob of the account and its timestamp, which the login answer reports.
     */
    private fun setContacts(device: ServerState.DeviceRecord, json: JsonObject): Answer {
        val blob = lastFields?.blob ?: return codeOnly(9)
        device.account.contactBackup = blob
        device.account.contactBackupTimestamp = json.get("ver")?.asLong ?: (System.currentTimeMillis() / 1000)
        return codeOnly(0)
    }

    /**
     * getContacts.php: the account's contact backup as stored (already enciphered for the account's
     * devices, the app deciphers the answer as is), or a bare code: 16 when there is none.
     */
    private fun getContacts(request: RecordedRequest): MockResponse {
        var account: ServerState.Account? = null
        val answer = session(request) { device, _ -> account = device.account; codeOnly(0) }
        val found = account ?: return answer
        val backup = found.contactBackup ?: return code(16)
        return MockResponse().setBody(Buffer().write(backup))
    }

    /**
     * setGroupBackup.php: {hash (hex SHA-256 of the file part), ver}; keeps the account's encrypted
     * conversation backup (the file part). 9 for a missing blob or a hash that doesn't match it.
     */
    private fun setGroupBackup(device: ServerState.DeviceRecord, json: JsonObject): Answer {
        val blob = lastFields?.blob ?: return codeOnly(9)
        if (!sha256Hex(blob).equals(json.text("hash") ?: "", ignoreCase = true)) return codeOnly(9)
        device.account.convoBackup = blob
        device.account.convoBackupVersion = json.get("ver")?.asLong ?: -1
        return codeOnly(0)
    }

    /**
     * getGroupBackup.php: the account's conversation backup as stored (it is already enciphered
     * for the account's devices, so it goes back as is), or a bare code: 16 when there is none.
     */
    private fun getGroupBackup(request: RecordedRequest): MockResponse {
        var account: ServerState.Account? = null
        val answer = session(request) { device, _ -> account = device.account; codeOnly(0) }
        val found = account ?: return answer
        val backup = found.convoBackup ?: return code(16)
        return MockResponse().setBody(Buffer().write(backup))
    }

    // endregion

    // region network invitations

    private fun networkJson(network: ServerState.Network) = JsonObject().apply {
        addProperty("name", network.name)
        addProperty("network", network.code)
        addProperty("modified", network.modified)
    }

    /** getNetworkInvites.php: the networks the account is invited to, {invites: [{name, network, modified}]}. */
    private fun networkInvites(device: ServerState.DeviceRecord): Answer = obj(
        "invites" to JsonArray().apply { state.networkInvites[device.account.usernameHash].orEmpty().forEach { add(networkJson(it)) } }
    )

    /**
     * joinNetwork.php: {network, refused}. Joins the invited network named by its code ("0" leaves
     * the joined one for the home network); the invitations of the codes in "refused" are dropped,
     * as is the one taken. 9 for a network the account is not invited to.
     */
    private fun joinNetwork(device: ServerState.DeviceRecord, json: JsonObject): Answer {
        val account = device.account.usernameHash
        val code = json.text("network") ?: return codeOnly(9)
        if (code == "0") {
            state.joinedNetworks.remove(account)
            return codeOnly(0)
        }
        val invites = state.networkInvites[account] ?: return codeOnly(9)
        val network = invites.firstOrNull { it.code == code } ?: return codeOnly(9)
        val refused = json.getAsJsonArray("refused")?.map { it.asString }.orEmpty()
        invites.removeAll { it === network || it.code in refused }
        state.joinedNetworks[account] = network
        return codeOnly(0)
    }

    /** refuseNetwork.php: {refused}; drops the account's invitations to the networks of these codes. */
    private fun refuseNetworks(device: ServerState.DeviceRecord, json: JsonObject): Answer {
        val refused = json.getAsJsonArray("refused")?.map { it.asString }.orEmpty()
        state.networkInvites[device.account.usernameHash]?.removeAll { it.code in refused }
        return codeOnly(0)
    }

    /**
     * getNetworkInfo.php: the network the account joined by invitation {name, network, modified};
     * the home network has no record here (bare 0).
     */
    private fun networkInfo(device: ServerState.DeviceRecord): Answer =
        state.joinedNetworks[device.account.usernameHash]?.let { Answer.Json(networkJson(it)) } ?: codeOnly(0)

    // endregion

    // region SSO

    /** The network named by an SSO request: its id (company id), or a registration token of this server. */
    private fun knowsNetwork(json: JsonObject): Boolean {
        val id = json.get("network_identifier")?.takeUnless { it.isJsonNull }?.asString ?: ""
        val token = json.get("regtoken")?.takeUnless { it.isJsonNull }?.asString
        return id.equals(networkID, ignoreCase = true) || (token != null && state.configTokens.containsKey(token))
    }

    /**
     * getOpenIdConnectInfo.php: {network_identifier, regtoken}. The network's OIDC configuration
     * (issuer, clientId, usernameField) of its identity provider; 9 for an unknown network, 58
     * (SSO not set up) when the network has no identity provider.
     */
    private fun openIDConnectInfo(json: JsonObject): Answer {
        if (!knowsNetwork(json)) return codeOnly(9)
        val provider = identityProvider ?: return codeOnly(58)
        return Answer.Json(provider.networkInfo())
    }

    /**
     * provisionSSOUser.php: {network_identifier, access_token, refresh_token, id_token, regtoken}.
     * The access token is checked at the identity provider's user info endpoint; the user is the
     * email it names. Answers {username, transaction_id, recoveryData (of an existing account),
     * emailSent, showMasterRecoveryKey (only for a new account)}; 57 for tokens the provider refuses.
     */
    private fun provisionSSOUser(json: JsonObject): Answer {
        if (!knowsNetwork(json)) return codeOnly(2)
        val provider = identityProvider ?: return codeOnly(58)
        val accessToken = json.get("access_token")?.takeUnless { it.isJsonNull }?.asString ?: return codeOnly(57)
        val email = ssoUserEmail(provider, accessToken) ?: return codeOnly(57)
        // the provider vouches for the address
        state.verifiedEmails.add(email.lowercase(java.util.Locale.ENGLISH))
        val account = state.accountByName(email)
        if (account?.suspended == true) return codeOnly(3)
        val salt = state.newID()
        val provisioning = ServerState.Provisioning(state.newID(), email.lowercase(java.util.Locale.ENGLISH), salt, null)
        provisioning.ssoTokens = JsonObject().apply {
            addProperty("access_token", accessToken)
            json.text("refresh_token")?.let { addProperty("refresh_token", it) }
        }
        state.provisionings[provisioning.transactionID] = provisioning
        return obj(
            "username" to provisioning.username,
            "transaction_id" to provisioning.transactionID,
            "recoveryData" to account?.recoveryData,
            "emailSent" to 0,
            "showMasterRecoveryKey" to (account == null)
        )
    }

    /**
     * doSSOReauth.php: the device's SSO session (the tokens its login handed over, see doLogin.php)
     * checked at the identity provider as provisionSSOUser.php does: 56 when it has none (never
     * signed in with SSO, or ended by doSSOLogout.php), 57 when the provider refuses the access
     * token or it names another user, 58 without a provider.
     */
    private fun ssoReauth(device: ServerState.DeviceRecord): Answer =
        codeOnly(ssoSessionCode(device, device.ssoTokens?.text("access_token")))

    /** The code of an SSO session with [accessToken] of [device], checked at the identity provider (see doSSOReauth.php). */
    private fun ssoSessionCode(device: ServerState.DeviceRecord, accessToken: String?): Int {
        val provider = identityProvider ?: return 58
        accessToken ?: return 56
        val email = ssoUserEmail(provider, accessToken) ?: return 57
        return if (email.equals(device.account.username, ignoreCase = true)) 0 else 57
    }

    /** The email the provider's user info endpoint gives for this access token, null if refused. */
    private fun ssoUserEmail(provider: com.selrofen.sso.StubIdentityProvider, accessToken: String): String? {
        val certificates = provider.clientCertificates
        val client = okhttp3.OkHttpClient.Builder()
            .sslSocketFactory(certificates.sslSocketFactory(), certificates.trustManager())
            .build()
        val request = okhttp3.Request.Builder()
            .url(provider.issuer + "/userinfo")
            .header("Authorization", "Bearer $accessToken")
            .build()
        return client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            parse(response.body()?.string() ?: "").get("email")?.asString
        }
    }

    // endregion

    // region profiles

    /**
     * setUserProfile.php: session fields and "hash" (hex SHA-256 of the file part), the file part
     * ("blob") the profile sealed with the device's session key: a BSON document of profile fields
     * (first_name, middle_name, last_name, profile_image, ...), merged into the account's profile,
     * or the bare image (profile_image). No file removes the profile image. The account's display
     * name follows the profile's names.
     */
    private fun setUserProfile(device: ServerState.DeviceRecord, json: JsonObject): Answer {
        val account = device.account
        val blob = lastFields?.blob?.takeIf { it.isNotEmpty() }
        if (blob == null) {
            account.profile.remove(UserProfileFields.IMAGE)
        } else {
            val hash = json.get("hash")?.takeUnless { it.isJsonNull }?.asString
            if (hash != null && !hash.equals(sha256Hex(blob), ignoreCase = true)) return codeOnly(9)
            val plain = cipher.openSessionBytes(device.sessionKey ?: return codeOnly(13), blob) ?: return codeOnly(17)
            val fields = UserProfileFields.read(plain)
            if (fields != null) {
                fields.forEach { (key, value) -> if (value == null) account.profile.remove(key) else account.profile[key] = value }
            } else {
                account.profile[UserProfileFields.IMAGE] = plain
            }
        }
        UserProfileFields.displayName(account.profile)?.let { account.fullName = it }
        account.profileModified = System.currentTimeMillis() / 1000
        return codeOnly(0)
    }

    /**
     * getUserProfile.php: {target_uname, ts}. The target's profile as a BSON document (with
     * "modified" and "is_bot"), sealed with the asking device's session key; 20 (cache valid)
     * when it has not changed since ts, 2 for an unknown user, 3 for a suspended one.
     */
    private fun userProfile(device: ServerState.DeviceRecord, json: JsonObject): Answer {
        val account = state.account(json.get("target_uname")?.asString) ?: return codeOnly(2)
        if (account.suspended) return codeOnly(3)
        val since = json.get("ts")?.asLong ?: 0
        if (since > 0 && account.profileModified <= since) return codeOnly(20)
        val fields = HashMap<String, Any?>(account.profile)
        fields[UserProfileFields.MODIFIED] = account.profileModified.toString()
        fields[UserProfileFields.IS_BOT] = if (account.bot) "1" else "0"
        return Answer.Bytes(UserProfileFields.write(fields))
    }

    private fun randomHex(bytes: Int): String =
        ByteArray(bytes).also { java.security.SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun sha256Hex(data: ByteArray): String =
        java.security.MessageDigest.getInstance("SHA-256").digest(data).joinToString("") { "%02x".format(it) }

    // endregion

    // region messages and calls

    /** switchboard/message/send: a message uploaded over REST instead of the websocket. */
    private fun restSendMessage(device: ServerState.DeviceRecord, json: JsonObject): Answer {
        val payload = json.get("payload")?.asString ?: return codeOnly(9)
        val result = switchboard.relayEncoded(device, Base64.getDecoder().decode(payload)) ?: return codeOnly(9)
        return obj("msgid" to result.messageID, "secs" to result.seconds, "usecs" to result.microSeconds)
    }

    /**
     * postMessage.php: {msgType, ttl, recipients and outbox (app ids), hash (hex SHA-256 of the
     * packet), vgroupid}, the encoded packet in the file part. Relayed as a switchboard send;
     * answers {msgid, secs, usecs}, VALIDATION_ERROR for a missing packet, a wrong hash or a
     * refused relay.
     */
    private fun postMessage(device: ServerState.DeviceRecord, json: JsonObject): Answer {
        val packet = lastFields?.blob ?: return codeOnly(9)
        if (!sha256Hex(packet).equals(json.text("hash"), ignoreCase = true)) return codeOnly(9)
        fun targets(name: String) = json.getAsJsonArray(name)?.map {
            SwitchboardMessage.AppTarget.newBuilder().setAppId(it.asString).setDomain("").build()
        } ?: emptyList()
        val message = SwitchboardMessage.SendMessage.newBuilder()
            .setVgroupId(json.text("vgroupid") ?: "")
            .setMessageType(json.text("msgType")?.toIntOrNull() ?: return codeOnly(9))
            .setTtl(json.get("ttl")?.asLong ?: 0)
            .setEncryptedMessage(ByteString.copyFrom(packet))
            .setMessageHash(sha256Hex(packet))
            .addAllRecipients(targets("recipients"))
            .addAllOutbox(targets("outbox"))
            .build()
        val confirmation = switchboard.relay(device, message)
        if (confirmation.hasErrorCode()) return codeOnly(9)
        return obj("msgid" to confirmation.messageId, "secs" to confirmation.timestamp, "usecs" to 0)
    }

    /**
     * downloadMessage.php: {msgid} in a session request. Answers the message's packet as its sender
     * encoded it, unsealed (the app opens it as a packet), from the messages held for the
     * requesting account's devices; code 9 for a message not held for it.
     */
    private fun downloadMessage(request: RecordedRequest): MockResponse {
        var packet: ByteArray? = null
        val answer = session(request) { device, json ->
            val id = json.get("msgid")?.asString
            packet = (listOf(device) + device.account.devices).asSequence()
                .flatMap { it.queue.asSequence() }.firstOrNull { it.messageID == id }?.body
            codeOnly(if (packet == null) 9 else 0)
        }
        return packet?.let { MockResponse().setBody(Buffer().write(it)) } ?: answer
    }

    /**
     * /api/call/start and initCall.php: {participants (user id hashes), groupId}. The caller must
     * be one of the conversation's members when the server knows the conversation. An active call
     * of the conversation is joined, else a new one starts. Answers {state: {eventId, roomURI
     * (the call host)}, domain, isFederated}.
     */
    private fun startCall(device: ServerState.DeviceRecord, json: JsonObject): Answer {
        val vGroupID = json.get("groupId")?.takeUnless { it.isJsonNull }?.asString ?: return codeOnly(9)
        val caller = device.account.usernameHash
        val participants = json.getAsJsonArray("participants")?.map { it.asString } ?: emptyList()
        val members = state.conversations[vGroupID]
        if (members != null && caller !in members) return codeOnly(9)
        if (participants.any { state.account(it) == null }) return codeOnly(2)
        val host = callHub?.let { callHost } ?: return codeOnly(65) // SERVER_UNAVAILABLE
        val call = state.calls.values.firstOrNull { it.vGroupID == vGroupID && callActive(it) }
            ?: ServerState.Call(state.newID(), vGroupID, (participants + caller).distinct(), host)
                .also { state.calls[it.eventID] = it }
        val callState = JsonObject().apply {
            addProperty("eventId", call.eventID)
            addProperty("roomURI", call.host)
        }
        return obj("state" to callState, "domain" to hostName, "isFederated" to false)
    }

    /**
     * Whether a call still runs: while anyone is in it on the call hub; a call nobody has joined
     * yet counts as running for its first two minutes; one everybody has left has ended.
     */
    private fun callActive(call: ServerState.Call): Boolean {
        if (!call.active) return false
        val inCall = callHub?.getMembers(call.eventID)?.isNotEmpty() ?: false
        if (inCall) {
            call.joined = true
            return true
        }
        if (call.joined || System.currentTimeMillis() / 1000 - call.startedAt > 120) call.active = false
        return call.active
    }

    /** /api/call/status and getCallStatus.php: {groupIds} or {groupDomains: [{groupId}]}; the calls of those conversations. */
    private fun callStatus(json: JsonObject): Answer {
        val groups = (json.getAsJsonArray("groupIds")?.map { it.asString } ?: emptyList()) +
                (json.getAsJsonArray("groupDomains")?.mapNotNull { it.asJsonObject.get("groupId")?.asString } ?: emptyList())
        val asked = if (json.has("groupIds") || json.has("groupDomains")) groups.toSet() else null
        val meetings = JsonArray()
        state.calls.values.filter { asked == null || it.vGroupID in asked }.forEach { call ->
            meetings.add(JsonObject().apply {
                addProperty("eventId", call.eventID)
                addProperty("groupId", call.vGroupID)
                addProperty("active", callActive(call))
            })
        }
        return obj("meetings" to meetings)
    }

    // endregion

    // region files

    /**
     * File proxy upload: multipart appId / encrypted (session-sealed {uname, appid, devid, ctr})
     * and the encrypted file as "blob". Answers {guid, domain} sealed with the session key.
     */
    private fun fileUpload(request: RecordedRequest): MockResponse {
        val fields = RequestFields.read(request)
        val device = state.device(fields["appId"]) ?: return MockResponse().setResponseCode(403)
        val key = device.sessionKey ?: return MockResponse().setResponseCode(403)
        cipher.openSession(key, fields["encrypted"] ?: "") ?: return MockResponse().setResponseCode(403)
        val data = fields.blob ?: return MockResponse().setResponseCode(400)
        val guid = state.newID()
        state.files[guid] = ServerState.StoredFile(guid, device.account.usernameHash, data)
        val answer = JsonObject().apply {
            addProperty("guid", guid)
            addProperty("domain", hostName)
        }
        return MockResponse().setBody(Buffer().write(cipher.sealSession(key, answer.toString().toByteArray())))
    }

    /** File proxy download: JSON {appId, encrypted} naming the fileId; answers a URL to fetch it. */
    private fun fileDownloadUrl(request: RecordedRequest): MockResponse {
        val envelope = parse(request.body.readUtf8())
        val device = state.device(envelope.get("appId")?.asString) ?: return MockResponse().setResponseCode(403)
        val key = device.sessionKey ?: return MockResponse().setResponseCode(403)
        val json = parse(cipher.openSession(key, envelope.get("encrypted")?.asString ?: "") ?: return MockResponse().setResponseCode(403))
        val guid = json.get("fileId")?.asString ?: return MockResponse().setResponseCode(400)
        if (!state.files.containsKey(guid)) return MockResponse().setResponseCode(404)
        val answer = JsonObject().apply { addProperty("signedUrl", "$baseUrl/fileproxy/files/$guid") }
        return MockResponse().setBody(Buffer().write(cipher.sealSession(key, answer.toString().toByteArray())))
    }

    private fun fileContent(guid: String): MockResponse {
        val file = state.files[guid] ?: return MockResponse().setResponseCode(404)
        return MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(Buffer().write(file.data))
    }

    // endregion
}
