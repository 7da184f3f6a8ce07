/*
 * Holds one signed-in account's session: the native session, crypto context, SQLCipher database
 * and account record, plus flags and tokens that other code sets after login. Managers for key
 * pairs, devices, contacts, user status, message download and upload, and calls are built lazily
 * on first read. Each one receives this session and services reached through the forwarding
 * getters at the bottom, which read a core context captured at construction. Password checks and
 * logout go through the native session, and logout disposes the shared rx bag before ending the
 * native session.
 */
package com.selrofen.session

import com.lanbetro.SelrofenCore
import com.lanbetro.helpers.SharedPreferencesHelper
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.messaging.MessageDownloadManager
import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.messaging.SelrofenMessageDownloadManager
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.NewSelrofenDeviceMan
import com.lanbetro.selrofen.SelrofenAccount
import com.lanbetro.selrofen.SelrofenApp
import com.lanbetro.selrofen.SelrofenContactMan
import com.lanbetro.selrofen.SelrofenDBAdapter
import com.lanbetro.selrofen.SelrofenDeviceMan
import com.lanbetro.selrofen.SelrofenDeviceManager
import com.lanbetro.selrofen.SelrofenFileCache
import com.lanbetro.selrofen.SelrofenKeyPairFactory
import com.lanbetro.selrofen.SelrofenKeyPairFactoryImpl
import com.lanbetro.selrofen.SelrofenS3AccessInfo
import com.lanbetro.selrofen.SelrofenSettings
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.calling.SelrofenCallManager
import com.selrofen.calling.SelrofenCallManagerImpl
import com.selrofen.crypto.Context
import com.selrofen.di.SelrofenCoreContext
import com.selrofen.files.FileManager
import com.selrofen.files.FileShredderService
import com.selrofen.files.FileVaultManager
import com.selrofen.messaging.MessageUploadManager
import com.selrofen.messaging.SelrofenMessageUploadManager
import com.selrofen.networking.NetworkClient
import com.selrofen.networking.NetworkStatusMonitor
import com.selrofen.networking.websockets.SwitchboardConnection
import com.selrofen.registration.LoginManager
import com.selrofen.repository.MessageRepository
import com.selrofen.repository.SelrofenKeyPairRepository
import com.selrofen.repository.SelrofenKeyPairRepositoryImpl
import com.selrofen.sdk.SelrofenCipher
import com.selrofen.sdk.SelrofenContextFactory
import com.selrofen.sdk.SelrofenDevice
import com.selrofen.sdk.SelrofenKeyGenerator
import com.selrofen.sdk.SelrofenProduct
import com.selrofen.status.UserStatusApplier
import com.selrofen.status.UserStatusManager
import com.selrofen.util.AndroidKeyStore
import com.selrofen.util.SelrofenAppClock
import com.selrofen.utils.HexUtils
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlin.random.Random
import net.sqlcipher.database.SQLiteDatabase

/**
 * Implements both Session and SelrofenCoreContext, so the lazy managers below can be given `this`
 * wherever a core context is expected.
 */
