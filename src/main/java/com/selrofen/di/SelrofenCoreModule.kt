/*
 * Wires the SDK's internal services into one object graph per Impl, taking the network client,
 * database adapter and SDK parts from the other three modules. Most services are lazy: each is
 * built once, on first read, and shared by every later reader. appClock and sessionManager are
 * built when Impl is constructed. Building sessionManager forces fileShredderService, fileManager
 * and androidKeyStore, which pulls in the network client and the database adapter. The messaging
 * services (secureRoomManager, switchboard and loginManager) read sessionManager only when first
 * used, after construction has finished.
 */
package com.selrofen.di

import android.app.Application

import com.lanbetro.messaging.SecureRoomManager
import com.lanbetro.repository.ConvoRepository
import com.selrofen.files.FileManager
import com.selrofen.files.FileShredderService
import com.selrofen.files.FileVaultManager
import com.selrofen.files.SelrofenFileEncryptor
import com.selrofen.files.SelrofenFileVaultManager
import com.selrofen.networking.websockets.SwitchboardConnection
import com.selrofen.registration.LoginManager
import com.selrofen.repository.MessageRepository
import com.selrofen.repository.SelrofenMessageRepository
import com.selrofen.session.SessionManager
import com.selrofen.session.SelrofenSessionManager
import com.selrofen.util.AndroidKeyStore
import com.selrofen.util.AndroidKeyStoreImpl
import com.selrofen.util.SelrofenAppClock
import com.selrofen.util.SelrofenSessionCacheHelper

/**
 * Core module responsible for supplying core internal dependencies to
 * the Selrofen SDK
 */
interface SelrofenCoreModule {

    // Selrofen core dependencies (internal)

    val appClock: SelrofenAppClock
    val fileManager: FileManager
    val fileVaultManager: FileVaultManager
    val convoRepository: ConvoRepository
    val messageRepository: MessageRepository
    val secureRoomManager: SecureRoomManager
    val switchboard: SwitchboardConnection
    val loginManager: LoginManager
    val fileShredderService: FileShredderService

    val androidKeyStore: AndroidKeyStore

    val sessionManager: SessionManager

    /**
     * Properties initialize top to bottom, so sessionManager must stay below the lazy properties
     * it reads: a lazy delegate declared further down is still null when an earlier initializer
     * touches it.
     */
    class Impl(
        private val context: Application,
        sdkModule: SelrofenSDKModule,
        networkModule: SelrofenNetworkModule,
        databaseModule: SelrofenDatabaseModule
    ) : SelrofenCoreModule {

        /**
         * Built at construction; only loginManager reads it here.
         */
        override val appClock: SelrofenAppClock = SelrofenAppClock()
        /**
         * One instance, with one encryptor, is shared by fileVaultManager, loginManager and
         * sessionManager.
         */
        override val fileManager: FileManager by lazy {
            FileManager(context, networkModule.networkClient, SelrofenFileEncryptor())
        }
        override val fileVaultManager: FileVaultManager by lazy {
            SelrofenFileVaultManager(context, databaseModule.databaseAdapter, fileManager)
        }
        /**
         * The same ConvoRepository is handed to messageRepository, secureRoomManager, switchboard
         * and loginManager.
         */
        override val convoRepository: ConvoRepository by lazy {
            ConvoRepository()
        }
        override val messageRepository: MessageRepository by lazy {
            SelrofenMessageRepository(convoRepository)
        }
        override val secureRoomManager: SecureRoomManager by lazy {
            SecureRoomManager(
                context, convoRepository, messageRepository, fileVaultManager, sessionManager
            )
        }
        /**
         * Every read of sdkModule.cipher builds a new SelrofenSDKCipher, so switchboard and
         * loginManager hold separate cipher objects.
         */
        override val switchboard: SwitchboardConnection by lazy {
            SwitchboardConnection(
                context, sdkModule.cipher, networkModule.networkClient,
                convoRepository, messageRepository, secureRoomManager, sessionManager
            )
        }
        /**
         * Takes switchboard, so the first read here also builds switchboard and secureRoomManager
         * if they do not exist yet.
         */
        override val loginManager: LoginManager by lazy {
            LoginManager(
                context, appClock, sdkModule.cipher, networkModule.networkClient,
                switchboard, fileManager, sessionManager, convoRepository, messageRepository
            )
        }
        override val fileShredderService: FileShredderService by lazy {
            FileShredderService(context)
        }

        /**
         * Forced during construction by sessionManager.
         */
        override val androidKeyStore: AndroidKeyStore by lazy {
            AndroidKeyStoreImpl(context)
        }
        /**
         * Built at construction, after the lazies it reads. If secureRoomManager, switchboard or
         * loginManager were read before this line ran, they would receive null for sessionManager.
         */
        override val sessionManager: SessionManager = SelrofenSessionManager(
            context, sdkModule.product, sdkModule.device, sdkModule.contextFactory,
            databaseModule.databaseAdapter, fileShredderService, fileManager,
            androidKeyStore, SelrofenSessionCacheHelper(context)
        )
    }

    /**
     * Callers pass modules that already exist; creating the SDK module has already called
     * SelrofenSDK.initialize.
     */
    companion object {

        /**
         * Create an instance of [SelrofenCoreModule]. Requires pre-initialized
         * Selrofen SDK, network and database dependencies.
         */
        fun create(
            context: Application,
            selrofenSDKModule: SelrofenSDKModule,
            selrofenNetworkModule: SelrofenNetworkModule,
            selrofenDatabaseModule: SelrofenDatabaseModule
        ): SelrofenCoreModule = Impl(
            context, selrofenSDKModule, selrofenNetworkModule, selrofenDatabaseModule
        )
    }
}
