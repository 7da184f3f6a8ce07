@file:JvmName("Extensions")

package com.selrofen.utils

/**
 * A random element of the list, or [default] when the list is empty.
 */
fun <T> List<T>.randomValue(default: T?): T? = if (isEmpty()) default else random()
