/*
 * Drives the contacts search action view. Expanding it shows a gray overlay, hides
 * debugShowBlockedMenuItem and subscribes to the input's text changes. Collapsing it disposes that
 * subscription, clears the query and calls dismissSearch on the fragment. The subscription field
 * is set on expand and read on collapse, so the two callbacks are expected to alternate.
 */
package com.selrofen.enterprise.contacts

import android.view.MenuItem
import android.view.View
import android.widget.EditText

import androidx.appcompat.widget.SearchView

import com.jakewharton.rxbinding4.widget.textChanges
import com.selrofen.enterprise.R

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

import java.util.concurrent.TimeUnit

import timber.log.Timber

class ContactsFragmentSetupToolbarMenu2(private val fragment: ContactsFragment, private val searchView: SearchView?) : MenuItem.OnActionExpandListener {

    /**
     * Null when searchView is null or has no search_src_text view; in that case expanding starts
     * no subscription.
     */
    val searchInput = searchView?.findViewById(R.id.search_src_text) as EditText?
    private var searchSubscription: Disposable? = null

    override fun onMenuItemActionExpand(item: MenuItem): Boolean {
        Timber.i("Expanded search")
        val overlay = fragment.requireView().findViewById<View>(R.id.graySearchOverlay)
        overlay.visibility = View.VISIBLE
        fragment.debugShowBlockedMenuItem?.isVisible = false
        searchInput?.let {
            // Once typing pauses, search remotely only if nothing matched locally
            searchSubscription = it.textChanges()
                .debounce(2000L, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    if (fragment.adapter.data.isEmpty()) {
                        fragment.showLoadingView(true)
                        fragment.searchForUser(it.toString(), false)
                    } else {
                        fragment.showLoadingView(false)
                    }
                }
            return true
        }
        // With no input field, false is returned, which under the expand-listener contract keeps
        // the action view from expanding.
        return false
    }

    override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
        Timber.i("Collapsed search")
        fragment.showLoadingView(false)
        // Stops any pending debounced emission, so text typed before collapse cannot call
        // searchForUser afterwards.
        searchSubscription?.dispose()
        searchView?.setQuery("", false)
        fragment.dismissSearch()
        return true
    }
}
