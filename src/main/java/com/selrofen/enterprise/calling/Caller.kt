/*
 * Holds a snapshot of one participant's display and media state during a call. equals and hashCode
 * use only the ID, the name, the boolean flags and the bandwidth values, so two snapshots are
 * equal whenever those values match.
 */
package com.selrofen.enterprise.calling

import android.graphics.Bitmap

import com.lanbetro.interfaces.SelrofenUserInterface
import com.selrofen.calling.participant.Participant

/**
 * isActiveSpeaker is the only var field, and equals and hashCode both read it, so changing it
 * while the Caller is a key in a hashed collection leaves it in the wrong bucket.
 */
data class Caller(val userID: String, val participant: Participant, val user: SelrofenUserInterface, val primaryName: String,
                  val userImage: Bitmap?, val isAudioMuted: Boolean,val isVideoMuted: Boolean, val hasVideoFrame: Boolean, val isOnHold: Boolean,
                  var isActiveSpeaker: Boolean, val isScreenSharing: Boolean, val uploadBandwidth: Int, val downloadBandwidth: Int,
                  val isCongested: Boolean) {
    // participant, user and userImage are not compared
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }

        if (other !is Caller) {
            return false
        }

        // These checks run in the same field order that hashCode combines them; add any new field
        // to both methods or equal callers may hash differently.
        if (other.userID != userID) {
            return false
        }

        if (other.primaryName != primaryName) {
            return false
        }

        if (other.isAudioMuted != isAudioMuted) {
            return false
        }

        if (other.isVideoMuted != isVideoMuted) {
            return false
        }

        if (other.hasVideoFrame != hasVideoFrame) {
            return false
        }

        if (other.isOnHold != isOnHold) {
            return false
        }

        if (other.isActiveSpeaker != isActiveSpeaker) {
            return false
        }

        if (other.isScreenSharing != isScreenSharing) {
            return false
        }

        if (other.uploadBandwidth != uploadBandwidth) {
            return false
        }

        if (other.downloadBandwidth != downloadBandwidth) {
            return false
        }

        if (other.isCongested != isCongested) {
            return false
        }

        // Reached only when every compared field matches.
        return true
    }

    /**
     * Combines the fields equals compares with the usual multiply-by-31 scheme. Booleans add 1 or
     * 0.
     */
    override fun hashCode(): Int {
        // Int.hashCode returns the value itself, so the bandwidths feed in unchanged. Overflow of
        // the running product simply wraps, which is harmless for hashing.
        var hash = userID.hashCode()
        hash = hash * 31 + primaryName.hashCode()
        hash = hash * 31 + (if (isAudioMuted) 1 else 0)
        hash = hash * 31 + (if (isVideoMuted) 1 else 0)
        hash = hash * 31 + (if (hasVideoFrame) 1 else 0)
        hash = hash * 31 + (if (isOnHold) 1 else 0)
        hash = hash * 31 + (if (isActiveSpeaker) 1 else 0)
        hash = hash * 31 + (if (isScreenSharing) 1 else 0)
        hash = hash * 31 + uploadBandwidth.hashCode()
        hash = hash * 31 + downloadBandwidth.hashCode()
        hash = hash * 31 + (if (isCongested) 1 else 0)
        return hash
    }
}
