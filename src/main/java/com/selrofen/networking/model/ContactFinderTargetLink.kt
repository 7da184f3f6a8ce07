/*
 * One ID hash together with the LinkIDType it belongs to.
 */
package com.selrofen.networking.model

data class ContactFinderTargetLink(val idHash: String, val idType: LinkIDType)
