/*
 * Stand-in for the native functions of the maker's library "SelrofenCrypto" bound to
 * com.lanbetro.selrofen.SelrofenRegistrationCtx (the native stand-in library forwards them here,
 * see build/natives): the registration context. Only the functions the app calls.
 *
 * One registration runs at a time (closeRegistration clears it). Its requests are JSON ciphered to
 * the server's registration key (SelrofenServerCrypto); the key of the last request opens the
 * answer, which is a bare API code or sealed JSON with "apiCode". The steps, as
 * ProvisionUserService and RegistrationService drive them:
 *  - provisionUser.php: {step, username, regtoken} (on-premises) or the consumer steps' fields;
 *  - registerUserCheck.php: {getSalt} for the existing account's password salt, then the check
 *    {username, selrofenHash, isNewUser, isSync, isRekey, transactionID, challenge,
 *    passAuthenticator}; an existing account's answer carries its recovery data, which the
 *    password opens (the root keys, hence the same user identity on this device);
 *  - registerUser.php: a new account {user, initialDevice, transactionID, challenge, isRekey}, or
 *    a new device of an account {selrofenHash, device, passAuthenticator}.
 * The account, key pair and storage keys handed back are made as SelrofenRegistrationManager makes
 * them for the REST routes, so that JniSelrofenSession logs into them: the account row keeps the
 * username, app id (hex) and node signing key under the local storage key, the root keys and the
 * refresh key (the session key the server receives); the storage keys are handed out sealed under
 * the password (StorageKeys.exportWithPassword); the device is the device salt and id given at
 * init (DeviceInfo.compute, as the login computes it).
 *
 * Password proofs: passAuthenticator is SelrofenCryptoIface.cryptoGetHash(password, salt) over the
 * account's password salt (a new account makes one and sends it as user.salt; a new device fetches
 * it with getSalt first). The recovery key is kept on the server sealed under the password
 * (passwordKeyRecoveryData, ContextGenResult.protectRecoveryKey). loginAuthenticator is what the
 * session's login string proves with (JniSelrofenSession.passAuthenticator: only the root keys give it).
 * A status of -1 reports a failure.
 */
package com.selrofen.crypto;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lanbetro.SelrofenCore;
import com.lanbetro.selrofen.SelrofenAPICode;
import com.lanbetro.selrofen.SelrofenAccount;
import com.lanbetro.selrofen.SelrofenCryptoIface;
import com.lanbetro.selrofen.SelrofenEnterpriseRegistrationParams;
import com.lanbetro.selrofen.SelrofenHashHelper;
import com.lanbetro.selrofen.SelrofenKeyPair;
import com.lanbetro.selrofen.SelrofenRegistrationJson;
import com.lanbetro.selrofen.SelrofenRegistrationReceipt;
import com.lanbetro.selrofen.SelrofenServerCrypto;
import com.lanbetro.selrofen.SelrofenStatus;
import com.lanbetro.selrofen.SelrofenUserProvisionOnPremParams;
import com.lanbetro.selrofen.SelrofenUserProvisionParams;
import com.selrofen.utils.Base64Utils;
import com.selrofen.utils.HexUtils;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Locale;

public final class JniSelrofenRegistrationCtx {
    private static final int ERROR = -1;
    /** The id of the device's first messaging key, as the REST registration gives it. */
    private static final long INITIAL_KEY_ID = 100000;
    private static final int SALT_LENGTH = 16;

    /** The registration in progress. */
    private static final class Registration {
        final DeviceInfo devInfo;
        final byte[] deviceSalt;
        final boolean isNewUser;
        final boolean isSync;
        final boolean isRekey;
        final String transactionID;
        final String challenge;
        String username;
        String password;
        String devType;
        String devTag;
        String atoCode;
        int offlineAttempts = -1;
        /** The account's password salt: made for a new account, fetched for an existing one. */
        String salt;
        /** The context, with what it was made from. */
        Context context;
        RootKeys rootKeys;
        CipherKey recoveryKey;
        byte[] recoveryData;
        /** The device's first messaging key and refresh key, made at commit. */
        EphemeralKeypair initialKey;
        CipherKey refreshKey;
        int attemptsRemaining = -1;

