/*
 * Base activity for screens that need a logged-in session. onCreate sends the user to registration
 * when no database exists, or to authentication when no cached session can be restored. onStart
 * chooses between a UI re-authentication and a silent background login when the app comes back to
 * the foreground. While the activity is started, an inner EventBusListener registered with App
 * reacts to configuration, logout, suspension, SSO, login-result, device-sync, ATO, sync-progress
 * and compliance events. It usually does this by disconnecting the Switchboard, cancelling network
 * requests, and then showing a dialog or starting another activity. The two static bypass flags
 * are shared by every instance of every subclass, and onStart reads and clears them.
 */
package com.selrofen.enterprise.base;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.lanbetro.config.SelrofenConfig;
import com.lanbetro.helpers.SharedPreferencesHelper;
import com.lanbetro.networking.requests.NetworkManagementService;
import com.lanbetro.repository.ConvoRepository;
import com.lanbetro.selrofen.SelrofenDBAdapter;
import com.lanbetro.selrofen.SelrofenSession;
import com.lanbetro.selrofen.SelrofenSettings;
import com.selrofen.analytics.SelrofenAnalytics;
import com.selrofen.calling.SelrofenCallManager;
import com.selrofen.enterprise.App;
import com.selrofen.enterprise.R;
import com.selrofen.enterprise.calling.CallActivity;
import com.selrofen.enterprise.chat.rooms.FileManagementErrorEvent;
import com.selrofen.enterprise.dashboard.MessageSyncingDialog;
import com.selrofen.enterprise.di.SelrofenAppContext;
import com.selrofen.enterprise.dialog.ComplianceTurnedOnDialog;
import com.selrofen.enterprise.dialog.ForceUpdateDialogFragment;
import com.selrofen.enterprise.dialog.LoginFailedDialogFragment;
import com.selrofen.enterprise.notifications.AtoVerifyNotificationEvent;
import com.selrofen.enterprise.notifications.DeviceAddRequestNotificationEvent;
import com.selrofen.enterprise.notifications.LoginCompletedNotificationEvent;
import com.selrofen.enterprise.registration.AuthenticationActivity;
import com.selrofen.enterprise.registration.RegistrationActivity;
import com.selrofen.enterprise.registration.onboarding.NetworkSelectActivity;
import com.selrofen.enterprise.settings.AtoCodeDialogFragment;
import com.selrofen.enterprise.settings.AtoDenyDialogFragment;
import com.selrofen.enterprise.settings.AtoPromptDialogFragment;
import com.selrofen.enterprise.settings.DeviceSyncPromptDialogFragment;
import com.selrofen.enterprise.settings.PreferenceUtil;
import com.selrofen.enterprise.util.AppResetReason;
import com.selrofen.enterprise.util.BuildUtils;
import com.selrofen.enterprise.util.FileManagementErrorUtil;
import com.selrofen.enterprise.util.LifecycleMonitor;
import com.selrofen.enterprise.util.SelrofenBuildUtils;
import com.selrofen.enterprise.util.SelrofenEnterpriseUtil;
import com.selrofen.enterprise.util.SelrofenFCMLoginWorker;
import com.selrofen.networking.SelrofenRestEndpoint;
import com.selrofen.networking.interceptors.UserSuspensionMonitor;
import com.selrofen.networking.websockets.SwitchboardConnection;
import com.selrofen.networking.websockets.SyncEvent;
import com.selrofen.registration.LoginDetails;
import com.selrofen.registration.LoginManager;
import com.selrofen.registration.LoginResult;
import com.selrofen.registration.LogoutEvent;
import com.selrofen.registration.SSOMigrationEvent;
import com.selrofen.registration.SSOTokenExpirationEvent;
import com.selrofen.session.Session;
import com.selrofen.session.SessionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

public abstract class ValidSessionActivity extends BaseActivity {

    /**
     * Compared with the estimated sync time (pending messages × average process time) before the
     * syncing dialog is shown. For example, 50 pending × 60 ms = 3000 ms exceeds it and shows the
     * dialog, while 20 × 100 ms = 2000 ms does not.
     */
    private static final long MESSAGE_SYNC_THRESHOLD_MS = 2500;
    /**
     * Static, so it outlives this activity. When true, the next onStart demands user
     * authentication even if the app did not come from the background, provided authentication is
     * needed and not bypassed. onStart clears it whenever it starts a UI login.
     */
    public static boolean didBypassReauthentication = false;
    /**
     * Static. When true, onStart skips user authentication entirely. It is cleared only on the
     * branch of onStart that starts no UI login.
     */
    public static boolean bypassReauthentication = false;

