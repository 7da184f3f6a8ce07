/*
 * Title and subtitle text for the list's header row.
 */
package com.selrofen.enterprise.status

data class UserStatusHeaderModel(val headerText: String, val subtitleText: String)
