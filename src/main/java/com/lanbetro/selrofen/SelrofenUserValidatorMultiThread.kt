/*
 * Decrypts a server reply that lists users and their devices, then checks each device's identity
 * chain and saves the devices that pass. parseServerResponse deciphers the session-encrypted JSON
 * array and starts one async parse per element on the IO dispatcher. It then blocks until all of
 * them finish and collects the results in array order. parseSingleUserValidationResult finds or
 * creates the user and updates the user's signing key and flags. For each device it builds a root
 * identity from the uname and signing key plus a node identity from the app ID, verifies them, and
 * marks and saves the passing apps. The constructor's searchTerm and validatorUsers map decide
 * which unames are accepted and which signing key is used.
 */
package com.lanbetro.selrofen

import com.lanbetro.SelrofenCore
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.crypto.CipherResult
import com.selrofen.crypto.CryptoEngine
import com.selrofen.crypto.ECDSAResult
import com.selrofen.crypto.ECKey
import com.selrofen.crypto.EphemeralKeypair
import com.selrofen.crypto.Identity
import com.selrofen.crypto.IdentityChain
import com.selrofen.crypto.IdentityType
import com.selrofen.crypto.Node
import com.selrofen.networking.SelrofenNetworkCipher
import com.selrofen.sdk.SelrofenCryptoExtensions
import com.selrofen.utils.Base64Utils
import com.selrofen.utils.HexUtils

import java.math.BigInteger
import java.util.HashMap

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import timber.log.Timber

/**
 * When searchTerm is null or empty, only unames that are keys of validatorUsers are accepted. With
 * a search term, any uname is accepted, and unknown users are created from it.
 */
