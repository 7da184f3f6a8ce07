package com.selrofen.enterprise.chat

import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.cancellable
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * This is used to communicate to the emit listener if a new message that was recently scrolled to should be marked as read.  The implementation
 * is built on the concept of a pipeline channel.
 */
class MessageScrollEmitter {

    /**
     * Created on the first startListening and nulled by clear; emit does nothing while it is null.
     */
    internal var emitterChanel: Channel<Int>? = null

    private var consumerJob: Job? = null

    /**
     * -1 means no position is pending, so the next valid position is always accepted.
     */
    internal val lastEmitted: AtomicInteger = AtomicInteger(-1)

    internal var attachedView: MessageListPresenter.MessageListView? = null

    fun emit(newPosition: Int) {

        if (newPosition < 0) {
            Timber.e("Received an invalid position for message scroll emitter: $newPosition")
            return
        }

        val lastEmittedValue = lastEmitted.get()
        // Only a lower position than the pending one passes. For example, with 10 pending, 12 is
        // ignored and 7 replaces it.
        if (lastEmittedValue < 0 || newPosition < lastEmittedValue) {

            Timber.d("Emitting a new position into the pipeline: $newPosition")

            try {

                // Recorded before offering, so the filter above applies even when no channel
                // exists.
                lastEmitted.set(newPosition)

                emitterChanel?.apply {
                    // offer never suspends, so emit does not block the caller. This conflated
                    // channel keeps the newest value until the receiver is ready.
                    offer(newPosition)
                }

            } catch (e: Exception) {
                Timber.e("Failed to emit new position")
                Timber.e(e)
            }

        } else {
            Timber.d("Ignoring emitted value since we a more recent scroll position. New: $newPosition, Recent: $lastEmittedValue")
        }
    }

    fun startListening(view: MessageListPresenter.MessageListView) {

        Timber.d("Starting message scroll emitter")

        attachedView = view

        // A repeated start only swaps the view and keeps the running channel and job.
        if (null != emitterChanel) {
            Timber.d("Using previous defined channel for message scroll emitter")
            return
        }

        val channel = Channel<Int>(Channel.CONFLATED)
        emitterChanel = channel

        consumerJob = GlobalScope.launch(Dispatchers.IO) {
            try {
                channel.run {

                    // The conflated buffer keeps only the newest position, and debounce delivers
                    // it only after 500 ms without a new one. A fast scroll therefore marks just
                    // its final position.
                    consumeAsFlow().cancellable()
                        .buffer(Channel.CONFLATED)
                        .debounce(DEBOUNCE_DURATION_IN_MILLS)
                        .collect { valueEmitted ->
                            Timber.d("Consuming the emitted position from the pipeline: $valueEmitted")

                            // Reset before marking, so the next emit is accepted at any position.
                            lastEmitted.set(-1)
                            attachedView?.findAndMarkMessageRead(valueEmitted)
                        }
                }
            } catch (e: Exception) {
                // Cancellation is expected from stopListening, so it is logged only at debug
                // level.
                if (e !is CancellationException) {
                    Timber.e("Something failed during the consumer flow!")
                    Timber.e(e)
                } else {
                    Timber.d("We received a cancel job exception")
                }
            } finally {
                // Runs after cancellation or failure too, so a later startListening builds a new
                // channel. State is cleared only while this job's channel is still the current one.
                if (emitterChanel === channel) {
                    clear()
                }
            }
        }
    }

    fun stopListening() {

        Timber.d("Stopping message scroll emitter")

        consumerJob?.cancel()

        emitterChanel?.close()

        clear()
    }

    internal fun clear() {
        Timber.d("Clearing out message scroll emitter")
        attachedView = null
        consumerJob = null
        emitterChanel = null
        lastEmitted.set(-1)
    }

    companion object {
        private const val DEBOUNCE_DURATION_IN_MILLS = 500L
    }

}
