/*
 * Value wrapper around a URL string; equality compares only url.
 */
package com.selrofen.enterprise.messages.model

data class Link(val url: String)
