package com.selrofen.enterprise.notifications

import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.contacts.Contact

/**
 * Notification event for when contacts are found.
 */
data class ContactsFoundNotificationEvent(val contacts: List<Pair<Contact, SelrofenUserInterface>>) : NotificationEvent()
