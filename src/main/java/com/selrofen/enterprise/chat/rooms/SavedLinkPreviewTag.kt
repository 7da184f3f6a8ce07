/*
 * Records a link index, nullable GUID and mutable loaded flag, initially false.
 */
package com.selrofen.enterprise.chat.rooms

internal data class SavedLinkPreviewTag(val linkIndex: Int, val linkGuid: String?, var loaded: Boolean = false)
