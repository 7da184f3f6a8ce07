package com.selrofen.enterprise.chat.rooms

import com.selrofen.proto.LinkProto.Link

/**
 * Wraps each link in order, one model per link; an empty list gives an empty list.
 */
fun List<Link>.toSavedLinkModels(): List<SavedLinkModel> = map { SavedLinkModel(it) }
