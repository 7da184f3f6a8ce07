package com.selrofen.sdk

/**
 * One encrypted registration request: the id sent beside it ([jsonID]), the plain JSON, the
 * encrypted JSON as sent ([encrypted]) and the key that opens the server's answer to it.
 */
class RegistrationCipherData(
    val jsonID: String,
    val json: String,
    val encrypted: String,
    val decryptionKey: ByteArray
)
