package com.selrofen.enterprise.notifications

const val MESSAGE_ACTION_REPLY = "com.selrofen.enterprise.chat.action.reply"
const val MESSAGE_ACTION_NOTIFICATION_DISMISSED = "com.selrofen.enterprise.chat.action.dismissed"
const val MESSAGE_ACTION_NOTIFICATION_DISMISSED_GROUP = "com.selrofen.enterprise.chat.action.dismissed_group"
const val MESSAGE_ACTION_NOTIFICATION_DISMISSED_ANONYMOUS = "com.selrofen.enterprise.chat.action.dismissed_anonymous"

const val MESSAGE_EXTRA_VGROUPID = "vGroupID"
/**
 * Key under which the reply action's RemoteInput stores the typed text.
 */
const val MESSAGE_EXTRA_REPLY = "reply"
