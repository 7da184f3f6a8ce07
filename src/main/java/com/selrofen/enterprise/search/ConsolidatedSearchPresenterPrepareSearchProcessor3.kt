/*
 * Accepts a Unit value and ignores it, so calling it has no effect.
 */
package com.selrofen.enterprise.search

import io.reactivex.rxjava3.functions.Consumer

internal object ConsolidatedSearchPresenterPrepareSearchProcessor3: Consumer<Unit> {
    override fun accept(t: Unit) {
        // do nothing
    }
}
