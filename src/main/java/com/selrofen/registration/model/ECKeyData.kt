/*
 * Holds one EC key pair with its id and signature; toECKey keeps the id, Base64-encodes the public
 * key and signature, and leaves the private key out.
 */
package com.selrofen.registration.model

import com.selrofen.networking.model.ECKey
import com.selrofen.utils.Base64Utils

data class ECKeyData(
    val id: Long,
    val publicKey: ByteArray,
    val privateKey: ByteArray,
    val signature: ByteArray
) {
    fun toECKey(): ECKey = ECKey(
        identifier = id,
        publicKey = Base64Utils.toBase64String(publicKey),
        signature = Base64Utils.toBase64String(signature)
    )
}
