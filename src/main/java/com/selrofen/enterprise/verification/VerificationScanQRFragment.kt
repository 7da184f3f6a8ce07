/*
 * Scans QR codes and, on a match, records that the other user is verified. The arguments give the
 * expected code and the other user's hash; onCreateView finds that user and their private chat
 * vGroupID. The camera preview runs between onStart and onStop once the camera permission is
 * granted. Each decoded frame comes to onCameraPreviewData. A match sets verifying, stops the
 * preview and calls sendVerifiedMessage. If the 1:1 convo is missing, it adds the convo and waits
 * for onItemAdded to send. While verifying, onStart finishes the send or waits again for the
 * convo, since onStop drops the repository listener.
 */
package com.selrofen.enterprise.verification

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.commonsware.cwac.camera.CameraView
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.repository.Repository
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenUser
import com.lanbetro.selrofen.enterprise.control.VideoVerificationMessage
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionFragment
import com.selrofen.enterprise.util.CameraPreviewListener
import com.selrofen.enterprise.util.helpers.PermissionManager
import org.jetbrains.anko.bundleOf
import timber.log.Timber

/**
 * Scans the QR code shown on the other user's verification screen. The code both users are shown
 * is built from both identities, so a scanned code equal to [ARG_VERIFICATION_CODE] (this device's
 * own code) proves the other user's key: the user is then marked verified and the screen closes.
 */
class VerificationScanQRFragment : ValidSessionFragment(), CameraPreviewListener.Callback,
    Repository.RepositoryEventListener<SelrofenConvoInterface> {

    private var verificationCode: String? = null
    private var otherUser: SelrofenUserInterface? = null
    private var vGroupID: String? = null
    private var previewListener: CameraPreviewListener? = null
    /**
     * The last wrong code shown in a toast. A different wrong code replaces it and is toasted
     * again.
     */
    private var lastMismatchedCode: String? = null
    /**
     * Set once a match is scanned and never cleared. It makes later frames return at once and
     * makes onStart resume the send.
     */
    private var verifying = false

    companion object {
        private const val ARG_VERIFICATION_CODE = "ARG_VERIFICATION_CODE"
        private const val ARG_USER_HASH = "userHash"
        private const val REQUEST_CAMERA_PERMISSION = 1040

        /**
         * Either argument may be null. With no user hash, otherUser stays null, so every scan only
         * logs an error.
         */
        fun newInstance(verificationCode: String?, userHash: String?): VerificationScanQRFragment {
            val fragment = VerificationScanQRFragment()
            fragment.arguments = bundleOf(ARG_VERIFICATION_CODE to verificationCode, ARG_USER_HASH to userHash)
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_verification_scan_qr, container, false)
        // The scanner strips dashes and line breaks from what it reads; the expected code is
        // compared in the same form.
        verificationCode = arguments?.getString(ARG_VERIFICATION_CODE)?.replace("-", "")?.replace("\n", "")
        val userHash = arguments?.getString(ARG_USER_HASH)
        if (userHash != null) {
            // An unknown hash leaves otherUser and vGroupID null.
            SelrofenUser.getUserWithServerIDHash(userHash)?.let {
                otherUser = it
                vGroupID = SelrofenConvo.getVGroupIDForUser(it, SelrofenConvo.RoomType.PRIVATE_CHAT)
            }
        }
        // The listener is only created here. onStart starts it, and only once the camera
        // permission is granted.
        previewListener = CameraPreviewListener(view.findViewById<CameraView>(R.id.cameraView), this)
        return view
    }

    override fun onStart() {
        super.onStart()
        // onStop removed the repository listener. If the convo was added meanwhile, send now;
        // otherwise listen again for it.
        if (verifying) {
            val convoRepo = App.appContext.convoRepository
            if (convoRepo.contains(vGroupID)) {
                sendVerifiedMessage()
            } else {
                convoRepo.addEventListener(this)
            }
        }
        if (PermissionManager.hasPermission(context, Manifest.permission.CAMERA)) {
            previewListener?.start()
        } else {
            // Asked through the fragment, so the answer reaches onRequestPermissionsResult below
            // with this request code.
            PermissionManager.requestPermissions(this, REQUEST_CAMERA_PERMISSION, Manifest.permission.CAMERA)
        }
    }

    override fun onStop() {
        super.onStop()
        previewListener?.stop()
        // No convo events while stopped; onStart registers again if verifying is still pending.
        App.appContext.convoRepository.removeEventListener(this)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return
        }
        if (PermissionManager.hasPermission(context, Manifest.permission.CAMERA)) {
            previewListener?.start()
        } else {
            // Nothing can be scanned without the camera.
            activity?.onBackPressed()
        }
    }

    override fun onCameraPreviewData(parsedData: String) {
        if (verifying) {
            return
        }
        val user = otherUser
        // An empty expected code is treated like a missing one, so a blank scan can never count as
        // a match.
        if (user == null || verificationCode.isNullOrEmpty()) {
            Timber.e("Unable to verify, missing user or verification code")
            return
        }
        if (parsedData != verificationCode) {
            // The same wrong code is reported once, not for every preview frame.
            if (parsedData != lastMismatchedCode) {
                lastMismatchedCode = parsedData
                Toast.makeText(context, R.string.verification_scan_qr_mismatch, Toast.LENGTH_LONG).show()
            }
            return
        }
        Timber.i("Scanned verification code matches")
        verifying = true
        previewListener?.stop()
        // An already verified user gets no new message; the screen just closes.
        if (user.isVerified()) {
            activity?.onBackPressed()
            return
        }
        sendVerifiedMessage()
    }

    /**
     * The verification is recorded as a message in the 1:1 convo with the user, so that convo is
     * created first when it does not exist yet.
     */
    private fun sendVerifiedMessage() {
        // With no activity (fragment detached), nothing is sent. verifying stays true, so the next
        // onStart tries again.
        val activity = activity ?: return
        val user = otherUser ?: return
        val convoRepo = App.appContext.convoRepository
        if (!convoRepo.contains(vGroupID)) {
            Timber.i("Creating 1:1 convo before sending verification")
            // Registered before add, so the add event cannot be missed.
            convoRepo.addEventListener(this)
            convoRepo.add(SelrofenConvo.createOneToOneConvo(user as SelrofenUser) as SelrofenConvoInterface)
            return
        }
        VideoVerificationMessage.sendVerifiedMessage(activity, user)
        activity.onBackPressed()
    }

    override fun onItemAdded(convo: SelrofenConvoInterface) {
        if (convo.vGroupID == vGroupID) {
            // The repository event may arrive off the main thread, and the send touches the
            // activity, so it is moved to the UI thread.
            requireActivity().runOnUiThread {
                // Removed first, so the convo check in sendVerifiedMessage now succeeds and the
                // message is sent only once.
                App.appContext.convoRepository.removeEventListener(this)
                sendVerifiedMessage()
            }
        }
    }

    /**
     * Only additions matter to this screen; other repository events are ignored.
     */
    override fun onItemRemoved(convo: SelrofenConvoInterface) {
    }

    override fun onItemUpdated(convo: SelrofenConvoInterface) {
    }

    override fun onRefresh() {
    }
}
