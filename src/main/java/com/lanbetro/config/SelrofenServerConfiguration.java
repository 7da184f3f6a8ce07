/*
 * Holds the server settings a client gets at registration: the service host and its fallbacks,
 * pinned SSL keys, registration keys, verification and username rules, SSO, compliance bot, proxy
 * and password rules. A JSON config comes in through loadNewConfiguration, either as text or as a
 * parsed object, often one fetched by downloadConfigurationFile. A successful load ends in save,
 * which writes every field to the preference file named by PREFERENCE_FILE.
 * loadExistingConfiguration rebuilds an instance from that file, and clear wipes it.
 * setAvailableServers, addSSLKey and the setters change only the in-memory copy until save runs
 * again.
 */
package com.lanbetro.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbetro.R;
import com.lanbetro.SelrofenCore;
import com.lanbetro.helpers.SharedPreferencesHelper;
import com.selrofen.crypto.sharedpreferences.CryptoSharedPreferences;
import com.selrofen.networking.NetworkClient;
import com.selrofen.networking.Server;
import com.selrofen.networking.model.GetAppConfigRequest;
import com.selrofen.networking.model.GetAppConfigResponse;
import com.selrofen.networking.util.ExtensionsKt;

import java.io.File;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import retrofit2.HttpException;

import timber.log.Timber;

public class SelrofenServerConfiguration {

    /**
     * Preference file that save, loadExistingConfiguration, clear and getConfigurationFile all
     * open through SharedPreferencesHelper.
     */
    public static final String PREFERENCE_FILE = "registration.prefs";

    // Preference keys
    private static final String PREF_STORED_CONFIG = "hasStoredConfig";

    /**
     * In the JSON config this key holds an object with the bot fields, while the preference file
     * stores only a boolean under it.
     */
    public static final String FIELD_COMPLIANCE_BOT_ENABLED = "compliance";
    private static final String FIELD_WOA_CONFIG_TIMESTAMP = "censorshipProxyConfigTimestamp";

    /**
     * Most of these keys serve twice: as names in the incoming JSON and as preference keys in
     * save. The original host, the service and calling host lists, the random-server flag, the
     * original SSL keys and the three proxy keys appear only in the preference file.
     */
    private static final String FIELD_ACTIVE_SERVICE_HOST = "serviceHost";
    private static final String FIELD_ORIGINAL_SERVICE_HOST = "originalServiceHost";
    private static final String FIELD_AVAILABLE_SERVICE_HOSTS = "availableServiceHosts";
    private static final String FIELD_AVAILABLE_CALLING_HOSTS = "availableCallingHosts";
    private static final String FIELD_RANDOM_SERVERS = "randomizeDomains";
    private static final String FIELD_SERVICE_SSL_KEYS = "serviceSSLKeys";
    private static final String FIELD_ORIGINAL_SERVICE_SSL_KEYS = "originalServiceSSLKeys";
    private static final String FIELD_SERVICE_REGISTRATION_KEYS = "serviceRegKeys";
    private static final String FIELD_REGISTRATION_TOKEN = "regToken";
    private static final String FIELD_REQUIRE_PHONE_VERIFICATION = "requirePhoneVerification";
    private static final String FIELD_REQUIRE_EMAIL_VERIFICATION = "requireEmailVerification";
    private static final String FIELD_REQUIRE_VIDEO_VERIFICATION = "requireVideoVerification";
    private static final String FIELD_USERNAME_MODE = "usernameMode";
    private static final String FIELD_SSO_COMPANY_ID = "companyId";
    private static final String FIELD_WOA_FORCE_ENABLE = "forceOpenAccess";
    private static final String FIELD_WOA_CONFIG = "censorshipProxyConfig";
    private static final String FIELD_PROXY_FORCE_ENABLED = "proxyForceEnabled";
    private static final String FIELD_PROXY_ENABLED = "proxyEnabled";
    private static final String FIELD_PROXY_CONFIG = "proxyConfiguration";
    /**
     * The JSON nests the six password fields under this object, but save writes them as top-level
     * preference keys.
     */
    private static final String FIELD_PASSWORD_REQUIREMENTS = "passwordRequirements";
    private static final String FIELD_PASSWORD_REGEX = "regex";
    private static final String FIELD_PASSWORD_MINLENGTH = "minLength";
    private static final String FIELD_PASSWORD_LOWERCASE = "lowercase";
    private static final String FIELD_PASSWORD_UPPERCASE = "uppercase";
    private static final String FIELD_PASSWORD_NUMBERS = "numbers";
    private static final String FIELD_PASSWORD_SYMBOLS = "symbols";
    private static final String FIELD_COMPLIANCE_BOT_UNAME = "botUname";
    private static final String FIELD_COMPLIANCE_BOT_ALIAS = "botName";
    private static final String FIELD_COMPLIANCE_BOT_PUBKEY = "pubKey";
    private static final String FIELD_USER_MANAGED_CREDENTIALS = "userManagedCredentials";

