/*
 * Predicate that accepts a view exactly when its visible extension property reports true.
 */
package com.selrofen.enterprise.contacts

import android.view.View

import com.selrofen.enterprise.util.visible

internal object ContactsFragmentStartCoachMarksTargetView1 : Function1<View, Boolean> {
    override fun invoke(it: View): Boolean {
        return it.visible
    }
}
