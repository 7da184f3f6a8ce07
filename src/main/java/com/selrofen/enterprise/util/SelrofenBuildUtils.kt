package com.selrofen.enterprise.util

/**
 * Build facts a screen asks about. [BuildUtils.isProductionVariant] is the implementation (a method
 * reference: BuildUtils's members are static for Java callers, and a static member can't override).
 */
interface SelrofenBuildUtils {
    fun isProductionVariant(): Boolean
}
