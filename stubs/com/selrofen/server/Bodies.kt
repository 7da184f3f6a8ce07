// Stand-in for the app's backend server (part of the local server replacement, see SelrofenServer):
// reading the request bodies the app posts.
package com.selrofen.server

import java.net.URLDecoder
import okhttp3.mockwebserver.RecordedRequest

/**
 * The fields of one request body: url-encoded form fields, multipart parts (text fields and the
 * "blob" file part) or a JSON body.
 */
class RequestFields(val fields: Map<String, String>, val blob: ByteArray?, val raw: ByteArray) {

    operator fun get(name: String): String? = fields[name]

    companion object {
        fun read(request: RecordedRequest): RequestFields {
            val raw = request.body.readByteArray()
            val contentType = request.getHeader("Content-Type") ?: ""
            return when {
                contentType.startsWith("multipart/") -> multipart(raw, contentType)
                contentType.startsWith("application/x-www-form-urlencoded") -> form(raw)
                else -> RequestFields(emptyMap(), null, raw)
            }
        }

        private fun form(raw: ByteArray): RequestFields {
            val fields = String(raw, Charsets.UTF_8).split("&").filter { it.isNotEmpty() }.associate { pair ->
                val name = pair.substringBefore("=")
                val value = pair.substringAfter("=", "")
                URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
            }
            return RequestFields(fields, null, raw)
        }

        private fun multipart(raw: ByteArray, contentType: String): RequestFields {
            val boundary = contentType.substringAfter("boundary=", "").trim('"')
            val fields = HashMap<String, String>()
            var blob: ByteArray? = null
            if (boundary.isEmpty()) return RequestFields(fields, null, raw)
            val delimiter = "--$boundary".toByteArray(Charsets.ISO_8859_1)
            var start = indexOf(raw, delimiter, 0)
            while (start >= 0) {
                var partStart = start + delimiter.size
                // "--" after the delimiter closes the body
                if (partStart + 1 < raw.size && raw[partStart] == '-'.code.toByte() && raw[partStart + 1] == '-'.code.toByte()) break
                partStart += 2 // CRLF
                val next = indexOf(raw, delimiter, partStart)
                if (next < 0) break
                val part = raw.copyOfRange(partStart, next - 2) // strip CRLF before the delimiter
                val headerEnd = indexOf(part, "\r\n\r\n".toByteArray(Charsets.ISO_8859_1), 0)
                if (headerEnd >= 0) {
                    val headers = String(part, 0, headerEnd, Charsets.UTF_8)
                    val body = part.copyOfRange(headerEnd + 4, part.size)
                    val disposition = headers.lines().firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) } ?: ""
                    val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1) ?: ""
                    if (disposition.contains("filename=") || name == "blob") {
                        blob = body
                    } else {
                        fields[name] = String(body, Charsets.UTF_8)
                    }
                }
                start = next
            }
            return RequestFields(fields, blob, raw)
        }

        private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
            outer@ for (i in from..data.size - pattern.size) {
                for (j in pattern.indices) {
                    if (data[i + j] != pattern[j]) continue@outer
                }
                return i
            }
            return -1
        }
    }
}
