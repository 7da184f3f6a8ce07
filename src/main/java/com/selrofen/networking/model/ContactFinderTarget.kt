/*
 * One contact to look up: an identifier with its linked ID hashes.
 */
package com.selrofen.networking.model

data class ContactFinderTarget(val identifier: String, val links: List<ContactFinderTargetLink>)
