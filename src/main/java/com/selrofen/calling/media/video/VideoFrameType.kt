package com.selrofen.calling.media.video

/**
 * Pixel layout of a video frame handed to a player view.
 */
enum class VideoFrameType {
    RGB32,
    NV21,
    YUV420
}
