/*
 * Holds the process-wide state of the core layer: a single enum constant carries the instance
 * settings (server configuration, notification manager, compliance and link-preview flags), while
 * static fields hold the dependency context, the event bus and feature toggles. initialize must
 * run first, because nearly every other method reads coreContext or deviceConfiguration through
 * it. initializeNetworking then tears the network stack down, reconciles the stored proxy
 * settings, chooses a server, builds a NetworkConfiguration with cipher, session headers and
 * interceptors, and restarts the switchboard and, for an active session, the file manager. Events
 * reach the app only after an EventBus has been registered.
 */
package com.lanbetro;

import android.app.Application;
import android.os.Build;

import com.lanbetro.config.SelrofenConfig;
import com.lanbetro.config.SelrofenServerConfiguration;
import com.lanbetro.helpers.SharedPreferencesHelper;
import com.lanbetro.messaging.DownloadType;
import com.lanbetro.selrofen.SelrofenCryptoIface;
import com.lanbetro.selrofen.SelrofenSession;
import com.selrofen.bugreporter.SelrofenBugReporter;
import com.selrofen.di.SelrofenCoreContext;
import com.selrofen.messaging.NotificationManager;
import com.selrofen.networking.NetworkConfiguration;
import com.selrofen.networking.ProxyConfig;
import com.selrofen.networking.PsiphonConfig;
import com.selrofen.networking.Server;
import com.selrofen.networking.WarpConfig;
import com.selrofen.networking.SelrofenNetworkCipher;
import com.selrofen.networking.SelrofenProxyConfig;
import com.selrofen.networking.SelrofenSessionHeaders;
import com.selrofen.networking.interceptors.UserAgentInterceptor;
import com.selrofen.networking.interceptors.UserSuspensionMonitor;
import com.selrofen.sdk.ProductType;
import com.selrofen.sdk.SelrofenProduct;
import com.selrofen.session.Session;
import com.selrofen.utils.Extensions;

import java.util.ArrayList;
import java.util.Arrays;

