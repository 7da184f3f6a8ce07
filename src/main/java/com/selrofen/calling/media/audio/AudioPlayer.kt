/*
 * Plays raw mono 16-bit PCM at 48000 Hz to the voice-call stream through an AudioTrack that is
 * created on first use. Callers start() it, feed frames with push(), pause it with stop() and free
 * it with release(). A failed AudioTrack start is logged, reported, passed to Callback and latched
 * in sawError, so later start() calls are refused.
 */
package com.selrofen.calling.media.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.calling.TAG
import com.selrofen.calling.VERBOSE_LOGGING
import com.selrofen.calling.suppress
import com.selrofen.calling.media.MediaController
import timber.log.Timber

class AudioPlayer(private val callback: Callback) : MediaController {

    private var audioTrack: AudioTrack? = null
    /**
     * Once true it is never cleared in this class, so the player cannot be started again.
     */
    private var sawError = false

    init {
        Timber.i("Initializing $TAG")
    }

    /**
     * True only when the track exists, is initialized and is in the playing state; a paused or
     * never-built track gives false.
     */
    override fun isPlaying() =
        audioTrack?.state == AudioTrack.STATE_INITIALIZED && audioTrack?.playState == AudioTrack.PLAYSTATE_PLAYING

    /**
     * Writes one frame to the track while it plays; otherwise the frame is dropped.
     */
    fun push(buffer: ByteArray) {
        if (!isPlaying()) {
            try {
                if (VERBOSE_LOGGING) Timber.e("$TAG Dropping audio frame because player is stopped")
                // Sleeping 10 ms on each dropped frame keeps a caller's loop from spinning while
                // the player is stopped; an interrupt is re-asserted on the thread instead of
                // being lost.
                Thread.sleep(10)
            } catch(ex: Exception) { if (ex is InterruptedException) Thread.currentThread().interrupt() }
            return
        }
        audioTrack?.write(buffer, 0, buffer.size)
    }

    override fun start() {
        if (sawError) {
            Timber.e("$TAG Unable to start audio player because it previously threw an error")
            return
        }

        if (isPlaying()) {
            Timber.e("$TAG is already started")
        } else {
            Timber.i("Starting $TAG")
            try {
                // The track is built on the first start and reused afterwards, so a start after
                // stop resumes the same track.
                if (audioTrack == null) {
                    audioTrack = AudioTrack(
                        AudioManager.STREAM_VOICE_CALL,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        AUDIO_BUFFER_SIZE,
                        AudioTrack.MODE_STREAM
                    )
                }

                audioTrack?.setVolume(AudioTrack.getMaxVolume())
                audioTrack?.play()
            } catch (ex: Exception) {
                Timber.e("$TAG Unable to initialize AudioTrack")
                Timber.e(ex)
                SelrofenBugReporter.report(IllegalStateException("Unable to start AudioTrack", ex))
                callback.onAudioPlayerInitError(ex)
                // Set last, after the error has been logged, reported and passed to the callback.
                sawError = true
            }
        }
    }

    override fun stop() {
        Timber.i("Stopping $TAG")
        // Pauses instead of stopping, so buffered data is kept and isPlaying() becomes false.
        audioTrack?.pause()
    }

    override fun release() {
        Timber.i("Releasing $TAG")
        // Flushes queued data before stopping, then frees the native track.
        suppress { audioTrack?.flush() }
        suppress { audioTrack?.stop() }
        suppress { audioTrack?.release() }
    }

    /**
     * Receives the exception when AudioTrack creation or play fails in start(), on the thread that
     * called start().
     */
    interface Callback {
        fun onAudioPlayerInitError(ex: Exception)
    }

    companion object {
        private const val SAMPLE_RATE = 48000
        private const val CHANNEL_COUNT = 1
        private const val AUDIO_BUFFER_SIZE = 5760
    }
}
