/*
 * Lets a no-argument Kotlin lambda run anywhere a Runnable is expected.
 */
package com.selrofen.enterprise.calling

class CallActivityRunnable(private val function: () -> Unit) : Runnable {

    override fun run() {
        function()
    }
}
