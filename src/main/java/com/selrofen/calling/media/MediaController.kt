/*
 * Common lifecycle contract for media components: ask whether playback is running, start it, stop
 * it and release it.
 */
package com.selrofen.calling.media

interface MediaController {
    fun isPlaying(): Boolean
    fun start()
    fun stop()
    fun release()
}
