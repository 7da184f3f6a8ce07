package com.selrofen.enterprise.chat.rooms

/**
 * Posted (sticky) when an operation on saved files or links fails, for the visible screen to show
 * [title] and [message].
 */
class FileManagementErrorEvent(val title: String, val message: String)
