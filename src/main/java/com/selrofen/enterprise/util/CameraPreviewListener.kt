package com.selrofen.enterprise.util

import com.commonsware.cwac.camera.CameraView
import com.google.zxing.qrcode.QRCodeReader

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import timber.log.Timber

/**
 * Utility class to listen for QR codes over the Camera Preview
 */
class CameraPreviewListener(
    private val cameraView: CameraView,
    private val callback: Callback
) {

    private val qrCodeReader = QRCodeReader()
    private var bag = CompositeDisposable()

    fun start() {
        // A subscription is already live, so a second start must not attach another preview
        // callback.
        if (bag.size() > 0) {
            return
        }

        // Nothing ends this stream, so it runs until stop disposes it.
        val disposable = Observable.create<CameraView.Preview> { emitter ->
            cameraView.previewCallback = CameraView.PreviewCallback { preview ->
                emitter.onNext(preview)
            }
        }.subscribeOn(Schedulers.computation()) // Enable scheduler to the Computation Thread
            .observeOn(Schedulers.computation()) // then move execution the computation thread to avoid UI blocking
            .debounce(500, TimeUnit.MICROSECONDS) // drop previews followed by another within 500 microseconds
            .map { preview ->
                return@map preview.parseString(qrCodeReader = qrCodeReader)
                    ?.replace("-", "")
                    ?.replace("\n", "") ?: ""
            } // return only the parsed string
            .observeOn(AndroidSchedulers.mainThread()) // move to the UI thread
            .subscribe({
                // An empty string means no QR code was parsed from that frame, so it is not
                // reported.
                if (it.isNotEmpty()) {
                    Timber.i("Successfully parsed QR code")
                    callback.onCameraPreviewData(it)
                }
            }, Timber::e)

        Timber.d("Adding camera preview listener")
        // A disposed CompositeDisposable disposes anything added later, so the new subscription
        // needs a fresh one after stop.
        bag = CompositeDisposable()
        bag.add(disposable)
    }

    fun stop() {
        bag.dispose()
        // Detaches the callback so the camera stops feeding the disposed emitter.
        cameraView.previewCallback = null
    }

    interface Callback {
        fun onCameraPreviewData(parsedData: String)
    }
}
