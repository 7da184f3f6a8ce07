/*
 * Reads and writes PopcornCall.popcorn by casting the bound receiver to PopcornCall. set casts the
 * value to a non-null PopcornNetwork, so passing null or any other type throws.
 */
package com.selrofen.calling.connection

import com.quavaria.spin.api.popcorn.PopcornNetwork

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound mutable reference to PopcornCall.popcorn.
internal class PopcornCallDisconnectPopcornReference(call: PopcornCall)
    : MutablePropertyReference0Impl(call, PopcornCall::class.java, "popcorn",
"getPopcorn()Lcom/quavaria/spin/api/popcorn/PopcornNetwork;", 0) {
    override fun get(): Any? {
        return (receiver as PopcornCall).popcorn
    }

    override fun set(value: Any?) {
        (receiver as PopcornCall).popcorn = (value as PopcornNetwork)
    }
}
