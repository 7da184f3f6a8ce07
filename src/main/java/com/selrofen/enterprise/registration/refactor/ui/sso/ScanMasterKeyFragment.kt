/*
 * Scans a recovery key with the camera and hands it to the host activity through Callback, or lets
 * the user switch to typing it. onViewCreated wraps the layout's camera view in a
 * CameraPreviewListener. onStart clears the scanned flag and starts the listener if camera
 * permission is held; otherwise it asks for permission, and a grant starts the listener later.
 * Each value the listener parses arrives in onCameraPreviewData, which passes on only the first
 * one after each start and stops the camera. Errors appear as an alert dialog, which clearError
 * dismisses.
 */
package com.selrofen.enterprise.registration.refactor.ui.sso

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.commonsware.cwac.camera.CameraView
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.util.CameraPreviewListener
import timber.log.Timber

/**
 * Restores an account by scanning the QR code of the master recovery key (as shown by
 * ExportMasterKeyFragment) with the camera. The camera runs only between onStart and onStop.
 */
class ScanMasterKeyFragment : BaseFragment(), CameraPreviewListener.Callback {

    companion object {
        /**
         * Request code checked in onRequestPermissionsResult; results with any other code go to
         * the superclass.
         */
        private const val REQUEST_CAMERA_PERMISSION = 7301

        fun create(): ScanMasterKeyFragment {
            return ScanMasterKeyFragment()
        }
    }

    interface Callback {
        /** A recovery key was read from a QR code (dashes and line breaks removed). */
        fun onRecoveryKeyScanned(recoveryKey: String)

        /** The user prefers to type the recovery key in. */
        fun onUseRecoveryKeyClicked()
    }

    /**
     * Set only in onAttach, from a host activity that implements Callback; otherwise it stays null
     * and button taps and scans reach no one.
     */
    private var callback: Callback? = null
    /**
     * Built in onViewCreated and cleared in onDestroyView, so the safe calls make start and stop
     * do nothing while there is no view.
     */
    private var previewListener: CameraPreviewListener? = null

    /**
     * Set once a key was delivered, so the frames that follow do not report it again.
     */
    private var scanned = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_sso_scan_mrk, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setActivityToolbar(requireView().findViewById<Toolbar>(R.id.toolbar))?.apply {
            title = getString(R.string.registration_title_recover_your_account)
            setHomeButtonEnabled(true)
            setDisplayShowHomeEnabled(true)
            setDisplayHomeAsUpEnabled(true)
        }

        requireView().findViewById<TextView>(R.id.subtitleText).text =
            getString(R.string.registration_scan_mrk, getString(R.string.app_name))

        requireView().findViewById<Button>(R.id.enterManuallyButton).setOnClickListener {
            callback?.onUseRecoveryKeyClicked()
        }

        previewListener = CameraPreviewListener(requireView().findViewById<CameraView>(R.id.cameraView), this)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is Callback) {
            callback = context
        }
    }

    override fun onStart() {
        super.onStart()
        // Reset on every start so a key can be scanned again after the fragment comes back from
        // the stopped state.
        scanned = false
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            previewListener?.start()
        } else {
            // The answer arrives in onRequestPermissionsResult, which starts the listener on a
            // grant.
            requestPermissions(arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        }
    }

    override fun onStop() {
        previewListener?.stop()
        super.onStop()
    }

    override fun onDestroyView() {
        // A recreated view gets a new listener in onViewCreated, so the old one must not be kept.
        previewListener = null
        super.onDestroyView()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        // An empty grantResults array is treated as a denial, like an explicit refusal.
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            previewListener?.start()
        } else {
            // Without the camera only typing the key in is left.
            Timber.i("Camera permission denied, recovery key can only be typed in")
            showError(getString(R.string.registration_scan_mrk_no_camera))
        }
    }

    override fun onCameraPreviewData(parsedData: String) {
        // Once a key was delivered, every later value returns here until onStart clears the flag.
        if (scanned) {
            return
        }
        // The flag is set before the camera is stopped and the host is called, so a value parsed
        // meanwhile is dropped instead of reported twice.
        scanned = true
        previewListener?.stop()
        callback?.onRecoveryKeyScanned(parsedData)
    }

    override fun showError(errorMessage: String) {
        // Errors are shown in a modal alert rather than inline, and clearError dismisses that same
        // dialog.
        val title = getString(R.string.dialog_title_add_device_error)
        showAlertDialog(title, errorMessage, true)
    }

    override fun clearError() {
        dismissAlertDialog()
    }
}
