/*
 * Holds a date label and a mutable unread count, both defaulted.
 */
package com.selrofen.enterprise.messages.model

data class DateHeader(val date: String = "", var unreadMessageCount: Int = 0)
