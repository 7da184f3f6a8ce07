/*
 * Property object over the fragment's convoPresenter; get returns the field, and set casts the
 * value to ConversationPresenter before storing it.
 */
package com.selrofen.enterprise.chat

import kotlin.jvm.internal.MutablePropertyReference0Impl

// Bound property reference to the fragment's convoPresenter.
internal class StartConvoPresenterAccessor(private val fragment: ConversationFragment) : MutablePropertyReference0Impl(
        fragment, ConversationFragment::class.java, "convoPresenter",
        "getConvoPresenter()Lcom/selrofen/enterprise/chat/ConversationPresenter;", 0) {
    override fun get(): Any? = fragment.convoPresenter
    /**
     * Values of other types fail the cast with ClassCastException.
     */
    override fun set(value: Any?) {fragment.convoPresenter = value as ConversationPresenter}
}
