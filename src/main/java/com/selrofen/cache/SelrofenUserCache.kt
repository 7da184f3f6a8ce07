/*
 * Maps string keys to users through weak references, so an entry never keeps its user alive and
 * get() returns null once that user is collected. A repeating Rx timer started in init launches
 * coroutine passes that drop collected entries. All map access, including those passes, is
 * synchronized on the instance, and clear() also cancels a running pass.
 */
package com.selrofen.cache

import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.bugreporter.SelrofenBugReporter

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers

import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import timber.log.Timber

class SelrofenUserCache constructor(private val evictionTaskConfig: EvictionTaskConfig) : Cache<String, SelrofenUserInterface> {

    // Finals
    private val evictionCoroutineContext = CoroutineScope(evictionTaskConfig.coroutineContext)
    private val evictionTimer: Disposable

    // Mutables
    private var cache = HashMap<String, WeakReference<SelrofenUserInterface>>()
    private var evictionJob: Job? = null

    init {
        // With the default config this emits 0, 1, 2 and so on every 60 seconds on the computation
        // scheduler, the first after 60 seconds; the tick count is not used for eviction.
        val observable = Observable.interval(
            evictionTaskConfig.threshold,
            evictionTaskConfig.timeUnit,
            evictionTaskConfig.rxScheduler
        )

        // Timer errors are passed to the bug reporter rather than thrown.
        evictionTimer = observable.subscribe(
            { launchEvictionTask(it) },
            { SelrofenBugReporter.report(it) }
        )
    }

    @Synchronized
    override fun getSize(): Int {
        return cache.size
    }

    @Synchronized
    override fun get(key: String): SelrofenUserInterface? {
        val reference = cache[key]
        return reference?.get()
    }

    @Synchronized
    override fun set(key: String, value: SelrofenUserInterface): SelrofenUserInterface? {
        val wui = cache[key]?.get()
        // Also true when the key was absent or its user was collected, since wui is then null,
        // which set() returns.
        if (wui != value) {
            Timber.d("Unexpectedly replacing value with new value")
        }
        cache[key] = WeakReference(value)
        return wui
    }

    @Synchronized
    override fun remove(key: String): SelrofenUserInterface? {
        val reference = cache.remove(key)
        return reference?.get()
    }

    @Synchronized
    override fun clear() {
        cache.clear()
        cache = HashMap()

        evictionJob?.cancel(CancellationException("Cache Reset"))
    }

    private fun launchEvictionTask(count: Long) {
        // Only start a new eviction pass when none is running
        if (evictionJob?.isCompleted != false) {
            // A null job gives null != false, so the first tick launches; a finished job gives
            // true and launches; a running job gives false and the tick is skipped.
            evictionJob = evictionCoroutineContext.launch {
                evictStaleReferences()
            }
        }
    }

    @Synchronized
    private fun evictStaleReferences() {
        val iterator = cache.entries.iterator()

        while (iterator.hasNext()) {
            val entry = iterator.next()
            // A null referent means the user was collected; removing through the iterator avoids
            // ConcurrentModificationException.
            if (entry.value.get() == null) {
                Timber.d("Evicting ${entry.key}")
                iterator.remove()
            }
        }
    }

    /**
     * Configuration object detailing how a eviction task should function.
     */
    class EvictionTaskConfig(
        val threshold: Long = 60L,
        val timeUnit: TimeUnit = TimeUnit.SECONDS,
        val coroutineContext: CoroutineContext = Dispatchers.IO,
        val rxScheduler: Scheduler = Schedulers.computation()
    )
}
