/*
 * Derives the deployment flavour and release variant from the application ID, once any ".debug"
 * has been removed. A prefix match picks the flavour and a suffix match picks alpha or beta.
 * Production means neither suffix. The property forms call the same functions under separate JVM
 * names.
 */
package com.selrofen.enterprise.util

import com.selrofen.enterprise.BuildConfig

object BuildUtils {

    private const val BUILD_ONPREM = "com.selrofen.onprem"
    private const val BUILD_AWS = "com.selrofen.aws"
    private const val BUILD_GOV = "com.selrofen.gov"
    private const val VARIANT_ALPHA = "alpha"
    private const val VARIANT_BETA = "beta"

    /**
     * Removing ".debug" lets debug builds pass the same checks, e.g. an ID ending "alpha.debug"
     * becomes one ending "alpha".
     */
    @JvmStatic
    fun getApplicationID() = BuildConfig.APPLICATION_ID.replace(".debug", "")

    @JvmStatic
    fun isOnPremBuild() = getApplicationID().startsWith(BUILD_ONPREM)

    /**
     * The build for the hosted (AWS) service.
     */
    @JvmStatic
    fun isAWSBuild() = getApplicationID().startsWith(BUILD_AWS)

    /**
     * The build for government networks.
     */
    @JvmStatic
    fun isGovBuild() = getApplicationID().startsWith(BUILD_GOV)

    @JvmStatic
    fun isAlphaVariant() = getApplicationID().endsWith(VARIANT_ALPHA)

    @JvmStatic
    fun isBetaVariant() = getApplicationID().endsWith(VARIANT_BETA)

    @JvmStatic
    fun isProductionVariant() = !isAlphaVariant() && !isBetaVariant()

    /*
     * The variant checks in property form, `BuildUtils.isAlphaVariant`, as some callers read them.
     */
    val isAlphaVariant: Boolean
        /**
         * The JvmName stops this getter from clashing with the isAlphaVariant() function, which
         * has the same JVM signature.
         */
        @JvmName("isAlphaVariantValue") get() = isAlphaVariant()

    val isBetaVariant: Boolean
        @JvmName("isBetaVariantValue") get() = isBetaVariant()

    val isProductionVariant: Boolean
        @JvmName("isProductionVariantValue") get() = isProductionVariant()

    @JvmStatic
    fun getBuildFlavorText(): String {
        // Production is tested first, so any ID without an alpha or beta suffix gets an empty
        // label.
        return when {
            isProductionVariant() -> ""
            isBetaVariant() -> "Beta"
            isAlphaVariant() -> "Alpha"
            else -> ""
        }
    }

    /**
     * These three return fixed values, so this build always reports itself as enterprise.
     */
    @JvmStatic
    fun isProBuild() = false

    @JvmStatic
    fun isMessengerBuild() = false

    @JvmStatic
    fun isEnterpriseBuild() = true
}
