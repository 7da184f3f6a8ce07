/*
 * Shows an example recovery key and a matching QR code in a dialog. initializeUI inflates the
 * layout and starts an RxJava chain that formats the fixed key and encodes the fixed link as a QR
 * bitmap sized to the image view's layout width, with that work on the io scheduler. Results come
 * back on the main thread, where the progress spinners are hidden and the text and image are
 * shown; errors are only logged. The subscription is disposed when the layout detaches from its
 * window.
 */
package com.selrofen.enterprise.registration.refactor.ui.sso

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.selrofen.enterprise.R
import com.selrofen.enterprise.registration.dialog.BaseRegistrationDialog
import com.selrofen.enterprise.util.StringUtils
import com.selrofen.enterprise.util.setVisible
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

class ExampleMasterKeyDialog : BaseRegistrationDialog()
{
    companion object
    {
        fun create() = ExampleMasterKeyDialog()

        private const val EXAMPLE_RECOVERY_KEY = "12345678901234567890123456789012345678901234567890123"
        private const val EXAMPLE_RECOVERY_KEY_URL = "https://support.vendor.example/hc/en-us/articles/0000000000"
    }

    override fun initializeUI(layoutInflater: LayoutInflater, parent: ViewGroup): View
    {
        val layout = layoutInflater.inflate(R.layout.dialog_example_recovery_key, parent, false)
        layout.findViewById<Button>(R.id.dismissButton).setOnClickListener { dismiss() }

        // Single.just only carries the two constants as a pair. subscribeOn and observeOn with the
        // io scheduler move the formatting and QR generation off the main thread.
        val disposable = Single.just(EXAMPLE_RECOVERY_KEY to EXAMPLE_RECOVERY_KEY_URL)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.io())
            // QR code size follows the image view's layout width
            .map {
                val qrCode = layout.findViewById<ImageView>(R.id.qrCode)
                // Reads the declared layout width from the layout params, not a measured size.
                val qrCodeSize = qrCode.layoutParams.width
                val qrCodeBackgroundColor = ContextCompat.getColor(layout.context, R.color.registration_background_solid)
                StringUtils.formatAsRecoveryKey(it.first) to
                        StringUtils.generateQRCode(it.second, qrCodeSize, backgroundColor = qrCodeBackgroundColor)
            }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                {
                    // Each half of the pair feeds one part of the UI: first the formatted key
                    // text, then the QR bitmap.
                    layout.findViewById<ProgressBar>(R.id.recoveryKeyProgress).setVisible(false)
                    layout.findViewById<TextView>(R.id.recoveryKeyText).text = it.first
                    layout.findViewById<TextView>(R.id.recoveryKeyText).visibility = View.VISIBLE

                    layout.findViewById<ProgressBar>(R.id.qrCodeProgress).setVisible(false)
                    layout.findViewById<ImageView>(R.id.qrCode).setImageBitmap(it.second)
                    layout.findViewById<ImageView>(R.id.qrCode).visibility = View.VISIBLE
                },
                {
                    // On failure, only the log entry is written, so both spinners stay visible.
                    Timber.e(it)
                }
            )

        // Disposing on detach stops pending work from updating a layout that is no longer in a
        // window. Nothing is needed on attach.
        layout.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener
        {
            override fun onViewAttachedToWindow(v: View) {}

            override fun onViewDetachedFromWindow(v: View)
            {
                disposable.dispose()
            }
        })

        return layout
    }
}
