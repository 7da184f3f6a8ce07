/*
 * Wraps a link so that equality and hash code come only from that link, so wrappers holding equal
 * links compare equal.
 */
package com.selrofen.enterprise.chat.rooms

import com.selrofen.proto.LinkProto.Link

class SavedLinkModel(val link: Link) {
    override fun equals(other: Any?): Boolean {
        if (other == null) {
            return false
        }

        if (other !is SavedLinkModel) {
            return false
        }

        return link == other.link
    }

    override fun hashCode(): Int {
        return link.hashCode()
    }
}
