package com.selrofen.enterprise.chat.rooms

import com.lanbetro.interfaces.SelrofenMessageInterface

/**
 * One entry of a room's history: a control message (members added or removed, settings changed ...).
 */
class RoomHistoryControlModel(val controlMessage: SelrofenMessageInterface)
