package com.selrofen.networking.ssl

/**
 * The revocation list read from the CRL asset; entries that could not be read are null.
 */
data class CRLList(val entries: List<CRLEntry?>)
