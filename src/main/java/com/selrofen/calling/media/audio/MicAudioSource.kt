/*
 * Captures call audio from the microphone with Android's AudioRecord, using the
 * voice-communication input as mono 16-bit PCM at 48 kHz. Where the device offers them, it
 * attaches echo cancellation, noise suppression and automatic gain control effects to the
 * recorder's session. start stores the callback, builds the recorder and effects if no recorder
 * exists yet, and then begins recording. read returns data only while the recorder is actually
 * recording. reset stops, releases and rebuilds everything, and any setup failure is logged,
 * reported and passed to the callback, leaving no recorder.
 */
package com.selrofen.calling.media.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AudioEffect
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.calling.TAG
import com.selrofen.calling.suppress
import timber.log.Timber

internal class MicAudioSource : AudioSource {

    private var callback: AudioSource.Callback? = null

    private var audioRecord: AudioRecord? = null

    private var echoCanceler: AcousticEchoCanceler? = null

    private var noiseSuppressor: NoiseSuppressor? = null

    private var gainControl: AutomaticGainControl? = null

    init {
        Timber.i("Initializing ${TAG}")
    }

    private fun init() {
        try {
            // Voice communication source, mono 16-bit PCM at a fixed 48 kHz sample rate.
            val minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            // The buffer is never smaller than the platform minimum or than AUDIO_BUFFER_SIZE. For
            // example, a minimum of 3840 bytes gives 5760, and a minimum of 7680 gives 7680.
            val bufferSize = Math.max(AUDIO_BUFFER_SIZE, minBufferSize)
            var audioRecord = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // bufferSizeInFrames times channels times 2 bytes per 16-bit sample converts the
                // recorder's frame count to bytes. For example, 4096 frames gives 8192 bytes,
                // which exceeds 5760 and causes the recorder to be rebuilt.
                val sessionBufferSize = audioRecord.bufferSizeInFrames * CHANNEL_COUNT * 2
                if (bufferSize < sessionBufferSize) {
                    // The recorder reports a larger buffer, so recreate it with that size
                    audioRecord.release()
                    audioRecord = AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, sessionBufferSize)
                }
            }
            // The field is set only after the final recorder is chosen, so it never points at the
            // instance released above.
            this.audioRecord = audioRecord

            // Attach and enable the available audio effects to the recording session
            if (AcousticEchoCanceler.isAvailable()) {
                Timber.i("${TAG} AcousticEchoCanceler is available")
                // Each effect is bound to this recorder's session ID, so it processes only this
                // capture. Failing to create or enable an effect is only logged, and recording
                // still proceeds without it.
                echoCanceler = AcousticEchoCanceler.create(audioRecord.audioSessionId)
                if (echoCanceler != null) {
                    if (!echoCanceler!!.enabled) {
                        val result = echoCanceler?.setEnabled(true)
                        if (result == AudioEffect.SUCCESS) {
                            Timber.i("${TAG} Successfully enabled AcousticEchoCanceler")
                        } else {
                            Timber.e("${TAG} Unable to enable AcousticEchoCanceler: $result")
                        }
                    } else {
                        Timber.i("${TAG} AcousticEchoCanceler is already enabled")
                    }
                } else {
                    Timber.e("${TAG} Unable to create AcousticEchoCanceler")
                }
            } else {
                Timber.w("${TAG} AcousticEchoCanceler is not available")
            }
            if (NoiseSuppressor.isAvailable()) {
                Timber.i("${TAG} NoiseSuppressor is available")
                noiseSuppressor = NoiseSuppressor.create(audioRecord.audioSessionId)
                if (noiseSuppressor != null) {
                    if (!noiseSuppressor!!.enabled) {
                        val result = noiseSuppressor?.setEnabled(true)
                        if (result == AudioEffect.SUCCESS) {
                            Timber.i("${TAG} Successfully enabled NoiseSuppressor")
                        } else {
                            Timber.e("${TAG} Unable to enable NoiseSuppressor: $result")
                        }
                    } else {
                        Timber.i("${TAG} NoiseSuppressor is already enabled")
                    }
                } else {
                    Timber.e("${TAG} Unable to create NoiseSuppressor")
                }
            } else {
                Timber.w("${TAG} NoiseSuppressor is not available")
            }
            if (AutomaticGainControl.isAvailable()) {
                Timber.i("${TAG} AutomaticGainControl is available")
                gainControl = AutomaticGainControl.create(audioRecord.audioSessionId)
                if (gainControl != null) {
                    if (!gainControl!!.enabled) {
                        val result = gainControl?.setEnabled(true)
                        if (result == AudioEffect.SUCCESS) {
                            Timber.i("${TAG} Successfully enabled AutomaticGainControl")
                        } else {
                            Timber.e("${TAG} Unable to enable AutomaticGainControl: $result")
                        }
                    } else {
                        Timber.i("${TAG} AutomaticGainControl is already enabled")
                    }
                } else {
                    Timber.e("${TAG} Unable to create AutomaticGainControl")
                }
            } else {
                Timber.w("${TAG} AutomaticGainControl is not available")
            }
        } catch (e: Exception) {
            // Any exception from building the recorder or its effects ends up here. Effects
            // created before the failure stay assigned.
            Timber.e("${TAG} Unable to initialize audio source")
            Timber.e(e)
            SelrofenBugReporter.report(e)
            callback?.onAudioSourceInitError(e)
            // Clearing the recorder makes isStarted false and read return 0, and the next start
            // call tries init again.
            audioRecord = null
        }
    }

    override fun hasEchoCancellation(): Boolean {
        // Echo cancellation counts only when AudioSource.isAECBlacklisted is false and an echo
        // canceler was created and reports itself enabled.
        return !AudioSource.isAECBlacklisted() && echoCanceler != null && echoCanceler!!.enabled
    }

    /**
     * This returns the fixed 5760-byte constant, not the size the recorder was actually built
     * with.
     */
    override fun bufferSize() = AUDIO_BUFFER_SIZE

    /**
     * A live microphone has no end, so the reported length is 0.
     */
    override fun isInfinite() = true

    override fun length() = 0L

    override fun isStarted() = audioRecord != null && audioRecord?.recordingState == AudioRecord.RECORDSTATE_RECORDING

    override fun start(callback: AudioSource.Callback) {
        Timber.i("Starting ${TAG}")
        this.callback = callback
        if (audioRecord == null) {
            init()
        }
        // If init failed, audioRecord is null and the safe call skips startRecording.
        suppress { audioRecord?.startRecording() }
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (!isStarted()) {
            return 0
        }
        // AudioRecord.read returns the number of bytes read or a negative error code.
        return audioRecord!!.read(buffer, offset, length)
    }

    override fun stop() {
        Timber.i("Stopping ${TAG}")
        suppress { audioRecord?.stop() }
    }

    /**
     * The order matters: recording stops before the recorder and effects are freed, and init then
     * builds fresh instances.
     */
    override fun reset() {
        stop()
        release()
        init()
    }

    override fun release() {
        Timber.i("Releasing ${TAG}")
        // Each release runs in its own suppress block, separately for the recorder and each
        // effect.
        suppress { audioRecord?.release() }
        suppress { echoCanceler?.release() }
        suppress { noiseSuppressor?.release() }
        suppress { gainControl?.release() }
    }

    companion object {
        private const val SAMPLE_RATE = 48_000
        // 60ms of 16-bit mono audio at 48 kHz
        private const val AUDIO_BUFFER_SIZE = 5760
        /**
         * This must match CHANNEL_IN_MONO because it enters the byte-size calculation in init.
         */
        private const val CHANNEL_COUNT = 1
    }
}
