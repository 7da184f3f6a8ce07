package com.selrofen.enterprise.calling

/**
 * Clicks on a row of the caller list.
 */
interface CallerClickListener {
    /**
     * mute is the requested new state of the caller's audio.
     */
    fun onCallerMuteClicked(caller: Caller, mute: Boolean)
}