class SelrofenUserValidatorMultiThread
    (private val searchTerm: String?, private val validatorUsers: HashMap<String, SelrofenUserValidator.ValidatorUser>) : CoroutineScope {

    // Parent job of every coroutine started with async in this class, so all per-user parses share
    // its lifetime.
    private val job: CompletableJob = Job()

    // Because the context uses Dispatchers.IO, each element parse runs on a pool thread,
    // concurrently with the others from the same response.
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    // Returns null for a missing or too-short reply. Otherwise it returns one result per element
    // whose parse returned non-null, in the same order as the JSON array. A JSONException from the
    // top-level array parse is not caught here.
    fun parseServerResponse(result: ByteArray?): Array<SelrofenUserValidatorResult>? {
        Timber.d("Processing server response")
        // Replies of at most two bytes are read as decimal text and logged as an error code, not
        // deciphered. For example, the bytes "42" log error 42.
        if (result == null || result.size <= 2) {
            if (result != null) {
                Timber.i("Server returned an error: %d", String(result).toInt())
            } else {
                Timber.i("Server returned a null result")
            }
            return null
        }
        val array = ArrayList<SelrofenUserValidatorResult>()
        val cipher = SelrofenNetworkCipher(SelrofenCore.coreContext.cipher, SelrofenCore.coreContext.sessionManager)
        // decipherSession turns the session-encrypted bytes into the plaintext JSON array text.
        val decipherBytes = cipher.decipherSession(result)
        val resultStr = String(decipherBytes)
        val root = JSONArray(resultStr)
        val userValidationDeferredList = ArrayList<Deferred<SelrofenUserValidatorResult?>>()
        for (ii in 0 until root.length()) {
            val element = root.getJSONObject(ii)
            // async starts at once on the IO pool and the loop does not wait, so all elements are
            // parsed concurrently.
            val userValidationDeferred = async { parseSingleUserValidationResult(element) }
            userValidationDeferredList.add(userValidationDeferred)
        }
        // runBlocking holds the calling thread until every deferred completes. Awaiting in list
        // order keeps the output in response order even when later elements finish first. Any
        // non-JSON exception thrown inside an element is rethrown by its await.
        runBlocking {
            for (userValidationDeferred in userValidationDeferredList) {
                // Null results, meaning skipped users or elements that failed before a result was
                // built, are dropped rather than stored.
                val userValidationResult = userValidationDeferred.await() ?: continue
                array.add(userValidationResult)
            }
        }
        return array.toTypedArray()
    }

    // Returns null for an unrequested uname, an empty uname, or a JSON error before the result
    // exists. With a search term and a failing ret_code, it returns a result with a null user.
    // Otherwise it returns a result for the user with a verified node appended for each device
    // that passed messaging checks.
    internal fun parseSingleUserValidationResult(jsonObject: JSONObject): SelrofenUserValidatorResult? {
        Timber.d("Starting processing single user validation result")
        var userToPostError: SelrofenUserValidatorResult? = null
        try {
            val uname = jsonObject.getString("uname")
            // In lookup mode the server may only answer for requested users. Any other uname is
            // reported and skipped without touching stored data.
            if (searchTerm.isNullOrEmpty() && !validatorUsers.containsKey(uname)) {
                Timber.e("Ignoring erroneous validation user result for $uname")
                SelrofenBugReporter.report(IllegalStateException("GetUserInfo response returned an unrequested user $uname"))
                return null
            }
            // -1 marks an absent flag. Only values above -1 change the stored bot flag, and 1
            // means bot.
            val isBot = if (jsonObject.has("is_bot")) jsonObject.getInt("is_bot") else -1

            val errorCode = jsonObject.getInt("ret_code")
            val source = if (jsonObject.has("source")) jsonObject.getString("source") else null
            val skey = if (jsonObject.has("skey")) jsonObject.getString("skey") else null
            var user: SelrofenUser? = null
            // An empty uname leaves user null. That case is reported below, and the method falls
            // through to return null.
            if (uname.isNotEmpty()) {
                user = SelrofenUser.getUserWithServerIDHash(uname)
                // For a searched, unknown user, a nonzero ret_code ends the parse with that code
                // and no user. A zero code creates the user from the uname and the search term.
                if (user == null && searchTerm != null) {
                    if (errorCode != 0) {
                        return SelrofenUserValidatorResult(null, SelrofenAPICode(errorCode), emptyArray())
                    }
                    Timber.d("Creating new user from search term: $searchTerm")
                    user = SelrofenUser.createUserFromInfo(uname, searchTerm)
                } else if (user == null) {
                    Timber.d("Creating new user from uname: $uname")
                    user = SelrofenUser.createUserFromServerIDHash(uname)
                }
            }

            // The double-bang calls require an active session. Without one they throw a
            // NullPointerException, which the JSONException handler does not catch.
            val sessionManager = SelrofenCore.coreContext.sessionManager
            val activeUser = sessionManager.activeSession!!.user
            val cryptoContext = SelrofenSession.getActiveSession()!!.cryptoContext

            if (user == null) {
                SelrofenBugReporter.report(Exception("SelrofenUserValidator::parseUserValidationResults: User is null"))
            } else {
                Timber.d("Processing user response for $uname")
                val userAliasHash = user.userAliasHash
                val userAliasSecure = user.userAliasSecure
                val userNameSecure = user.userNameSecure
                // The key that validatorUsers holds for this serverIdHash. It is null when the
                // user was not requested, as in a search.
                val newUserSigningKey = validatorUsers[user.serverIdHash]?.memberKey
                // A server skey is Base64-decoded and ciphered locally to become the new secure
                // signing key. Without one, the stored secure key is kept, and the alias and name
                // fields are written back unchanged.
                val newUserSigningKeySecure = if (skey != null) {
                    cryptoContext.cipherLocal(Base64Utils.fromBase64(skey.toByteArray())).serialize()
                } else {
                    user.userSKeySecure
                }
                user.updateUserLevelInfo(
                    userAliasHash,
                    userAliasSecure,
                    userNameSecure,
                    newUserSigningKeySecure
                )

                // Validator apps are cleared before devices are processed. They are set again only
                // on the success path, so the early error returns leave the list empty.
                user.clearValidatorApps()
                if (isBot > -1)
                    user.setIsBot(isBot == 1)
                // A bot is never left blocked.
                if (user.isBot && user.isBlocked)
                    user.isBlocked = false
                user.setSource(source)
                // Key used for the change check: the requested member key if one exists, otherwise
                // the stored key.
                val dbUserSigningKey = newUserSigningKey ?: user.userSigningKey
                var userSigningKeyChanged = false

                // The changed flag is set only when the server sends a non-empty skey whose Base64
                // differs from dbUserSigningKey. For example, an empty stored key encodes to an
                // empty string, so any sent skey counts as changed.
                if (skey != null && skey.isNotEmpty()) {
                    Timber.d("Processing skey for " + user.serverIdHash)
                    if (skey != Base64Utils.toBase64String(dbUserSigningKey)) {
                        Timber.e("User signing key changed for " + user.serverIdHash)
                        userSigningKeyChanged = true
                    }
                }

                val apiCode = SelrofenAPICode(errorCode)
                // The result is built before the device loop so that nodes can be appended to it
                // and the catch path can return it.
                userToPostError = SelrofenUserValidatorResult(user, apiCode, emptyArray())

                if (!apiCode.isError) {
                    // Devices are processed only when the key is unchanged or there was no stored
                    // key to compare against. A changed key that contradicts a stored one returns
                    // the result with no nodes.
                    if (!userSigningKeyChanged || dbUserSigningKey.isEmpty()) {
                        var appArray = JSONArray()
                        if (jsonObject.has("devices")) {
                            appArray = jsonObject.getJSONArray("devices")
                        }
                        val appsInfo = ArrayList<SelrofenApp>()
                        var processedForMessaging = false
                        if (appArray.length() > 0) {
                            Timber.d("Processing devices for " + user.serverIdHash)
                            for (ii in 0 until appArray.length()) {
                                val appObj = appArray.getJSONObject(ii)
                                // Missing appid or devid2 throws a JSONException, which abandons
                                // the remaining devices for this user.
                                val appid = appObj.getString("appid")
                                Timber.d("Processing app $appid for $uname")
                                val appidDevIdB64 = appObj.getString("devid2")
                                var computedServerPubKey: String? = null
                                if (appObj.has("pubkey")) {
                                    Timber.d("Using server pubkey for $appid")
                                    computedServerPubKey = appObj.getString("pubkey")
                                }
                                var computedServerPubKey2: String? = null
                                if (appObj.has("pubkey2")) {
                                    Timber.d("Using server pubkey2 for $appid")
                                    computedServerPubKey2 = appObj.getString("pubkey2")
                                }
                                var computedServerUsigB64: String? = null
                                if (appObj.has("usig")) {
                                    Timber.d("Using server usig for $appid")
                                    computedServerUsigB64 = appObj.getString("usig")
                                }
                                var computedEccId: String? = null
                                if (appObj.has("eccid")) {
                                    Timber.d("Using server eccid for $appid")
                                    computedEccId = appObj.getString("eccid")
                                }
                                var computedEcc: String? = null
                                if (appObj.has("ecc")) {
                                    Timber.d("Using server ecc for $appid")
                                    computedEcc = appObj.getString("ecc")
                                }
                                var computedEccSig: String? = null
                                if (appObj.has("eccsig")) {
                                    Timber.d("Using server eccsig for $appid")
                                    computedEccSig = appObj.getString("eccsig")
                                }
                                var app: SelrofenApp? = null
                                // Matches an existing app by serverAppID. If several apps match,
                                // the last one wins.
                                for (currentApp in user.apps) {
                                    if (currentApp.serverAppID == appid) {
                                        app = currentApp
                                    }
                                }
                                // A new app gets locally ciphered copies of the server values and
                                // starts as verification failed. It is saved only if it later
                                // passes verification.
                                if (app == null) {
                                    Timber.d("Creating new app for $appid")

                                    val appAlias = SelrofenUser.activeSessionGetSecureAlias(appid, SelrofenStatus(1))
                                    val appIdSecure = cryptoContext.cipherLocal(appid.toByteArray()).serialize()
                                    var publicKeySecure: ByteArray? = null
                                    if (computedServerPubKey != null) {
                                        publicKeySecure = cryptoContext.cipherLocal(Base64Utils.fromBase64(computedServerPubKey.toByteArray())).serialize()
                                    }

                                    var publicKey2Secure: ByteArray? = null
                                    if (computedServerPubKey2 != null) {
                                        publicKey2Secure = cryptoContext.cipherLocal(Base64Utils.fromBase64(computedServerPubKey2.toByteArray())).serialize()
                                    }
                                    var userSigningKeySigSecure: ByteArray? = null
                                    // devid2 is decoded as hex here and again for the node, not as
                                    // Base64.
                                    val devIdSecure = cryptoContext.cipherLocal(HexUtils.fromHex(appidDevIdB64.toByteArray())).serialize()
                                    if (computedServerUsigB64 != null) {
                                        userSigningKeySigSecure = cryptoContext.cipherLocal(Base64Utils.fromBase64(computedServerUsigB64.toByteArray())).serialize()
                                    }
                                    val keyVerificationStatus = SelrofenKeyVerificationStatus.KEY_VERIFICATION_FAILED.value

                                    app = SelrofenApp(appAlias, appIdSecure, publicKeySecure, publicKey2Secure, devIdSecure, null, null, null, userSigningKeySigSecure, keyVerificationStatus, 0, user)
                                }
                                val userSigningKey: ByteArray
                                // The server skey is used only when no key is known locally,
                                // neither the member key nor the stored key. Otherwise the member
                                // key takes priority, then the stored key.
                                if (skey != null && skey.isNotEmpty() && (newUserSigningKey ?: user.userSigningKey).isEmpty()) {
                                    Timber.d("Using server skey value for $appid")
                                    userSigningKey = Base64Utils.fromBase64(skey)
                                } else {
                                    Timber.i("Using transitive key for $uname")
                                    userSigningKey = if (newUserSigningKey != null) {
                                        newUserSigningKey
                                    } else {
                                        Timber.d("Using local db skey value for $appid")
                                        user.userSigningKey
                                    }
                                }

                                // Unreadable key bytes leave key null, so the root identity is
                                // null when the chain is built.
                                var key: ECKey?
                                try {
                                    key = CryptoEngine.importEcKey(userSigningKey, false)
                                } catch (e: Exception) {
                                    Timber.e("User's signing key buffer is invalid")
                                    key = null
                                }

                                val publicKey2: ByteArray
                                // The server's publicKey2 wins. Otherwise the stored copy is
                                // deciphered, and if that buffer cannot be parsed the whole device
                                // is skipped with continue.
                                if (computedServerPubKey2 != null && computedServerPubKey2.isNotEmpty()) {
                                    Timber.d("Using server publicKey2 value for $appid")
                                    publicKey2 = Base64Utils.fromBase64(computedServerPubKey2.toByteArray())
                                } else {
                                    Timber.d("Using local db publicKey2 value for $appid")
                                    val cipherResult = CipherResult.fromBuffer(app.publicKey2Secure)
                                    if (cipherResult == null) {
                                        Timber.e("Unable to decrypt db publicKey2 value for $appid")
                                        continue
                                    }
                                    publicKey2 = cryptoContext.decipherLocal(cipherResult)
                                }
                                val publicKey2Key = CryptoEngine.importEcKey(publicKey2, false)

                                var usigBytes: ByteArray? = null
                                // The server's usig wins over the stored deciphered copy. Empty
                                // bytes leave usig null in the node identity.
                                if (computedServerUsigB64 != null && computedServerUsigB64.isNotEmpty()) {
                                    Timber.d("Using server usig value for $appid")
                                    usigBytes = Base64Utils.fromBase64(computedServerUsigB64.toByteArray())
                                } else {
                                    Timber.d("Using local db usig value for $appid")
                                    val cipherResult = CipherResult.fromBuffer(app.userSigningKeySig)
                                    if (cipherResult == null) {
                                        Timber.e("Unable to decrypt db usig value for $appid")
                                    }
                                    usigBytes = cryptoContext.decipherLocal(cipherResult)
                                }
                                var usig: ECDSAResult? = null
                                if (usigBytes != null && usigBytes.isNotEmpty()) {
                                    Timber.d("Creating app signature from usig for $appid")
                                    usig = ECDSAResult.createFromBuffer(usigBytes)
                                }

                                val identUnameType = IdentityType.IDENTITY_TYPE_ROOT
                                val appType = IdentityType.IDENTITY_TYPE_NODE

                                // The root identity binds the uname to the chosen signing key. The
                                // node identity binds the hex-decoded appid to publicKey2 and the
                                // usig signature. IdentityChain decides whether the pair is valid.
                                val rootIdent = if (key != null) SelrofenCryptoExtensions.identityFromValues(identUnameType, uname, key) else null
                                val appExtIdent = Identity.fromValues(appType, HexUtils.fromHex(appid.toByteArray()), publicKey2Key, usig)

                                val chain = IdentityChain.fromIdentities(rootIdent, appExtIdent)

                                // Three cases follow. Without ecc, only the chain is checked. With
                                // ecc, eccid and eccsig, a messaging node is built and verified.
                                // With ecc but eccid or eccsig missing, neither branch runs, so
                                // the app is not added.
                                if (computedEcc == null) {
                                    // no messaging key: only the identity chain is checked
                                    if (chain.isValid) {
                                        // The stored publicKey2 and usig are filled in only when
                                        // missing, never overwritten.
                                        if (app.publicKey2Secure == null || app.publicKey2Secure.isEmpty())
                                            app.publicKey2Secure = cryptoContext.cipherLocal(publicKey2).serialize()
                                        if (app.userSigningKeySig == null || app.userSigningKeySig.isEmpty()) {
                                            if (usigBytes != null) {
                                                app.userSigningKeySig = cryptoContext.cipherLocal(usigBytes).serialize()
                                            }
                                        }
                                        app.setToVerified()
                                        app.save()
                                        user.addApp(app)
                                        appsInfo.add(app)
                                        // A user with no key stored or requested adopts the server
                                        // skey once a device validates.
                                        if (dbUserSigningKey.isEmpty()) {
                                            if (skey != null) {
                                                Timber.d("Assigning new user signing key to $uname")
                                                user.userSigningKey = Base64Utils.fromBase64(skey.toByteArray())
                                            }
                                        }
                                    } else {
                                        // Chain failures are logged only for the active user's own
                                        // devices. For other users the device is silently left out
                                        // of appsInfo.
                                        if (user.serverIdHash == activeUser.serverIdHash) {
                                            Timber.d("Unable to validate identity chain for $uname / $appid")
                                        }
                                    }
                                } else if (computedEccId != null && computedEccSig != null) { // do messaging crypto
                                    Timber.d("Processing app for messaging")
                                    val uEccKey = CryptoEngine.importEcKey(Base64Utils.fromBase64(computedEcc), false)
                                    val uEccSig = ECDSAResult.createFromBuffer(Base64Utils.fromBase64(computedEccSig))
                                    // eccid must be decimal text. It goes through Long into
                                    // BigInteger, and non-numeric text throws
                                    // NumberFormatException.
                                    val eccIdInt = java.lang.Long.valueOf(computedEccId)
                                    val keypairEx = EphemeralKeypair.fromValues(BigInteger.valueOf(eccIdInt), uEccKey, uEccSig)
                                    // The node combines the hex device ID, the identity chain and
                                    // the signed ephemeral key. member.verify() must pass before
                                    // the app is saved.
                                    val member = Node.fromValues(HexUtils.fromHex(appidDevIdB64.toByteArray()), chain, keypairEx)

                                    if (member == null || !member.verify()) {
                                        Timber.d("Unable to create the selrofen node or node is not verified for $uname / $appid. Verified: ${member?.verify()}")
                                    } else {
                                        if (app.publicKey2Secure == null || app.publicKey2Secure.isEmpty()) {
                                            app.publicKey2Secure = cryptoContext.cipherLocal(publicKey2).serialize()
                                        }
                                        if (app.userSigningKeySig == null || app.userSigningKeySig.isEmpty()) {
                                            if (usigBytes != null) {
                                                app.userSigningKeySig = cryptoContext.cipherLocal(usigBytes).serialize()
                                            }
                                        }
                                        app.setToVerified()
                                        app.save()
                                        user.addApp(app)
                                        appsInfo.add(app)
                                        // Only devices that pass messaging verification contribute
                                        // a node to the result.
                                        userToPostError.appendNode(member)
                                        if (dbUserSigningKey.isEmpty()) {
                                            if (skey != null) {
                                                user.userSigningKey = Base64Utils.fromBase64(skey.toByteArray())
                                            }
                                        }
                                    }
                                    // This is set once any device reaches the messaging branch,
                                    // whether or not its node verified.
                                    processedForMessaging = true
                                }
                            }
                        }

                        // The validator apps are replaced with only the devices that were verified
                        // in this pass.
                        user.setValidatorApps(appsInfo)
                        if (processedForMessaging && !apiCode.isError) {
                            Timber.d("Refreshing result error code for messaging for $uname")
                            // refreshErrorCode recomputes the result's code after the messaging
                            // nodes have been appended.
                            userToPostError.refreshErrorCode()
                        }
                    } else {
                        return userToPostError
                    }
                } else {
                    return userToPostError
                }
            }
        } catch (e: JSONException) {
            Timber.d("Unable to parse user validation results for getUserInfo.php")
            Timber.e(e)
            SelrofenBugReporter.report(e)
        }
        return userToPostError
    }
}
