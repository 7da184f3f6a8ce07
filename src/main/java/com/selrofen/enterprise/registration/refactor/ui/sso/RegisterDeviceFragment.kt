/*
 * Shows a QR code of a key received over the registration connection so another device can scan
 * it, then switches to a syncing view once syncing starts. The host activity owns the connection
 * through RegistrationHelper: onStart begins listening and onStop stops it. The callbacks fill
 * deviceSyncKey and switch the layouts. The QR code is drawn only once both the key and the
 * measured width of qrCodeLayout2 are known, and whichever arrives second starts the drawing.
 * While the code is shown the screen stays on and at full brightness, and onStop undoes both.
 */
package com.selrofen.enterprise.registration.refactor.ui.sso

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.customviews.CenteredTitleToolbar
import com.selrofen.enterprise.util.disposeBy
import com.selrofen.enterprise.util.generateQRCode

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import org.jetbrains.anko.setBackgroundColorResource

import timber.log.Timber

class RegisterDeviceFragment: BaseFragment() {

    /**
     * Implemented by the host activity. onConnect gets the key to encode, while onSyncing and
     * onFinished change which layout is shown.
     */
    interface RegistrationHelper{
        fun onUseRecoveryKeyClicked()
        fun beginListeningForNewDeviceData(onConnect: (String)->Unit,
                                           onSyncing: () -> Unit,
                                           onFinished: () -> Unit)
        fun stopListeningForNewDeviceData()
    }

    /**
     * Set only in onAttach when the context implements RegistrationHelper. Otherwise it stays
     * null, and startListening, stopListening and the recovery-key click do nothing.
     */
    private var callback: RegistrationHelper? = null

    /**
     * Null until handleSocketConnected runs. The layout listener skips drawing while it is null or
     * empty.
     */
    private var deviceSyncKey: String? = null
    /**
     * Width of qrCodeLayout2 in pixels, used as the bitmap size. It is 0 until the first layout
     * with a nonzero width, and handleSocketConnected waits while it is 0.
     */
    private var qrCodeSize = 0

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.fragment_sso_register_new_device_new, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Setup the toolbar
        val toolbar = requireView().findViewById<CenteredTitleToolbar>(R.id.toolbar)
        // The toolbar and its title are made transparent, so only the title TextView set below
        // shows a heading.
        toolbar.setBackgroundColorResource(android.R.color.transparent)
        toolbar.setTitleTextColor(ContextCompat.getColor(toolbar.context, android.R.color.transparent))
        requireView().findViewById<View>(R.id.toolbarDivider)?.visibility = View.INVISIBLE

        val actionBar = setActivityToolbar(requireView().findViewById(R.id.toolbar))

        actionBar?.apply {
            title = ""
            setHomeButtonEnabled(false)
            setDisplayShowHomeEnabled(false)
            setDisplayHomeAsUpEnabled(false)
        }

        requireView().findViewById<TextView>(R.id.title).text =
                getString(R.string.registration_title_check_app, getString(R.string.app_name))
        requireView().findViewById<TextView>(R.id.title).invalidate()

        requireView().findViewById<Button>(R.id.reconnectButton).setOnClickListener {
            showAlertDialog(
                    getString(R.string.dialog_title_resend_notification),
                    getString(R.string.dialog_message_check_other_devices, getString(R.string.app_name)),
                    false,
                    getString(R.string.button_resend),
                    DialogInterface.OnClickListener { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                        // Stops the current listen before starting a new one, so the host gets a
                        // fresh beginListeningForNewDeviceData call with new callbacks.
                        stopListening()
                        startListening()
                    },
                    getString(R.string.dialog_button_cancel),
                    DialogInterface.OnClickListener { dialog: DialogInterface, _: Int ->
                        dialog.dismiss()
                    })
        }

