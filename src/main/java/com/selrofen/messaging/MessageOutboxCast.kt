package com.selrofen.messaging

import com.lanbetro.interfaces.SelrofenMessageInterface
import com.lanbetro.selrofen.SelrofenOutbox
import io.reactivex.rxjava3.functions.Function

internal object MessageOutboxCast : Function<SelrofenMessageInterface, SelrofenOutbox> {
    /**
     * Throws if the message is null or is not a SelrofenOutbox.
     */
    override fun apply(selrofenMessage: SelrofenMessageInterface?): SelrofenOutbox = selrofenMessage as SelrofenOutbox
}