    /**
     * Prefix added to the active host, the available hosts and the download host when it is
     * missing.
     */
    private static final String PROTOCOL_HTTPS = "https://";

    /**
     * Becomes true after a stored config is read or after save; clear resets it; exists() reports
     * it.
     */
    private boolean isLoaded = false;
    private String     serviceHost;
    private String     originalServiceHost;
    private String[]   availableServiceHosts = new String[0];
    private String[]   availableCallingHosts = new String[0];
    /**
     * Snapshot of the keys from the last loadNewConfiguration, which setAvailableServers copies
     * back when it falls back to the original host.
     */
    private String[]   originalServiceSSLKeys = new String[0];
    /**
     * Pinned keys kept as bare base64 bodies: newlines and the PEM header and footer are stripped
     * wherever keys come in.
     */
    private String[]   sslKeys = new String[0];
    /**
     * Registration keys are kept in full PEM form, the reverse of sslKeys.
     */
    private String[]   registrationKeys = new String[0];
    private String     registrationToken;
    private boolean requireEmailVerification;
    private boolean requirePhoneVerification;
    private boolean requireVideoVerification;
    private UsernameMode usernameMode;
    private boolean randomServersEnabled;
    private String oidcCompanyID;
    private boolean userManagedCredentials;

    private boolean complianceBotEnabled;
    private String complianceBotServerIDHash;
    private String complianceBotAlias;
    private String complianceBotPublicKey;

    private boolean woaForceEnabled = false;
    private String woaConfig = "";

    private boolean proxyForceEnabled = false;
    private boolean proxyEnabled = false;
    private String proxyConfig = "";

    /**
     * The defaults agree with each other: the regex accepts any string of eight or more
     * characters, the same as passwordMinLength. A JSON config with passwordRequirements replaces
     * all six values.
     */
    private String passwordRegex = "^.{8,}$";
    private int passwordMinLength = 8;
    private int passwordLowercase = 0;
    private int passwordUppercase = 0;
    private int passwordNumbers = 0;
    private int passwordSymbols = 0;

    private static final String PUBLIC_KEY_BEGIN = "-----BEGIN PUBLIC KEY-----";
    private static final String PUBLIC_KEY_END = "-----END PUBLIC KEY-----";

    /**
     * Instances come only from loadExistingConfiguration, which returns an empty, unloaded one
     * when nothing is stored.
     */
    private SelrofenServerConfiguration() {
    }

    public UsernameMode getUsernameMode() {
        return usernameMode;
    }
    public String getRegistrationToken() {
        return registrationToken;
    }
    public String[] getSSLKeys() {
        return sslKeys;
    }
    public String[] getOriginalServiceSSLKeys() {
        return originalServiceSSLKeys;
    }

    /**
     * Cleans the key like the other pinned keys, checks that it parses as an X.509 certificate,
     * and if so puts it first, dropping any equal entry already present. For keys [A, B], adding B
     * gives [B, A]. An unparsable key is logged and the list stays unchanged. The change is in
     * memory only until save.
     */
    public void addSSLKey(final String sslKey) {
        String newCert = sslKey.replaceAll("\n", "");
        newCert = newCert.replaceAll(PUBLIC_KEY_BEGIN, "");
        newCert = newCert.replaceAll(PUBLIC_KEY_END, "");
        final X509Certificate cert = ExtensionsKt.asX509Certificate(newCert);
        if (cert == null) {
            Timber.d("Adjusted SSL key: %s", newCert);
            Timber.e("SSL key is invalid");
            return;
        }

        if (sslKeys == null) {
            sslKeys = new String[]{newCert};
        } else {
            final List<String> newKeys = new ArrayList<>();
            newKeys.add(newCert);
            for (final String existingKey : sslKeys) {
                if (!existingKey.equals(newCert)) {
                    newKeys.add(existingKey);
                }
            }
            sslKeys = new String[newKeys.size()];
            sslKeys = newKeys.toArray(sslKeys);
        }
    }
    public String[] getRegistrationKeys() {
        return registrationKeys;
    }
    public boolean requirePhoneVerification() {
        return requirePhoneVerification;
    }
    public boolean requireEmailVerification() {
        return requireEmailVerification;
    }
    public boolean requireVideoVerification() {
        return requireVideoVerification;
    }
    public boolean canUserManageCredentials() {
        return userManagedCredentials;
    }

    public String getActiveServer() {
        return serviceHost;
    }
    public String getOriginalServiceHost() { return originalServiceHost; }
    /**
     * Returns a fresh list, so callers may edit it without touching the stored array.
     */
    public List<String> getAvailableServerList() {
        return new ArrayList<>(Arrays.asList(availableServiceHosts));
    }
    public void setActiveServer(final String newServer) {
        String serverCopy = newServer;

        if (!serverCopy.startsWith(PROTOCOL_HTTPS)) {
            Timber.w("Prepending https to new active server");
            serverCopy = PROTOCOL_HTTPS + serverCopy;
        }

        Timber.d("Setting new active server to %s", serverCopy);

        serviceHost = serverCopy;
    }