        // Waits for the first layout pass that gives qrCodeLayout2 a nonzero width, because the QR
        // bitmap size depends on it.
        requireView().findViewById<ConstraintLayout>(R.id.qrCodeLayout2).addOnLayoutChangeListener(object: View.OnLayoutChangeListener{
            override fun onLayoutChange(v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                // ConstraintLayouts width is initially 0
                if(requireView().findViewById<ConstraintLayout>(R.id.qrCodeLayout2).width>0) {
                    this@RegisterDeviceFragment.qrCodeSize =
                            requireView().findViewById<ConstraintLayout>(R.id.qrCodeLayout2).width
                    // If the key came before the width, draw now. Otherwise handleSocketConnected
                    // draws it when the key arrives.
                    if(!deviceSyncKey.isNullOrEmpty()) {
                        generateQRCode()
                    }
                    // The listener removes itself, so the size is taken once and later layout
                    // changes do not redraw or resize the code.
                    requireView().findViewById<ConstraintLayout>(R.id.qrCodeLayout2).removeOnLayoutChangeListener(this)
                }
            }
        })

    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A host that does not implement RegistrationHelper leaves callback null and gets no
        // listening.
        if (context is RegistrationHelper) {
            this.callback = context
        }
    }

    override fun onStart() {
        super.onStart()
        // Resetting to the QR layout on every start means a screen left in the syncing view comes
        // back showing the QR layout.
        showQRCodeLayout()
        startListening()

        // Keep the screen on while the QR code is displayed
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onStop() {
        super.onStop()
        stopListening()
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Returns the window brightness to the system setting; the next QR code raises it again.
        activity?.window?.let { window ->
            window.attributes = window.attributes.apply {
                screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
            }
        }
    }

    /**
     * The error is shown as a toast, and then the screen is left through the activity's back
     * handling.
     */
    override fun showError(errorMessage: String) {
        showToast(errorMessage)
        activity?.onBackPressed()
    }

    override fun onBackPressed(): Boolean {
        return true
    }

    fun startListening() {
        callback?.beginListeningForNewDeviceData(
                ::handleSocketConnected, ::handleSyncingStarted, ::handleSyncingFinished)
    }

    fun stopListening() {
        callback?.stopListeningForNewDeviceData()
    }

    /**
     * Keeps the key for the QR code, and draws it only if the width is already known. Otherwise
     * the layout listener draws it later.
     */
    private fun handleSocketConnected(localKey: String) {
        Timber.d("Connected to registration socket")
        deviceSyncKey = localKey

        if (qrCodeSize>0) {
            generateQRCode()
        }
    }

    private fun handleSyncingStarted() {
        showSyncInProgressLayout()
    }

    /**
     * When syncing ends, the abort button that showSyncInProgressLayout set up is hidden.
     */
    private fun handleSyncingFinished() {
        requireView().findViewById<TextView>(R.id.scanCodeButton).visibility = View.GONE
    }

    /**
     * delay is in seconds. The first attempt uses 0 and the retry below uses 2.
     */
    private fun generateQRCode(delay: Long = 0L) {
        // Set the screen s brightness to highest for the QR code scanning
        brightenScreen()

        // Takes the key's value at call time. The bitmap is built off the main thread and set on
        // the main thread. A null key makes map return null, which RxJava 3 reports as an error,
        // so the error branch runs.
        Single.just(deviceSyncKey)
            .subscribeOn(Schedulers.io())
                .delay(delay, TimeUnit.SECONDS)
                .map { qrCodeString ->
                    val color = ContextCompat.getColor(requireContext(), R.color.registration_background_solid)

                    qrCodeString?.generateQRCode(qrCodeSize, backgroundColor = color)
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ qrCode ->
                    if(requireView().findViewById<ImageView>(R.id.qrCodeImage)!=null) {
                        requireView().findViewById<ImageView>(R.id.qrCodeImage).setImageBitmap(qrCode)
                        requireView().findViewById<ImageView>(R.id.qrCodeImage).visibility = View.VISIBLE
                        requireView().findViewById<ProgressBar>(R.id.qrCodeProgress).visibility = View.GONE
                        requireView().findViewById<ImageView>(R.id.qrCodeImage).invalidate()
                    }
                    else
                        // Image view not available yet, try again after a short delay
                        generateQRCode(2)
                }, { error ->
                    Timber.e(error)
                    // Any failure, including a null key or a failed bitmap, is logged and the
                    // screen is left.
                    activity?.onBackPressed()
                }).disposeBy(activeUIBag)
    }

    /**
     * Sets only this window's brightness to the maximum, 1f. onStop puts it back with
     * BRIGHTNESS_OVERRIDE_NONE.
     */
    private fun brightenScreen() {
        val window = activity?.window

        val layoutParams = window?.attributes
        layoutParams?.screenBrightness = 1f
        window?.attributes = layoutParams
    }

    /**
     * scanCodeButton does two jobs. Here it asks the host to use the recovery key, while the
     * syncing layout turns it into an abort button. Each switch replaces its text and its click
     * listener.
     */
    private fun showQRCodeLayout() {
        requireView().findViewById<ConstraintLayout>(R.id.syncingLayout).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.qrCodeLayout).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.title).text = getString(R.string.registration_title_check_app, getString(R.string.app_name))
        requireView().findViewById<TextView>(R.id.subtitle).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.reconnectButton).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.scanCodeButton).text = getString(R.string.registration_button_i_dont_have_another_device)
        requireView().findViewById<TextView>(R.id.scanCodeButton).setOnClickListener {
            callback?.onUseRecoveryKeyClicked()
        }
    }

    /**
     * Hides the QR layout, subtitle and reconnect button, and turns scanCodeButton into an abort
     * that goes back.
     */
    private fun showSyncInProgressLayout() {
        requireView().findViewById<ConstraintLayout>(R.id.qrCodeLayout).visibility = View.GONE
        requireView().findViewById<ConstraintLayout>(R.id.syncingLayout).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.title).text = getString(R.string.registration_title_messages_syncing)
        requireView().findViewById<TextView>(R.id.subtitle).visibility = View.GONE
        requireView().findViewById<Button>(R.id.reconnectButton).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.scanCodeButton).text = getString(R.string.button_abort_sync)
        requireView().findViewById<TextView>(R.id.scanCodeButton).setOnClickListener {
            activity?.onBackPressed()
        }
    }

    companion object {
        /**
         * Builds the fragment with no arguments. Its data comes from the host through
         * RegistrationHelper after the fragment is attached.
         */
        fun create(): RegisterDeviceFragment {
            return RegisterDeviceFragment()
        }
    }

}
