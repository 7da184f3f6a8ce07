/*
 * No-op callback: invoking it performs no work and simply returns Unit.
 */
package com.selrofen.enterprise.contacts

internal object ContactsFragmentSetupTabs1OnTabSelected1: Function0<Unit> {
    override fun invoke() {
    }
}
