/*
 * Stores and reads the Firebase messaging token in the default shared preferences under one key.
 * It also asks Firebase for the current instance id so the token can be saved asynchronously.
 * refreshToken writes through saveToken, and getToken reads whatever was written last.
 */
package com.selrofen.enterprise.notifications

import android.content.Context

import com.google.firebase.iid.FirebaseInstanceId
import com.lanbetro.helpers.SharedPreferencesHelper

import timber.log.Timber

object FcmUtils {

    @JvmStatic
    fun saveToken(
            context: Context,
            token: String
    ) {
        // commit() writes synchronously on the calling thread, and its success result is ignored.
        SharedPreferencesHelper.getDefaultSharedPreferences(context).edit().putString("pref_GCMToken", token).commit()
    }

    @JvmStatic
    fun getToken(context: Context): String {
        // Returns an empty string when no token has been saved yet.
        return SharedPreferencesHelper.getDefaultSharedPreferences(context)
                .getString("pref_GCMToken", "") ?: ""
    }

    @JvmStatic
    fun refreshToken(context: Context) {
        val firebaseInstance = FirebaseInstanceId.getInstance()
        firebaseInstance.instanceId.addOnCompleteListener { it ->
            try {
                if (it.isSuccessful) {
                    Timber.i("Generated a new FCM token")
                    // A successful task with no result saves an empty string, which replaces any
                    // earlier token.
                    val token = it.result?.token ?: ""
                    saveToken(context, token)
                } else {
                    Timber.e("Unable to generate new FCM token. Notifications will not work.")
                }
            } catch (exception: Exception) {
                Timber.e("Unable to generate new FCM token. Notifications will not work. ${exception.message}")
                Timber.d(exception)
            }
        }
    }

}