    public SessionManager sessionManager;
    protected SelrofenAppContext selrofenContext;
    protected LifecycleMonitor lifecycleMonitor;
    protected LoginManager loginManager;
    protected SwitchboardConnection switchboard;

    private EventBusListener eventListener = new EventBusListener();
    /**
     * Implemented as a method reference to BuildUtils. Within this class it is consulted only to
     * decide whether the invalid-fallback-key alert is shown.
     */
    private SelrofenBuildUtils buildUtils = BuildUtils::isProductionVariant;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These dependencies are assigned before super.onCreate and before the early returns
        // below. That way onStart and onStop find them set even when this activity finishes itself
        // from onCreate.
        selrofenContext = App.getAppContext();
        lifecycleMonitor = selrofenContext.getLifecycleMonitor();
        sessionManager = selrofenContext.getSessionManager();
        loginManager = selrofenContext.getLoginManager();
        switchboard = selrofenContext.getSwitchboard();
        super.onCreate(savedInstanceState);

        // When the app is not initialized, both the registration and the login checks are skipped.
        // onStart still runs and applies its own isLoggedIn check.
        if (!((App) getApplication()).isInitialized()) {
            Timber.i("Ignoring activity onCreate because app is not initialized");
            return;
        }

        // Without a database, the user goes to registration. The launch extras are copied over so
        // the data this activity was opened with is not lost. finish() removes this screen from
        // the back stack.
        if (!SelrofenDBAdapter.doesDBExist(this)) {
            Timber.e("Database does not exist, launching registration");
            Intent newUserIntent = RegistrationActivity.getIntent(this);
            if (getIntent() != null && getIntent().getExtras() != null) {
                newUserIntent.putExtras(getIntent().getExtras());
            }
            startActivity(newUserIntent);
            finish();
        } else {
            attemptLogin();
        }
    }

    /**
     * Restores a cached session if possible, otherwise sends the user to the authentication screen.
     */
    public void attemptLogin() {
        // A cached session is restored only when nobody is logged in. The second check re-reads
        // the state after the restore attempt, so authentication starts only if the restore did
        // not log the user in.
        if (!sessionManager.isLoggedIn() &&
                sessionManager.isSessionCached()) {
            Timber.i("User is not logged in. Attempting to log into cached session");
            sessionManager.restoreCachedSession();
        }
        if (!sessionManager.isLoggedIn()) {
            Timber.i("Starting authentication activity because user could not be logged in");
            // This activity's class and extras are passed to the login intent, and this activity
            // finishes instead of staying below the authentication screen.
            startActivity(AuthenticationActivity.getLoginIntent(this, this.getClass(), this.getIntent().getExtras()));
            finish();
        }
    }

    public void backgroundLogin() {
        // Logs in with a default LoginDetails. The returned stream is subscribed with no
        // callbacks, so this method never looks at the result.
        LoginDetails details = new LoginDetails();
        loginManager.login(details).subscribe();
    }

    /**
     * Unlike attemptLogin and the SSO handlers, this starts the authentication screen without
     * finishing the current activity.
     */
    public void uiLogin(boolean userAuthentication, boolean serverAuthentication) {
        Timber.i("Starting UI login with userAuthentication: %b and serverAuthentication: %b", userAuthentication, serverAuthentication);
        startActivity(
            AuthenticationActivity.getIntentForAuthentication(
                this,
                this.getClass(),
                this.getIntent().getExtras(),
                userAuthentication,
                serverAuthentication
            )
        );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the unsubscribe in onStop, so the listener receives events only while this
        // activity is started. Sticky handlers fire during this call.
        App.subscribe(eventListener);

        // Relaunching this activity's own intent and finishing reruns onCreate. That rerun applies
        // the database and cached-session checks again.
        if (!sessionManager.isLoggedIn()) {
            Timber.i("User is not logged in, restarting activity to force local login");
            startActivity(this.getIntent());
            finish();
            return;
        }

        // User authentication is required when coming from background (or after a previous bypass), app lock is on (Privacy settings or the policy) and the session needs it, unless a bypass is forced.
        boolean isComingFromBackground = lifecycleMonitor.wasBackground(false);
        boolean needsUserAuthentication = PreferenceUtil.isAuthenticationEnabled(this) && sessionManager.needsUserAuthentication();
        // For example, with didBypassReauthentication false, coming from background true,
        // authentication needed, and bypass false, the result is true. Setting
        // bypassReauthentication to true makes it false regardless of the other values.
        boolean userAuthenticationRequired = (didBypassReauthentication || isComingFromBackground) && needsUserAuthentication && !bypassReauthentication;
        boolean needsServerAuthentication = sessionManager.needsServerAuthentication();

        Timber.i(
            "Starting activity. isComingFromBackground: %b, userAuthenticationRequired: %b, needsUserAuthentication: %b, needsServerLogin: %b",
                isComingFromBackground, needsUserAuthentication, userAuthenticationRequired, needsServerAuthentication
        );
        // Either kind of authentication starts one UI login that carries both flags.
        // didBypassReauthentication is cleared first, so the next onStart again depends on the
        // background check alone.
        if (userAuthenticationRequired || needsServerAuthentication) {
            Timber.i("Setting didBypassReauthentication to false");
            didBypassReauthentication = false;

            uiLogin(userAuthenticationRequired, needsServerAuthentication);
        } else {
            // Because bypassReauthentication is cleared only here, a bypass survives an onStart
            // that still has to start a UI login for server authentication.
            bypassReauthentication = false;

            // cancel any remaining external notifications
            Timber.i("Cancel external notifications from activity start");
            // Runs on every start that needs no UI login, not only on returns from the background.
            App.getAppContext().getNotificationManager().cancelExternalNotifications();

            // The background-return work below runs only when the lifecycle monitor reports that
            // the app was in the background.
            if (lifecycleMonitor.wasBackground(true)) {
                enableContactFinderIfAvailable();

                // skip the background login while the FCM login worker is still running
                if(!SelrofenFCMLoginWorker.Companion.isRunning())
                {
                    Timber.i("Performing background login because app returned to foreground");
                    backgroundLogin();
                } else {
                    Timber.i("Ignoring background login because FCM login worker is still running");
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume re-reads the update flags, so a forced-update state written while the app
        // was running is picked up on the next resume.
        final SharedPreferences sharedPreferences = SharedPreferencesHelper.getDefaultSharedPreferences(this);
        boolean updateRequired = sharedPreferences.getBoolean("update_required", false);
        int storedForcedVersionCode = sharedPreferences.getInt("update_version", -1);
        // When the constant is greater than the stored value, all three update keys are reset with
        // a synchronous commit, and the local flag is cleared so no dialog appears. The default of
        // -1 always takes this branch. update_required survives only when the stored value is at
        // least the constant.
        if (60460411 > storedForcedVersionCode) {
            sharedPreferences.edit().putBoolean("update_available", false).putBoolean("update_required", false).putInt("update_version", -1).commit();
            updateRequired = false;
        }
        // The tag lookup stops a second forced-update dialog from stacking on top of an existing
        // one on repeated resumes.
        if (updateRequired && getSupportFragmentManager().findFragmentByTag("ForceUpdateDialogFragment") == null) {
            ForceUpdateDialogFragment.newInstance().show(getSupportFragmentManager(), "ForceUpdateDialogFragment");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        App.unsubscribe(eventListener);

        // The active session is read up front because a null session alone counts as the
        // background case below.
        Session session = SelrofenSession.getActiveSession();

        // Don't cancel session connections if the app is just changing configuration.
        if (!isChangingConfigurations()) {
            // True when there is no active session, or when the session manager reports the app is
            // in the background.
            boolean isBackgroundWithActiveSession = session == null || sessionManager.isBackground();
            // The Switchboard is disconnected only when it does not allow a background connection.
            // Configuration changes such as rotation never reach this point, so they keep the
            // connection.
            if (isBackgroundWithActiveSession && switchboard != null && !switchboard.getAllowBackgroundConnection()) {
                Timber.i("Disconnecting from Switchboard because app is moving to background");
                switchboard.disconnect();
            }
        }
    }

    /**
     * Does nothing while the secure-flag preference is on. Otherwise the UI is recreated when the
     * screenshot setting no longer matches whether files are enabled. With screenshots on and
     * files off, screenshots are disabled first and then the UI is recreated. With screenshots off
     * and files on, the UI is only recreated. When the two already match, nothing happens.
     */
    protected void appConfigurationChanged() {
        if (!PreferenceUtil.useFlagSecure(this)) {
            if (getScreenshotsEnabled() && !SelrofenConfig.INSTANCE.areFilesEnabled()) {
                PreferenceUtil.disableScreenshots(this);

                Timber.d("Recreating UI after files were toggled off");
                recreate();
            } else if (!getScreenshotsEnabled() && SelrofenConfig.INSTANCE.areFilesEnabled()) {
                Timber.d("Recreating UI after files/screenshots were toggled on");
                recreate();
            }
        }
    }

    // No-op.
    private void enableContactFinderIfAvailable() {}

    /**
     * Every step is posted to the main looper. If ConvoRepository is not initialized yet, the call
     * check waits 750 ms. If a call is active, it is ended and logout waits another 500 ms, so the
     * worst case is about 1250 ms. The logout itself disconnects the Switchboard, cancels every
     * request (the exclusion list is empty) and logs the session out. Only then is afterLogout
     * run.
     */
    private void logoutAndRun(Runnable afterLogout) {
        Handler afterLogoutHandler = new Handler(Looper.getMainLooper());
        Runnable logoutRunnable = () -> {
            if (switchboard != null) {
                switchboard.disconnect();
            }
            App.getAppContext().getNetworkClient().cancelRequests(null, Collections.emptyList());
            sessionManager.logout();
            afterLogout.run();
        };
        Runnable checkCallRunnable = () -> {
            SelrofenCallManager callManager = App.getAppContext().getSessionManager().getActiveSession().getCallManager();
            if (callManager.isOnCall()) {
                callManager.disconnectFromActiveCall();
                afterLogoutHandler.postDelayed(logoutRunnable, 500);
            } else {
                logoutRunnable.run();
            }
        };
        if (ConvoRepository.isInitialized()) {
            afterLogoutHandler.post(checkCallRunnable);
        } else {
            afterLogoutHandler.postDelayed(checkCallRunnable, 750);
        }
    }

    /**
     * Forwards the login result to the session fragments currently attached.
     */
    protected void handleLoginResult(LoginResult result) {
        // Only fragments added directly to this activity's fragment manager receive the result.
        // Child fragments nested inside them are not visited.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (Fragment frag : fragments) {
            if (frag instanceof ValidSessionFragment) {
                ((ValidSessionFragment)frag).handleLoginResult(result);
            }
            if (frag instanceof ValidSessionDialogFragment) {
                ((ValidSessionDialogFragment)frag).handleLoginResult(result);
            }
        }
    }

    /**
     * An inner class, so handlers can reach the activity's fields and methods. Under EventBus's
     * default delivery, a handler runs on the posting thread, which is why the handlers that touch
     * the UI wrap their work in runOnUiThread.
     */
    public class EventBusListener {
        @Subscribe
        public void handleSelrofenConfigEvent(SelrofenConfig.Event evt) {
            // Failed configuration events are ignored. Successful ones re-evaluate the screenshot
            // and file settings on the UI thread.
            if (evt.success) {
                runOnUiThread(ValidSessionActivity.this::appConfigurationChanged);
            }
        }

        @Subscribe
        public void handleLogoutEvent(LogoutEvent evt) {
            // The connection and every pending request are dropped before the alert appears.
            // Pressing OK restarts the whole app rather than just this activity.
            runOnUiThread(() -> {
                if (switchboard != null) {
                    switchboard.disconnect();
                }
                App.getAppContext().getNetworkClient().cancelRequests(null, Collections.emptyList());
                DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                    dialog.dismiss();
                    ((App) getApplication()).restartApp();
                };
                showAlert("", getString(R.string.msg_you_have_been_logged_out), true, getString(android.R.string.ok), onClickListener);
            });
        }

        @Subscribe
        public void handleUserSuspended(UserSuspensionMonitor.Event evt) {
            String msgAppend;

            // Each known reason maps to its own message. A null reason, or any reason not listed,
            // falls back to the generic logged-out message.
            if (evt.getReason() != null) {
                switch (evt.getReason()) {
                    case DEVICE_DELETED:
                        msgAppend = getString(R.string.user_suspension_deleted);
                        break;
                    case USER_SUSPENDED:
                        msgAppend = getString(R.string.user_suspension_suspended);
                        break;
                    case DEVICE_SUSPENDED:
                        msgAppend = getString(R.string.device_suspension_suspended);
                        break;
                    case CHANGE_PASSWORD:
                        msgAppend = getString(R.string.user_suspension_password_changed);
                        break;
                    default:
                        msgAppend = getString(R.string.msg_you_have_been_logged_out);
                        break;
                }
            } else {
                msgAppend = getString(R.string.msg_you_have_been_logged_out);
            }
            // An effectively final copy is needed because the lambda below captures it.
            String msgFinal = msgAppend;
            runOnUiThread(() -> {
                if (switchboard != null) {
                    switchboard.disconnect();
                }

                // Every request except one to TERMINATE_ACCOUNT is cancelled, so that request
                // keeps running.
                List excludedEndpoints = new ArrayList<>();
                excludedEndpoints.add(SelrofenRestEndpoint.TERMINATE_ACCOUNT);
                App.getAppContext().getNetworkClient().cancelRequests(null, excludedEndpoints);

                // The app reset happens immediately, before the alert. The OK button then performs
                // the logout.
                if (evt.getNeedsDeviceReset()) {
                    ((App)getApplication()).resetApp(AppResetReason.SERVER_RESET);
                }

                DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                    dialog.dismiss();
                    SelrofenEnterpriseUtil.logout(ValidSessionActivity.this);
                };

                showAlert("", msgFinal, true, getString(android.R.string.ok), onClickListener);
            });
        }

        @Subscribe
        public void handleSSOTokenExpiration(SSOTokenExpirationEvent evt) {
            runOnUiThread(() -> {
                Timber.i("Starting authentication activity because SSO tokens are expired from Switchboard");
                // The current activity is replaced by the SSO authentication screen, which
                // receives this class and its extras.
                Intent ssoIntent = AuthenticationActivity.getIntentForSSOAuthentication(
                        ValidSessionActivity.this,
                        ValidSessionActivity.this.getClass(),
                        ValidSessionActivity.this.getIntent().getExtras()
                );
                startActivity(ssoIntent);
                finish();
            });
        }

        @Subscribe
        public void handleSSOMigrationEvent(SSOMigrationEvent evt) {
            // Runs on the posting thread. The Switchboard is dropped before the new background
            // login starts.
            if (switchboard != null) {
                switchboard.disconnect();
            }
            Timber.i("Starting login for SSO migration");
            backgroundLogin();
        }

        @Subscribe
        public void handleNetworkInviteEvent(NetworkManagementService.Event evt) {
            // Network selection opens only for a successful GOT_INVITE result that lists at least
            // one network. The current activity stays open underneath it.
            if (evt.success && evt.opType == NetworkManagementService.OpTypes.GOT_INVITE) {
                if (!evt.availableNetworkNames.isEmpty()) {
                    Intent intent = new Intent(ValidSessionActivity.this, NetworkSelectActivity.class);
                    startActivity(intent);
                }
            }
        }

        @Subscribe
        public void handleLoginEvent(LoginCompletedNotificationEvent loginEvent) {
            runOnUiThread(() -> {
                Timber.i("Saw in-app login event!");
                LoginResult loginResult = loginEvent.getLoginResult();

                // The branches are checked in order and only the first match runs. A failed result
                // with SSO migration data is handled before the password, code and WOA cases are
                // considered.
                if (!loginResult.getSuccess() && loginResult.getSsoMigrationData() != null) {
                    Timber.i("Migrating user to SSO");
                    // logoutAndRun delays the migration screen until any call has ended and the
                    // session has been logged out.
                    logoutAndRun(() -> {
                        Intent ssoMigrationIntent = AuthenticationActivity.getIntentForSSOMigration(
                                ValidSessionActivity.this,
                                ValidSessionActivity.this.getClass(),
                                ValidSessionActivity.this.getIntent().getExtras(),
                                loginResult.getSsoMigrationData()
                        );
                        startActivity(ssoMigrationIntent);
                        finish();
                    });
                } else if (!loginResult.getSuccess() && loginResult.getPasswordChanged() == true) {
                    String msg = getString(R.string.msg_password_changed_externally);
                    DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                        dialog.dismiss();
                        SelrofenEnterpriseUtil.logout(ValidSessionActivity.this);
                    };

                    switchboard.disconnect();
                    // A reset happens only when the result asks for one. The code-63 branch below
                    // resets unconditionally.
                    if (loginResult.getNeedsReset()) {
                        ((App)getApplication()).resetApp(AppResetReason.SERVER_RESET);
                    }

                    showAlert("", msg, true, getString(android.R.string.ok), onClickListener);
                } else if (!loginResult.getSuccess() && loginResult.getApiCode().getValue() == 63) {
                    String msg = getString(R.string.user_suspension_deleted);
                    DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                        dialog.dismiss();
                        SelrofenEnterpriseUtil.logout(ValidSessionActivity.this);
                    };

                    switchboard.disconnect();
                    ((App)getApplication()).resetApp(AppResetReason.SERVER_RESET);

                    showAlert("", msg, true, getString(android.R.string.ok), onClickListener);
                }  else if (!loginResult.getSuccess() && (loginResult.getApiCode().getValue() == 56 || loginResult.getApiCode().getValue() == 57)) {
                    if (switchboard != null) {
                        switchboard.disconnect();
                    }
                    Timber.i("Starting authentication activity because SSO tokens are expired from Login");
                    Intent ssoIntent = AuthenticationActivity.getIntentForSSOAuthentication(
                            ValidSessionActivity.this,
                            ValidSessionActivity.this.getClass(),
                            ValidSessionActivity.this.getIntent().getExtras()
                    );
                    startActivity(ssoIntent);
                    finish();
                } else if (!loginResult.getSuccess() && (loginResult.getWoaUnsupported() || loginResult.getWoaForceEnabled()
                		|| loginResult.getWoaUpdated() || loginResult.getWoaDisabled())) {
                    switchboard.disconnect();
                    App.getAppContext().getNetworkClient().cancelRequests(null, Collections.emptyList());

                    // The message is chosen in priority order: unsupported, then disabled, then
                    // updated, with force-enabled as the default. For example, unsupported and
                    // disabled both set gives the unsupported message, and only force-enabled set
                    // keeps the default.
                    String msg = getString(R.string.dialog_message_woa_force_enabled);
                    if (loginResult.getWoaUnsupported()) {
                        msg = getString(R.string.dialog_message_woa_unsupported);
                    } else if (loginResult.getWoaDisabled()) {
                        msg = getString(R.string.dialog_message_woa_disabled);
                    } else if (loginResult.getWoaUpdated()) {
                        msg = getString(R.string.dialog_message_woa_config_changed);
                    }
                    String title = getString(R.string.dialog_title_network_error);
                    String btnText = getString(R.string.dialog_button_ok);
                    showAlert(title, msg, true, btnText, (dialog, which) -> {
                        ((App)getApplication()).restartApp();
                    });
                } else {
                    if (!loginResult.getSuccess()) {
                        int apiCodeVal = loginResult.getApiCode().getValue();
                        // Codes 3 and 4 are rerouted to the suspension handler with a reason built
                        // here and no device reset. They return before the login-failed dialog
                        // logic runs.
                        if (apiCodeVal == 3) {
                            eventListener.handleUserSuspended(new UserSuspensionMonitor.Event(UserSuspensionMonitor.Reason.USER_SUSPENDED, false));
                            return;
                        } else if (apiCodeVal == 4) {
                            eventListener.handleUserSuspended(new UserSuspensionMonitor.Event(UserSuspensionMonitor.Reason.DEVICE_SUSPENDED, false));
                            return;
                        }
                    }

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // The dialog's tag is its class name. A failure adds a dialog only if none is
                    // showing and the failure was not a network error. A later success dismisses
                    // any failure dialog still open.
                    DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag(LoginFailedDialogFragment.class.getName());
                    if (!loginResult.getSuccess() && fragment == null && !loginResult.getNetworkError()) {
                        LoginFailedDialogFragment frag = LoginFailedDialogFragment.newInstance(loginResult.getApiCode());
                        fragmentManager.beginTransaction().add(frag, frag.getClass().getName()).commit();
                    } else if (loginResult.getSuccess() && fragment != null) {
                        fragment.dismiss();
                    }

                    // In non-production builds an invalid fallback key shows an alert and returns
                    // before the fragments see the result. Production builds only log it and then
                    // forward the result.
                    if (loginResult.getInvalidFallbackKey()) {
                        Timber.e("Fallback key is invalid, user needs to reset");
                        if (!buildUtils.isProductionVariant()) {
                            showAlert(
                                    getString(R.string.dialog_title_error),
                                    getString(R.string.msg_invalid_fallback_key),
                                    false,
                                    getString(R.string.dialog_button_ok),
                                    (dialog, which) -> dialog.dismiss()
                            );
                            return;
                        }
                    }
                    handleLoginResult(loginResult);
                }
            });
        }

        @Subscribe
        public void handleDeviceAddRequestNotificationEvent(DeviceAddRequestNotificationEvent devEvent) {
            Timber.i("Received device sync event. show prompt: %b, supports syncing: %b",
                devEvent.getShowPrompt(), devEvent.getSupportsContentBackup());
            DeviceSyncPromptDialogFragment devSyncPromptDialogFragment = (DeviceSyncPromptDialogFragment)getSupportFragmentManager().findFragmentByTag("DeviceSyncPromptDialogFragment");
            // An existing prompt is always dismissed before a new one is shown, so at most one is
            // tracked by this tag. When the event does not ask for a prompt, it only closes one
            // that is already open.
            if (devEvent.getShowPrompt()) {
                if (devSyncPromptDialogFragment != null) {
                    Timber.i("Dismissing device sync prompt before reshowing it");
                    devSyncPromptDialogFragment.dismiss();
                }
                Timber.i("Launching device sync prompt. Supports backups: %b", devEvent.getSupportsContentBackup());
                devSyncPromptDialogFragment = DeviceSyncPromptDialogFragment.newInstance(devEvent.getSupportsContentBackup());
                devSyncPromptDialogFragment.show(getSupportFragmentManager(), "DeviceSyncPromptDialogFragment");
            } else {
                if (devSyncPromptDialogFragment != null) {
                    Timber.i("Dismissing device sync prompt");
                    devSyncPromptDialogFragment.dismiss();
                }
            }
        }

        @Subscribe
        public void handleAtoVerifyNotificationEvent(AtoVerifyNotificationEvent ato) {
            Timber.d("Received ATO event. code: %s, hide request: %b", ato.getCode(), ato.getHideRequest());
            AtoPromptDialogFragment atoPromptDialogFragment = (AtoPromptDialogFragment)getSupportFragmentManager().findFragmentByTag("AtoPromptDialogFragment");
            AtoCodeDialogFragment atoCodeDialogFragment = (AtoCodeDialogFragment)getSupportFragmentManager().findFragmentByTag("AtoCodeDialogFragment");
            AtoDenyDialogFragment atoDenyDialogFragment = (AtoDenyDialogFragment)getSupportFragmentManager().findFragmentByTag("AtoDenyDialogFragment");
            // When the request is not hidden, the verify and deny dialogs are closed. An open code
            // dialog is replaced by a new code dialog carrying the new code. Otherwise a fresh
            // verify prompt is shown.
            if (!ato.getHideRequest()) {
                if (atoPromptDialogFragment != null) {
                    Timber.d("Dismissing ATO verify prompt before reshowing it");
                    atoPromptDialogFragment.dismiss();
                }
                if (atoDenyDialogFragment != null) {
                    Timber.d("Dismissing ATO deny prompt before reshowing it");
                    atoDenyDialogFragment.dismiss();
                }
                if (atoCodeDialogFragment != null) {
                    Timber.d("Dismissing ATO code prompt before reshowing it");
                    atoCodeDialogFragment.dismiss();
                    Timber.i("Launching ATO code prompt.");
                    atoCodeDialogFragment = AtoCodeDialogFragment.newInstance(ato.getCode());
                    atoCodeDialogFragment.show(getSupportFragmentManager(), "AtoCodeDialogFragment");
                } else {
                    Timber.i("Launching ATO verify prompt prompt.");
                    atoPromptDialogFragment = AtoPromptDialogFragment.newInstance(ato.getCode());
                    atoPromptDialogFragment.show(getSupportFragmentManager(), "AtoPromptDialogFragment");
                }
            } else {
                // When the request is hidden, the verify and code dialogs are dismissed without
                // showing anything new.
                if (atoPromptDialogFragment != null) {
                    Timber.d("Dismissing ATO verify prompt prompt");
                    atoPromptDialogFragment.dismiss();
                }
                if (atoCodeDialogFragment != null) {
                    Timber.d("Dismissing ATO code prompt before reshowing it");
                    atoCodeDialogFragment.dismiss();
                }
            }
        }

        @Subscribe(sticky = true)
        public void handleSwitchboardSyncEvent(SyncEvent evt) {
            // Being sticky, this handler fires as soon as onStart subscribes, using the most
            // recent SyncEvent. The dialog is only ever added here, never dismissed.
            MessageSyncingDialog syncDialogFragment = (MessageSyncingDialog)getSupportFragmentManager().findFragmentByTag(MessageSyncingDialog.class.getName());
            double estimatedSyncTime = evt.getPendingMessages() * evt.getAverageProcessTime();

            // The dialog appears only while syncing, when none is already showing, when messages
            // are pending, and when the estimate exceeds the threshold.
            if (evt.isSyncing() && syncDialogFragment == null && (evt.getPendingMessages() > 0 && estimatedSyncTime > MESSAGE_SYNC_THRESHOLD_MS)) {
                Timber.i("Launching message sync UI");
                getSupportFragmentManager().beginTransaction().add(new MessageSyncingDialog(), MessageSyncingDialog.class.getName()).commit();
            }
        }

        @Subscribe(sticky = true)
        public void handleFileManagementErrorEvent(FileManagementErrorEvent evt) {
            // Being sticky, a file management error posted before this activity subscribed is
            // still delivered when onStart registers the listener.
            FileManagementErrorUtil.INSTANCE.showFileManagementError(ValidSessionActivity.this, evt);
        }

        @Subscribe(sticky = true)
        public void handleCallRatingDialogEvent(SelrofenCallManager.CallDialogEvent evt) {
            runOnUiThread(() -> {
                // Inside CallActivity the event is left sticky, so the next activity to subscribe
                // receives it. Elsewhere it is removed so later activities do not react to it
                // again.
                if (evt.getShowCallRatingDialog() && !(ValidSessionActivity.this instanceof CallActivity)) {
                    App.removeStickyEvent(evt);

                    dismissKeyboard();
                    // The meeting-ended toast shows only when the event asks for it, in addition
                    // to the dialog flag checked above.
                    if (evt.getShowMeetingEndedToast() && !(ValidSessionActivity.this instanceof CallActivity)) {
                        App.removeStickyEvent(evt);
                        showToast(getString(R.string.dialog_message_meeting_end), Toast.LENGTH_LONG);
                    }
                }
            });
        }

        private void applyRatingOne(AtomicInteger rating, TextView ratingLabel,ImageView star1,Drawable fullStar,
                                    ImageView star2,Drawable emptyStar,ImageView star3,
                                    ImageView star4,ImageView star5,View v)
        {
            rating.set(1);
            ratingLabel.setText(getString(R.string.call_rating_1));
            star1.setImageDrawable(fullStar);
            star2.setImageDrawable(emptyStar);
            star3.setImageDrawable(emptyStar);
            star4.setImageDrawable(emptyStar);
            star5.setImageDrawable(emptyStar);
        }

        private void applyRatingTwo(AtomicInteger rating, TextView ratingLabel,ImageView star1,Drawable fullStar,
                                    ImageView star2,ImageView star3,Drawable emptyStar,
                                    ImageView star4,ImageView star5,View v)
        {
            rating.set(2);
            ratingLabel.setText(getString(R.string.call_rating_2));
            star1.setImageDrawable(fullStar);
            star2.setImageDrawable(fullStar);
            star3.setImageDrawable(emptyStar);
            star4.setImageDrawable(emptyStar);
            star5.setImageDrawable(emptyStar);
        }

        private void applyRatingThree(AtomicInteger rating, TextView ratingLabel,ImageView star1,Drawable fullStar,
                                      ImageView star2,ImageView star3,ImageView star4,Drawable emptyStar,
                                      ImageView star5,View v)
        {
            rating.set(3);
            ratingLabel.setText(getString(R.string.call_rating_3));
            star1.setImageDrawable(fullStar);
            star2.setImageDrawable(fullStar);
            star3.setImageDrawable(fullStar);
            star4.setImageDrawable(emptyStar);
            star5.setImageDrawable(emptyStar);
        }

        private void applyRatingFour(AtomicInteger rating, TextView ratingLabel,ImageView star1,Drawable fullStar,
                                     ImageView star2,ImageView star3,ImageView star4,ImageView star5,
                                     Drawable emptyStar,View v)
        {
            rating.set(4);
            ratingLabel.setText(getString(R.string.call_rating_4));
            star1.setImageDrawable(fullStar);
            star2.setImageDrawable(fullStar);
            star3.setImageDrawable(fullStar);
            star4.setImageDrawable(fullStar);
            star5.setImageDrawable(emptyStar);
        }

        private void applyRatingFive(AtomicInteger rating, TextView ratingLabel,ImageView star1,
                                     Drawable fullStar,ImageView star2,ImageView star3,
                                     ImageView star4,ImageView star5,View v)
        {
            rating.set(5);
            ratingLabel.setText(getString(R.string.call_rating_5));
            star1.setImageDrawable(fullStar);
            star2.setImageDrawable(fullStar);
            star3.setImageDrawable(fullStar);
            star4.setImageDrawable(fullStar);
            star5.setImageDrawable(fullStar);
        }

        private void submitRating(AtomicInteger rating, DialogInterface dialog, int which)
        {
            if(rating.get() > 0) {
                SelrofenAnalytics.manualRating("", rating.get());
            }
            dialog.dismiss();
        }

        private void dismissRatingDialog(DialogInterface dialog, int which)
        {
            dialog.dismiss();
        }

        @Subscribe(sticky = true)
        public void handleComplianceBotInfoEvent(SelrofenSettings.ComplianceBotEvent evt) {
            // Removed before anything else, so this sticky event is handled by a single subscriber
            // only once. The dialog appears only when compliance was turned on, and it receives
            // the usernameInvalid flag.
            App.removeStickyEvent(evt);

            runOnUiThread(() -> {
                if (evt.turnedComplianceOn) {
                    ComplianceTurnedOnDialog.Companion.showDialog(getSupportFragmentManager(), evt.usernameInvalid);
                }
            });
        }
    }
}
