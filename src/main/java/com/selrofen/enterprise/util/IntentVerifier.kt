/*
 * Signs and checks Intents with a one-time random token kept in the default shared preferences.
 * signIntent stores a new Base64 token and puts it on the Intent. verifyIntent compares the
 * Intent's extra with the stored token and clears it, so the latest signed Intent can be verified
 * once, and a later signIntent replaces any earlier token.
 */
package com.selrofen.enterprise.util

import android.content.Context
import android.content.Intent

import com.lanbetro.helpers.SharedPreferencesHelper
import com.selrofen.crypto.CryptoEngine
import com.selrofen.utils.Base64Utils

import timber.log.Timber

fun Context.signIntent(intent: Intent) {
    val hash = generateAndStoreHash()
    // An empty hash is only logged; the extra is still put on the Intent.
    if (hash.isEmpty()) {
        Timber.e("Unable to generate hash, Intent may not work")
    }
    intent.putExtra(INTENT_EXTRA_SIGNATURE, hash)
}

fun Context.verifyIntent(intent: Intent): Boolean {
    val extra = intent.getStringExtra(INTENT_EXTRA_SIGNATURE)
    // Returning here leaves the stored token in place for a later call.
    if (extra.isNullOrEmpty()) {
        Timber.e("No signature set on the Intent")
        return false
    }
    val expectedHash = getAndClearHash()
    if (expectedHash.isNullOrEmpty()) {
        Timber.e("No expected signature available")
        return false
    }
    return extra == expectedHash
}

private fun Context.generateAndStoreHash(): String {
    val randomHash = CryptoEngine.randomBytes(INTENT_SIGNATURE_LENGTH)
    val base64EncodedHash = Base64Utils.toBase64String(randomHash)
    // commit writes synchronously, so the token is stored before this returns and the Intent can
    // be sent.
    SharedPreferencesHelper
            .getDefaultSharedPreferences(this)
            .edit()
            .putString(PREF_EXPECTED_SIGNATURE, base64EncodedHash)
            .commit()
    return base64EncodedHash
}

private fun Context.getAndClearHash(): String? {
    val prefs = SharedPreferencesHelper.getDefaultSharedPreferences(this)
    val hash = prefs.getString(PREF_EXPECTED_SIGNATURE, null)
    // The token is removed whether or not it matches, so a second verification of the same Intent
    // fails.
    prefs
            .edit()
            .remove(PREF_EXPECTED_SIGNATURE)
            .commit()
    return hash
}

private const val INTENT_EXTRA_SIGNATURE = "selrofen_signature"
private const val PREF_EXPECTED_SIGNATURE = "pref_intent_current_signature"
private const val INTENT_SIGNATURE_LENGTH = 256L
