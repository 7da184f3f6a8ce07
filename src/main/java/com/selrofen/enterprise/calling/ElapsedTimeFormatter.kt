/*
 * Turns the time since a call state's start into a zero-padded hours:minutes:seconds string.
 */
package com.selrofen.enterprise.calling

import com.selrofen.calling.connection.CallState

import io.reactivex.rxjava3.functions.Function

import java.util.Locale
import java.util.concurrent.TimeUnit

object ElapsedTimeFormatter : Function<CallState, String> {
    /**
     * For example, 3725 s gives 1 h, 62−60 = 2 min and 3725−3720 = 5 s, which prints as
     * "01:02:05". Hours never wrap, and a startTime of 0 counts from the epoch.
     */
    override fun apply(state: CallState) = System.currentTimeMillis().let { TimeUnit.MILLISECONDS.toSeconds(it - state.startTime) }.let {
        String.format(Locale.getDefault(),
                "%02d:%02d:%02d",
                TimeUnit.SECONDS.toHours(it),
                TimeUnit.SECONDS.toMinutes(it) - TimeUnit.HOURS.toMinutes(TimeUnit.SECONDS.toHours(it)),
                TimeUnit.SECONDS.toSeconds(it) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(it)))
    }
}