class SelrofenSession(
    override val nativeSession: JNISession,
    override val cryptoContext: Context,
    override val database: SQLiteDatabase,
    override val account: SelrofenAccount
) : Session, SelrofenCoreContext {

    /**
     * Captured once at construction. The delegating getters below keep using this instance even if
     * SelrofenCore.coreContext is replaced later.
     */
    private val coreContext: SelrofenCoreContext = SelrofenCore.coreContext

    /**
     * The upper bound is exclusive, so the value falls between 1,000,000,000 and 9,999,999,999 and
     * always has ten digits. Being lazy, it stays fixed for the life of this object.
     */
    override val sessionID: Long by lazy { Random.nextLong(1_000_000_000, 10_000_000_000) }

    override val username: String by lazy { nativeSession.username }

    /**
     * If the cipher returns null, the `!!` throws on first read; because lazy stores nothing when
     * its initializer throws, the next read tries again.
     */
    override val usernameHash: String by lazy { cipher.generateUsernameHash(username)!! }

    override val appID: String by lazy { nativeSession.appID }

    /**
     * Read once from the crypto context's device info and cached as hex text.
     */
    override val deviceID: String by lazy {
        HexUtils.toHexString(cryptoContext.devInfo.srvCommId)
    }

    /**
     * These three flags are mutable and start false; nothing in this class sets them.
     */
    override var completedServerLogin: Boolean = false

    override var isServerAdmin: Boolean = false

    override var isAllowedToInvite: Boolean = false

    /**
     * Cleared for good by logout; a disposed CompositeDisposable disposes anything added to it
     * afterwards at once.
     */
    override val rxBag: CompositeDisposable = CompositeDisposable()

    override val user: SelrofenUserInterface by lazy { createUser() }

    /**
     * createApp throws when no self app exists; the lazy then retries on the next read instead of
     * caching the failure.
     */
    override val app: SelrofenApp by lazy { createApp() }

    /**
     * Empty until assigned elsewhere; the two API versions below are likewise defaults that
     * callers may overwrite.
     */
    override var switchboardAuthToken: String = ""
    override var callApiVersion: Int = 2
    override var fileApiVersion: Int = 1
    /**
     * Backed by this session's own database, not the shared database adapter.
     */
    override val keyPairRepository: SelrofenKeyPairRepository by lazy { SelrofenKeyPairRepositoryImpl(database) }

    /**
     * First read also forces keyPairRepository, and reads appClock and networkClient through the
     * forwarding getters.
     */
    override val keyPairFactory: SelrofenKeyPairFactory by lazy {
        SelrofenKeyPairFactoryImpl(
            this,
            appClock,
            networkClient,
            keyPairRepository
        )
    }

    /**
     * Null until assigned, so readers must handle its absence.
     */
    override var s3AccessInfo: SelrofenS3AccessInfo? = null

    /**
     * Keyed by the account id through the `id` getter.
     */
    override val settings: SelrofenSettings by lazy { SelrofenSettings(id) }

    override val deviceManager: SelrofenDeviceManager by lazy {
        // The flag is checked only on first access, so changing it later does not swap this
        // session's device manager.
        if (SelrofenCore.enableNewDeviceManager) {
            NewSelrofenDeviceMan(this)
        } else {
            SelrofenDeviceMan()
        }
    }

    override val contactManager: SelrofenContactMan by lazy {
        SelrofenContactMan(
            context,
            settings,
            appClock,
            networkClient,
            this
        )
    }

    /**
     * Builds a status applier first that shares this session's settings, convo repository and
     * secure room manager.
     */
    override val userStatusManager: UserStatusManager by lazy {
        UserStatusManager.create(
            this,
            appClock,
            UserStatusApplier.create(this, settings, convoRepository, secureRoomManager),
            networkClient
        )
    }

    override val messageDownloadManager: MessageDownloadManager by lazy {
        SelrofenMessageDownloadManager(
            context,
            appClock,
            networkClient,
            switchboard,
            convoRepository,
            messageRepository,
            secureRoomManager,
            this
        )
    }

    override val messageUploadManager: MessageUploadManager by lazy {
        // The last argument is the device config only when exists() reports true, otherwise null.
        SelrofenMessageUploadManager(
            context,
            appClock,
            networkClient,
            convoRepository,
            messageRepository,
            fileManager,
            secureRoomManager,
            switchboard,
            this,
            if (SelrofenCore.getDeviceConfig().exists()) SelrofenCore.getDeviceConfig() else null
        )
    }

    override val callManager: SelrofenCallManager by lazy {
        SelrofenCallManagerImpl(
            context,
            appClock,
            networkClient,
            convoRepository,
            messageRepository,
            this
        )
    }

    /**
     * Read from the account on every access rather than cached.
     */
    override val id: Int
        get() = account.id

    override val sessionKey: ByteArray
        get() = nativeSession.sessionKey

    /**
     * Recomputed on every read. It is true only when the "sso" preferences hold a non-empty
     * "networkIdentifier"; a missing key falls back to "" and gives false.
     */
    override val isSSO: Boolean
        get() = !SharedPreferencesHelper.getSharedPreferences(context, "sso")
            .getString("networkIdentifier", "").isNullOrEmpty()

    /**
     * Passes the password and the cached storage keys to the native unlock; any result that is not
     * an error counts as a valid password.
     */
    override fun validatePassword(password: String): Boolean {
        val storageKeys = SelrofenFileCache.retrieveStorageKeys(context)
        val result = nativeSession.sessionUnlock(password, storageKeys)
        return !result.isError()
    }

    override fun logout() {
        // The rx bag is disposed first, so its subscriptions stop before the native session logs
        // out.
        rxBag.dispose()
        nativeSession.logout()
    }

    /**
     * Every getter below goes to the captured core context on each read. The lazy managers above
     * receive that context's instances, not ones owned by this session.
     */
    override val androidKeyStore: AndroidKeyStore get() = coreContext.androidKeyStore
    override val appClock: SelrofenAppClock get() = coreContext.appClock
    override val cipher: SelrofenCipher get() = coreContext.cipher
    override val context: android.content.Context get() = coreContext.context
    override val contextFactory: SelrofenContextFactory get() = coreContext.contextFactory
    override val convoRepository: ConvoRepository get() = coreContext.convoRepository
    override val databaseAdapter: SelrofenDBAdapter get() = coreContext.databaseAdapter
    override val device: SelrofenDevice get() = coreContext.device
    override val fileManager: FileManager get() = coreContext.fileManager
    override val fileShredderService: FileShredderService get() = coreContext.fileShredderService
    override val fileVaultManager: FileVaultManager get() = coreContext.fileVaultManager
    override val keyGenerator: SelrofenKeyGenerator get() = coreContext.keyGenerator
    override val loginManager: LoginManager get() = coreContext.loginManager
    override val messageRepository: MessageRepository get() = coreContext.messageRepository
    override val networkClient: NetworkClient get() = coreContext.networkClient
    override val networkMonitor: NetworkStatusMonitor get() = coreContext.networkMonitor
    override val product: SelrofenProduct get() = coreContext.product
    override val secureRoomManager: SecureRoomManager get() = coreContext.secureRoomManager
    override val sessionManager: SessionManager get() = coreContext.sessionManager
    override val switchboard: SwitchboardConnection get() = coreContext.switchboard

    /**
     * The self user. Post-login initialization creates it when it is missing, before this is read.
     */
    private fun createUser(): SelrofenUserInterface = SelrofenUser.getSelfUser()

    /**
     * The self user's app whose app ID is this session's.
     */
    private fun createApp(): SelrofenApp =
        SelrofenApp.getSelfApp() ?: throw IllegalStateException("Unable to find the app of the active session")
}
