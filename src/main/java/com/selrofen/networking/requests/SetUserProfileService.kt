package com.selrofen.networking.requests

import android.app.IntentService
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory

import com.lanbetro.SelrofenCore
import com.lanbetro.selrofen.SelrofenProfileUtil
import com.lanbetro.selrofen.SelrofenStatus
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.networking.NetworkClient
import com.selrofen.networking.model.SetUserProfileRequest
import com.selrofen.session.SessionManager
import com.selrofen.util.logNetworkError
import com.selrofen.utils.HexUtils

import java.io.ByteArrayOutputStream

import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.inject

import timber.log.Timber

/**
 * Sets the self user's profile image on the server (setUserProfile.php). The image is the
 * intent's data URI; an intent without data removes the image. When the server accepts it the
 * image is stored on the self user, and the outcome is posted on the EventBus as an [Event].
 */
@Suppress("DEPRECATION")
class SetUserProfileService : IntentService("SetUserProfileService") {

    private val sessionManager: SessionManager by inject()
    private val networkClient: NetworkClient by inject()

    /**
     * Posted once per handled intent; success is false when nothing was changed.
     */
    class Event(val success: Boolean)

    override fun onHandleIntent(intent: Intent?) {
        EventBus.getDefault().post(Event(setUserProfile(intent?.data?.let { readImage(it) }, intent?.data != null)))
    }

    private fun readImage(uri: android.net.Uri): Bitmap? = try {
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
        Timber.e(e)
        null
    }

    private fun setUserProfile(image: Bitmap?, hasImage: Boolean): Boolean {
        val session = sessionManager.activeSession
        if (session == null || !session.completedServerLogin) {
            Timber.e("Unable to set user profile, session is missing or hasn't logged in yet")
            return false
        }
        if (hasImage && image == null) {
            Timber.e("Unable to set user profile, the selected image could not be read")
            return false
        }

        // The image is sent as a JPEG encrypted with the session key, named by the hex SHA-256 of
        // the encrypted bytes.
        var imageFile: ByteArray? = null
        var imageHash: String? = null
        if (image != null) {
            val jpeg = ByteArrayOutputStream().also { image.compress(Bitmap.CompressFormat.JPEG, 100, it) }.toByteArray()
            val status = SelrofenStatus(1)
            imageFile = SelrofenProfileUtil.encryptUserProfileImage(jpeg, status)
            if (status.isError || imageFile == null) {
                Timber.e("Unable to set user profile, the image could not be encrypted: ${status.value}")
                return false
            }
            imageHash = HexUtils.toHexString(SelrofenCore.coreContext.cipher.generateSHA256(imageFile))
        }

        return try {
            val response = networkClient.selrofenRestAPI.setUserProfile(SetUserProfileRequest(imageHash, imageFile)).blockingGet()
            // This endpoint's codes are not turned into exceptions by the converter.
            if (response.apiCode != 0) {
                Timber.e("Unable to set user profile, server returned apiCode ${response.apiCode}")
                return false
            }
            val selfUser = SelrofenUser.getSelfUser()
            selfUser.userImage = image
            selfUser.save()
            Timber.i("Set user profile image (removed: ${image == null})")
            true
        } catch (e: Exception) {
            logNetworkError(e)
            false
        }
    }
}
