package com.selrofen.enterprise.settings

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.commonsware.cwac.camera.CameraView
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.ValidSessionActivity
import com.selrofen.enterprise.util.CameraPreviewListener
import com.selrofen.enterprise.util.helpers.PermissionManager
import com.selrofen.networking.requests.PushNewDeviceService
import com.selrofen.networking.requests.SelrofenPushNewDeviceService
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

/**
 * Adds a new device to this account from a device that is already signed in. The new device shows
 * its device key as a QR code (RegisterDeviceFragment); this screen scans it and pushes the
 * account's root keys, and with content sync the contact and conversation backup, to the new device
 * through the server.
 *
 * Started from device management ("add device") and from the device sync prompt, which passes
 * whether the new device supports content sync.
 */
class OnboardNewDeviceActivity : ValidSessionActivity(), CameraPreviewListener.Callback {

    companion object {
        /**
         * Same key as DeviceSyncPromptDialogFragment puts the flag under.
         */
        const val EXTRA_SUPPORTS_CONTENT_SYNC = "enableContentSync"

        private const val REQUEST_CAMERA_PERMISSION = 1030
    }

    private val pushNewDeviceService: PushNewDeviceService by lazy {
        val appContext = App.appContext
        SelrofenPushNewDeviceService(
            appContext.appClock,
            appContext.networkClient,
            appContext.sessionManager,
            appContext.convoRepository,
            appContext.messageRepository
        )
    }

    /**
     * Without the extra (manual add from device management) only the keys are sent.
     */
    private val supportsContentSync: Boolean by lazy {
        intent?.getBooleanExtra(EXTRA_SUPPORTS_CONTENT_SYNC, false) ?: false
    }

    private lateinit var cameraPreviewListener: CameraPreviewListener

    /**
     * Set while a key is being pushed, so further frames with the same code are ignored.
     */
    private var pushing = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboard_new_device)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        supportActionBar?.apply {
            setTitle(R.string.onboard_new_device_title)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        cameraPreviewListener = CameraPreviewListener(findViewById<CameraView>(R.id.cameraView), this)
    }

    override fun onResume() {
        super.onResume()

        if (PermissionManager.hasPermission(this, Manifest.permission.CAMERA)) {
            startScanning()
        } else {
            PermissionManager.requestPermissions(this, REQUEST_CAMERA_PERMISSION, Manifest.permission.CAMERA)
        }
    }

    override fun onPause() {
        super.onPause()
        cameraPreviewListener.stop()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanning()
            } else {
                // Nothing can be scanned without the camera.
                Timber.i("Camera permission denied, leaving new device onboarding")
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow acts like back.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCameraPreviewData(parsedData: String) {
        if (pushing) {
            return
        }
        pushing = true
        cameraPreviewListener.stop()

        Timber.i("Scanned new device key, pushing device data. Content sync: $supportsContentSync")
        showProgressDialog(getString(R.string.onboard_new_device_sending))
        activeUIBag.add(
            pushNewDeviceService.pushNewDeviceData(parsedData, supportsContentSync, supportsContentSync)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ success ->
                    dismissProgressDialog()
                    if (success) {
                        Toast.makeText(this, R.string.device_management_device_has_been_added, Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        showPushFailed()
                    }
                }, { error ->
                    Timber.e(error)
                    dismissProgressDialog()
                    showPushFailed()
                })
        )
    }

    private fun startScanning() {
        if (!pushing) {
            cameraPreviewListener.start()
        }
    }

    /**
     * Lets the user scan again, e.g. after the new device showed a fresh code.
     */
    private fun showPushFailed() {
        showAlert(
            getString(R.string.dialog_title_error),
            getString(R.string.onboard_new_device_failed),
            false,
            getString(R.string.dialog_button_ok),
            DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
                pushing = false
                startScanning()
            }
        )
    }
}
