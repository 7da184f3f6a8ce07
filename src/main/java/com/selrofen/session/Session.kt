package com.selrofen.session

import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.messaging.MessageDownloadManager
import com.lanbetro.selrofen.SelrofenAccount
import com.lanbetro.selrofen.SelrofenApp
import com.lanbetro.selrofen.SelrofenContactMan
import com.lanbetro.selrofen.SelrofenDeviceManager
import com.lanbetro.selrofen.SelrofenKeyPairFactory
import com.lanbetro.selrofen.SelrofenS3AccessInfo
import com.lanbetro.selrofen.SelrofenSettings
import com.selrofen.calling.SelrofenCallManager
import com.selrofen.crypto.Context
import com.selrofen.di.SelrofenCoreContext
import com.selrofen.messaging.MessageUploadManager
import com.selrofen.repository.SelrofenKeyPairRepository
import com.selrofen.status.UserStatusManager
import io.reactivex.rxjava3.disposables.CompositeDisposable
import net.sqlcipher.database.SQLiteDatabase

/**
 * Everything here belongs to one logged-in account. logout() releases the resources behind these
 * members, so values taken from a session should not be kept past it.
 */
interface Session : SelrofenCoreContext {

    val id: Int

    val username: String

    val usernameHash: String

    val appID: String

    /**
     * This value returns true if this account uses SSO, false otherwise.
     */
    val isSSO: Boolean

    val deviceID: String

    val user: SelrofenUserInterface

    val database: SQLiteDatabase

    val account: SelrofenAccount

    val app: SelrofenApp

    val contactManager: SelrofenContactMan

    val deviceManager: SelrofenDeviceManager

    val cryptoContext: Context

    val settings: SelrofenSettings

    val messageDownloadManager: MessageDownloadManager

    val messageUploadManager: MessageUploadManager

    val keyPairFactory: SelrofenKeyPairFactory

    val keyPairRepository: SelrofenKeyPairRepository

    val callManager: SelrofenCallManager

    /**
     * May be null; callers must handle that case.
     */
    var s3AccessInfo: SelrofenS3AccessInfo?

    var switchboardAuthToken: String

    val userStatusManager: UserStatusManager

    /**
     * These API versions are mutable and can change while the session is alive.
     */
    var callApiVersion: Int

    var fileApiVersion: Int

    var isAllowedToInvite: Boolean

    var isServerAdmin: Boolean

    val sessionID: Long

    val sessionKey: ByteArray

    val nativeSession: JNISession

    val rxBag: CompositeDisposable

    var completedServerLogin: Boolean

    /**
     * Logs the current session out. This will release any resources that the current session
     * requires.
     */
    fun logout()

    /**
     * Validates that the password of the session is correct.
     *
     * @param password: The password to check with the session.
     *
     * @return True if the password is the same as the session, false otherwise.
     */
    fun validatePassword(password: String): Boolean
}