    public void setAvailableServers(final List<String> serviceHosts, List<String> callingHosts, final List<String> sslCerts) {
        // de-dupe the hosts and make sure they use https
        final List<String> updatedHosts = new ArrayList<>();
        for (String host : serviceHosts) {
            String hostCopy = host;

            if (!hostCopy.startsWith(PROTOCOL_HTTPS)) {
                Timber.w("Prepending https to new available server");
                hostCopy = PROTOCOL_HTTPS + hostCopy;
            }

            // The check runs after prefixing, so a bare host and its prefixed form count as one.
            if (!updatedHosts.contains(hostCopy)) {
                updatedHosts.add(hostCopy);
            }
        }

        availableServiceHosts = new String[updatedHosts.size()];
        availableServiceHosts = updatedHosts.toArray(availableServiceHosts);

        // Filter unique available calling hosts
        List<String> callingHostList = new ArrayList<>();
        for (String host : callingHosts) {
            if (!callingHostList.contains(host)) {
                callingHostList.add(host);
            }
        }

        availableCallingHosts = new String[callingHostList.size()];
        availableCallingHosts = callingHostList.toArray(availableCallingHosts);

        // de-dupe and strip the public key headers from the certificates, dropping invalid ones
        final List<String> updatedSSL = new ArrayList<>();
        for (String ssl : sslCerts) {
            String cleanedSSL = ssl.replaceAll("\n", "");
            cleanedSSL = cleanedSSL.replaceAll(PUBLIC_KEY_BEGIN, "");
            cleanedSSL = cleanedSSL.replaceAll(PUBLIC_KEY_END, "");
            final X509Certificate cert = ExtensionsKt.asX509Certificate(cleanedSSL);
            if (cert == null) {
                Timber.d("Adjusted certificate: %s", cleanedSSL);
                Timber.e("Certificate is invalid");
                continue;
            }

            // The comparison runs after cleaning, so one key sent with and without PEM wrapping or
            // line breaks is kept once.
            if (!updatedSSL.contains(cleanedSSL)) {
                updatedSSL.add(cleanedSSL);
            }
        }

        sslKeys = new String[updatedSSL.size()];
        sslKeys = updatedSSL.toArray(sslKeys);

        // The fallback applies when no service host or no valid key survived and an original host
        // is known. The original host becomes active, both host lists are emptied, and the keys
        // from the last full config are copied back. With no original host recorded, the empty
        // lists stay as they are.
        if (originalServiceHost != null && !originalServiceHost.isEmpty() &&
            (availableServiceHosts.length == 0 || sslKeys.length == 0)) {
                Timber.i("Falling back to default servers and certs");
                setActiveServer(originalServiceHost);
                availableServiceHosts = new String[0];
                availableCallingHosts = new String[0];
                sslKeys = Arrays.copyOf(originalServiceSSLKeys, originalServiceSSLKeys.length);
        }
    }

    public List<String> getAvailableCallingServerList() {
        return new ArrayList<>(Arrays.asList(availableCallingHosts));
    }
    public void setRandomServersEnabled(final boolean enabled) {
        randomServersEnabled = enabled;
    }
    public boolean isRandomServersEnabled() {
        return randomServersEnabled;
    }
    public boolean isComplianceBotEnabled() {
        return complianceBotEnabled;
    }
    public String getComplianceBotServerIDHash() {
        return complianceBotServerIDHash;
    }
    public String getComplianceBotAlias() {
        return complianceBotAlias;
    }
    public String getComplianceBotPublicKey() {
        return complianceBotPublicKey;
    }
    /**
     * True only for a non-null, non-empty company id. loadExistingConfiguration stores an empty
     * string when none was saved.
     */
    public boolean isOIDCEnabled() {
        return !TextUtils.isEmpty(oidcCompanyID);
    }
    /**
     * Replaces a null id with an empty string in the field itself, so save never writes null for
     * this key.
     */
    public String getOIDCNetworkIdentifier() {
        if (oidcCompanyID == null) {
            oidcCompanyID = "";
        }

        return oidcCompanyID;
    }
    public boolean isProxyForceEnabled() {
        return proxyForceEnabled;
    }
    public void setProxyForceEnabled(final boolean enabled) {
        proxyForceEnabled = enabled;
    }
    public boolean isProxyEnabled() {
        return proxyEnabled;
    }
    public void setProxyEnabled(final boolean enabled) {
        proxyEnabled = enabled;
    }
    /**
     * Never returns null; an empty string means no proxy config.
     */
    public String getProxyConfig() {
        return proxyConfig == null ? "" : proxyConfig;
    }
    public void setProxyConfig(final String config) {
        if (config == null) {
            proxyConfig = "";
        } else {
            proxyConfig = config;
        }
    }
    public String getPasswordRegex() {
        return passwordRegex;
    }
    public int getPasswordMinLength() {
        return passwordMinLength;
    }
    public int getPasswordLowercase() {
        return passwordLowercase;
    }
    public int getPasswordUppercase() {
        return passwordUppercase;
    }
    public int getPasswordNumbers() {
        return passwordNumbers;
    }
    public int getPasswordSymbols() {
        return passwordSymbols;
    }