import okhttp3.internal.Version;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public enum SelrofenCore {
    /**
     * The only constant; the static accessors below read and write its instance fields, so the
     * whole process shares one set of these settings.
     */
    CONFIGURATION;

    /**
     * Assigned in initialize; null before that, so calls that reach through it fail until then.
     */
    public static SelrofenCoreContext coreContext;
    /**
     * Stays null until registerEventBus runs, and the post methods silently drop events while it
     * is null.
     */
    public static EventBus eventBus;
    public static boolean enableDebugLogs = false;
    public static DownloadType downloadType = DownloadType.SYNCHRONOUS;
    public static boolean enableUploadErrors = false;
    public static boolean useUpdatedKeyPairLogic = false;
    public static boolean enableOneLineControlMessages = false;
    public static boolean enableContactFinder = true;
    public static boolean useWarpProxy = false;
    public static boolean enableEscapeLink = false;
    public static boolean enableUseAndroidKeyStore = false;
    public static boolean enableNewDeviceManager = false;
    public static boolean enableLinkPreviewsWithErrors = false;
    public static boolean enableBackgroundRetry = false;
    /**
     * Loaded at the end of initialize; exists() on it decides both isEnterprise and whether
     * networking uses the saved server list.
     */
    private SelrofenServerConfiguration deviceConfiguration;
    private NotificationManager notificationManager;
    private boolean enableComplianceMode = false;
    private boolean enableSendLinkPreviews = false;
    private boolean enableLinkPreviewImages = false;

    /**
     * Order matters: the context is created first because the Koin start and the preferences
     * helper both need it, the helper taking the device uuid and salt from it.
     */
    public static void initialize(Application application, SelrofenProduct product) {
        Timber.i("Initializing Core with product: %s", product);
        coreContext = SelrofenCoreContext.Companion.create(application, product);
        SelrofenKoin.start(application, coreContext);
        SharedPreferencesHelper.initialize(coreContext.getDevice().getUuid(), coreContext.getDevice().getSalt());
        CONFIGURATION.deviceConfiguration = SelrofenServerConfiguration.loadExistingConfiguration(application);
    }

    /**
     * @param didChangeServers Optional: If user changed servers and you want to restart networking
     */
    public static boolean restartNetworking(boolean didChangeServers) {
        // Reuses the current server's URL and debug mode; that URL only serves as the default,
        // since a saved configuration's active server takes precedence.
        Server currentServer = coreContext.getNetworkClient().getConfig().getServer();
        return initializeNetworking(currentServer.getBaseURL(), currentServer.getDebugMode(), didChangeServers);
    }

    public static boolean initializeNetworking(String defaultBaseURL, boolean isDebug) {
        // Passing false lets a random server be picked again when the saved configuration allows
        // it.
        return initializeNetworking(defaultBaseURL, isDebug, false);
    }

    /**
     * @param defaultBaseURL   Default server URL, used when no enterprise config
     * @param isDebug          Debug mode for the server and proxy config
     * @param didChangeServers Optional: If user changed servers and you don't want a random server picked
     */
    public static boolean initializeNetworking(String defaultBaseURL, boolean isDebug, boolean didChangeServers) {
        Timber.i("Initializing networking stack");
        // The switchboard and pending requests are stopped before the client is rebuilt; the
        // switchboard is only started again after the new configuration is installed.
        coreContext.getSwitchboard().disconnect();
        coreContext.getNetworkClient().cancelRequests(null);

        boolean isProxyEnabled = SelrofenProxyConfig.isProxyEnabled();
        boolean isForceEnabled = SelrofenProxyConfig.isForceEnabled();
        boolean isSupported = SelrofenProxyConfig.isSupported();
        final String psiphonConfig = SelrofenProxyConfig.getProxyConfig();
        // A forced proxy is switched back on only when the proxy is supported, and the local flag
        // is updated to match.
        if (isForceEnabled && !isProxyEnabled && isSupported) {
            Timber.w("Resetting proxy enabled to true because it's forced on");
            SelrofenProxyConfig.setProxyEnabled(true);
            isProxyEnabled = true;
        }

        // Turns the stored flag off when the proxy is unsupported, or when Psiphon would be used
        // with an empty config; for example useWarpProxy false, config "" and flag true gives a
        // stored false, while the Warp path accepts an empty config.
        if (!isSupported || (!useWarpProxy && psiphonConfig.isEmpty() && isProxyEnabled)) {
            if (!isSupported) {
                Timber.w("Resetting proxy enabled to false because proxy is unsupported");
            } else {
                Timber.w("Resetting proxy enabled to false because config is empty");
            }
            SelrofenProxyConfig.setProxyEnabled(false);
        }
        // Re-reads the stored flag so the resets above apply, and requires support once more.
        isProxyEnabled = SelrofenProxyConfig.isProxyEnabled() && isSupported;

        final String baseURL = getDeviceConfig().exists() ? getDeviceConfig().getActiveServer() : defaultBaseURL;
        // Returning here leaves the switchboard disconnected and the client without a new
        // configuration.
        if (baseURL.isEmpty()) {
            SelrofenBugReporter.report(new IllegalStateException("Missing server url in app: " + getProduct()));
            return false;
        }

        final SelrofenServerConfiguration config = getDeviceConfig();
        ProxyConfig proxyConfig = null;
        // With the proxy disabled proxyConfig stays null and the Server is built without one.
        if (isProxyEnabled) {
            if (useWarpProxy) {
                proxyConfig = new WarpConfig(psiphonConfig, SelrofenProxyConfig.INSTANCE);
            } else {
                proxyConfig = new PsiphonConfig(psiphonConfig, isDebug);
            }
        }

        Server server;
        if (config.exists()) {
            String activeServer = baseURL;
            // The chosen server is stored and saved so later getActiveServer calls and restarts
            // see the same choice.
            if (config.isRandomServersEnabled() && !didChangeServers) {
                // Pick random server in list if config allows it and we haven't changed servers manually
                activeServer = Extensions.randomValue(config.getAvailableServerList(), baseURL);
                config.setActiveServer(activeServer);
                config.save(coreContext.getContext());
            }

            Timber.i("Initializing networking using server config");
            // Only the saved-configuration path pins SSL keys; the other branch passes an empty
            // list.
            ArrayList sslKeys = new ArrayList<>(Arrays.asList(config.getSSLKeys()));
            server = new Server(activeServer, isDebug, sslKeys, proxyConfig);

            // Send these keys back to JNI layer
            String[] registrationKeys = config.getRegistrationKeys();
            // An empty key array leaves the JNI layer's keys as they were.
            if (registrationKeys.length > 0) {
                Timber.i("Setting server keys in JNI layer");
                SelrofenCryptoIface.cryptoSetServerKeys(registrationKeys);
            }
        } else {
            Timber.i("Initializing networking using normal config");
            server = new Server(baseURL, isDebug, new ArrayList<>(), proxyConfig);
        }
        String productType;
        // Enterprise is tested first, so a saved server configuration labels the agent Enterprise
        // whatever the product type is.
        if (SelrofenCore.isEnterprise()) {
            productType = "Enterprise";
        } else if (SelrofenCore.isPro()) {
            productType = "Pro";
        } else if (SelrofenCore.isMessenger()) {
            productType = "Messenger";
        } else {
            productType = "Unknown";
        }
        // For example, a Pro product with version 123 gives "SelrofenPro/123 (Android; <release>;
        // <OkHttp agent>)".
        String agent = String.format("Selrofen%s/%d (Android; %s; %s)", productType, getApplicationVersion(),
                Build.VERSION.RELEASE, Version.userAgent());

        // Cipher and headers share the context's session manager, so both follow whichever session
        // it holds.
        SelrofenNetworkCipher networkCipher = new SelrofenNetworkCipher(coreContext.getCipher(), coreContext.getSessionManager());
        SelrofenSessionHeaders sessionHeaders = new SelrofenSessionHeaders(coreContext.getSessionManager());
        NetworkConfiguration networkConfiguration = new NetworkConfiguration(server, networkCipher, sessionHeaders);
        // Interceptors are appended after the configuration is built, the user-agent one before
        // the suspension monitor.
        networkConfiguration.getInterceptors().add(new UserAgentInterceptor(agent));
        networkConfiguration.getInterceptors().add(new UserSuspensionMonitor());
        // The client is initialized before the switchboard, matching the teardown order at the
        // top.
        coreContext.getNetworkClient().initialize(networkConfiguration);
        coreContext.getSwitchboard().initialize();

        // The file manager starts only for an active session with S3 access info, and its result
        // becomes the return value; otherwise the result is true.
        Session activeSession = SelrofenSession.getActiveSession();
        if (activeSession != null && activeSession.getS3AccessInfo() != null) {
            Timber.i("Initializing file manager");
            return coreContext.getFileManager().initialize(activeSession.getS3AccessInfo());
        }
        return true;
    }

    public static SelrofenProduct getProduct() {
        return coreContext.getProduct();
    }

    public static boolean isMessenger() {
        // A null product defaults to Messenger
        return getProduct() == null || getProduct().getType() == ProductType.PRODUCT_MESSENGER;
    }

    public static boolean isPro() {
        return getProduct().getType() == ProductType.PRODUCT_PRO;
    }

    /**
     * Depends on a saved server configuration existing, not on the product type.
     */
    public static boolean isEnterprise() {
        return CONFIGURATION.deviceConfiguration.exists();
    }

    public static void registerEventBus(EventBus eventBus) {
        SelrofenCore.eventBus = eventBus;
    }

    /**
     * A null event or an unregistered bus makes this a no-op.
     */
    public static void postEvent(Object event) {
        if (eventBus != null && event != null) {
            Timber.i("Posting event from Core: %s", event.getClass());
            eventBus.post(event);
        }
    }

    /**
     * EventBus keeps a sticky event so subscribers registering later still receive the most recent
     * one of its type.
     */
    public static void postStickyEvent(Object event) {
        if (eventBus != null && event != null) {
            Timber.i("Posting sticky event from Core: %s", event.getClass());
            eventBus.postSticky(event);
        }
    }

    public static SelrofenServerConfiguration getDeviceConfig() {
        return CONFIGURATION.deviceConfiguration;
    }

    public static NotificationManager getNotificationManager() {
        return CONFIGURATION.notificationManager;
    }

    public static void setNotificationManager(NotificationManager notificationManager) {
        CONFIGURATION.notificationManager = notificationManager;
    }

    /**
     * Only sets the shared flag; callers query it through isInComplianceMode.
     */
    public static void enableComplianceMode() {
        CONFIGURATION.enableComplianceMode = true;
    }

    public static void disableComplianceMode() {
        CONFIGURATION.enableComplianceMode = false;
    }

    public static boolean isInComplianceMode() {
        return CONFIGURATION.enableComplianceMode;
    }

    /**
     * Stored on the shared constant, so the setting applies process-wide until changed.
     */
    public static void enableSendLinkPreviews(boolean isEnabled) {
        Timber.d("Enabling send link previews: %b", isEnabled);
        CONFIGURATION.enableSendLinkPreviews = isEnabled;
    }

    public static boolean isSendLinkPreviewsEnabled() {
        return CONFIGURATION.enableSendLinkPreviews;
    }

    public static void enableLinkPreviewImages(boolean isEnabled) {
        Timber.d("Enabling link preview images: %b", isEnabled);
        CONFIGURATION.enableLinkPreviewImages = isEnabled;
    }

    public static boolean isLinkPreviewImagesEnabled() {
        return CONFIGURATION.enableLinkPreviewImages;
    }

    /**
     * Supplies the number used in the user-agent string built during networking setup.
     */
    public static long getApplicationVersion() {
        return getProduct().getVersion();
    }

    public static SelrofenConfig getConfig() {
        return SelrofenConfig.INSTANCE;
    }
}
