package com.selrofen.crypto.fingerprint

import android.os.Handler
import android.os.Looper
import io.reactivex.Completable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/**
 * Runs [action] on the main thread after [millis]; disposing the result cancels it.
 */
internal fun delay(millis: Long, action: () -> Unit): Disposable =
    Completable.timer(millis, TimeUnit.MILLISECONDS)
        .subscribe { Handler(Looper.getMainLooper()).post(action) }
