/*
 * Models a stored key pair with a numeric identifier, an expiration value that marks the pair
 * expired once it is positive, a fallback flag and optional encrypted key bytes. Equality and
 * hashing use only identifier.
 */
package com.lanbetro.selrofen

data class SelrofenKeyPair(
  var identifier: Long = -1,
  var expiration: Long = 0,
  var fallback: Boolean = false,
  var publicKeyEncrypted: ByteArray? = null,
  var privateKeyEncrypted: ByteArray? = null
  ) {

  /**
   * Takes fallback first and always starts the pair unexpired, with expiration 0.
   */
  constructor(
    fallback: Boolean,
    identifier: Long,
    privateKeyEncrypted: ByteArray?,
    publicKeyEncrypted: ByteArray?
  ) : this(identifier, 0, fallback, publicKeyEncrypted, privateKeyEncrypted)

  // A key counts as expired once an expiration time has been set on it
  val isExpired: Boolean
    get() = expiration > 0

  /**
   * Leaves both key byte arrays out of the text.
   */
  override fun toString(): String = "SelrofenKeyPair(identifier=$identifier, expiration=$expiration, fallback=$fallback)"

  override fun equals(other: Any?): Boolean {
    return if (other !is SelrofenKeyPair) false else identifier == other.identifier
  }

  override fun hashCode(): Int=identifier.hashCode()
}
