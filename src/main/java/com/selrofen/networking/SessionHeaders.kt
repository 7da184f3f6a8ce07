package com.selrofen.networking

/**
 * The four session fields every session request carries (uname, appid, devid, ctr). They are read
 * at the moment a request is converted, so they follow the current session.
 */
interface SessionHeaders {
    val userID: String
    val appID: String
    val deviceID: String
    val sessionID: Long
}
