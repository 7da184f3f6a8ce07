/*
 * Defines the app-wide dependency context: the core context's members, the app-level services, and
 * plus operators that join this context with a feature module to produce that feature's context.
 * create initializes the core first and then wraps its context in Impl. Impl forwards every core
 * member by delegation and adds the app services. Those services share one lifecycle monitor and
 * are built lazily, so the context exists before any of them is needed.
 */
package com.selrofen.enterprise.di

import android.app.Application
import com.lanbetro.SelrofenCore
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.di.SelrofenCoreContext
import com.selrofen.enterprise.helpers.ScreenshotManager
import com.selrofen.enterprise.location.SelrofenLocationManager
import com.selrofen.enterprise.notifications.NotificationManager
import com.selrofen.enterprise.notifications.SelrofenNotificationManager
import com.selrofen.enterprise.registration.di.RegistrationContext
import com.selrofen.enterprise.registration.di.RegistrationModule
import com.selrofen.enterprise.util.LifecycleMonitor
import com.selrofen.sdk.SelrofenProduct
import com.selrofen.status.UserStatusManager

/**
 * The app's root context: the core context plus the app-level services. Feature modules are
 * joined to it with plus, which gives the feature's context.
 */
interface SelrofenAppContext : SelrofenCoreContext {

    val notificationManager: NotificationManager

    val lifecycleMonitor: LifecycleMonitor

    val screenshotManager: ScreenshotManager

    val locationManager: SelrofenLocationManager

    /**
     * The active session's manager; reading it without an active session throws.
     */
    val userStatusManager: UserStatusManager

    val selfUser: SelrofenUserInterface

    /**
     * Each plus builds a new feature context from this context and the given module. For example,
     * appContext + chatModule gives a ChatContext that can reach the app services.
     */
    operator fun plus(module: ChatModule): ChatContext = ChatContext.create(this, module)

    operator fun plus(module: ContactListModule): ContactListContext = ContactListContext.create(this, module)

    operator fun plus(module: AddRoomMembersModule): AddRoomMembersContext = AddRoomMembersContext.create(this, module)

    operator fun plus(module: MessageReactionListModule): MessageReactionListContext = MessageReactionListContext.create(this, module)

    operator fun plus(module: PrivateChatInfoModule): PrivateChatInfoContext = PrivateChatInfoContext.create(this, module)

    operator fun plus(module: SearchModule): SearchContext = SearchContext.create(this, module)

    operator fun plus(module: SecureRoomInfoModule): SecureRoomInfoContext = SecureRoomInfoContext.create(this, module)

    operator fun plus(module: SecureRoomMemberListModule): SecureRoomMemberListContext = SecureRoomMemberListContext.create(this, module)

    operator fun plus(module: RegistrationModule): RegistrationContext = RegistrationContext.create(this, module)

    companion object {
        fun create(app: Application, product: SelrofenProduct): SelrofenAppContext {
            // The core makes and registers its context (Koin, preferences); the app's services build on it.
            SelrofenCore.initialize(app, product)
            // coreContext is read only after initialize has run, so the two steps must stay in
            // this order.
            return Impl(SelrofenCore.coreContext)
        }
    }

    /**
     * Forwards the core members to the core context; the app-level services are built on first use.
     */
    private class Impl(selrofenCoreContext: SelrofenCoreContext) : SelrofenAppContext, SelrofenCoreContext by selrofenCoreContext {

        /**
         * The lifecycle monitor is built together with Impl and passed to each of the three lazy
         * services, so they all share one monitor.
         */
        override val lifecycleMonitor = LifecycleMonitor()

        /**
         * by lazy builds the service on first read, exactly once, using Kotlin's default
         * synchronized mode. Concurrent first reads therefore still get a single instance.
         */
        override val notificationManager: NotificationManager by lazy {
            SelrofenNotificationManager(context, lifecycleMonitor)
        }

        override val screenshotManager by lazy {
            ScreenshotManager(context, lifecycleMonitor, convoRepository, fileManager)
        }

        override val locationManager by lazy {
            // Because the manager is lazy, the session and login managers, repositories and clock
            // are read from the core at first use, not when create runs.
            SelrofenLocationManager(context, appClock, lifecycleMonitor, sessionManager, loginManager, messageRepository, convoRepository)
        }

        /**
         * The getter runs on every read and is not cached, so after a session change it returns
         * the new session's manager.
         */
        override val userStatusManager: UserStatusManager
            get() = sessionManager.activeSession!!.userStatusManager

        /**
         * This is also a getter, so each read asks SelrofenUser again for the current self user.
         */
        override val selfUser: SelrofenUserInterface
            get() = SelrofenUser.getSelfUser()
    }
}
