/*
 * Wraps a nullable value in a non-null holder, which defaults to null and compares equal by value.
 */
package com.selrofen.util

data class Optional<T>(val value: T? = null)
