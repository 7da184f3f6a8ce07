/*
 * Lists why a call can fail or end, and maps three kinds of failure signal onto these values: raw
 * reason strings, API error codes and protocol bye reasons. Any signal without a mapping becomes
 * UNKNOWN_ERROR.
 */
package com.selrofen.calling

import com.quavaria.spin.api.ApiError
import com.quavaria.spin.api.popcorn.protocol.Protocol


/**
 * Why a call could not be started or joined, or why it ended. NO_ERROR when it went as asked.
 */
enum class CallError {
    NO_ERROR,
    UNKNOWN_ERROR,
    UNSUPPORTED,
    NETWORK_ERROR,
    SSO_REAUTH,
    CALL_NOT_ACTIVE,
    SERVER_SHUTTING_DOWN,
    MAX_USERS_JOINED,
    MAX_DEVICES_JOINED,
    JOINED_FROM_OTHER_DEVICE,
    USER_ON_CALL,
    USER_ON_PHONE_CALL,
    USER_ON_VOIP_CALL,
    MISSED_CALL,
    MISSING_EVENTID,
    MISSING_HOST,
    MISSING_NETWORK_CODE,
    MISSING_USERNAME,
    PREVIOUS_CALL_ENDING
}

/**
 * Matching is exact and case-sensitive, so "shutting_down" gives SERVER_SHUTTING_DOWN while
 * "Shutting_Down" gives UNKNOWN_ERROR.
 */
fun String.toCallError(): CallError {
    return when (this) {
        "eventId_mismatch" -> CallError.CALL_NOT_ACTIVE
        "shutting_down" -> CallError.SERVER_SHUTTING_DOWN
        "maximum_users_in_room" -> CallError.MAX_USERS_JOINED
        "maximum_device_per_user" -> CallError.MAX_DEVICES_JOINED
        "bye_new_device_joined" -> CallError.JOINED_FROM_OTHER_DEVICE
        else -> CallError.UNKNOWN_ERROR
    }
}

fun ApiError.Code.toCallError(): CallError {
    return when (this) {
        // A meeting the server cannot find counts as a call that is no longer active.
        ApiError.Code.MEETING_NOT_FOUND -> CallError.CALL_NOT_ACTIVE
        ApiError.Code.MAXIMUM_USERS_IN_ROOM -> CallError.MAX_USERS_JOINED
        ApiError.Code.MAXIMUM_DEVICE_PER_USER -> CallError.MAX_DEVICES_JOINED
        ApiError.Code.SHUTTING_DOWN -> CallError.SERVER_SHUTTING_DOWN
        else -> CallError.UNKNOWN_ERROR
    }
}
/**
 * Only BYE_NEW_DEVICE_JOINED has its own value here, so every other bye reason reports
 * UNKNOWN_ERROR.
 */
fun Protocol.ByeReason.toCallError(): CallError {
    return when (this) {
        Protocol.ByeReason.BYE_NEW_DEVICE_JOINED -> CallError.JOINED_FROM_OTHER_DEVICE
        else -> CallError.UNKNOWN_ERROR
    }
}
