package com.lanbetro.selrofen

/**
 * The Array property means the generated equals and hashCode compare generatedKeys by reference,
 * not by contents.
 */
data class SelrofenKeygenReceipt(
	/**
	 * Contains all of the new keys that were generated. The public and private
	 * keys of each [SelrofenKeyPair] have been encrypted locally and are ready to
	 * be stored in a database.
	 */
	val generatedKeys: Array<SelrofenKeyPair>,
	/**
	 * Contains the new generated keys that were encrypted using the session key
	 * and ready to be sent to the backend. This is a base64 encoded representation.
	 */
	val serverJson: String,
	/**
	 * The last apid used for the generated batch set of keys.
	 */
	val lastApid: Long,
	/**
	 * Indicates if the first generated key was flagged as the fallback key during
	 * generation.
	 */
	val includesFallback: Boolean
)