    public boolean exists() {
        return isLoaded;
    }

    /**
     * Parses the text and hands the root object to the other overload. Empty text, malformed JSON,
     * or JSON whose root is not an object is logged and gives false before any field is touched.
     */
    public boolean loadNewConfiguration(final Context context, final String configuration) {
        boolean loaded = false;

        if (TextUtils.isEmpty(configuration)) {
            Timber.e("Unable to load new configuration, config is empty");
        } else {
            try {
                Timber.d("Parsing configuration string into json");
                final JsonParser parser = new JsonParser();
                final JsonElement configElement = parser.parse(configuration);
                loaded = loadNewConfiguration(context, configElement.getAsJsonObject());
            } catch (Exception ex) {
                Timber.e(ex);
            }
        }

        return loaded;
    }

    /**
     * Reads a full server config object into the fields and saves it. It returns true only when
     * every required entry was read and save ran. The required entries are serviceRegKeys,
     * serviceHost, usernameMode, the three verification flags and userManagedCredentials. For a
     * missing one Gson returns null, and the resulting exception reaches the outer catch, so the
     * result is false and nothing is saved.
     */
    public boolean loadNewConfiguration(final Context context, final JsonObject json) {
        boolean loaded = false;

        if (context == null) {
            Timber.e("Unable to load new configuration, context is null");
        } else if (json == null || json.isJsonNull() || json.size() <= 0) {
            Timber.e("Unable to load new configuration, config is empty");
        } else {
            Timber.i("Loading new server configuration");
            Timber.d("Supplied configuration: %s", json.toString());
            try {
                // This inner catch turns a missing or malformed serviceSSLKeys array into an empty
                // key list instead of failing the whole load.
                try {
                    final JsonArray sslKeyArray = json.getAsJsonArray(FIELD_SERVICE_SSL_KEYS);
                    sslKeys = new String[sslKeyArray.size()];
                    for (int i = 0; i < sslKeyArray.size(); i++) {
                        // Keys from the JSON are stripped here but, unlike in addSSLKey and
                        // setAvailableServers, not parsed as certificates.
                        final String key = sslKeyArray.get(i).getAsString()
                                .replaceAll("\n", "")
                                .replaceAll(PUBLIC_KEY_BEGIN, "")
                                .replaceAll(PUBLIC_KEY_END, "");
                        sslKeys[i] = key;
                    }
                } catch (Exception e) {
                    Timber.e(e);
                    sslKeys = new String[0];
                }

                // Snapshot kept for the fallback in setAvailableServers.
                originalServiceSSLKeys = Arrays.copyOf(sslKeys, sslKeys.length);

                final JsonArray registrationKeyArray = json.getAsJsonArray(FIELD_SERVICE_REGISTRATION_KEYS);
                registrationKeys = new String[registrationKeyArray.size()];
                for (int i = 0; i < registrationKeyArray.size(); i++) {
                    String key = registrationKeyArray.get(i).getAsString();
                    // A bare base64 key is wrapped in the PEM header and footer lines, with
                    // newlines between; a key that already contains the header is kept as is.
                    if (!key.contains(PUBLIC_KEY_BEGIN)) {
                        key = PUBLIC_KEY_BEGIN + "\n" + key + "\n" + PUBLIC_KEY_END;
                    }
                    registrationKeys[i] = key;
                }

                final String newHost = json.get(FIELD_ACTIVE_SERVICE_HOST).getAsString();

                serviceHost = newHost;

                if (!serviceHost.contains(PROTOCOL_HTTPS)) {
                    serviceHost = PROTOCOL_HTTPS + serviceHost;
                }

                // The new host also becomes the fallback target, and any service host list from an
                // earlier setAvailableServers is dropped.
                originalServiceHost = serviceHost;
                availableServiceHosts = new String[0];

                // Optional, and null when absent. save then writes null, which Android treats as
                // removing the key, so a reload yields the empty-string default.
                registrationToken = json.has(FIELD_REGISTRATION_TOKEN) ? json.get(FIELD_REGISTRATION_TOKEN).getAsString() : null;

                // The number indexes UsernameMode.values(), so it must match the enum's
                // declaration order; an out-of-range number throws and fails the load.
                // loadExistingConfiguration maps stored numbers through fromValue, and save writes
                // getValue().
                final int mode = json.get(FIELD_USERNAME_MODE).getAsInt();
                usernameMode = UsernameMode.values()[mode];

                requireEmailVerification = json.get(FIELD_REQUIRE_EMAIL_VERIFICATION).getAsBoolean();
                requirePhoneVerification = json.get(FIELD_REQUIRE_PHONE_VERIFICATION).getAsBoolean();
                requireVideoVerification = json.get(FIELD_REQUIRE_VIDEO_VERIFICATION).getAsBoolean();
                userManagedCredentials = json.get(FIELD_USER_MANAGED_CREDENTIALS).getAsBoolean();

                // The bot counts as enabled whenever the key is present, whatever its content. Its
                // three fields are then required, and a value that is not an object fails the
                // load.
                complianceBotEnabled = json.has(FIELD_COMPLIANCE_BOT_ENABLED);
                if (complianceBotEnabled) {
                    Timber.i("Loading compliance bot data");
                    final JsonObject complianceObj = json.getAsJsonObject(FIELD_COMPLIANCE_BOT_ENABLED);
                    complianceBotServerIDHash = complianceObj.get(FIELD_COMPLIANCE_BOT_UNAME).getAsString();
                    complianceBotAlias = complianceObj.get(FIELD_COMPLIANCE_BOT_ALIAS).getAsString();
                    complianceBotPublicKey = complianceObj.get(FIELD_COMPLIANCE_BOT_PUBKEY).getAsString();
                }

                // Optional; when absent, oidcCompanyID keeps whatever value this instance already
                // held.
                if (json.has(FIELD_SSO_COMPANY_ID)) {
                    Timber.i("Loading SSO data");
                    oidcCompanyID = json.get(FIELD_SSO_COMPANY_ID).getAsString();
                }

                // The WOA string also replaces proxyConfig, and that is the field the forced-WOA
                // check below reads.
                if (json.has(FIELD_WOA_CONFIG)) {
                    Timber.i("Loading WOA config data");
                    woaConfig = json.get(FIELD_WOA_CONFIG).getAsString();

                    // The WOA config is used as the proxy config as well
                    proxyConfig = woaConfig;
                }

                if (json.has(FIELD_WOA_FORCE_ENABLE)) {
                    Timber.i("Loading force WOA data");
                    final boolean forceWoa = json.get(FIELD_WOA_FORCE_ENABLE).getAsBoolean();

                    // Forcing needs a non-empty proxyConfig, taken from this JSON or already held
                    // by the instance; without one the method returns false before save. Example:
                    // forceOpenAccess true with no censorshipProxyConfig on a fresh instance
                    // returns false.
                    if (forceWoa && TextUtils.isEmpty(proxyConfig)) {
                        Timber.e("Cannot force enable WOA without a WOA config");
                        return false;
                    }

                    // When allowed, the forced value drives all three flags. True sets
                    // proxyForceEnabled and proxyEnabled; false clears both, even if proxyEnabled
                    // was set before.
                    woaForceEnabled = forceWoa;

                    // Proxy follows the forced WOA setting
                    proxyForceEnabled = forceWoa;
                    proxyEnabled = forceWoa;
                }

                // Once passwordRequirements is present, all six keys are required and a missing
                // one fails the load. Without the object, the current values stay in place: by
                // default eight characters and zero of each character class.
                if (json.has(FIELD_PASSWORD_REQUIREMENTS)) {
                    Timber.i("Loading password requirement data");
                    final JsonObject reqObj = json.getAsJsonObject(FIELD_PASSWORD_REQUIREMENTS);
                    passwordRegex = reqObj.get(FIELD_PASSWORD_REGEX).getAsString();
                    passwordMinLength = reqObj.get(FIELD_PASSWORD_MINLENGTH).getAsInt();
                    passwordUppercase = reqObj.get(FIELD_PASSWORD_UPPERCASE).getAsInt();
                    passwordLowercase = reqObj.get(FIELD_PASSWORD_LOWERCASE).getAsInt();
                    passwordNumbers = reqObj.get(FIELD_PASSWORD_NUMBERS).getAsInt();
                    passwordSymbols = reqObj.get(FIELD_PASSWORD_SYMBOLS).getAsInt();
                }

                // Runs before loaded is set, so a save that throws also makes the result false.
                save(context);

                loaded = true;
                Timber.i("Successfully loaded new configuration");
            } catch (Exception ex) {
                loaded = false;
                Timber.e(ex);
                Timber.i("Unable to load new configuration");
            }
        }

        return loaded;
    }

