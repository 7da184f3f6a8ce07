/*
 * Wraps each message in a RoomHistoryControlModel, keeping list order.
 */
package com.selrofen.enterprise.chat.rooms

import com.lanbetro.interfaces.SelrofenMessageInterface

fun List<SelrofenMessageInterface>.toRoomHistoryControlModels() = map { RoomHistoryControlModel(it) }
