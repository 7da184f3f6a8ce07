package com.selrofen.session

import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.repository.ConvoRepository
import com.lanbetro.selrofen.SelrofenMessage
import io.reactivex.rxjava3.core.Flowable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import timber.log.Timber

/**
 * This class will monitor that active session and ensure old messages are cleaned up but checking
 * every so often to see if the retention period has passed for older messages and updates the
 * local cache with these changes.
 *
 * @param convoRepository: A reference to the convo repository to fetch convos.
 */
class MessageCleanupService(
    private val convoRepository: ConvoRepository
) {

    /**
     * Non-null only while a poll is running; the isBackground setter uses this to decide whether
     * to restart.
     */
    private var disposable: Disposable? = null

    var isBackground: Boolean = true
        set(value) {
            Timber.i("Updating isBackground to $value")
            field = value
            // Read before stop(), which clears the field, so a service that was never started
            // stays stopped.
            val needsRestart = disposable != null
            stop()
            if (needsRestart) {
                start()
            }
        }

    fun start() {
        Timber.i("Starting Message Cleanup Service. isBackground: $isBackground")

        // Background polls every 15 minutes, foreground every 5 seconds; the first tick comes one
        // full period after subscribing, not at once.
        val interval = if (isBackground) Flowable.interval(15, TimeUnit.MINUTES)
        else Flowable.interval(5, TimeUnit.SECONDS)

        // Drops any earlier subscription so a second start() does not leave two pollers running.
        disposable?.dispose()

        // Ticks that arrive while a cleanup pass is still running are dropped rather than queued.
        // Each map entry holds [total, unread, unread mention] counts per convo.
        val cleanupEvents: Flowable<CleanupResult> = interval.onBackpressureDrop()
            .subscribeOn(Schedulers.computation())
            .observeOn(Schedulers.computation())
            // Process events
            .map { SelrofenMessage.deleteExpiredMessages(null) }
            .flatMapIterable { convoResultMap ->
                convoResultMap.map { entry: Map.Entry<String, Array<Int>> ->
                    CleanupResult(
                        entry.key,
                        entry.value[0],
                        entry.value[1],
                        entry.value[2],
                    )
                }
            }
            // Only keep events that had changes
            .filter { result -> result.deletedCount > 0 }

        // Runs on the computation scheduler. An error ends the stream, and no further cleanup
        // happens until start() is called again.
        disposable = cleanupEvents.subscribe(
            { result: CleanupResult ->
                // Update the convo in the cache
                convoRepository.get(result.vGroupID)?.also { convo ->

                    Timber.i("Processing cleanup result: $result")

                    // As a db message was deleted, locate the new last message for the preview.
                    if (result.deletedCount > 0)
                        convo.refreshLastUserVisibleMessage()

                    // Mention counts are only adjusted when unread messages were removed. With
                    // unreadMessageCount 5 and deletedUnreadCount 2, the count becomes 3.
                    if (result.deletedUnreadCount > 0) {
                        // Update the unread message count with the deleted unread messages
                        convo.unreadMentionMessageCount =
                            convo.unreadMentionMessageCount - result.deletedUnreadMentionCount
                        convo.unreadMessageCount =
                            convo.unreadMessageCount - result.deletedUnreadCount
                    }

                    // Refresh convo in the cache
                    convoRepository.add(convo)
                }
            },
            { error ->
                Timber.e(error)
            }
        )
    }

    /**
     * With nothing running this only logs and leaves disposable null.
     */
    fun stop() {
        Timber.i("Stopping Message Cleanup Service")
        disposable?.dispose()
        // Cleared so a later background change does not restart a stopped service
        disposable = null
    }

    /**
     * Used to track changes to the convos.
     * 0 - Total Removed
     * 1 - Total unread & not muted Removed
     * 2 - Total unread mention & not muted removed
     */
    private data class CleanupResult(
        val vGroupID: String,
        val deletedCount: Int,
        val deletedUnreadCount: Int,
        val deletedUnreadMentionCount: Int,
    )
}
