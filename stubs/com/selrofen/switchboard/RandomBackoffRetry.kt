// Stand-in for the maker's switchboard client library (com.selrofen.switchboard): a working
// replacement over the app's own ConnectionProvider (OkHttp WebSocket), members the app calls only.
package com.selrofen.switchboard

import kotlin.random.Random

/**
 * Exponential backoff with random jitter: attempt n waits a random time between half and all of
 * min(2^n, maxDelaySeconds) seconds. It never gives up.
 */
class RandomBackoffRetry(private val maxDelaySeconds: Int) : RetryProvider {

    override fun nextDelay(attempt: Int): Long {
        val capSeconds = minOf(1L shl minOf(attempt, 30), maxDelaySeconds.toLong().coerceAtLeast(1))
        val capMillis = capSeconds * 1000
        return capMillis / 2 + Random.nextLong(capMillis / 2 + 1)
    }
}