        Registration(DeviceInfo devInfo, byte[] deviceSalt, boolean isNewUser, boolean isSync, boolean isRekey,
                     String username, String transactionID, String challenge) {
            this.devInfo = devInfo;
            this.deviceSalt = deviceSalt.clone();
            this.isNewUser = isNewUser;
            this.isSync = isSync;
            this.isRekey = isRekey;
            this.username = username;
            this.transactionID = transactionID;
            this.challenge = challenge;
        }

        String usernameHash() {
            return SelrofenHashHelper.getServerHash(username);
        }
    }

    private static volatile Registration registration;
    /** The key the answer to the last request is sealed with (provisioning runs without a registration). */
    private static volatile byte[] answerKey;
    /** The last answer, opened. */
    private static volatile String responseJSON;

    private JniSelrofenRegistrationCtx() {
    }

    // ---- the context ----

    public static void closeRegistration() {
        registration = null;
        answerKey = null;
        responseJSON = null;
    }

    public static SelrofenStatus initEnterpriseRegistration(String devIDSeed, boolean isNewUser, byte[] deviceSalt,
                                                            boolean isSync, boolean isRekey,
                                                            SelrofenEnterpriseRegistrationParams params) {
        registration = null;
        if (devIDSeed == null || deviceSalt == null || deviceSalt.length == 0) {
            return new SelrofenStatus(ERROR);
        }
        DeviceInfo devInfo = DeviceInfo.compute(deviceSalt, devIDSeed.getBytes(StandardCharsets.UTF_8));
        String username = params == null || params.getUsername() == null ? null : params.getUsername().toLowerCase(Locale.ENGLISH);
        registration = new Registration(devInfo, deviceSalt, isNewUser, isSync, isRekey, username,
                params == null ? null : params.getTransactionID(), params == null ? null : params.getChallenge());
        return new SelrofenStatus(0);
    }

    /**
     * The user's entries. An ATO code (authKey) goes with the check and the registration; the
     * last flag is the password change's (RegistrationService passes isChangePassword).
     */
    public static SelrofenStatus updateRegistration(String userId, String password, String devType, String devTag,
                                                    String authKey, boolean disableKeyLogging) {
        Registration current = registration;
        if (current == null || userId == null || userId.isEmpty() || password == null || password.isEmpty()) {
            return new SelrofenStatus(ERROR);
        }
        String username = userId.toLowerCase(Locale.ENGLISH);
        if (current.context != null && !username.equals(current.username)) {
            // the context was made for another user
            return new SelrofenStatus(ERROR);
        }
        current.username = username;
        current.password = password;
        current.devType = devType == null || devType.isEmpty() ? "Android" : devType;
        current.devTag = devTag == null ? "" : devTag;
        current.atoCode = authKey == null || authKey.isEmpty() ? null : authKey;
        return new SelrofenStatus(0);
    }

    public static SelrofenStatus setOfflineAttempts(int attemptsRemaining) {
        Registration current = registration;
        if (current == null || attemptsRemaining < 0) {
            return new SelrofenStatus(ERROR);
        }
        current.offlineAttempts = attemptsRemaining;
        return new SelrofenStatus(0);
    }

    public static String selrofenGetRegistrationUserIDHash() {
        Registration current = registration;
        return current == null || current.username == null ? null : current.usernameHash();
    }

    /** The id the server knows this device by (the srvCommID of the registration). */
    public static byte[] selrofenGetRegistrationDevId1() {
        Registration current = registration;
        return current == null ? null : current.devInfo.getSrvCommId();
    }

    /** The last answer the registration opened (JSON), or null. */
    public static String selrofenRegistrationGetResponseJSON() {
        return responseJSON;
    }

    // ---- provisioning ----

