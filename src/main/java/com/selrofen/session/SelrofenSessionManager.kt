package com.selrofen.session

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.db.MigrationHelper
import com.lanbetro.helpers.SharedPreferencesHelper
import com.lanbetro.util.LoginUtil
import com.lanbetro.selrofen.SelrofenAccount
import com.lanbetro.selrofen.SelrofenDBAdapter
import com.lanbetro.selrofen.SelrofenDBKey
import com.lanbetro.selrofen.SelrofenFileCache
import com.lanbetro.selrofen.SelrofenKeyPair
import com.lanbetro.selrofen.SelrofenStatus
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.files.FileShredderService
import com.selrofen.files.IFileManager
import com.selrofen.networking.SelrofenProxyConfig
import com.selrofen.repository.SelrofenKeyPairRepositoryImpl
import com.selrofen.sdk.SelrofenContextFactory
import com.selrofen.sdk.SelrofenDevice
import com.selrofen.sdk.SelrofenProduct
import com.selrofen.util.AndroidKeyStore
import com.selrofen.util.SessionCacheHelper

import timber.log.Timber

/**
 * This class performs all functionality required to manage an authenticated session.
 */
class SelrofenSessionManager(
    private val context: Application,
    private val product: SelrofenProduct,
    private val device: SelrofenDevice,
    private val contextFactory: SelrofenContextFactory,
    private val databaseAdapter: SelrofenDBAdapter,
    private val fileShredderService: FileShredderService,
    private val fileManager: IFileManager,
    private val androidKeyStore: AndroidKeyStore,
    private val sessionCacheHelper: SessionCacheHelper
) : SessionManager, Application.ActivityLifecycleCallbacks {

    // The active session
    override var activeSession: Session? = null
        private set

    // Service for auto cleanup or burn messages
    private var messageCleanupService: MessageCleanupService? = null

    // Track how many activities are visible
    private var visibleActivityCount = 0

    // Activities stopped for a configuration change, still counted as visible until they restart
    private var changingActivityCount = 0

    // Track if we are currently in the background
    override var isBackground = true
        /**
         * The field is set first so that setBackground and the backup check below both see the new
         * value. A backup is requested on every assignment of true, not only on a change.
         */
        private set(value) {
            field = value
            messageCleanupService?.isBackground = field

            // If going to background, try to backup contacts
            if (isBackground) {
                activeSession?.contactManager?.postBackupIfNeeded()
            }
        }

    // Keep track if we require user authentication (ie - fingerprint prompt or password)
    private var needsUserAuthentication: Boolean = true

    init {
        Timber.i("Creating SelrofenSessionManager")
        // visibleActivityCount starts at 0 and isBackground at true, so the first activity started
        // after registration moves the app to the foreground.
        context.registerActivityLifecycleCallbacks(this)
    }

    override fun createSession(
        databaseKey: String,
        storageKeys: ByteArray,
        account: SelrofenAccount,
        initialKeyPair: SelrofenKeyPair
    ): Boolean {
        Timber.i("Creating new session")

        // Use an empty database key as a failure mechanism
        if (databaseKey.isEmpty()) {
            Timber.e("Database key is empty")
            return false
        }

        // Initialize the database with the given key
        if (!databaseAdapter.initializeDB(databaseKey)) {
            Timber.e("Database could not be initialized")
            return false
        }

        // Save the account before the initial keypair
        if (!account.save()) {
            Timber.e("Account count not be saved")
            return false
        }

        // Save the initial keypair
        val db = SelrofenDBAdapter.getDatabase()
        // The keypair is saved only after the account save succeeded, and on the database just
        // initialized with the given key.
        val keyPairRepository = SelrofenKeyPairRepositoryImpl(db)
        if (!keyPairRepository.saveKeyPair(initialKeyPair)) {
            Timber.i("Initial keypair could not be saved")
            return false
        }

        // Log in to Selrofen
        val jniSession = SelrofenJNISession()

        // A new account logs in through the cached-keys call, using the storage keys it was given.
        val status = jniSession.attemptLoginCachedKeys(
            account,
            device.uuid,
            device.salt,
            storageKeys,
            product.version
        )

        // Check if the error was anything other than success
        if (status.isError()) {
            Timber.e("Unable to log in. Error: ${status.value}")
            return false
        }

        // Retrieve the Selrofen context
        val selrofenContext = contextFactory.getActiveContext(jniSession.contextPointer)

        // Create our session wrapper
        activeSession = SelrofenSession(jniSession, selrofenContext, db, account)

        // Fill in the correlation ID using the session ID
        jniSession.setCorrelationID(activeSession!!.sessionID)

        // Perform the rest of the post session creation logic
        return performPostLoginInitialization()
    }

    override fun isLoggedIn(): Boolean = activeSession != null

    /**
     * The keystore cache counts only while the keystore is enabled. A legacy key file or a cached
     * password alone is enough.
     */
    override fun isSessionCached(): Boolean {
        // Check if we have a cached session using keystore or if we have a legacy cached session
        return (SelrofenCore.enableUseAndroidKeyStore && sessionCacheHelper.areKeysCached()) ||
            SelrofenFileCache.areKeysCached(context) ||
            SelrofenFileCache.isPasswordCached(context)
    }

    /**
     * All three sources are passed, but loginInternal uses the password only when no cached keys
     * were found.
     */
    override fun restoreCachedSession(): Boolean {
        if (!isSessionCached()) {
            return false
        }

        return loginInternal(
            getCachedKeys(),
            SelrofenFileCache.retrieveStorageKeys(context),
            SelrofenFileCache.retrieveCachedPassword(context)
        )
    }

    override fun login(password: String): Boolean {
        return loginInternal(null, SelrofenFileCache.retrieveStorageKeys(context), password)
    }

    private fun loginInternal(
        cachedKeys: ByteArray?,
        storageKeys: ByteArray? = null,
        cachedPassword: String? = null
    ): Boolean {
        // Logging out here can clear the cached keys on disk, but restoreCachedSession has already
        // read its keys into arguments before this call, so the current attempt still uses them.
        if (isLoggedIn()) {
            Timber.i("Logging out before logging in again")
            logout()
        }

        // Get the database key by either using cached keys (keystore based) or password
        val databaseKey = when {
            // Cached keys take priority over a password. A null or empty password or missing
            // storage keys gives a null key, which fails the empty-key check below before the
            // database is touched.
            cachedKeys != null -> SelrofenDBKey.getKeyUsingCache(cachedKeys)
            cachedPassword.isNullOrEmpty() || storageKeys == null -> null
            else -> SelrofenDBKey.getKeyUsingPassword(cachedPassword, storageKeys)
        }

        // Use an empty database key as a failure mechanism
        if (databaseKey.isNullOrEmpty()) {
            Timber.e("Database key is empty")
            return false
        }

        // Initialize the database with the given key
        if (!databaseAdapter.initializeDB(databaseKey)) {
            Timber.e("Database could not be initialized")
            return false
        }

        // Login here always uses account 1, while createSession saves the account it is given.
        val account = SelrofenAccount(1)
        val jniSession = SelrofenJNISession()
        val status = when {
            cachedKeys != null -> {
                jniSession.attemptLoginCachedKeys(
                    account,
                    device.uuid,
                    device.salt,
                    cachedKeys,
                    product.version
                )
            }
            // These conditions match the database key selection above, so the login method always
            // matches the key source.
            cachedPassword.isNullOrEmpty() || storageKeys == null -> SelrofenStatus(-1)
            else -> {
                jniSession.attemptLogin(
                    account,
                    cachedPassword,
                    databaseKey,
                    device.uuid,
                    device.salt,
                    storageKeys,
                    product.version
                )
            }
        }

        // Check if the error was anything other than success
        if (status.isError()) {
            Timber.e("Unable to log in. Error: ${status.value}")
            return false
        }

        // Retrieve the Selrofen Context
        val selrofenContext = contextFactory.getActiveContext(jniSession.contextPointer)
        val db = SelrofenDBAdapter.getDatabase()

        activeSession = SelrofenSession(jniSession, selrofenContext, db, account)

        // Perform the rest of the post session creation logic
        return performPostLoginInitialization()
    }

    override fun canClearCachedSession(): Boolean {
        // Check if we can clear the file cache
        return SelrofenFileCache.areStorageKeysCached(context)
    }

    override fun logout() {
        Timber.i("Logging out of active session")

        // Stop trying to run actions
        messageCleanupService?.stop()

        // Log out of the Selrofen via logging out of the active session
        activeSession?.logout()
        activeSession = null

        // Clear our caches on logout
        SelrofenUser.clearUserCache()

        // Both the legacy and the keystore caches are cleared, and only when storage keys are
        // cached. Otherwise cached keys survive logout.
        if (canClearCachedSession()) {
            SelrofenFileCache.clearCachedKeys(context)
            sessionCacheHelper.clearCachedKeys()
        }
    }

    /**
     * Always false when logged out, whatever the flag holds.
     */
    override fun needsUserAuthentication(): Boolean = isLoggedIn() && needsUserAuthentication

    override fun needsServerAuthentication(): Boolean {
        return isLoggedIn() &&
            (MigrationHelper.needsMigration(context) || LoginUtil.clockTampered())
    }

    override fun authenticateUserLocal(auth: SessionAuth): Boolean {
        // Do not try to authenticate if we are not logged in
        if (!isLoggedIn()) {
            return false
        }

        // Fingerprint and SSO are accepted without further checks in this method. A password is
        // checked against the active session, and a missing session gives false.
        val userAuthenticated = when (auth) {
            is PasswordAuth -> {
                activeSession?.validatePassword(auth.password) ?: false
            }
            is FingerprintAuth, is SSOAuth -> true
        }

        // User has been authenticated
        if (userAuthenticated) {
            needsUserAuthentication = false
        }

        return userAuthenticated
    }

    override fun updateNetworkPermissions(config: String, updateProxyImmediately: Boolean): Boolean {
        // The shredder settings are captured before loading so a change made by the new config can
        // be detected below.
        val shredderBackgroundEnabled = SelrofenConfig.isShredderBackgroundEnabled
        val shredderIntensity = SelrofenConfig.getShredderIntensity()

        // Attempt to load the new config
        val configApplied = SelrofenConfig.loadConfig(config, false)

        if (configApplied) {
            // The exported config is stored in the session settings only when a session exists.
            activeSession?.settings?.appConfiguration = SelrofenConfig.exportConfig()

            // If requested update the proxy config to immediately reflect changes
            if (updateProxyImmediately) {
                SelrofenProxyConfig.setForceEnabled(SelrofenConfig.isForceOpenAccessEnabled)
            }

            // If shredder config changed, try to restart the shredder
            val newShredderBackgroundEnabled = SelrofenConfig.isShredderBackgroundEnabled
            val newShredderIntensity = SelrofenConfig.getShredderIntensity()
            if (shredderBackgroundEnabled != newShredderBackgroundEnabled ||
                shredderIntensity != newShredderIntensity
            ) {
                Timber.i("Restarting background shredder because admin updated it")
                // Stopping then starting applies the new intensity or background setting.
                fileShredderService.stopBackgroundShredder()
                fileShredderService.startBackgroundShredder()
            }
        }

        return configApplied
    }

    /**
     * Caches the session for auto login purposes
     *
     * @return `true` if the session was cached successfully
     */
    private fun cacheSession(): Boolean {
        // Only cache session if we can and the session is not already cached
        if (!SelrofenFileCache.areKeysCached(context)) {
            // The legacy file cache is written whenever it is missing, even when the keystore is
            // also used. An existing file is left untouched.
            Timber.i("Caching session with legacy code")
            if (!SelrofenFileCache.saveCachedKeys(context)) {
                Timber.e("Session init failed, unable to cache session")
                return false
            }
        }

        return true
    }

    /**
     * Performs post login initialization once a user has successfully logged in.
     *
     * @return `true` if initialization is successful.
     */
    private fun performPostLoginInitialization(): Boolean {
        Timber.d("Performing post-login initialization")

        // Cache the session
        val sessionCached = if (SelrofenCore.enableUseAndroidKeyStore) {
            Timber.i("Caching session using keystore and legacy method")
            // && short-circuits, so the keystore cache is never written when the legacy cache
            // fails. The legacy cache is written in both modes.
            cacheSession() && cacheSessionUsingKeystore()
        } else {
            Timber.i("Caching session using legacy method")
            cacheSession()
        }

        if (!sessionCached) {
            Timber.e("Unable to cache session")
            return false
        }

        Timber.i("Clearing old cached password files")
        // The old password file is removed only after the keys were cached, so a failed caching
        // step leaves it in place.
        SelrofenFileCache.clearCachedPassword(context)

        // Create a self user if necessary
        val userExists = SelrofenUser.doesSelfUserExist()
        if (!userExists) {
            // Generate a self user
            val selfUser = SelrofenUser.generateSelfUser()

            // Save self user
            Timber.i("Saving self user")
            selfUser.changeMade()
            selfUser.save()
        }

        // If username is not cached, try to cache from session
        val sharedPrefs = SharedPreferencesHelper.getDefaultSharedPreferences(context)
        val cachedUsername: String? = sharedPrefs.getString("accountUsername", null)
        // The username is written only when it is absent or empty, so an existing value is never
        // overwritten.
        if (cachedUsername.isNullOrEmpty()) {
            sharedPrefs.edit().putString("accountUsername", activeSession?.username).apply()
        }

        // Load the app configuration
        SelrofenConfig.loadConfig(activeSession?.settings?.appConfiguration, true)

        // Create and start the message cleanup service
        messageCleanupService = MessageCleanupService(SelrofenCore.coreContext.convoRepository).also {
            // Ensure it starts with our correct background status
            it.isBackground = isBackground
            it.start()
        }

        // Start the file shredder only if there is a visible activity (we just logged in from one)
        if (!isBackground && SelrofenConfig.isShredderBackgroundEnabled) {
            // If login finishes while backgrounded, the shredder is started later by
            // onActivityStarted instead.
            fileShredderService.startBackgroundShredder()
        }

        return true
    }

    /**
     * Called when an Activity starts to track app foreground/background status
     */
    override fun onActivityStarted(activity: Activity) {
        // Only the 0 to 1 transition counts as returning to the foreground. For example, A starts
        // (1), B starts (2), A stops (1): the app stays in the foreground.
        if (changingActivityCount > 0) {
            changingActivityCount--
            return
        }
        visibleActivityCount++

        if (visibleActivityCount == 1) {
            // Indicate we are no longer in the background
            isBackground = false

            // Start the shredder if not running and we have not backgrounded
            if (isLoggedIn()) {
                if (SelrofenConfig.isShredderBackgroundEnabled) {
                    fileShredderService.startBackgroundShredder()
                }
                // Decrypted file locks are released only on a return to the foreground while
                // logged in.
                fileManager.removeDecryptedFileLocks()
            }
        }
    }

    /**
     * Called when an Activity stops to track app foreground/background status
     */
    override fun onActivityStopped(activity: Activity) {
        // A configuration change stops and restarts the activity without leaving the app.
        if (activity.isChangingConfigurations) {
            changingActivityCount++
            return
        }
        visibleActivityCount--

        if (visibleActivityCount == 0) {
            // Indicate that we have gone to the background
            isBackground = true
            // Every trip to the background requires local user authentication again. The shredder
            // stops and decrypted files are cleaned even when nobody is logged in.
            needsUserAuthentication = true

            // Stop the background shredder
            fileShredderService.stopBackgroundShredder()
            // Try to clean up any decrypted files in the background
            fileManager.cleanupDecryptedFiles(false)
        }
    }

    /**
     * Retrieve cached session keys. This function will automatically handle the retirement of any _old_ saving
     * mechanism and transition clients to the latest version.
     *
     * @return The cached storage keys
     */
    private fun getCachedKeys(): ByteArray? {
        if (SelrofenCore.enableUseAndroidKeyStore) {
            val hasKey = androidKeyStore.hasKey(KEY_LOGIN_ALIAS)
            val areKeysCached = sessionCacheHelper.areKeysCached()

            Timber.i("Checking for keystore cached session keys. hasKey: $hasKey, areKeysCached: $areKeysCached")

            // Having the key and the cached session keys indicates this client is on the latest version
            // use the selrofen session cache helper
            if (hasKey && areKeysCached) {
                Timber.i("Fetching keystore encrypted login token")
                val encryptedKeys = sessionCacheHelper.retrieveCachedKeys()
                // An empty result signals that decryption failed; any other result is used as the
                // cached keys.
                val decryptedKeys = androidKeyStore.decryptData(KEY_LOGIN_ALIAS, encryptedKeys)

                // Decrypting data via the key worked
                if (decryptedKeys.isNotEmpty()) {
                    return decryptedKeys
                }

                // Keystore decryption failed - fallback to legacy cached session
                SelrofenBugReporter.report(Exception("Falling back to legacy cached keys, unable to decrypt keystore based data"))
                // The key and the encrypted blob are both removed, so the next post-login caching
                // creates a fresh key and re-encrypts instead of keeping data that can't be read.
                androidKeyStore.deleteKey(KEY_LOGIN_ALIAS)
                sessionCacheHelper.clearCachedKeys()
            } else {
                // The key is missing but session keys are cached; clear them so future sessions use the correct caching method
                if (!hasKey && areKeysCached) {
                    Timber.e("Key is missing but session keys are cached, deleting for migration")
                    // A blob with no key can never be decrypted. It must be cleared because
                    // cacheSessionUsingKeystore returns early while any keys are cached.
                    sessionCacheHelper.clearCachedKeys()
                }
            }
        }

        // Keystore is disabled, no keystore session is cached or decryption failed
        Timber.i("Retrieving legacy cached keys")
        // May return null, in which case restoreCachedSession falls back to the cached password
        // together with the storage keys.
        return SelrofenFileCache.retrieveCachedKeys(context)
    }

    /**
     * Create a key in the key store based on alias
     */
    private fun createLoginKeyIfNecessary() {
        val hasKey = androidKeyStore.hasKey(KEY_LOGIN_ALIAS)
        if (!hasKey) {
            Timber.i("Creating new session login key")
            androidKeyStore.deleteKey(KEY_LOGIN_ALIAS)

            if (!androidKeyStore.createLoginKey(KEY_LOGIN_ALIAS)) {
                SelrofenBugReporter.report(Exception("Unable to create a new login key"))
            }
        }
    }

    /**
     * Cache login keys using the Android keystore.
     *
     * @return `true` Session was cached successfully
     * `false` Unable to cache session
     */
    private fun cacheSessionUsingKeystore(): Boolean {
        Timber.i("Attempting to cache session using keystore")

        // Only cache the session if it is not already cached
        if (sessionCacheHelper.areKeysCached()) {
            // An existing blob is kept as is, which is why getCachedKeys removes stale blobs
            // instead of relying on this method to replace them.
            Timber.i("Session keys are already cached")
            return true
        }

        // Create key if necessary
        createLoginKeyIfNecessary()

        // Check to see if the key exists
        if (!androidKeyStore.hasKey(KEY_LOGIN_ALIAS)) {
            SelrofenBugReporter.report(Exception("Unable to cache session, key does not exist"))
            return false
        }

        Timber.i("Caching session using keystore")

        // Encrypt the cached key using the keystore
        val decryptedCachedKeys = activeSession!!.cryptoContext.storageKeys.serialize()
        // An empty result means encryption failed; nothing is written in that case.
        val encryptedCachedKeys = androidKeyStore.encryptData(KEY_LOGIN_ALIAS, decryptedCachedKeys)

        // Was the encryption successful?
        if (encryptedCachedKeys.isEmpty()) {
            SelrofenBugReporter.report(Exception("Unable to encrypt cached keys"))
            return false
        }

        // Write encrypted keys to cache
        Timber.i("Writing encrypted cached session to disc")
        sessionCacheHelper.saveCachedKeys(encryptedCachedKeys)

        // Success
        return true
    }

    companion object {
        // Alias of key in key store
        private const val KEY_LOGIN_ALIAS = "AutoLoginKey"
    }

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityResumed(activity: Activity) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
