package com.selrofen.enterprise.util

/**
 * Build facts a screen asks about. [BuildUtils] is the implementation.
 */
interface SelrofenBuildUtils {
    fun isProductionVariant(): Boolean
}
