// Stand-in for the app's backend server (part of the local server replacement, see SelrofenServer):
// how the server opens and seals the ciphered request bodies.
package com.selrofen.server

import java.util.Base64

/**
 * The request ciphering as the server sees it. Requests carry a json id and a ciphered body
 * (json_id/json_secure form fields); NetworkCipher on the app side decides per endpoint which of
 * the two contexts is used:
 *  - registration: before an account exists. The json id identifies the ciphering (e.g. the
 *    client's ephemeral key); the answer is sealed for the same context.
 *  - session: after login. The json id is the device's appID; body and answer are sealed with the
 *    session key agreed at login.
 * Bodies of at most two bytes are plain API codes in both directions and never ciphered.
 */
interface ServerCipher {

    /** An opened registration request and the context its answer is sealed with. */
    class Opened(val json: String, val context: Any?)

    /** An opened login request: its JSON and the session key the device will use from now on. */
    class Login(val json: String, val sessionKey: ByteArray)

    fun openRegistration(jsonID: String, jsonSecure: String): Opened?

    fun sealRegistration(context: Any?, json: String): ByteArray

    fun openSession(sessionKey: ByteArray, jsonSecure: String): String?

    fun sealSession(sessionKey: ByteArray, data: ByteArray): ByteArray

    /** Opens a binary frame sealed with the session key (switchboard packets). */
    fun openSessionBytes(sessionKey: ByteArray, data: ByteArray): ByteArray?

    /**
     * Opens a doLogin.php body sent by the device with this appID. The login body names the
     * session key the device chose (field "skey", Base64) so the server can answer under it.
     */
    fun openLogin(appID: String, body: String): Login?

    /**
     * No ciphering: bodies are the plain JSON (Base64 of it is accepted too). For runs against an
     * app whose NetworkCipher passes data through.
     */
    object Plain : ServerCipher {
        private fun text(body: String): String {
            val trimmed = body.trim()
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) return trimmed
            return try {
                String(Base64.getDecoder().decode(trimmed), Charsets.UTF_8)
            } catch (e: IllegalArgumentException) {
                trimmed
            }
        }

        override fun openRegistration(jsonID: String, jsonSecure: String) = Opened(text(jsonSecure), null)

        override fun sealRegistration(context: Any?, json: String) = json.toByteArray(Charsets.UTF_8)

        override fun openSession(sessionKey: ByteArray, jsonSecure: String) = text(jsonSecure)

        override fun sealSession(sessionKey: ByteArray, data: ByteArray) = data

        override fun openSessionBytes(sessionKey: ByteArray, data: ByteArray): ByteArray? = data

        override fun openLogin(appID: String, body: String): Login? {
            val json = text(body)
            val key = try {
                com.google.gson.JsonParser.parseString(json).asJsonObject.get("skey")?.asString
            } catch (e: Exception) {
                null
            }
            val sessionKey = key?.let { Base64.getDecoder().decode(it) } ?: ByteArray(0)
            return Login(json, sessionKey)
        }
    }
}
