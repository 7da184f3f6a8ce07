package com.selrofen.calling

import com.quavaria.spin.api.popcorn.PopcornEncryptionHelper
import timber.log.Timber
import java.util.Collections

/**
 * Tells the call crypto which media streams of a call exist: the streams this device publishes
 * and the ones it subscribes to are all under the call's key.
 */
class SelrofenCallEncryptionHelper(private val callKey: ByteArray) : PopcornEncryptionHelper {

    /** Stream ids by kind, as the transport reported them. */
    val publishedStreams: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    val subscribedStreams: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

    override fun onSelfVideoPublished(streamId: String) {
        Timber.d("Video stream published: $streamId")
        publishedStreams.add(streamId)
    }

    override fun onSelfAudioPublished(streamId: String) {
        Timber.d("Audio stream published: $streamId")
        publishedStreams.add(streamId)
    }

    override fun onUserVideoSubscribed(streamId: String) {
        Timber.d("Video stream subscribed: $streamId")
        subscribedStreams.add(streamId)
    }

    override fun onUserAudioSubscribed(streamId: String) {
        Timber.d("Audio stream subscribed: $streamId")
        subscribedStreams.add(streamId)
    }
}
