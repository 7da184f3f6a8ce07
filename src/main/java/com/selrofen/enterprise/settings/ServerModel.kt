/*
 * Holds one server address for a list row, and equality compares that address.
 */
package com.selrofen.enterprise.settings

data class ServerModel ( val address: String )
