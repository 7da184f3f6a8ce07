/*
 * Wraps a no-argument function as a Runnable, discarding its result.
 */
package com.selrofen.enterprise.dashboard

fun Function0Runnable(function: () -> Any?): Runnable = Runnable { function() }
