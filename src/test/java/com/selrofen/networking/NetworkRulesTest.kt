/*
 * Runs the app's network client and switchboard client against a fresh local server started for
 * each test. newClient wires a SelrofenNetworkClient to a TestCipher and TestHeaders. register
 * creates an account and then sets the cipher's appID and session key, so later requests use the
 * session context. login trades the session for a switchboard token, which switchboard() or the
 * real SwitchboardConnection then uses. awaitValues, awaitReconnect and awaitStatus poll or block
 * because socket events arrive on OkHttp's threads, not the test thread.
 */
package com.selrofen.networking

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.lanbetro.selrofen.SelrofenAPICode
import com.lanbetro.selrofen.SelrofenCryptoIface
import com.selrofen.crypto.Cipher
import com.selrofen.crypto.CryptoEngine
import com.selrofen.networking.model.AddDeviceRequest
import com.selrofen.networking.model.CheckAccountRequest
import com.selrofen.networking.model.CreateAccountRequest
import com.selrofen.networking.model.Device
import com.selrofen.networking.model.ECKey
import com.selrofen.networking.model.GetSelfDevicesRequest
import com.selrofen.networking.model.SetUserProfileRequest
import com.selrofen.networking.model.User
import com.selrofen.networking.model.UserState
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage
import com.selrofen.sdk.RegistrationCipherData
import com.selrofen.sdk.SelrofenSDKCipher
import com.selrofen.server.SelrofenServer
import com.selrofen.switchboard.ConnectionProvider
import com.selrofen.switchboard.ConnectionStatus
import com.selrofen.switchboard.EncryptionProvider
import com.selrofen.switchboard.RandomBackoffRetry
import com.selrofen.switchboard.RxSwitchboardDelegate
import com.selrofen.switchboard.Switchboard
import com.selrofen.switchboard.SwitchboardEvent
import com.selrofen.utils.Base64Utils
import com.google.protobuf.ByteString
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The network rules the jobs rest on, through the app's SelrofenNetworkClient and the switchboard
 * client against the local server replacement: requests are ciphered the app's way and answers
 * read back, server error codes reach the caller as SelrofenAPIException, and the switchboard logs
 * on, receives a message queued for this device and reconnects after the socket drops. Also the
 * file proxy's download and the unciphered request body.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkRulesTest {

    /**
     * Started in setUp and shut down in tearDown, so every test gets its own accounts, devices and
     * queues.
     */
    private lateinit var server: SelrofenServer
    /**
     * Shared by every TestCipher in a test, by the converter test and by bob's
     * SwitchboardConnection; keys are passed in on each call rather than held per client.
     */
    private val sdkCipher = SelrofenSDKCipher()

    /** The app's NetworkCipher with one device's session standing in for the session manager. */
    private class TestCipher(private val cipher: SelrofenSDKCipher) : NetworkCipher {
        // Empty until register sets it; sessionJsonID and the headers read it on every request, so
        // they follow register without the client being rebuilt.
        var appID = ""
        // The device's refresh key from register, used as the session key both ways; it stays
        // empty until then.
        var sessionKey = ByteArray(0)
        // Replaced by each cipherRegistration and read by decipherRegistration, so a registration
        // answer is read with the data of the latest registration request this cipher made.
        private var registrationData: RegistrationCipherData? = null

        // Empty until the first registration request has been ciphered.
        override val registrationJsonID: String get() = registrationData?.jsonID ?: ""
        override val sessionJsonID: String get() = appID

        // A null from the SDK becomes an IllegalStateException, and the request's data is kept for
        // reading the answer.
        override fun cipherRegistration(plainText: String): String {
            val data = cipher.cipherRegistrationData(plainText) ?: throw IllegalStateException("Unable to encrypt data")
            registrationData = data
            return data.encrypted
        }

        // Throws NullPointerException if no registration request was ciphered first.
        override fun decipherRegistration(cipherText: ByteArray): ByteArray =
            cipher.decipherRegistrationData(cipherText, registrationData!!) ?: throw IllegalStateException("Unable to decrypt data")

        // The ciphered bytes go out as Base64 text; a null from the SDK surfaces as
        // NullPointerException here, unlike the other methods' IllegalStateException.
        override fun cipherSession(plainText: String): String =
            Base64Utils.toBase64String(cipher.cipherSessionData(plainText, sessionKey)!!)

        override fun decipherSession(cipherText: ByteArray): ByteArray =
            cipher.decipherSessionData(cipherText, sessionKey) ?: throw IllegalStateException("Unable to decrypt data")
    }

    /**
     * Every ID except userID comes from the cipher when read; for appID "app-alice" the deviceID
     * is "dev-app-alice".
     */
    private class TestHeaders(private val cipher: TestCipher) : SessionHeaders {
        var user = ""
        override val userID: String get() = user
        override val appID: String get() = cipher.appID
        override val deviceID: String get() = "dev-" + cipher.appID
        override val sessionID: Long get() = -1
    }

    /**
     * Keeps the three objects together so register can move the cipher and the headers to the new
     * device in one place.
     */
    private class Client(val networkClient: SelrofenNetworkClient, val cipher: TestCipher, val headers: TestHeaders)

    @Before
    fun setUp() {
        server = SelrofenServer().start()
        /**
         * The server's registration key must be known to the crypto layer before any
         * registration-context request can be ciphered.
         */
        SelrofenCryptoIface.cryptoSetServerKeys(arrayOf(server.registrationKeyPem))
    }

    @After
    fun tearDown() {
        server.shutdown()
    }

    private fun newClient(): Client {
        val cipher = TestCipher(sdkCipher)
        val headers = TestHeaders(cipher)
        val networkClient = SelrofenNetworkClient(ApplicationProvider.getApplicationContext())
        // Drops the PEM's BEGIN/END marker lines and joins the remaining lines into one Base64
        // string for the certificate list.
        val cert = server.certificatePem.lines().filterNot { it.startsWith("-----") }.joinToString("")
        networkClient.initialize(NetworkConfiguration(Server(server.baseUrl, false, listOf(cert)), cipher, headers))
        return Client(networkClient, cipher, headers)
    }

    /** Registers an account with one device; the client then speaks for that device. */
    private fun register(client: Client, username: String): String {
        // A random AES-256-GCM key, sent in the device record as the refresh key and then kept as
        // the session key, so client and server share it.
        val refreshKey = CryptoEngine.randomKey(Cipher.aes256Gcm()).serialize()
        // IDs follow the username ("alice" gives "app-alice" and "hash-alice"), and other tests
        // depend on these values, such as the recipient "app-bob".
        val appID = "app-$username"
        val hash = "hash-$username"
        val user = User(1, username, hash, "signing-key", "recovery")
        val device = Device("comm-$username", "proto", appID, "signing-key", "signature",
            Base64Utils.toBase64String(refreshKey), ECKey(1, "fallback", "sig"), "phone", "phone-hash")
        // Sent while appID and sessionKey are still unset; blockingGet rethrows any failure, so a
        // failed registration fails the test here.
        client.networkClient.selrofenRestAPI.createAccount(CreateAccountRequest(user, device, "tx")).blockingGet()
        // Only after the account exists does the client act as its device: session-context
        // requests now carry this appID and are sealed with the refresh key.
        client.cipher.appID = appID
        client.cipher.sessionKey = refreshKey
        client.headers.user = hash
        return hash
    }

    @Test
    fun requestIsCipheredAndResponseReadBack() {
        val client = newClient()
        // registration context: the answer is ciphered for the request's key and read back
        val before = client.networkClient.selrofenRestAPI.checkAccount(CheckAccountRequest("alice")).blockingGet()
        // Asked before registering, the answer must show that no account exists yet.
        assertEquals(UserState.NOT_REGISTERED, before.userState)
        register(client, "alice")
        val after = client.networkClient.selrofenRestAPI.checkAccount(CheckAccountRequest("alice")).blockingGet()
        assertEquals(UserState.REGISTERED_EMAIL, after.userState)

        // session context: sealed with the device's session key
        val devices = client.networkClient.selrofenRestAPI.getSelfAcctInfo(GetSelfDevicesRequest()).blockingGet()
        // Only the registered device is listed, so the session-sealed request reached the right
        // account.
        assertEquals(listOf("app-alice"), devices.devices.map { it.appID })
    }

    @Test
    fun serverErrorCodeReachesCallerAsAPIException() {
        val client = newClient()
        val device = Device("comm", "proto", "app-x", "k", "s", "r", ECKey(1, "f", "s"), "d", "h")
        try {
            // The request is well-formed, but the user does not exist, so the only failure left is
            // the server's error code.
            client.networkClient.selrofenRestAPI.addNewDevice(AddDeviceRequest("no-such-user", device, "tx")).blockingGet()
            // fail throws AssertionError, which the catch below does not match, so a call that
            // succeeds still fails the test.
            fail("expected SelrofenAPIException")
        } catch (e: SelrofenAPIException) {
            assertEquals(SelrofenAPICode.USER_NOT_FOUND, e.apiCode)
        }
    }

    @Test
    fun fileProxyDownloadAsksTheServerOnlyWhenSubscribed() {
        val client = newClient()
        val hash = register(client, "alice")
        var lookups = 0
        // Counts every request that passes through this client; only the proxy given this client
        // is counted.
        val http = client.networkClient.httpClient.newBuilder().addInterceptor { lookups++; it.proceed(it.request()) }.build()
        val api = SelrofenFileProxyAPI.create()
        assertTrue(api.initializeProxy(client.networkClient, http, server.baseUrl, client.cipher, true))
        val upload = java.io.File.createTempFile("upload", ".bin").apply { writeText("quarterly report") }
        // The progress callback is ignored; the upload's guid and domain are what the download
        // needs.
        val uploaded = api.uploadFile(hash, client.cipher.appID, client.headers.deviceID, 7, upload) { _, _ -> }.blockingGet()

        // the Single is handed back at once; the URL lookup and the download run on the subscribing thread
        lookups = 0
        val output = java.io.File.createTempFile("download", ".bin")
        val download = api.downloadFile(hash, client.cipher.appID, client.headers.deviceID, 7, uploaded.guid, uploaded.domain, output) { _, _ -> }
        // Nothing has been requested before subscription, so downloadFile builds the work lazily.
        assertEquals(0, lookups)
        assertTrue(download.blockingGet())
        // Exactly one counted request during the blocking download, which the comment above
        // identifies as the URL lookup.
        assertEquals(1, lookups)
        assertEquals("quarterly report", output.readText())
    }

    @Test
    fun requestWithoutCipherSendsItsJsonInTheMultipartBody() {
        // the converter as the plain rest API builds it: no cipher
        val factory = com.selrofen.networking.converter.SelrofenConverterFactory.create(
            com.google.gson.GsonBuilder().excludeFieldsWithoutExposeAnnotation().create(), TestHeaders(TestCipher(sdkCipher)))
        // Built only because requestBodyConverter needs a Retrofit argument; no request is sent.
        val retrofit = retrofit2.Retrofit.Builder().baseUrl(server.baseUrl).addConverterFactory(factory).build()
        @Suppress("UNCHECKED_CAST")
        val converter = factory.requestBodyConverter(SetUserProfileRequest::class.java, arrayOf(), arrayOf(), retrofit)
            as retrofit2.Converter<SetUserProfileRequest, okhttp3.RequestBody>
        // Writes the whole body, multipart boundaries and part headers included, into a buffer, so
        // contains() searches the raw bytes as sent.
        fun sent(request: SetUserProfileRequest) = okio.Buffer().also { converter.convert(request)!!.writeTo(it) }.readUtf8()

        // a profile update without a new picture is still multipart and carries its JSON
        assertTrue(sent(SetUserProfileRequest("abc123", null)).contains("\"hash\":\"abc123\""))
        // with a picture, the JSON goes along with the picture's bytes
        val withPicture = sent(SetUserProfileRequest("abc123", "picture bytes".toByteArray()))
        // The raw body is the assertion message, so a failure shows what was sent.
        assertTrue(withPicture, withPicture.contains("\"hash\":\"abc123\"") && withPicture.contains("picture bytes"))
    }

    /** A ConnectionProvider over the client's OkHttp, as WebSocketConnectionProvider does it. */
    private class SocketProvider(private val http: OkHttpClient, private val request: () -> Request) : ConnectionProvider() {
        /**
         * Volatile because OkHttp calls the listener on its own threads while the switchboard
         * reads isConnected from others.
         */
        @Volatile private var socket: WebSocket? = null
        @Volatile private var open = false

        /**
         * A socket exists as soon as connect runs, but it counts as connected only after onOpen.
         */
        override fun isConnected() = socket != null && open

        override fun connect() {
            // A reconnect cancels the previous socket first, so two live sockets never feed the
            // same switchboard.
            socket?.cancel()
            open = false
            onPreConnect()
            socket = http.newWebSocket(request(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    open = true
                    onConnect()
                }

                override fun onMessage(webSocket: WebSocket, bytes: okio.ByteString) {
                    onData(bytes.toByteArray())
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    open = false
                    onDisconnect(code)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    open = false
                    // With no HTTP response (for example a dropped connection), the code passed on
                    // is 0.
                    onFailure(response?.code() ?: 0, t)
                }
            })
        }

        override fun write(data: ByteArray, callback: (Boolean) -> Unit): Boolean {
            // send is false when there is no socket or it is closing; the callback and the return
            // value always agree.
            val sent = socket?.send(okio.ByteString.of(*data)) ?: false
            callback(sent)
            return sent
        }

        override fun disconnect() {
            // Code 1000 is the WebSocket normal closure; open is cleared at once instead of
            // waiting for onClosed.
            socket?.close(1000, null)
            open = false
        }
    }

    private fun login(client: Client): String {
        // The body {"ctr":7} is sealed with the session key, so register must have run; the answer
        // is read with the same key.
        val body = client.cipher.cipherSession(JSONObject().put("ctr", 7).toString())
        val response = client.networkClient.performRequest("doLogin.php", client.cipher.appID, body)
        val answer = JSONObject(String(client.cipher.decipherSession(response.body()!!.bytes())))
        // getString throws if the answer has no token, which fails the test at the login.
        return answer.getString("switchboard_token")
    }

    private fun <T> allocate(type: Class<T>): T {
        // Unsafe.allocateInstance creates the object without running any constructor, so every
        // field keeps its default (null, 0, false) until set by reflection.
        val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
        @Suppress("UNCHECKED_CAST")
        return unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, type) as T
    }

    /** A stand-in for an interface: the answers by getter name, zero/false/null for the rest. */
    private inline fun <reified T> fake(crossinline answer: (String) -> Any?): T =
        java.lang.reflect.Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { proxy, method, args ->
            when (method.name) {
                "equals" -> proxy === args?.get(0)
                "hashCode" -> System.identityHashCode(proxy)
                "toString" -> "fake " + T::class.java.simpleName
                else -> answer(method.name) ?: when (method.returnType) {
                    // Returning null from a proxy for a primitive return type throws
                    // NullPointerException, so primitive getters without an answer get false or
                    // zero instead; answers match on method name only, so overloads share one
                    // answer.
                    java.lang.Boolean.TYPE -> false
                    Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    else -> null
                }
            }
        } as T

    @Test
    fun switchboardConnectionLogsOnReceivesQueuedMessageAndReconnects() {
        val alice = newClient()
        register(alice, "alice")
        val bob = newClient()
        val bobHash = register(bob, "bob")

        // alice's message to bob waits in the queue of bob's device (confirmed before bob logs on)
        val aliceToken = login(alice)
        val (aliceBoard, aliceDelegate) = switchboard(alice, aliceToken)
        aliceBoard.connect()
        awaitStatus(aliceDelegate, ConnectionStatus.CONNECTED)
        // The recipient "app-bob" is the appID that register gives bob, so the server queues the
        // message for his device.
        val send = SwitchboardMessage.SendMessage.newBuilder()
            .setVgroupId("convo-2").setClientMsn(1).setMessageType(1)
            .setEncryptedMessage(ByteString.copyFromUtf8("queued for bob"))
            .addRecipients(SwitchboardMessage.AppTarget.newBuilder().setAppId("app-bob"))
            .build()
        // Subscribed before the write, so a confirmation that comes back quickly is not missed.
        val confirmations = aliceDelegate.messageEvents().filter { it.message.hasSendConfirmation() }.test()
        assertTrue(aliceBoard.write(SwitchboardMessage.newBuilder().setSendMessage(send).build()) {})
        // Waiting for the confirmation ensures the message is already queued when bob logs on.
        awaitValues(confirmations) { it.isNotEmpty() }

        // bob's app: the real SwitchboardConnection with bob's session
        val bobToken = login(bob)
        // the settings row only has to say "no network id"; built without its database constructor
        val settings = allocate(com.lanbetro.selrofen.SelrofenSettings::class.java).also { row ->
            com.lanbetro.selrofen.SelrofenSettings::class.java.getDeclaredField("networkID").apply { isAccessible = true }.set(row, "")
        }
        // Placeholder values; the fake session returns this account from getAccount.
        val account = com.lanbetro.selrofen.SelrofenAccount(null, null, null, null, 0, null, null, null)
        // Getters named here return bob's real token, hash, appID and key; every other getter gets
        // null, false or zero.
        val session = fake<com.selrofen.session.Session> { name ->
            when (name) {
                "getSwitchboardAuthToken" -> bobToken
                "getUsernameHash" -> bobHash
                "getAppID" -> bob.cipher.appID
                "getDeviceID" -> "dev-bob"
                "getSessionID" -> 7L
                "getAccount" -> account
                "getSettings" -> settings
                "getSessionKey" -> bob.cipher.sessionKey
                else -> null
            }
        }
        val sessionManager = fake<com.selrofen.session.SessionManager> { name ->
            when (name) {
                "getActiveSession" -> session
                "isLoggedIn" -> true
                else -> null
            }
        }
        val context = ApplicationProvider.getApplicationContext<Application>()
        val convoRepository = com.lanbetro.repository.ConvoRepository()
        val messageRepository = fake<com.selrofen.repository.MessageRepository> { null }
        val secureRoomManager = com.lanbetro.messaging.SecureRoomManager(context, convoRepository, messageRepository,
            fake<com.selrofen.files.FileVaultManager> { null }, sessionManager)
        val connection = com.selrofen.networking.websockets.SwitchboardConnection(
            context, sdkCipher, bob.networkClient, convoRepository, messageRepository, secureRoomManager, sessionManager)
        // Called before connect and before subscribing, as the connection's setup needs.
        connection.initialize()
        // Subscribed before connect so the LOGON event and the queued message are both recorded.
        val messages = connection.rxDelegate.messageEvents().test()
        connection.connect("")
        val received = awaitValues(messages) { v -> v.any { it.message.hasDownloadMessage() } }
        // The first event recorded must be LOGON, so the queued message arrives only after logon.
        assertEquals(SwitchboardMessage.ContentCase.LOGON, received[0].message.contentCase)
        val download = received.first { it.message.hasDownloadMessage() }.message.downloadMessage
        assertEquals("queued for bob", download.messageBody.toStringUtf8())
        assertTrue(connection.isConnected())

        // the socket drops and the connection comes back by itself
        val statuses = connection.rxDelegate.status().test()
        server.switchboard.dropAll()
        awaitReconnect(statuses)
        assertTrue(connection.isConnected())
        // Closes the connection before tearDown shuts the server down.
        connection.disconnect()
    }

    private fun switchboard(client: Client, token: String): Pair<Switchboard, RxSwitchboardDelegate> {
        // A read timeout of 0 turns OkHttp's read timeout off, so a quiet socket is not closed by
        // the client.
        val http = client.networkClient.httpClient.newBuilder().readTimeout(0, TimeUnit.SECONDS).build()
        // The lambda runs on every connect, so each reconnect sends fresh headers with the same
        // appID and token.
        val provider = SocketProvider(http) {
            Request.Builder().url(server.baseUrl + "/switchboard")
                .header("selrofen-appid", client.cipher.appID)
                .header("selrofen-auth-token", token)
                .build()
        }
        val encryption = object : EncryptionProvider {
            override fun encrypt(data: ByteArray) = sdkCipher.cipherSessionData(data, client.cipher.sessionKey)!!
            override fun decrypt(data: ByteArray) = sdkCipher.decipherSessionData(data, client.cipher.sessionKey)!!
        }
        val delegate = RxSwitchboardDelegate()
        // The delegate is set before connect, so connection and message events reach the Rx
        // streams.
        val board = Switchboard(provider, encryption, RandomBackoffRetry(1)).apply { setDelegate(delegate) }
        return board to delegate
    }

    /** Waits up to 60 s until the values [observer] received so far are [done] (its awaitCount gives up after 5 s). */
    private fun <T : Any> awaitValues(observer: io.reactivex.rxjava3.observers.TestObserver<T>, done: (List<T>) -> Boolean): List<T> {
        val deadline = System.currentTimeMillis() + 60_000
        var values = observer.values().toList()
        // Polls every 20 ms; an exception from done, such as indexing an empty list, counts as not
        // done until the deadline.
        while (runCatching { done(values) }.getOrNull() != true && System.currentTimeMillis() < deadline) { Thread.sleep(20); values = observer.values().toList() }
        // done runs once more outside runCatching, so an exception it still throws fails the test
        // directly.
        assertTrue("values: $values", done(values))
        return values
    }

    /** Waits for RECONNECTING and, after it, CONNECTED (fails after 60 s). */
    private fun awaitReconnect(statuses: io.reactivex.rxjava3.observers.TestObserver<ConnectionStatus>) {
        val deadline = System.currentTimeMillis() + 60_000
        var values = statuses.values().toList()
        while (System.currentTimeMillis() < deadline) {
            values = statuses.values().toList()
            // Only a CONNECTED after the first RECONNECTING counts: for [CONNECTED, RECONNECTING,
            // CONNECTED] drop is 1 and the sublist holds CONNECTED, while the first CONNECTED
            // alone is not enough.
            val drop = values.indexOf(ConnectionStatus.RECONNECTING)
            if (drop >= 0 && values.subList(drop, values.size).contains(ConnectionStatus.CONNECTED)) return
            Thread.sleep(50)
        }
        fail("no reconnect, statuses: $values")
    }

    private fun awaitStatus(delegate: RxSwitchboardDelegate, status: ConnectionStatus, after: ConnectionStatus? = null) {
        // Blocks for the first event with this status; the timeout throws if none comes within 60
        // s.
        val seen = delegate.connectionEvents().map(SwitchboardEvent.Connection::connectionStatus)
            .filter { it == status }.timeout(60, TimeUnit.SECONDS).blockingFirst()
        assertEquals(status, seen)
    }
}
