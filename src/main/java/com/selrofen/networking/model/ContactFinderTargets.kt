/*
 * Wrapper list of contact targets, sent under "targets" in ContactFinderRequest.
 */
package com.selrofen.networking.model

data class ContactFinderTargets(val targets: List<ContactFinderTarget>)
