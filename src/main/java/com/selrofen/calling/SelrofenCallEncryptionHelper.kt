package com.selrofen.calling

import com.quavaria.spin.api.popcorn.PopcornEncryptionHelper
import timber.log.Timber
import java.util.Collections

/**
 * Tells which of the call's media streams are encrypted with the call key: the calling library
 * reports every stream we publish or subscribe to, by kind, and each is kept here with the key.
 */
class SelrofenCallEncryptionHelper(private val callKey: ByteArray) : PopcornEncryptionHelper {

    private val selfAudioStreams = Collections.synchronizedSet(LinkedHashSet<String>())
    private val selfVideoStreams = Collections.synchronizedSet(LinkedHashSet<String>())
    private val userAudioStreams = Collections.synchronizedSet(LinkedHashSet<String>())
    private val userVideoStreams = Collections.synchronizedSet(LinkedHashSet<String>())

    override fun onSelfVideoPublished(streamId: String) {
        Timber.d("Encrypting self video stream $streamId")
        selfVideoStreams.add(streamId)
    }

    override fun onSelfAudioPublished(streamId: String) {
        Timber.d("Encrypting self audio stream $streamId")
        selfAudioStreams.add(streamId)
    }

    override fun onUserVideoSubscribed(streamId: String) {
        Timber.d("Decrypting user video stream $streamId")
        userVideoStreams.add(streamId)
    }

    override fun onUserAudioSubscribed(streamId: String) {
        Timber.d("Decrypting user audio stream $streamId")
        userAudioStreams.add(streamId)
    }
}
