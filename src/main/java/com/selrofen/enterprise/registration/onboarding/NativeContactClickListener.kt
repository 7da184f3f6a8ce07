/*
 * Lets the receiver accept or veto a contact checkbox change.
 */
package com.selrofen.enterprise.registration.onboarding

interface NativeContactClickListener {
    fun onNativeContactClicked(nativeContact: NativeContact, isChecked: Boolean) : Boolean
}
