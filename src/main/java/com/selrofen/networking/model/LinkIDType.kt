package com.selrofen.networking.model

/**
 * Kind of external ID a contact finder link hash belongs to; value is what goes on the wire.
 */
enum class LinkIDType(val value: Int) {
    EMAIL(1),
    PHONE(2)
}
