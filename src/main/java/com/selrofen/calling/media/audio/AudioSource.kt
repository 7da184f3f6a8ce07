/*
 * Contract for a readable audio input that AudioStreamer pulls buffers from, with a callback for
 * initialization errors. The companion holds device model names for which hardware echo
 * cancellation is listed as excluded.
 */
package com.selrofen.calling.media.audio

import android.os.Build

interface AudioSource {
    fun start(callback: Callback)
    fun reset()
    fun isInfinite(): Boolean
    fun isStarted(): Boolean
    fun length(): Long
    fun bufferSize(): Int
    fun read(buffer: ByteArray, offset: Int, length: Int): Int
    fun stop()
    fun release()
    fun hasEchoCancellation(): Boolean

    interface Callback {
        fun onAudioSourceInitError(ex: Exception)
    }

    companion object {
        private val AEC_HW_BLACKLIST = listOf(
            "Pixel",
            "Pixel XL",
            "Moto G5",
            "Moto G (5S) Plus",
            "Moto G4",
            "TA-1053",
            "Mi A1",
            "E5823",
            "Redmi Note 5",
            "FP2",
            "MI 5"
        )
        /**
         * Exact, case-sensitive match of Build.MODEL against the list.
         */
        fun isAECBlacklisted() = AEC_HW_BLACKLIST.contains(Build.MODEL)
    }
}
