package com.selrofen.enterprise.chat

import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.selrofen.SelrofenMsgClass

import io.reactivex.rxjava3.functions.Predicate

/**
 * A [Predicate] to filter messages that failed to decrypt from [SelrofenMessageInterface].
 */
internal object SearchMessagesFilter : Predicate<SelrofenMessageInterface> {
    /**
     * Returns false only for decryption errors, so those messages are dropped and others pass.
     */
    override fun test(message: SelrofenMessageInterface): Boolean =
        message.msgClass != SelrofenMsgClass.SELROFEN_MSGCLASS_DECRYPTION_ERROR
}
