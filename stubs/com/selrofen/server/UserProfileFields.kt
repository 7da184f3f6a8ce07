// Stand-in for the app's backend server (part of the local server replacement, see SelrofenServer):
// the user profile documents (BSON, the fields the app's UserProfileBsonData reads and writes).
package com.selrofen.server

import com.github.kohanyirobert.ebson.BsonDocuments
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Reading and writing a profile as the BSON document the app exchanges. */
object UserProfileFields {
    const val FIRST_NAME = "first_name"
    const val MIDDLE_NAME = "middle_name"
    const val LAST_NAME = "last_name"
    const val MODIFIED = "modified"
    const val IMAGE = "profile_image"
    const val IS_BOT = "is_bot"

    /** The fields of a BSON document that fills [data] exactly, or null when it is none. */
    fun read(data: ByteArray): Map<String, Any?>? {
        if (data.size < 5 || data.last() != 0.toByte()) return null
        val buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
        if (buffer.getInt(0) != data.size) return null
        return try {
            HashMap<String, Any?>(BsonDocuments.readFrom(buffer))
        } catch (e: RuntimeException) {
            null
        }
    }

    fun write(fields: Map<String, Any?>): ByteArray {
        val document = BsonDocuments.builder().putAll(fields).build()
        val buffer = ByteBuffer.allocate(BsonDocuments.binarySize(document)).order(ByteOrder.LITTLE_ENDIAN)
        BsonDocuments.writeTo(buffer, document)
        return buffer.array()
    }

    /** First, middle and last name joined as the app shows them; null when the profile has none. */
    fun displayName(fields: Map<String, Any?>): String? {
        val first = fields[FIRST_NAME] as? String
        val last = fields[LAST_NAME] as? String
        if (first.isNullOrEmpty() && last.isNullOrEmpty()) return null
        return listOf(first, fields[MIDDLE_NAME] as? String, last).filterNot { it.isNullOrEmpty() }.joinToString(" ")
    }
}
