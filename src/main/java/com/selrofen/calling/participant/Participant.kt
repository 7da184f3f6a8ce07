package com.selrofen.calling.participant

import com.selrofen.calling.media.video.IVideoPlayer
import com.selrofen.calling.media.video.VideoView

/**
 * A member of a call, keyed by userID. Holds the member's stream ids and the state the call
 * reports for them (muted, on hold, active speaker, bandwidth bars); the call updates these fields
 * and publishes a new CallState afterwards.
 */
abstract class Participant(
    val userID: String,
    val encryptedUsername: ByteArray
) {
    /**
     * Plays this member's video.
     */
    abstract val videoPlayer: IVideoPlayer

    /**
     * The view this member's video is shown in.
     */
    val videoView: VideoView
        get() = videoPlayer.videoView

    /**
     * Ids of the published (self) or announced (others) streams, null while there is none.
     */
    var audioStreamID: String? = null
    var videoStreamID: String? = null

    /**
     * Ids the library handed out for our subscriptions to this member's streams.
     */
    var audioSubscriptionID: String? = null
    var videoSubscriptionID: String? = null

    /**
     * Audio and video count as muted until the call learns otherwise.
     */
    var isAudioMuted = true
    var isVideoMuted = true

    /**
     * Set when audio was muted by the call itself (e.g. while on hold), so it is restored later.
     */
    var didAutoMuteAudio = false

    var isOnHold = false
    var isScreensharing = false
    var allowedToPublish = true

    var hasVideoFrame = false
    var isCongested = false

    /**
     * Connection quality bars, 0 to 4.
     */
    var uploadBandwidth = 4
    var downloadBandwidth = 4

    var isActiveSpeaker = false
    var lastActiveSpeakerTime = 0L

    /**
     * Releases the member's players and streamers. The call unsubscribes or unpublishes the streams
     * itself.
     */
    abstract fun release()
}
