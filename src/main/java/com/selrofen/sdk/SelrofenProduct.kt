package com.selrofen.sdk

/**
 * The product and its version number.
 */
data class SelrofenProduct(val type: ProductType, val version: Long)
