// Stand-in for the maker's switchboard client library (com.selrofen.switchboard): a working
// replacement over the app's own ConnectionProvider (OkHttp WebSocket), members the app calls only.
package com.selrofen.switchboard

import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.subjects.BehaviorSubject
import io.reactivex.rxjava3.subjects.PublishSubject

/**
 * Delegate that hands the switchboard's events on as Rx streams. Connection events replay the
 * current state to each new subscriber (starting with DISCONNECTED); message events do not replay.
 */
class RxSwitchboardDelegate : SwitchboardDelegate {

    private val connectionSubject =
        BehaviorSubject.createDefault(SwitchboardEvent.Connection(ConnectionStatus.DISCONNECTED)).toSerialized()
    private val messageSubject = PublishSubject.create<SwitchboardEvent.Message>().toSerialized()

    override fun onConnectionEvent(event: SwitchboardEvent.Connection) {
        connectionSubject.onNext(event)
    }

    override fun onMessageEvent(event: SwitchboardEvent.Message) {
        messageSubject.onNext(event)
    }

    fun connectionEvents(): Observable<SwitchboardEvent.Connection> = connectionSubject.hide()

    fun messageEvents(): Observable<SwitchboardEvent.Message> = messageSubject.hide()

    /**
     * The connection state alone, repeated values dropped.
     */
    fun status(): Observable<ConnectionStatus> =
        connectionSubject.map { it.connectionStatus }.distinctUntilChanged()
}
