/*
 * Holds an immutable snapshot of one call: a required status plus flags, ids, timing, participants
 * and audio mode, each defaulted so a state can be built from a status alone.
 */
package com.selrofen.calling.connection

import com.selrofen.calling.media.audio.AudioMode
import com.selrofen.calling.participant.Participant
import com.selrofen.calling.participant.SelfPopcornParticipant

import java.util.concurrent.ConcurrentHashMap

/**
 * copy() reuses the same participants map, so changes to it show in every snapshot that shares it.
 */
public data class CallState(
    val status: CallStatus,
    val audioOnlyMode: Boolean = false,
    val startedCall: Boolean = false,
    val isHost: Boolean = false,
    val initiator: String = "",
    val eventID: String = "",
    val userID: String = "",
    val host: String = "",
    val hostV6: String = "",
    val participants: ConcurrentHashMap<String, Participant> = ConcurrentHashMap(),
    val startTime: Long = 0L,
    val duration: Long = 0L,
    val audioMode: AudioMode = AudioMode.NORMAL,
) {
    /**
     * Null when participants has no entry for userID or that entry is not a
     * SelfPopcornParticipant.
     */
    val selfParticipant: SelfPopcornParticipant?
        get() = participants[userID] as? SelfPopcornParticipant
}
