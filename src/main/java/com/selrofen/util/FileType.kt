package com.selrofen.util

/**
 * Kind of a file the app captures itself (camera, microphone), with the extension its temporary
 * file gets.
 */
enum class FileType(val extension: String) {
    IMAGE(".jpg"),
    VIDEO(".mp4"),
    AUDIO(".wav")
}
