/*
 * Lets a stream item pass only while the presenter has a view. When the view is null, the item is
 * dropped.
 */
package com.selrofen.enterprise.search

import io.reactivex.rxjava3.functions.Predicate

internal class ConsolidatedSearchPresenterPrepareSearchProcessor2<T>(private val presenter: ConsolidatedSearchPresenter) : Predicate<Unit> {
    override fun test(unit: Unit): Boolean {
        return presenter.view != null
    }

}
