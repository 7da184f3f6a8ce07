/*
 * Drives an AudioSource from a dedicated thread and hands each buffer it reads to
 * Callback.onAudioFrame, paced to about one buffer per 20 ms. start() starts the source with this
 * object as its error callback and then launches a new reader thread. That thread runs while the
 * source reports started and while it is still the current audioThread. Source init errors are
 * forwarded to the callback unchanged, and switching sources is unsupported.
 */
package com.selrofen.calling.media.audio

import android.os.SystemClock
import com.selrofen.calling.TAG
import com.selrofen.calling.VERBOSE_LOGGING
import com.selrofen.calling.suppress
import com.selrofen.calling.media.MediaStreamer
import timber.log.Timber

class AudioStreamer(val source: AudioSource, private val audioFormat: AudioFormat, private val callback: Callback)
    : MediaStreamer, AudioSource.Callback {

    /**
     * Volatile so that a running reader sees when start() replaces it and leaves its loop.
     */
    @Volatile
    private var audioThread: Thread? = null

    init {
        Timber.i("Initializing $TAG with ${source.TAG} and format ${audioFormat.name}")
    }

    override fun isPlaying() = source.isStarted()

    override fun switchSources() {
        Timber.i("Unable to switch audio sources")
    }

    override fun canSwitchSources() = false

    /**
     * Stops, resets and, if it was running, starts again, which spawns a fresh reader thread; the
     * old one exits once the source has stopped or audioThread has changed.
     */
    fun resetSource() {
        Timber.i("$TAG Resetting audio source")
        val isStarted = isPlaying()
        stop()
        source.reset()

        if (isStarted) {
            start()
        }
    }

    override fun start() {
        if (isPlaying()) {
            Timber.e("$TAG already started")
        } else {
            Timber.i("Starting $TAG")
            source.start(this)
            initAudioThread()
            audioThread?.start()
        }
    }

    /**
     * Only stops the source; the reader thread leaves its loop at its next isStarted check.
     */
    override fun stop() {
        if (!source.isStarted()) {
            Timber.e("$TAG already stopped")
        } else {
            Timber.i("Stopping $TAG")
            suppress { source.stop() }
        }
    }

    override fun release() {
        Timber.i("Releasing $TAG")
        suppress { source.release() }
    }

    override fun onAudioSourceInitError(ex: Exception) {
        callback.onAudioSourceInitError(ex)
    }

    private fun initAudioThread() {
        audioThread = Thread {
            Timber.i("$TAG Starting audio stream thread $this")
            var timingLag: Long = 0
            var hasRead = false
            var bytesRead: Long = 0
            val audioBufferSize = source.bufferSize()

            val audioBuffer = ByteArray(audioBufferSize)
            // Comparing with audioThread ends this thread once a newer one has been launched.
            while (source.isStarted() && audioThread === Thread.currentThread()) {
                // A finite source is stopped and released from this thread once the bytes read
                // reach length(); an infinite one is read until it is stopped.
                if (!source.isInfinite() && bytesRead >= source.length()) {
                    Timber.i("$TAG Reached end of audio source")
                    stop()
                    release()
                    break
                } else {
                    val readStartTime = SystemClock.elapsedRealtime()

                    val read = source.read(audioBuffer, 0, audioBufferSize)
                    bytesRead += read.toLong()

                    if (read > 0) {
                        // The same array is passed every time and overwritten by the next read, so
                        // the receiver must use or copy it before returning.
                        callback.onAudioFrame(audioBuffer)

                        // The elapsed time covers both the read and the callback.
                        val readTime = SystemClock.elapsedRealtime() - readStartTime
                        val expectedFrameTime = 20 // 20ms per frame
                        var waitTime = expectedFrameTime - readTime

                        // timingLag accumulates: a slow frame makes it negative, and later fast
                        // frames pay it back before any sleep. For example, after the first
                        // on-time frame, frames taking 30 ms and then 5 ms give -10 and then +15,
                        // so the thread sleeps only 5 ms.
                        if (waitTime < 0) {
                            // Lag from slow reads before the first on-time frame is ignored, so
                            // startup delay is not made up.
                            if (hasRead) { // only calculate timing lag once we have read some audio
                                timingLag += waitTime
                                if (VERBOSE_LOGGING) Timber.d("$TAG Audio input behind real time by ${timingLag}ms")
                            }
                        } else {
                            hasRead = true
                            timingLag += waitTime

                            if (timingLag > 0) { // put the thread to sleep if we are ahead
                                // The lag is reset after sleeping, so surplus time never carries
                                // forward.
                                Thread.sleep(timingLag)
                                timingLag = 0
                            }
                        }
                    }
                }
            }
            Timber.i("$TAG Finished audio playback thread $this")
        }
    }

    interface Callback {
        fun onAudioFrame(frame: ByteArray)
        fun onAudioSourceInitError(ex: java.lang.Exception)
    }
}
