package com.selrofen.enterprise.registration.onboarding

/**
 * Implemented by the host of the invite fragments; receives the email addresses the user chose to
 * invite.
 */
interface InviteContactsCallback {

    fun onContactsSelected(emails: List<String>)
}
