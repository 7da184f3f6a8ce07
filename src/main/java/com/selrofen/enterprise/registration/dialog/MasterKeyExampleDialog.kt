/*
 * Shows a sample master key both as formatted text and as a QR code. Both are built on an RxJava
 * io thread, and then the progress indicators are swapped for the finished views on the UI thread.
 * The companion constants supply the sample key, the link encoded in the QR code and the size
 * passed to the QR generator.
 */
package com.selrofen.enterprise.registration.dialog

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.selrofen.enterprise.R
import com.selrofen.enterprise.util.StringUtils
import com.selrofen.enterprise.util.setVisible
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.android.synthetic.main.fragment_registration_example_master_key.view.*

class MasterKeyExampleDialog : BaseRegistrationDialog() {
    
    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View {
        return layoutInflater.inflate(R.layout.fragment_registration_example_master_key, parent, false).apply {
            dismissButton.setOnClickListener {
                dismiss()
            }

            // build the example key and QR code off the main thread, then show them
            Observable.just(this@MasterKeyExampleDialog).subscribeOn(Schedulers.io())
                .subscribe {

                // These run on the io scheduler thread, so views must not be touched here; only
                // the results are handed to runOnUiThread.
                val recoveryKeyString = StringUtils.formatAsRecoveryKey(EXAMPLE_RECOVERY_KEY)
                val recoveryKeyImage = StringUtils.generateQRCode(EXAMPLE_RECOVERY_KEY_URL, EXAMPLE_QR_CODE_SIZE)

                // activity is null once the dialog is detached, and then the results are dropped
                // and the progress indicators stay visible.
                activity?.runOnUiThread {
                    qrCodeProgress.setVisible(false)
                    qrCode.setImageBitmap(recoveryKeyImage)
                    qrCode.visibility = View.VISIBLE

                    recoveryKeyProgress.setVisible(false)
                    recoveryKeyText.text = recoveryKeyString
                    recoveryKeyText.visibility = View.VISIBLE
                }
            }

        }
    }
    
    companion object {

        private const val EXAMPLE_QR_CODE_SIZE = 140
        private const val EXAMPLE_RECOVERY_KEY = "12345678901234567890123456789012345678901234567890123"
        private const val EXAMPLE_RECOVERY_KEY_URL = "https://support.example/hc/en-us/articles/360004407153"

        fun newInstance() = MasterKeyExampleDialog()
    }
}
