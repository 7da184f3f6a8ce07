/*
 * Identifies an audio message to delete by group and guid.
 */
package com.selrofen.messaging

data class AudioMessageDeleteEvent(val vGroupId: String?, val guid: String)
