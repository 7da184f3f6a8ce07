package com.selrofen.enterprise.util

import com.selrofen.enterprise.App

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.ObservableEmitter
import io.reactivex.rxjava3.schedulers.Schedulers

import org.greenrobot.eventbus.Subscribe

/**
 * Emits the first event-bus event of eventClass that passes the filter, then completes and stops
 * listening.
 */
class EventObservable<T>(private val eventClass: Class<T>) {
    private lateinit var observableEmitter: ObservableEmitter<T>
    private lateinit var filter: (T) -> Boolean

    fun execute(onSubscribe: () -> Unit, filter: (T) -> Boolean = {true}): Observable<T> {
        return Observable.create<T> {
            observableEmitter = it
            this.filter = filter
            // Subscribing before onSubscribe runs lets an event posted by onSubscribe itself be
            // caught.
            App.subscribe(this)
            it.setCancellable { App.unsubscribe(this) }
            onSubscribe()
        }.subscribeOn(Schedulers.io())
    }

    @Subscribe
    internal fun handleEvent(event: Any) {
        // The bus finds subscribers by parameter type, so this Any one gets every event; only
        // those of eventClass go on.
        if (!eventClass.isInstance(event)) return
        val result = eventClass.cast(event)
        if(filter(result)) {
            App.unsubscribe(this)
            observableEmitter.onNext(result)
            observableEmitter.onComplete()
        }
    }
}
