/*
 * Keys for Intent extras shared between the components that put and read them, so both sides must
 * use these constants and not literal strings.
 */
package com.selrofen.enterprise.util

const val INTENT_EXTRA_VGROUPID = "vGroupID"
const val INTENT_EXTRA_USER_HASH = "userHash"
const val INTENT_EXTRA_MESSAGE_ID = "messageID"
const val INTENT_EXTRA_CURRENT_USERNAME = "currentUsername"
const val INTENT_EXTRA_SHARED_TEXT = "sharedText"
const val INTENT_EXTRA_SHARED_URI = "sharedUri"
const val INTENT_EXTRA_RETURN_CLASS = "returnClass"
const val INTENT_EXTRA_RETURN_BUNDLE = "returnBundle"
const val INTENT_EXTRA_APPAUTH_AUTH_INTENT = "authIntent"
