package com.selrofen.enterprise.util.helpers

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit

/**
 * Plays one voice memo. Only one memo plays at a time: [getInstance] stops the player it handed
 * out before. Listener callbacks may arrive on any thread.
 */
class AudioPlayer private constructor(
    private val context: Context?,
    private val uri: Uri,
    private val listener: AudioPlayerListener
) {

    interface AudioPlayerListener {
        /** Playback started; [maxDuration] is the memo length in milliseconds. */
        fun onAudioStarted(maxDuration: Int)

        /** Playback reached the end or was stopped. */
        fun onAudioStopped()

        /** The current position in milliseconds, reported while playing. */
        fun onAudioProgress(progress: Int)

        /** The memo could not be played. */
        fun onAudioError()
    }

    companion object {
        private const val PROGRESS_INTERVAL_MS = 100L

        private var current: AudioPlayer? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context?, uri: Uri, listener: AudioPlayerListener): AudioPlayer {
            // A memo still playing elsewhere is stopped and its listener told, so its UI resets.
            current?.let {
                if (it.isPlaying || it.isPaused) {
                    it.release()
                    it.listener.onAudioStopped()
                }
            }
            return AudioPlayer(context, uri, listener).also { current = it }
        }
    }

    private var mediaPlayer: MediaPlayer? = null
    private var progressDisposable: Disposable? = null

    var isPlaying: Boolean = false
        private set

    var isPaused: Boolean = false
        private set

    /**
     * Starts the memo from the beginning.
     */
    fun play() {
        release()
        val ctx = context
        if (ctx == null) {
            listener.onAudioError()
            return
        }
        try {
            val player = MediaPlayer()
            mediaPlayer = player
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            player.setDataSource(ctx, uri)
            player.setOnCompletionListener {
                Timber.d("Voice memo finished")
                listener.onAudioStopped()
                release()
            }
            player.setOnErrorListener { _, what, extra ->
                Timber.e("Voice memo playback error: $what, $extra")
                release()
                listener.onAudioError()
                true
            }
            player.prepare()
            mediaPlayer = player
            player.start()
            isPlaying = true
            isPaused = false
            listener.onAudioStarted(player.duration)
            startProgressUpdates()
        } catch (e: Exception) {
            Timber.e(e, "Unable to play voice memo")
            release()
            listener.onAudioError()
        }
    }

    fun pause() {
        val player = mediaPlayer ?: return
        if (isPlaying) {
            player.pause()
            isPlaying = false
            isPaused = true
            stopProgressUpdates()
        }
    }

    fun resume() {
        val player = mediaPlayer ?: return
        if (isPaused) {
            player.start()
            isPlaying = true
            isPaused = false
            startProgressUpdates()
        }
    }

    /**
     * Stops playback and frees the player. A stopped player can be started again with [play].
     */
    fun stop() {
        release()
    }

    private fun release() {
        stopProgressUpdates()
        mediaPlayer?.let {
            try {
                if (it.isPlaying) {
                    it.stop()
                }
            } catch (e: IllegalStateException) {
                Timber.w(e)
            }
            it.release()
        }
        mediaPlayer = null
        isPlaying = false
        isPaused = false
    }

    private fun startProgressUpdates() {
        stopProgressUpdates()
        progressDisposable = Observable.interval(PROGRESS_INTERVAL_MS, TimeUnit.MILLISECONDS, Schedulers.computation())
            .subscribe({
                val player = mediaPlayer
                if (player != null && isPlaying) {
                    try {
                        listener.onAudioProgress(player.currentPosition)
                    } catch (e: IllegalStateException) {
                        Timber.w(e)
                    }
                }
            }, { Timber.e(it) })
    }

    private fun stopProgressUpdates() {
        progressDisposable?.dispose()
        progressDisposable = null
    }
}
