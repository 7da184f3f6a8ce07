/*
 * Action prefixes and extra keys shared by the call notification intents; the action values must
 * stay hyphen-free because the receiver splits on the first hyphen.
 */
package com.selrofen.enterprise.notifications

const val CALL_ACTION_ACCEPT = "com.selrofen.enterprise.call.action.accept"
const val CALL_ACTION_DECLINE = "com.selrofen.enterprise.call.action.decline"
const val CALL_ACTION_END = "com.selrofen.enterprise.call.action.end"
const val CALL_ACTION_RETURN_TO_CALL = "com.selrofen.enterprise.call.action.show"
const val CALL_ACTION_DISMISS = "com.selrofen.enterprise.call.action.dismiss"
const val CALL_EXTRA_VGROUPID = "vGroupID"
const val CALL_EXTRA_EVENTID = "eventID"