    /**
     * Builds an instance from the preference file. With no stored flag it returns an instance
     * whose exists() is false and whose fields hold only their declared defaults, with
     * usernameMode null. Missing keys fall back to defaults: the verification flags and
     * userManagedCredentials true, username mode EMAIL, and the eight-character password rule.
     */
    public static SelrofenServerConfiguration loadExistingConfiguration(final Context context) {
        final SharedPreferences preferences = SharedPreferencesHelper.getSharedPreferences(context, PREFERENCE_FILE);
        final SelrofenServerConfiguration instance = new SelrofenServerConfiguration();

        if (preferences.getBoolean(PREF_STORED_CONFIG, false)) {
            Timber.i("Loading existing server configuration");
            instance.serviceHost = preferences.getString(FIELD_ACTIVE_SERVICE_HOST, null);
            instance.originalServiceHost = preferences.getString(FIELD_ORIGINAL_SERVICE_HOST, null);

            instance.userManagedCredentials = preferences.getBoolean(FIELD_USER_MANAGED_CREDENTIALS, true);

            instance.registrationToken = preferences.getString(FIELD_REGISTRATION_TOKEN, "");
            instance.usernameMode = UsernameMode.fromValue(preferences.getInt(FIELD_USERNAME_MODE,
                    UsernameMode.EMAIL.getValue()));
            instance.requireEmailVerification = preferences.getBoolean(FIELD_REQUIRE_EMAIL_VERIFICATION, true);
            instance.requirePhoneVerification = preferences.getBoolean(FIELD_REQUIRE_PHONE_VERIFICATION, true);
            instance.requireVideoVerification = preferences.getBoolean(FIELD_REQUIRE_VIDEO_VERIFICATION, true);

            instance.woaForceEnabled = preferences.getBoolean(FIELD_WOA_FORCE_ENABLE, false);
            instance.woaConfig = preferences.getString(FIELD_WOA_CONFIG, "");

            instance.proxyForceEnabled = preferences.getBoolean(FIELD_PROXY_FORCE_ENABLED, false);
            instance.proxyEnabled = preferences.getBoolean(FIELD_PROXY_ENABLED, false);
            instance.proxyConfig = preferences.getString(FIELD_PROXY_CONFIG, "");

            // String sets come back in HashSet order rather than saved order, so the key addSSLKey
            // put first may not be first after a reload. An empty or missing set leaves the empty
            // default array.
            Set<String> values = preferences.getStringSet(FIELD_AVAILABLE_SERVICE_HOSTS, null);
            if (values != null && !values.isEmpty()) {
                instance.availableServiceHosts = new String[values.size()];
                // The array is sized to the set, so toArray fills it in place and its return value
                // can be ignored.
                values.toArray(instance.availableServiceHosts);
            }

            // Load available calling hosts
            values = preferences.getStringSet(FIELD_AVAILABLE_CALLING_HOSTS, null);
            if (values != null && !values.isEmpty()) {
                instance.availableCallingHosts = new String[values.size()];
                values.toArray(instance.availableCallingHosts);
            }

            values = preferences.getStringSet(FIELD_SERVICE_SSL_KEYS, null);
            if (values != null && !values.isEmpty()) {
                instance.sslKeys = new String[values.size()];
                values.toArray(instance.sslKeys);
            }

            values = preferences.getStringSet(FIELD_ORIGINAL_SERVICE_SSL_KEYS, null);
            if (values != null && !values.isEmpty()) {
                instance.originalServiceSSLKeys = new String[values.size()];
                values.toArray(instance.originalServiceSSLKeys);
            }

            values = preferences.getStringSet(FIELD_SERVICE_REGISTRATION_KEYS, null);
            if (values != null && !values.isEmpty()) {
                instance.registrationKeys = new String[values.size()];
                values.toArray(instance.registrationKeys);
            }

            // Bot fields are read only when the flag is set, matching save, which writes them only
            // then.
            instance.complianceBotEnabled = preferences.getBoolean(FIELD_COMPLIANCE_BOT_ENABLED, false);
            if (instance.complianceBotEnabled) {
                instance.complianceBotServerIDHash = preferences.getString(FIELD_COMPLIANCE_BOT_UNAME, null);
                instance.complianceBotAlias = preferences.getString(FIELD_COMPLIANCE_BOT_ALIAS, null);
                instance.complianceBotPublicKey = preferences.getString(FIELD_COMPLIANCE_BOT_PUBKEY, null);
            }

            instance.oidcCompanyID = preferences.getString(FIELD_SSO_COMPANY_ID, "");

            instance.passwordRegex = preferences.getString(FIELD_PASSWORD_REGEX, "^.{8,}$");
            instance.passwordMinLength = preferences.getInt(FIELD_PASSWORD_MINLENGTH, 8);
            instance.passwordLowercase = preferences.getInt(FIELD_PASSWORD_LOWERCASE, 0);
            instance.passwordUppercase = preferences.getInt(FIELD_PASSWORD_UPPERCASE, 0);
            instance.passwordNumbers = preferences.getInt(FIELD_PASSWORD_NUMBERS, 0);
            instance.passwordSymbols = preferences.getInt(FIELD_PASSWORD_SYMBOLS, 0);

            instance.randomServersEnabled = preferences.getBoolean(FIELD_RANDOM_SERVERS, false);

            instance.isLoaded = true;
        }

        return instance;
    }