    public static SelrofenRegistrationJson provisionUserOnPremString(SelrofenUserProvisionOnPremParams params) {
        if (params == null || params.getUsername() == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        json.addProperty("step", 0);
        json.addProperty("username", params.getUsername().trim().toLowerCase(Locale.ENGLISH));
        json.addProperty("regtoken", params.getRegistrationToken() == null ? "" : params.getRegistrationToken());
        return seal(json);
    }

    public static SelrofenRegistrationJson provisionUserString(SelrofenUserProvisionParams params) {
        if (params == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        json.addProperty("step", params.getStep());
        json.addProperty("invite_code", params.getInviteCode());
        json.addProperty("transactionID", params.getTransactionID());
        json.addProperty("email", params.getEmail());
        json.addProperty("cell", params.getCell());
        json.addProperty("cell_auth", params.getCellAuth());
        return seal(json);
    }

    /** The answer's JSON (null for a bare code); its API code goes into result. */
    public static String provisionUserProcessResult(byte[] jsonResult, SelrofenAPICode result, SelrofenStatus status) {
        Answer answer = open(jsonResult);
        if (result != null) {
            result.updateValue(answer.code);
        }
        if (status != null) {
            status.updateValue(answer.code == SelrofenAPICode.DECRYPTION_ERROR ? ERROR : 0);
        }
        return answer.json == null ? null : answer.json.toString();
    }

    // ---- the check ----

    private static SelrofenRegistrationJson checkRegistrationGetSaltString(SelrofenStatus status) {
        Registration current = ready(status);
        if (current == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        json.addProperty("getSalt", true);
        json.addProperty("username", current.username);
        json.addProperty("selrofenHash", current.usernameHash());
        return failIfNull(seal(json), status);
    }

    private static SelrofenAPICode selrofenRegistrationGetSaltProcessResult(byte[] jsonResult) {
        Registration current = registration;
        Answer answer = open(jsonResult);
        if (current == null) {
            return new SelrofenAPICode(SelrofenAPICode.UNKNOWN_ERROR);
        }
        readAttempts(current, answer);
        if (answer.code == 0) {
            String salt = text(answer.json, "salt");
            if (salt == null || salt.isEmpty()) {
                return new SelrofenAPICode(SelrofenAPICode.VALIDATION_ERROR);
            }
            current.salt = salt;
        }
        return new SelrofenAPICode(answer.code);
    }

    public static SelrofenRegistrationJson checkRegistrationString(SelrofenStatus status) {
        Registration current = ready(status);
        if (current == null) {
            return null;
        }
        JsonObject json = new JsonObject();
        json.addProperty("username", current.username);
        json.addProperty("selrofenHash", current.usernameHash());
        json.addProperty("isNewUser", current.isNewUser);
        json.addProperty("isSync", current.isSync);
        json.addProperty("isRekey", current.isRekey);
        if (current.transactionID != null && !current.transactionID.isEmpty()) {
            json.addProperty("transactionID", current.transactionID);
        }
        if (current.challenge != null && !current.challenge.isEmpty()) {
            json.addProperty("challenge", current.challenge);
        }
        if (!current.isNewUser && current.salt != null) {
            json.addProperty("passAuthenticator", SelrofenCryptoIface.cryptoGetHash(current.password, current.salt));
        }
        if (current.atoCode != null) {
            json.addProperty("atoCode", current.atoCode);
        }
        return failIfNull(seal(json), status);
    }

    /**
     * Reads the check's answer and the registration's (RegistrationService sends both here). An
     * existing account's check answer carries its recovery data: the password opens the recovery
     * key, the recovery key the root keys, and the context of this device is made on them
     * (BAD_USERNAME_PASSWORD when the password does not open it, VALIDATION_ERROR when the root key
     * is not the account's signing key).
     */
    private static SelrofenAPICode selrofenRegistrationProcessResult(byte[] jsonResult) {
        Registration current = registration;
        Answer answer = open(jsonResult);
        if (current == null) {
            return new SelrofenAPICode(SelrofenAPICode.UNKNOWN_ERROR);
        }
        readAttempts(current, answer);
        if (answer.code != 0 || answer.json == null || current.isNewUser || current.context != null
                || !answer.json.has("recoveryData")) {
            return new SelrofenAPICode(answer.code);
        }
        return new SelrofenAPICode(recoverAccount(current, answer.json));
    }

    private static int recoverAccount(Registration current, JsonObject json) {
        byte[] usernameHash = HexUtils.fromHex(current.usernameHash());
        byte[] recoveryData = base64(text(json, "recoveryData"));
        byte[] protectedKey = base64(text(json, "passwordKeyRecoveryData"));
        if (recoveryData == null || protectedKey == null) {
            return SelrofenAPICode.VALIDATION_ERROR;
        }
        ContextGenResult opened = ContextGenResult.genWithPassphrase(current.devInfo, protectedKey,
                current.password.getBytes(StandardCharsets.UTF_8), recoveryData, usernameHash);
        if (opened == null) {
            // the password does not open the recovery key (or the data is another user's)
            return SelrofenAPICode.BAD_USERNAME_PASSWORD;
        }
        // only its keys are taken: this device's context is made below
        new Context(Context.getCPtr(opened.getCtx()), true).delete();
        RootKeys rootKeys = opened.getRootKeys();
        CipherKey recoveryKey = opened.getRecoveryKey();
        String published = text(json, "pubSigningKey");
        if (published != null && !published.isEmpty()
                && !published.equals(Base64Utils.toBase64String(rootKeys.rootSigningKey().getPubData()))) {
            return SelrofenAPICode.VALIDATION_ERROR;
        }
        makeContext(current, rootKeys, recoveryKey, recoveryData);
        return SelrofenAPICode.NO_ERROR;
    }

    // ---- the registration ----

    /**
     * The registration request with the new account row and the device's first key pair. A new
     * user gets a new identity (a rekey too: the account is made anew); an existing account's
     * identity came with the check.
     */
    private static SelrofenRegistrationReceipt commitRegistration(SelrofenStatus status) {
        Registration current = ready(status);
        if (current == null) {
            return null;
        }
        if (current.context == null) {
            if (!current.isNewUser) {
                // an existing account's keys come with the check
                status.updateValue(ERROR);
                return null;
            }
            RootKeys rootKeys = RootKeys.generate();
            CipherKey recoveryKey = CryptoEngine.randomKey(Cipher.aes256Gcm());
            byte[] recoveryData = CryptoEngine.cipher(rootKeys.serialize(), HexUtils.fromHex(current.usernameHash()),
                    recoveryKey, null).serialize();
            makeContext(current, rootKeys, recoveryKey, recoveryData);
        }
        Context ctx = current.context;
        if (current.initialKey == null) {
            current.initialKey = ctx.ephemeralKeypairGen(BigInteger.valueOf(INITIAL_KEY_ID));
            current.refreshKey = CryptoEngine.randomKey(Cipher.aes256Gcm());
        }
        EphemeralKeypair initialKey = current.initialKey;
        Identity node = ctx.getIdChain().getNode();

        JsonObject fallbackKey = new JsonObject();
        fallbackKey.addProperty("eccid", INITIAL_KEY_ID);
        fallbackKey.addProperty("eccpub", Base64Utils.toBase64String(initialKey.getEcKey().getPubData()));
        fallbackKey.addProperty("eccsig", Base64Utils.toBase64String(initialKey.getSignature().serialize()));

        JsonObject device = new JsonObject();
        device.addProperty("srvCommID", HexUtils.toHexString(ctx.getDevInfo().getSrvCommId()));
        device.addProperty("msgProtoID", HexUtils.toHexString(ctx.getDevInfo().getMsgProtoId()));
        device.addProperty("appID", HexUtils.toHexString(node.getIdentifier()));
        device.addProperty("pubSigningKey", Base64Utils.toBase64String(node.getSigKey().getPubData()));
        device.addProperty("signature", Base64Utils.toBase64String(node.getSignature().serialize()));
        device.addProperty("refreshKey", Base64Utils.toBase64String(current.refreshKey.serialize()));
        device.add("initialFallbackKey", fallbackKey);
        device.addProperty("privateDescription",
                Base64Utils.toBase64String(ctx.cipherRemote(current.devTag.getBytes(StandardCharsets.UTF_8)).serialize()));
        device.addProperty("descriptionIdentifier", SelrofenHashHelper.getServerExternalIDHash(current.devTag));
        device.addProperty("platform", 1);
        device.addProperty("type", current.devType);

        JsonObject json = new JsonObject();
        if (current.isNewUser) {
            if (current.salt == null) {
                current.salt = HexUtils.toHexString(CryptoSupport.randomBytes(SALT_LENGTH));
            }
            JsonObject passwordAuth = new JsonObject();
            passwordAuth.addProperty("passAuthenticator", SelrofenCryptoIface.cryptoGetHash(current.password, current.salt));
            passwordAuth.addProperty("passwordKeyRecoveryData", Base64Utils.toBase64String(ContextGenResult.protectRecoveryKey(
                    current.recoveryKey, current.password.getBytes(StandardCharsets.UTF_8), HexUtils.fromHex(current.usernameHash()))));
            passwordAuth.addProperty("loginAuthenticator", loginAuthenticator(current));

            JsonObject user = new JsonObject();
            user.addProperty("product", productCode());
            user.addProperty("username", current.username);
            user.addProperty("selrofenHash", current.usernameHash());
            user.addProperty("pubSigningKey", Base64Utils.toBase64String(ctx.getIdChain().getRoot().getSigKey().getPubData()));
            user.addProperty("recoveryData", Base64Utils.toBase64String(current.recoveryData));
            user.add("passwordAuth", passwordAuth);
            user.addProperty("salt", current.salt);

            json.add("user", user);
            json.add("initialDevice", device);
            if (current.transactionID != null && !current.transactionID.isEmpty()) {
                json.addProperty("transactionID", current.transactionID);
            }
            if (current.challenge != null && !current.challenge.isEmpty()) {
                json.addProperty("challenge", current.challenge);
            }
            json.addProperty("isRekey", current.isRekey);
        } else {
            json.addProperty("selrofenHash", current.usernameHash());
            json.add("device", device);
            json.addProperty("passAuthenticator", SelrofenCryptoIface.cryptoGetHash(current.password, current.salt));
            if (current.atoCode != null) {
                json.addProperty("atoCode", current.atoCode);
            }
        }
        SelrofenRegistrationJson request = seal(json);
        if (request == null) {
            status.updateValue(ERROR);
            return null;
        }

        SelrofenAccount account = new SelrofenAccount(
                ctx.cipherLocal(current.username.getBytes(StandardCharsets.UTF_8)).serialize(),
                ctx.cipherLocal(HexUtils.toHexString(node.getIdentifier()).getBytes(StandardCharsets.US_ASCII)).serialize(),
                current.refreshKey.serialize(),
                ctx.cipherLocal(node.getSigKey().getPriData()).serialize(),
                100000L + new SecureRandom().nextInt(900000),
                ctx.cipherLocal(current.rootKeys.rootSigningKey().getPriData()).serialize(),
                null,
                current.rootKeys.serialize());
        SelrofenKeyPair keyPair = new SelrofenKeyPair(true, INITIAL_KEY_ID,
                ctx.cipherLocal(initialKey.getEcKey().getPriData()).serialize(),
                ctx.cipherLocal(initialKey.getEcKey().getPubData()).serialize());
        return new SelrofenRegistrationReceipt(request, account, keyPair);
    }

    /** The storage keys sealed under the password, as the session's login opens them. */
    private static byte[] selrofenRegistrationGetStorageKeys() {
        Registration current = registration;
        if (current == null || current.context == null || current.password == null) {
            return null;
        }
        return current.context.getStorageKeys().exportWithPassword(current.password);
    }

    private static byte[] selrofenRegistrationGetDeviceSalt() {
        Registration current = registration;
        return current == null ? null : current.deviceSalt.clone();
    }

    /** Wrong passwords the server still takes, from its last answer; -1 when it named none. */
    private static int selrofenRegistrationGetAttemptsRemaining() {
        Registration current = registration;
        return current == null ? -1 : current.attemptsRemaining;
    }

    /** The account's recovery key (serialised), for the user to keep. */
    private static byte[] selrofenRegistrationGetRecoveryKey() {
        Registration current = registration;
        return current == null || current.recoveryKey == null ? null : current.recoveryKey.serialize();
    }

    // ---- helpers ----

    /**
     * The context of this device on the account's root keys: a new node key and app id, the
     * remote storage key from the root keys. The local storage key is new, except when this
     * device's session of the same user is active (a password change or a check of the password
     * with the server): then it stays the session's, so its database stays readable.
     */
    private static void makeContext(Registration current, RootKeys rootKeys, CipherKey recoveryKey, byte[] recoveryData) {
        byte[] usernameHash = HexUtils.fromHex(current.usernameHash());
        CipherKey local = null;
        if (!current.isNewUser && current.username.equals(JniSelrofenSession.activeSessionGetUsername(null))) {
            StorageKeys active = StorageKeys.importWithPassword(JniSelrofenSession.exportStorageKeys(current.password), current.password);
            local = active == null ? null : active.getLocal();
        }
        if (local == null) {
            local = CryptoEngine.randomKey(Cipher.aes256Gcm());
        }
        StorageKeys storageKeys = new StorageKeys(local, rootKeys.remoteKey());
        byte[] appId = java.util.Arrays.copyOf(CryptoSupport.digest("SHA-256",
                CryptoSupport.concat(CryptoSupport.utf8("selrofen-app-id"), usernameHash, current.devInfo.getMsgProtoId())), 16);
        ECKey nodeKey = ECKey.generate(CryptoSupport.CURVE_P521);
        current.context = Context.register(new Context.State(usernameHash, current.devInfo, rootKeys, storageKeys, appId, nodeKey));
        current.rootKeys = rootKeys;
        current.recoveryKey = recoveryKey;
        current.recoveryData = recoveryData;
    }

    /** What the session's login proves the account with (see JniSelrofenSession's login string). */
    private static String loginAuthenticator(Registration current) {
        return JniSelrofenSession.passAuthenticator(current.usernameHash(), current.rootKeys.remoteKey().keyBytes());
    }

    private static int productCode() {
        try {
            return SelrofenCore.getProduct().getType().getId();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    /** The registration, when init and the user's entries are in; else the status turns -1. */
    private static Registration ready(SelrofenStatus status) {
        Registration current = registration;
        if (current == null || current.username == null || current.password == null) {
            if (status != null) {
                status.updateValue(ERROR);
            }
            return null;
        }
        return current;
    }

    private static <T> T failIfNull(T value, SelrofenStatus status) {
        if (value == null && status != null) {
            status.updateValue(ERROR);
        }
        return value;
    }

    /** The JSON ciphered to the server's registration key; its answer opens with the key kept. */
    private static SelrofenRegistrationJson seal(JsonObject json) {
        SelrofenServerCrypto.ServerCipher sealed = SelrofenServerCrypto.encryptRegistrationJSON(json.toString());
        if (sealed == null) {
            return null;
        }
        answerKey = sealed.getKey();
        return new SelrofenRegistrationJson(sealed.getJsonID(), sealed.getJsonSecure());
    }

    private static final class Answer {
        final int code;
        final JsonObject json;

        Answer(int code, JsonObject json) {
            this.code = code;
            this.json = json;
        }
    }

    /**
     * An answer: a bare API code, or JSON sealed with the last request's key whose "apiCode" (0
     * when absent) is the code; DECRYPTION_ERROR when it does not open.
     */
    private static Answer open(byte[] response) {
        responseJSON = null;
        if (response == null) {
            return new Answer(SelrofenAPICode.UNKNOWN_ERROR, null);
        }
        String text = new String(response, StandardCharsets.UTF_8).trim();
        if (text.matches("-?\\d{1,9}")) {
            return new Answer(Integer.parseInt(text), null);
        }
        byte[] key = answerKey;
        String plain = key == null ? null : SelrofenServerCrypto.decryptRegistrationJSON(key, response);
        if (plain != null) {
            try {
                JsonElement parsed = JsonParser.parseString(plain);
                if (parsed.isJsonObject()) {
                    responseJSON = plain;
                    JsonObject json = parsed.getAsJsonObject();
                    JsonElement code = json.get("apiCode");
                    return new Answer(code == null || code.isJsonNull() ? 0 : code.getAsInt(), json);
                }
            } catch (RuntimeException e) {
                // not JSON: as an answer that does not open
            }
        }
        return new Answer(SelrofenAPICode.DECRYPTION_ERROR, null);
    }

    private static void readAttempts(Registration current, Answer answer) {
        JsonElement left = answer.json == null ? null : answer.json.get("attemptsRemaining");
        if (answer.code == SelrofenAPICode.MAX_REGISTRATION_ATTEMPTS) {
            current.attemptsRemaining = 0;
        } else {
            current.attemptsRemaining = left == null || left.isJsonNull() ? -1 : left.getAsInt();
        }
    }

    private static String text(JsonObject json, String name) {
        JsonElement value = json == null ? null : json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static byte[] base64(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return Base64Utils.fromBase64(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
