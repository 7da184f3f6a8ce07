package com.selrofen.enterprise.dashboard

import com.lanbetro.repository.ConvoRepository
import com.selrofen.util.SelrofenAppClock
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber

/**
 * Watches the app clock while the dashboard is shown. When the last visible message of a
 * conversation has expired, the conversation looks up its new last message and is put back into
 * the repository, whose update event refreshes the conversation's row.
 */
class SelrofenConvoClockListener(
        private val appClock: SelrofenAppClock,
        private val convoRepository: ConvoRepository
) {

    private var clockListener: Disposable? = null

    /**
     * The expired last messages already handled, by conversation, so that a message the cleanup
     * hasn't deleted yet doesn't refresh its conversation on every tick.
     */
    private val handledExpirations = HashMap<String, String?>()

    fun start() {
        // A second start does not leave two listeners running.
        clockListener?.dispose()
        clockListener = appClock.subscribe()
                .observeOn(Schedulers.computation())
                .subscribe({
                    checkExpiredLastMessages()
                }, {
                    Timber.e(it)
                })
    }

    fun stop() {
        clockListener?.dispose()
        clockListener = null
    }

    private fun checkExpiredLastMessages() {
        val convos = synchronized(convoRepository) { ArrayList(convoRepository.cache) }
        for (convo in convos) {
            val lastMessage = convo.lastUserVisibleMessage ?: continue
            // An expiration of zero or less means the message doesn't expire.
            if (lastMessage.expirationTime > 0 && lastMessage.timeRemaining <= 0 &&
                    handledExpirations[convo.vGroupID] != lastMessage.srvMsgID) {
                handledExpirations[convo.vGroupID] = lastMessage.srvMsgID
                Timber.d("Last message of ${convo.vGroupID} expired")
                convo.refreshLastUserVisibleMessage()
                convoRepository.add(convo)
            }
        }
    }
}
