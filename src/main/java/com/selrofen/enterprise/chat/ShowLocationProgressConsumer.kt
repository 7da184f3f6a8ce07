/*
 * Shows the fragment's progress dialog whenever it receives a Disposable, which it otherwise
 * ignores; it pairs with DismissLocationProgressConsumer.
 */
package com.selrofen.enterprise.chat

import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.functions.Consumer

internal class ShowLocationProgressConsumer<T>(private val sendLocation: SendCurrentLocationRunnable) :
    Consumer<Disposable> {
    override fun accept(disposable: Disposable) {
        sendLocation.fragment.showProgressDialog()
    }
}
