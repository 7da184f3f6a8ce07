package com.selrofen.enterprise.util.helpers

import timber.log.Timber
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Wraps recorded raw PCM audio (16-bit, mono, little endian) in a WAV header.
 */
class AudioWavHelper {

    companion object {
        private const val CHANNELS = 1
        private const val BITS_PER_SAMPLE = 16
    }

    /**
     * Writes [rawData] as a WAV file at [sampleRate] into [wavFile] and returns that file. On a
     * write error the listener hears onAudioError and the file is returned as it is. With no file
     * (the memo was discarded meanwhile) it writes nothing and returns null, reporting no error.
     */
    fun rawToWave(sampleRate: Int, rawData: ByteArrayOutputStream, wavFile: File?, listener: AudioPlayer.AudioPlayerListener?): File? {
        if (wavFile == null) {
            return null
        }
        val pcm = rawData.toByteArray()
        try {
            DataOutputStream(FileOutputStream(wavFile)).use { output ->
                val byteRate = sampleRate * CHANNELS * BITS_PER_SAMPLE / 8
                writeString(output, "RIFF")
                writeInt(output, 36 + pcm.size)
                writeString(output, "WAVE")
                writeString(output, "fmt ")
                writeInt(output, 16) // size of the fmt chunk
                writeShort(output, 1) // PCM
                writeShort(output, CHANNELS)
                writeInt(output, sampleRate)
                writeInt(output, byteRate)
                writeShort(output, CHANNELS * BITS_PER_SAMPLE / 8) // block align
                writeShort(output, BITS_PER_SAMPLE)
                writeString(output, "data")
                writeInt(output, pcm.size)
                output.write(pcm)
            }
        } catch (e: IOException) {
            Timber.e(e, "Unable to write voice memo")
            listener?.onAudioError()
        }
        return wavFile
    }

    private fun writeInt(output: DataOutputStream, value: Int) {
        output.write(value shr 0)
        output.write(value shr 8)
        output.write(value shr 16)
        output.write(value shr 24)
    }

    private fun writeShort(output: DataOutputStream, value: Int) {
        output.write(value shr 0)
        output.write(value shr 8)
    }

    private fun writeString(output: DataOutputStream, value: String) {
        output.writeBytes(value)
    }
}
