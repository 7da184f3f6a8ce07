/*
 * Immutable value pairing an id with a showing flag, an optional title, message and icon, and a
 * button-dismissal flag.
 */
package com.selrofen.enterprise.chat.chatblocker

import android.graphics.drawable.Drawable

data class ChatBlockerUpdate(
    val id: Int,
    val showing: Boolean = false,
    val title: String? = null,
    val message: String? = null,
    val icon: Drawable? = null,
    val dismissedFromButtonClicked: Boolean = false
)
