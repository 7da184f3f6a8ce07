/*
 * Extends the media lifecycle with switching between sources and a check on whether switching is
 * possible.
 */
package com.selrofen.calling.media

interface MediaStreamer : MediaController {

    fun switchSources()

    fun canSwitchSources(): Boolean
}