    /**
     * Writes every field through one editor, commits synchronously, then marks the instance as
     * loaded. usernameMode must be set before this call; otherwise getValue() throws and nothing
     * is committed.
     */
    public void save(final Context context) {
        Timber.i("Saving server config to preferences");
        final SharedPreferences preferences = SharedPreferencesHelper.getSharedPreferences(context, PREFERENCE_FILE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putString(FIELD_ACTIVE_SERVICE_HOST, getActiveServer());
        editor.putString(FIELD_ORIGINAL_SERVICE_HOST, originalServiceHost);
        // Arrays are stored as sets, so duplicates collapse and their order is lost.
        editor.putStringSet(FIELD_AVAILABLE_SERVICE_HOSTS, new HashSet<>(Arrays.asList(availableServiceHosts)));
        editor.putStringSet(FIELD_AVAILABLE_CALLING_HOSTS, new HashSet<>(Arrays.asList(availableCallingHosts)));
        editor.putBoolean(FIELD_USER_MANAGED_CREDENTIALS, canUserManageCredentials());
        editor.putStringSet(FIELD_SERVICE_SSL_KEYS, new HashSet<>(Arrays.asList(getSSLKeys())));
        editor.putStringSet(FIELD_ORIGINAL_SERVICE_SSL_KEYS, new HashSet<>(Arrays.asList(originalServiceSSLKeys)));
        editor.putStringSet(FIELD_SERVICE_REGISTRATION_KEYS, new HashSet<>(Arrays.asList(getRegistrationKeys())));
        editor.putString(FIELD_REGISTRATION_TOKEN, getRegistrationToken());
        editor.putBoolean(FIELD_REQUIRE_PHONE_VERIFICATION, requirePhoneVerification());
        editor.putBoolean(FIELD_REQUIRE_EMAIL_VERIFICATION, requireEmailVerification());
        editor.putBoolean(FIELD_REQUIRE_VIDEO_VERIFICATION, requireVideoVerification());
        editor.putInt(FIELD_USERNAME_MODE, getUsernameMode().getValue());
        // Goes through the getter, so a null company id is stored as an empty string.
        editor.putString(FIELD_SSO_COMPANY_ID, getOIDCNetworkIdentifier());
        editor.putBoolean(FIELD_WOA_FORCE_ENABLE, woaForceEnabled);
        editor.putString(FIELD_WOA_CONFIG, woaConfig);
        editor.putBoolean(FIELD_PROXY_FORCE_ENABLED, isProxyForceEnabled());
        editor.putBoolean(FIELD_PROXY_ENABLED, isProxyEnabled());
        editor.putString(FIELD_PROXY_CONFIG, getProxyConfig());
        editor.putBoolean(FIELD_COMPLIANCE_BOT_ENABLED, complianceBotEnabled);
        // When the bot is off its old keys stay in the file, but loadExistingConfiguration ignores
        // them while the flag is false.
        if (complianceBotEnabled) {
            editor.putString(FIELD_COMPLIANCE_BOT_UNAME, complianceBotServerIDHash);
            editor.putString(FIELD_COMPLIANCE_BOT_ALIAS, complianceBotAlias);
            editor.putString(FIELD_COMPLIANCE_BOT_PUBKEY, complianceBotPublicKey);
        }
        editor.putString(FIELD_PASSWORD_REGEX, getPasswordRegex());
        editor.putInt(FIELD_PASSWORD_MINLENGTH, getPasswordMinLength());
        editor.putInt(FIELD_PASSWORD_LOWERCASE, getPasswordLowercase());
        editor.putInt(FIELD_PASSWORD_UPPERCASE, getPasswordUppercase());
        editor.putInt(FIELD_PASSWORD_NUMBERS, getPasswordNumbers());
        editor.putInt(FIELD_PASSWORD_SYMBOLS, getPasswordSymbols());
        editor.putBoolean(FIELD_RANDOM_SERVERS, randomServersEnabled);
        editor.putBoolean(PREF_STORED_CONFIG, true);
        editor.commit();
        isLoaded = true;
    }

    /**
     * Removes every key from the preference file, then deletes the backing file when one is
     * exposed. Only the stored copy and isLoaded are reset. The in-memory fields keep their
     * values, so a later save would write them back.
     */
    public void clear(final Context context) {
        Timber.i("Clearing server configuration preferences");
        final SharedPreferences preferences = SharedPreferencesHelper.getSharedPreferences(context, PREFERENCE_FILE);
        final SharedPreferences.Editor editor = preferences.edit();
        editor.clear();
        editor.commit();

        final File prefsFile = getConfigurationFile(context);
        if (prefsFile != null) {
            prefsFile.delete();
        }

        isLoaded = false;
    }

    /**
     * Returns the file behind the preferences only for CryptoSharedPreferences, and null for any
     * other implementation, in which case clear relies on the key removal alone.
     */
    public static File getConfigurationFile(final Context context) {
        File file = null;

        final SharedPreferences prefs = SharedPreferencesHelper.getSharedPreferences(context, PREFERENCE_FILE);
        if (prefs instanceof CryptoSharedPreferences) {
            file = ((CryptoSharedPreferences)prefs).getPreferencesFile();
        }

        return file;
    }

    /**
     * Outcome of downloadConfigurationFile. On success, config holds the JSON and errorMessage is
     * null. On failure, config is null and errorMessage is a string from the app's resources.
     */
    public static class DownloadResult {
        public boolean success;
        public JsonObject config;
        public String errorMessage;

        public DownloadResult(final boolean success, final JsonObject config, final String errorMessage) {
            this.success = success;
            this.config = config;
            this.errorMessage = errorMessage;
        }
    }

    /**
     * Fetches the config JSON from host using the registration token and an optional password,
     * with certs passed to the server setup. It blocks the calling thread through blockingGet and
     * never returns null, since each path builds a DownloadResult. The config is only downloaded
     * here; loading it is a separate loadNewConfiguration call.
     */
    public static DownloadResult downloadConfigurationFile(final Context context, final String host, final String token,
                                                           final List<String> certs, final String configFile, final String password,
                                                           final boolean enableDebugLogs) {
        DownloadResult result = null;

        // An empty host or token fails without any network call.
        if (TextUtils.isEmpty(host) || TextUtils.isEmpty(token)) {
            Timber.e("Missing some information to download configuration file");
            result = new DownloadResult(false, null, context.getResources().getString(R.string.api_registration_fail_deeplink_config_download));
        } else {
            Timber.i("Downloading configuration file from server");

            // Make sure we have https before the URL
            String serviceHost = host;
            if (!serviceHost.contains(PROTOCOL_HTTPS)) {
                Timber.d("Appending HTTPS protocol to server url");
                serviceHost = PROTOCOL_HTTPS + serviceHost;
            }

            Timber.d("Configuration Server Host: %s", serviceHost);
            Timber.i("Configuration Server Certs: %d", certs.size());
            Timber.i("Configuration Path: %s", configFile);

            try {
                final GetAppConfigRequest request = new GetAppConfigRequest(token, password);

                // The shared network client is set up with this server, its certificates and the
                // debug flag before the request is made.
                final Server server = new Server(serviceHost, enableDebugLogs, certs);
                final NetworkClient client = SelrofenCore.coreContext.getNetworkClient();
                client.initializePlainRestApi(server);

                final GetAppConfigResponse getConfigDetailsResponse;
                // An empty configFile path requests the default app config; otherwise the named
                // config is requested.
                if (configFile.isEmpty()) {
                    getConfigDetailsResponse = client.getSelrofenPlainRestApi().getAppConfig(request).blockingGet();
                } else {
                    getConfigDetailsResponse = client.getSelrofenPlainRestApi().getConfigDetails(configFile, request).blockingGet();
                }

                // A JSON null body counts as a failed download and gets the generic message.
                if (getConfigDetailsResponse.getConfigFile().isJsonNull()) {
                    Timber.e("Downloaded empty config file");
                    result = new DownloadResult(false, null, context.getResources().getString(R.string.api_registration_fail_deeplink_config_download));
                } else {
                    Timber.i("Finished downloading config file");
                    Timber.d("Downloaded config file: %s", getConfigDetailsResponse.getConfigFile().toString());
                    result = new DownloadResult(true, getConfigDetailsResponse.getConfigFile(), null);
                }
            } catch (final HttpException hex) {
                Timber.e("Fail to download config file %d", hex.code());
                com.selrofen.util.ExtensionsKt.logNetworkError(hex);

                // Status codes map to messages: 410 is an expired token, 400 an invalid or missing
                // token, and 401 a missing or wrong password. Any other code gets the generic
                // download failure.
                switch (hex.code()) {
                    case 410:
                        Timber.d("Registration Token is expired");
                        result = new DownloadResult(false, null, context.getResources().getString(R.string.api_registration_expired_deeplink_token));
                        break;
                    case 400:
                        Timber.d("Registration Token is invalid/missing");
                        result = new DownloadResult(false, null, context.getResources().getString(R.string.api_registration_invalid_deeplink_token));
                        break;
                    case 401:
                        Timber.d("Registration Credentials is Invalid. WasEmpty: %s", TextUtils.isEmpty(password));
                        // Example: a 401 with an empty password asks for the password, while the
                        // same code with a password given reports it as wrong.
                        final String errorMessage = TextUtils.isEmpty(password) ? context.getResources().getString(R.string.api_registration_missing_deeplink_password) : context.getResources().getString(R.string.api_registration_invalid_deeplink_password);
                        result = new DownloadResult(false, null, errorMessage);
                        break;
                    default:
                        Timber.d("Registration Server Error: %d", hex.code());
                        result = new DownloadResult(false, null, context.getResources().getString(R.string.api_registration_fail_deeplink_config_download));
                }
            } catch (Exception e) {
                Timber.e("Fail to download config file");
                com.selrofen.util.ExtensionsKt.logNetworkError(e);

                // Only a host-resolution failure carried as the cause gets the network-error text.
                // The instanceof test already rejects a null cause.
                if (e.getCause() != null && e.getCause() instanceof UnknownHostException) {
                    result = new DownloadResult(false, null, context.getResources().getString(R.string.api_error_network));
                } else {
                    result = new DownloadResult(false, null, context.getResources().getString(R.string.api_registration_fail_deeplink_config_download));
                }
            }
        }

        return result;
    }
}
