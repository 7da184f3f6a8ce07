/*
 * Plays a short sound from an app asset on a dedicated background thread. The constructor starts a
 * HandlerThread and prepares a MediaPlayer synchronously. run() posts playback to that thread, and
 * release() stops the player, frees it and quits the thread. If the asset cannot be opened or
 * prepared, the error is logged and the player stays null, so later run() calls do nothing.
 */
package com.selrofen.calling.media.audio

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import com.selrofen.calling.TAG
import com.selrofen.calling.suppress
import timber.log.Timber

class AudioNotifier(context: Context, audioAssetPath: String) {

    private var mediaPlayer: MediaPlayer? = null
    private var handler: Handler? = null
    private var handlerThread: HandlerThread? = null

    init {
        Timber.i("Initializing AudioNotifier")
        // The thread is named from TAG and the asset path, and it must be started before its
        // looper can back the Handler.
        handlerThread = HandlerThread("$TAG/$audioAssetPath").also { thread -> thread.start() }
        handler = Handler(handlerThread!!.looper)

        try {
            context.assets.openFd(audioAssetPath).use { audioFileDescriptor ->
                mediaPlayer = MediaPlayer().apply {
                    try {
                        setDataSource(
                            audioFileDescriptor.fileDescriptor,
                            audioFileDescriptor.startOffset,
                            audioFileDescriptor.length
                        )
                        prepare()
                    } catch (ex: Exception) {
                        // Frees the half-built player before rethrowing; the outer catch then logs
                        // the error, and mediaPlayer is never assigned.
                        this.release()
                        throw ex
                    }
                    // Plays at one tenth of full volume on both channels.
                    setVolume(.1f, .1f)
                }
            }
        } catch (ex: Exception) {
            Timber.e(ex)
        }
    }

    fun run() {
        // Returns at once; playback starts on the handler thread.
        handler?.post { notifyInternal() }
    }

    /**
     * Stops the player, then frees it, then quits the thread with quitSafely, which still runs
     * messages already due.
     */
    fun release() {
        suppress { mediaPlayer?.stop() }
        suppress { mediaPlayer?.release() }
        suppress { handlerThread?.quitSafely() }
    }

    private fun notifyInternal() {
        // A sound already in progress is left to finish rather than restarted, so overlapping
        // run() calls give a single playback.
        mediaPlayer?.let { player ->
            if (player.isPlaying) {
                Timber.w("Already playing notification sound")
            } else {
                suppress { player.start() }
            }
        }
    }
}
