package com.selrofen.networking.ssl

/**
 * One revoked certificate: its serial number (hex) and its issuer's name attributes. Equal entries
 * have equal hash codes, which is how SelrofenTrustManager matches a certificate against the list.
 */
data class CRLEntry(
    val serial: String,
    val commonName: String,
    val orgName: String,
    val orgUnitName: String,
    val countryName: String,
    val state: String,
    val locality: String,
    val email: String
)
