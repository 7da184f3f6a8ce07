package com.selrofen.util

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.subjects.PublishSubject
import io.reactivex.rxjava3.schedulers.Schedulers

import java.util.concurrent.TimeUnit

import timber.log.Timber

/**
 * Application clock in seconds. The clock is seeded with a time, from which it
 * advances once per second on its own timer and publishes each tick.
 */
class SelrofenAppClock {
    private var timer: Disposable? = null

    /**
     * A PublishSubject does not replay, so new subscribers wait for the next tick.
     */
    private val clock: PublishSubject<Long> = PublishSubject.create()

    @Volatile
    var currentTime: Long = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis())
        @JvmName("currentTimeSeconds") get
        private set

    /** [currentTime], for the callers that read it in getter form. */
    fun getCurrentTime(): Long = currentTime

    init {
        Timber.d("Initializing SelrofenAppClock")
        initClock(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()))
    }

    fun seed(time: Long) {
        Timber.d("Seeding clock with new time: $time")
        initClock(time)
    }

    fun subscribe(): Observable<Long> {
        return clock
    }

    @Synchronized
    fun stop() {
        timer?.dispose()
        // The time reads 0 until the next seed. Subscribers stay attached but receive nothing.
        currentTime = 0L
    }

    @Synchronized
    private fun initClock(seedTime: Long) {
        // Make sure to stop the previously started timer
        stop()

        currentTime = seedTime

        // Ticks run on their own thread. The first comes one second after seeding with index 0:
        // seed 1000 publishes 1001 at +1s and 1002 at +2s.
        var ticker: Disposable? = null
        ticker = Observable.interval(1, TimeUnit.SECONDS, Schedulers.newThread())
            .subscribe {
                synchronized(this) {
                    if (ticker?.isDisposed == false) {
                        currentTime = seedTime + it + 1
                        clock.onNext(currentTime)
                    }
                }
            }
        timer = ticker
    }
}
