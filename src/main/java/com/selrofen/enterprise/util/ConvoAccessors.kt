package com.selrofen.enterprise.util

import com.lanbetro.interfaces.SelrofenConvoInterface

/*
 * Accessor-function forms of the convo limit properties in SelrofenConvoExtensions.kt, for callers
 * that use them as getX().
 */

fun SelrofenConvoInterface.getMinAllowedExpiration(): Long = minAllowedExpiration

fun SelrofenConvoInterface.getMaxAllowedExpiration(): Long = maxAllowedExpiration

fun SelrofenConvoInterface.getMinAllowedBurnOnRead(): Long = minAllowedBurnOnRead

fun SelrofenConvoInterface.getMaxAllowedBurnOnRead(): Long = maxAllowedBurnOnRead
