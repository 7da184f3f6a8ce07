/*
 * Wraps a Unit-returning function as a Runnable, calling it on each run.
 */
package com.selrofen.enterprise.dashboard

fun Function0RunnableAlt(function: () -> Unit): Runnable = Runnable { function() }
