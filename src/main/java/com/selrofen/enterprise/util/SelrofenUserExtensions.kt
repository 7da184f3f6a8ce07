/*
 * Lists a user's distinct non-null names in priority order and turns each into a whitespace-free
 * @mention.
 */
package com.selrofen.enterprise.util

import com.lanbetro.interfaces.SelrofenUserInterface

fun SelrofenUserInterface.aliases(): List<String> {
    return listOfNotNull(customName, primaryName, userName, userAlias).distinct()
}

fun SelrofenUserInterface.mentions(): List<String> {
    return aliases().map { SelrofenUtil.getNotificationMentionName(it) }
}
