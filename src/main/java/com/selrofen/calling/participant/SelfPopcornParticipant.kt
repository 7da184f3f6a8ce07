package com.selrofen.calling.participant

import com.selrofen.calling.media.audio.AudioPlayer
import com.selrofen.calling.media.audio.AudioStreamer
import com.selrofen.calling.media.video.IVideoPlayer
import com.selrofen.calling.media.video.VideoStreamer
import com.selrofen.calling.suppress

/**
 * Ourselves in the call: plays the received call audio, streams our microphone and camera, and
 * shows our own camera in the video streamer's player.
 */
class SelfPopcornParticipant internal constructor(
    userID: String,
    encryptedUsername: ByteArray,
    val audioPlayer: AudioPlayer,
    val audioStreamer: AudioStreamer,
    internal val videoStreamer: VideoStreamer
) : Participant(userID, encryptedUsername) {

    override val videoPlayer: IVideoPlayer
        get() = videoStreamer.videoPlayer

    /**
     * Set when we asked to mute or unmute and the library's echo of it is still to come, so that
     * echo is not taken for a new change.
     */
    var waitingForAudioMuteAction = false
    var waitingForVideoMuteAction = false

    override fun release() {
        suppress { audioPlayer.release() }
        suppress { audioStreamer.release() }
        suppress { videoStreamer.release() }
    }
}
