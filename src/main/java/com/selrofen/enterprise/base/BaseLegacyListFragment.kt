package com.selrofen.enterprise.base

import androidx.fragment.app.ListFragment

/**
 * Base of the older list screens built on [ListFragment]. Like [BaseFragment] it receives the
 * result of the profile dialog, which it ignores unless a subclass overrides it.
 */
abstract class BaseLegacyListFragment : ListFragment() {

    open fun onProfileDialogDismissed(changeMade: Boolean, serverIDHash: String) {
    }
}
