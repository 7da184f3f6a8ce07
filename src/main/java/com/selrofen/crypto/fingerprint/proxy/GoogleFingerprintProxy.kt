/*
 * Runs fingerprint authentication through the AndroidX fingerprint compat API and passes each
 * outcome to a FingerprintListener. The companion checks whether the device supports it.
 * initialize builds the key manager, the compat manager and the cipher-backed crypto object, and
 * startListening then starts one session guarded by a cancellation signal. The framework calls the
 * authentication overrides on this object, and they map platform codes to FingerprintHelp and
 * FingerprintError values. Help or a failed match schedules a delayed onReady, while an error or
 * stopListening drops any pending one.
 */
package com.selrofen.crypto.fingerprint.proxy

import android.Manifest
import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import androidx.core.hardware.fingerprint.FingerprintManagerCompat
import androidx.core.os.CancellationSignal
import com.selrofen.crypto.fingerprint.FingerprintError
import com.selrofen.crypto.fingerprint.FingerprintHelp
import com.selrofen.crypto.fingerprint.FingerprintListener
import com.selrofen.crypto.fingerprint.KeyManager
import com.selrofen.crypto.fingerprint.delay
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import timber.log.Timber

internal class GoogleFingerprintProxy(private val context: Context) :
    FingerprintManagerCompat.AuthenticationCallback(), FingerprintProxy {

    companion object : FingerprintProxy.Support {
        /**
         * NewApi is suppressed because the SDK check in the first branch runs before
         * checkSelfPermission, which needs API 23.
         */
        @SuppressLint("NewApi")
        override fun isSupported(context: Context): Boolean = when {
            Build.VERSION.SDK_INT < Build.VERSION_CODES.M -> false
            context.checkSelfPermission(Manifest.permission.USE_FINGERPRINT)
                    != PackageManager.PERMISSION_GRANTED -> {
                Timber.d("Fingerprint permission is missing")
                false
            }
            else -> try {
                (context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager)?.let {
                    // Support needs a secure lock screen, fingerprint hardware and at least one
                    // enrolled finger. A missing keyguard service gives false.
                    it.isKeyguardSecure &&
                        FingerprintManagerCompat.from(context).run { isHardwareDetected && hasEnrolledFingerprints() }
                } ?: false
            } catch (ex: Exception) {
                // Any exception from the service lookups is logged and treated as unsupported.
                Timber.e("Unable to detect Google fingerprint support: %s", ex.message)
                false
            }
        }
    }

    /**
     * These lateinit fields are set only by initialize, and reading one before it is set throws,
     * so startListening needs a successful initialize first.
     */
    private lateinit var keyManager: KeyManager
    private lateinit var fingerprintManager: FingerprintManagerCompat
    private lateinit var cryptoObject: FingerprintManagerCompat.CryptoObject
    /**
     * Held weakly, so a listener that is otherwise unreachable can be collected, and its callbacks
     * are then dropped.
     */
    private var fingerprintListener: WeakReference<FingerprintListener>? = null
    private var cancellationSignal: CancellationSignal? = null
    /**
     * The delayed onReady that reset scheduled; reset disposes the previous one first, so at most
     * one is pending.
     */
    private var restartDisposable: Disposable? = null

    override fun initialize(): Boolean {
        Timber.d("Initializing Google fingerprint auth module")
        // If the key manager or the cipher cannot be created, this returns false instead of
        // throwing, and the fields after the failure stay unset.
        return try {
            keyManager = KeyManager()
            fingerprintManager = FingerprintManagerCompat.from(context)
            cryptoObject = FingerprintManagerCompat.CryptoObject(keyManager.createCipher())
            true
        } catch (ex: Exception) {
            Timber.e(ex)
            false
        }
    }

    override fun startListening(listener: FingerprintListener) {
        Timber.d("Starting Google fingerprint auth")
        fingerprintListener = WeakReference(listener)
        cancellationSignal = CancellationSignal()
        fingerprintManager.authenticate(cryptoObject, 0, cancellationSignal, this, null)
        // onReady is sent as soon as authenticate returns, without waiting for any callback.
        fingerprintListener?.get()?.onReady()
    }

    override fun stopListening() {
        Timber.d("Stopping Google fingerprint auth")
        // The listener is dropped before the signal is cancelled, so a callback raised by the
        // cancellation has no listener to notify.
        fingerprintListener?.clear()
        fingerprintListener = null
        cancellationSignal?.cancel()
        cancellationSignal = null
        // Disposing the pending restart keeps a delayed onReady from firing after stop.
        restartDisposable?.dispose()
        restartDisposable = null
    }

    override fun onAuthenticationSucceeded(result: FingerprintManagerCompat.AuthenticationResult?) {
        Timber.i("Google fingerprint auth succeeded")
        fingerprintListener?.get()?.onSuccess()
    }

    override fun onAuthenticationHelp(helpMsgId: Int, helpString: CharSequence?) {
        Timber.i("Google fingerprint auth help %d: %s", helpMsgId, helpString)
        // Only the too-fast and insufficient-image codes get their own hints; every other help
        // code maps to UNKNOWN.
        when (helpMsgId) {
            FingerprintManager.FINGERPRINT_ACQUIRED_TOO_FAST ->
                fingerprintListener?.get()?.onHelp(FingerprintHelp.TOO_FAST, helpString)
            FingerprintManager.FINGERPRINT_ACQUIRED_INSUFFICIENT ->
                fingerprintListener?.get()?.onHelp(FingerprintHelp.DIRTY_LENS, helpString)
            else -> fingerprintListener?.get()?.onHelp(FingerprintHelp.UNKNOWN, helpString)
        }
        reset()
    }

    override fun onAuthenticationFailed() {
        Timber.i("Google fingerprint auth failed")
        fingerprintListener?.get()?.onFailure()
        // A failed match schedules the same delayed onReady that help does.
        reset()
    }

    override fun onAuthenticationError(errMsgId: Int, errString: CharSequence?) {
        Timber.i("Google fingerprint auth error %d: %s", errMsgId, errString)
        // Drops any pending onReady so the listener does not hear ready after an error or
        // cancellation.
        restartDisposable?.dispose()
        restartDisposable = null
        // Lockout becomes TOO_MANY_ATTEMPTS, cancel becomes onCancelled, and any other code, such
        // as a hardware error, becomes UNKNOWN.
        when (errMsgId) {
            FingerprintManager.FINGERPRINT_ERROR_LOCKOUT ->
                fingerprintListener?.get()?.onError(FingerprintError.TOO_MANY_ATTEMPTS, errString)
            FingerprintManager.FINGERPRINT_ERROR_CANCELED ->
                fingerprintListener?.get()?.onCancelled()
            else -> fingerprintListener?.get()?.onError(FingerprintError.UNKNOWN, errString)
        }
    }

    private fun reset() {
        // Disposing first means two quick help or failure events give a single onReady, timed from
        // the later event.
        restartDisposable?.dispose()
        restartDisposable = delay(500L) {
            Timber.d("Resetting Google fingerprint auth")
            fingerprintListener?.get()?.onReady()
        }
    }
}
