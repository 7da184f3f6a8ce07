package com.selrofen.enterprise.util

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * This [Observable] extension can be thought of like a scan + map.
 * This allows you to keep track of the last emitted value as well as
 * the "current" value in order to execute a function against both
 * values to produce a new data point to pass along down stream.
 *
 * @param initialValue The value paired with the first emitted event of
 *                     the source.
 * @param func2 A function to call with each pair of consecutive items.
 *              T param 1 will always be the previously emitted event or
 *              the [initialValue]. T param 2 will always be the emitted
 *              event of the source Observable.
 * @return A new [Observable] with the operator added.
 */
fun <T, R> Observable<T>.scanMap(initialValue: T, func2: (T, T) -> R): Observable<R> {
    // startWith puts initialValue first and buffer(2, 1) yields overlapping pairs. Source 1, 2, 3
    // with initial 0 gives (0,1), (1,2), (2,3). The trailing single-item buffer [3] is dropped by
    // the size filter, and an empty source emits nothing.
    return this.startWith(Observable.just(initialValue))
            .buffer(2, 1)
            .filter { it.size >= 2 }
            .map { func2(it[0], it[1]) }
}

/**
 * The resulting [Disposable] will be disposed when the [CompositeDisposable]
 * this [Disposable] is added to is disposed.
 *
 * @param disposer The [CompositeDisposable] to add this [Disposable] to. See
 *                 [CompositeDisposable.add].
 * @return This [Disposable].
 */
fun Disposable.disposeBy(disposer: CompositeDisposable): Disposable {
    // Returns the receiver so the call can end a subscribe chain.
    disposer.add(this)
    return this
}
