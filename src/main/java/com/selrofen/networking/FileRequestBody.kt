/*
 * Puts a counting forwarding sink between the wrapped body and OkHttp's sink, so every chunk is
 * counted as it passes through.
 */
package com.selrofen.networking

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink

/**
 * Wraps a request body and reports upload progress (bytes written so far, total length) while
 * OkHttp writes it.
 */
class FileRequestBody(
    private val body: RequestBody,
    private val progressListener: (uploadedBytes: Long, fileSize: Long) -> Unit
) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        val countingSink = object : ForwardingSink(sink as Sink) {
            private var written = 0L

            override fun write(source: Buffer, byteCount: Long) {
                // The count grows only after the underlying sink accepts the chunk, so a write
                // that throws is never reported as progress.
                super.write(source, byteCount)
                written += byteCount
                progressListener(written, total)
            }
        }
        val bufferedSink = Okio.buffer(countingSink)
        body.writeTo(bufferedSink)
        // Without this flush, bytes still held in the buffer would reach neither OkHttp's sink nor
        // the listener.
        bufferedSink.flush()
    }
}
