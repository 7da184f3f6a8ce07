package com.selrofen.calling.participant

import com.selrofen.calling.media.video.IVideoPlayer

/**
 * Another member of the call, whose streams we subscribe to and whose video is played by
 * videoPlayer.
 */
class PopcornParticipant(
    userID: String,
    encryptedUsername: ByteArray,
    override val videoPlayer: IVideoPlayer
) : Participant(userID, encryptedUsername) {

    override fun release() {
        videoPlayer.release()
    }
}
