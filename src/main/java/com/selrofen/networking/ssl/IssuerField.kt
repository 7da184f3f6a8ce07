package com.selrofen.networking.ssl

/**
 * Attributes of a certificate issuer's distinguished name, by the tag they carry in the name
 * ("CN=...", "O=...").
 */
enum class IssuerField(val tag: String) {
    COMMON_NAME("CN"),
    ORG_NAME("O"),
    ORG_UNIT_NAME("OU"),
    COUNTRY_NAME("C"),
    STATE("ST"),
    LOCALITY("L"),
    EMAIL("EMAILADDRESS")
}
