package com.selrofen.testing

import androidx.test.core.app.ApplicationProvider
import com.google.protobuf.ByteString
import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.selrofen.SelrofenMsgType
import com.lanbetro.selrofen.SelrofenUser
import com.lanbetro.selrofen.SelrofenUserValidator
import com.selrofen.enterprise.App
import com.selrofen.enterprise.notifications.SelrofenFcmMessagingService
import com.selrofen.registration.LoginDetails
import com.selrofen.registration.SelrofenRegistrationManager
import com.selrofen.server.SelrofenServer
import com.selrofen.crypto.ContextGenResult
import com.selrofen.crypto.CryptoEngine
import com.selrofen.crypto.Digest
import com.selrofen.crypto.EphemeralInfo
import com.selrofen.crypto.PacketMeta
import com.selrofen.crypto.Payload
import com.selrofen.crypto.SelrofenArray
import com.selrofen.proto.MessageProto.MessageBody
import com.selrofen.proto.SwitchboardProto.SwitchboardMessage
import com.selrofen.utils.HexUtils
import java.math.BigInteger
import com.selrofen.networking.model.CreateAccountRequest
import com.selrofen.registration.model.DeviceData
import com.selrofen.registration.model.UserData
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Before
import org.robolectric.Robolectric

/**
 * The real App started as on a device ([TestDevice]), pointed at a local server replacement
 * through the enterprise configuration, with an account registered and logged in through the
 * app's own registration and login classes after the app is initialised as the launcher does it. For tests
 * marked @LazyApplication(LazyLoad.ON) whose job starts from a signed-in app; [close] after.
 */
class SignedInApp(val username: String = "alice.martin") {
    val server: SelrofenServer = SelrofenServer().start()
    val app: App

    init {
        TestDevice.prepare()
        app = ApplicationProvider.getApplicationContext()
        // Firebase hands the app its push token, as on a device (no push service runs here).
        Robolectric.setupService(SelrofenFcmMessagingService::class.java).onNewToken("push-token-$username")
        check(SelrofenCore.getDeviceConfig().loadNewConfiguration(app, server.configurationJson()))
        val core = App.appContext
        // As the launcher does before registration; networking starts on the configuration.
        app.initializeApplication()
        // As RegistrationViewModelProvider builds it and RegistrationPresenter uses it.
        val registration = SelrofenRegistrationManager(core.context, core.product, core.device, core.cipher,
            core.keyGenerator, core.contextFactory, core.networkClient, core.sessionManager)
        check(registration.initialize(username))
        check(registration.registerNewUser(server.configToken).blockingAwait(60, TimeUnit.SECONDS))
        val login = core.loginManager.login(LoginDetails(firstLogin = true)).timeout(60, TimeUnit.SECONDS).blockingGet()
        check(login.success) { "login failed: $login" }
        awaitSwitchboard()
    }

    /**
     * Waits until the switchboard the login connects is up: a message sent before then is marked
     * failed (nothing here retries it), so a job sends only once it is.
     */
    fun awaitSwitchboard() {
        val deadline = System.currentTimeMillis() + 60_000
        while (!App.appContext.switchboard.isConnected()) {
            check(System.currentTimeMillis() < deadline) { "the switchboard did not connect" }
            Thread.sleep(50)
        }
    }

    /**
     * Registers a second account on the server with the keys the app's own registration makes for a
     * new user, as its own device would; returns that device's crypto context, to send with.
     */
    fun registerOther(username: String): ContextGenResult {
        val core = App.appContext
        val registration = SelrofenRegistrationManager(core.context, core.product, core.device, core.cipher,
            core.keyGenerator, core.contextFactory, core.networkClient, core.sessionManager)
        check(registration.initialize(username))
        fun <T> field(name: String): T = SelrofenRegistrationManager::class.java.getDeclaredField(name)
            .apply { isAccessible = true }.get(registration) as T
        val request = CreateAccountRequest(field<UserData>("userData").toUser(), field<DeviceData>("deviceData").toDevice(), null)
        core.networkClient.selrofenRestAPI.createAccount(request).blockingGet()
        return field("cryptoContext")
    }

    /**
     * [sender]'s device (an account made by [registerOther], [context] its crypto context) sends [body] of [type] to
     * this app's user in [vGroupID], as SelrofenComposeCtx and the upload manager do: the recipient nodes from
     * getUserInfo through the app's validator, the packet encoded by the sender's context, relayed over the
     * switchboard. Returns the server's confirmation.
     */
    fun sendToSelf(context: ContextGenResult, sender: String, vGroupID: String, type: SelrofenMsgType, body: ByteArray):
            SwitchboardMessage.SendMessageConfirmation {
        val validator = SelrofenUserValidator(arrayOf(SelrofenUser.getSelfUser()), null, true, true, true)
        val nodes = validator.processServerResponse(validator.makeServerCall(0).body()!!.bytes()).single().nodes
        val ttl = SelrofenConfig.defaultEnvelopeTTL // a new conversation's expiration
        val payload = Payload.fromValues(PacketMeta.fromValues(EphemeralInfo.fromValues(BigInteger.valueOf(ttl), BigInteger.ZERO),
            vGroupID.toByteArray(), type.value), body)
        val array = SelrofenArray.allocateNode(nodes.size).apply { nodes.forEachIndexed { i, node -> setNode(i, node) } }
        val packet = context.ctx.encodePacket(payload, array).packet.serialize()
        val send = SwitchboardMessage.SendMessage.newBuilder()
            .addAllRecipients(nodes.map {
                SwitchboardMessage.AppTarget.newBuilder().setAppId(HexUtils.toHexString(it.idChain.node.identifier)).setDomain("").build()
            })
            .setVgroupId(vGroupID).setTtl(ttl).setMessageType(type.value).setClientMsn(1)
            .setEncryptedMessage(ByteString.copyFrom(packet))
            .setMessageHash(HexUtils.toHexString(CryptoEngine.digest(packet, null, Digest.sha256())))
            .build()
        return server.switchboard.relay(server.state.accountByName(sender)!!.devices.single(), send)
    }

    /** The body of a text message [text] that [sender] sends to this app's user (as the sender's app builds it). */
    fun textFrom(sender: String, text: String): ByteArray = MessageBody.newBuilder().setText(MessageBody.Text.newBuilder().setText(text))
        .setSenderUserName(sender).addTargetUsers(username)
        .addTargetUsersv2(MessageBody.User.newBuilder().setUserid(SelrofenUser.getSelfUser().serverIdHash).setUsername(username))
        .build().toByteArray()

    fun close() {
        TestDevice.signOut()
        server.shutdown()
    }
}

/**
 * The base of a test class whose tests start from a signed-in app: before each test (before the class's own
 * @Before), [signedIn] is the app [start] makes; after it (after the class's own @After), the [screens] the test
 * opened are closed as the user leaves them, the app is signed out and its server shut down
 * ([SignedInApp.close]), then [cleanUp] undoes what else the tests change.
 */
abstract class SignedInTest(private val start: () -> SignedInApp = { SignedInApp() }, private val cleanUp: () -> Unit = {}) {
    protected lateinit var signedIn: SignedInApp
        private set
    protected val screens = Screens()

    @Before
    fun startSignedIn() {
        signedIn = start()
    }

    @After
    fun closeSignedIn() {
        screens.close()
        signedIn.close()
        cleanUp()
    }
}
