/*
 * Bundles a user's identity and key bytes; toUser turns this into a User.
 */
package com.selrofen.registration.model

import com.selrofen.networking.model.User
import com.selrofen.utils.Base64Utils

data class UserData(
    val productCode: Int,
    val username: String,
    val usernameHash: String,
    val publicSigningKey: ByteArray,
    val privateSigningKey: ByteArray,
    val recoveryKey: ByteArray,
    val recoveryData: ByteArray,
    val rootKeys: ByteArray
) {
    /**
     * Only the public signing key and the recovery data are Base64-encoded into the User; the
     * private key, recovery key and root keys are left out.
     */
    fun toUser(): User {
        return User(
            productCode,
            username,
            usernameHash,
            Base64Utils.toBase64String(publicSigningKey),
            Base64Utils.toBase64String(recoveryData)
        )
    }
}
