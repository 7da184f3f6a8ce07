package com.selrofen.enterprise.base

import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import io.reactivex.rxjava3.disposables.CompositeDisposable

/**
 * Base class for all Presenters in an MVP application.
 * Handles attach and detaching View related functionality, as well as
 * handling RxJava subscriptions within an [activeUIBag]
 */
abstract class BasePresenter<View : BaseView> {

    @get:JvmName("getAttachedView")
    var view: View? = null

    @get:JvmName("getActiveUIBagProperty")
    var activeUIBag = CompositeDisposable()
        private set

    // Callers use both the property and the accessor form
    fun getView(): View? = view

    fun getActiveUIBag(): CompositeDisposable = activeUIBag

    open fun attachView(view: View) {
        this.view = view
        // A disposed bag disposes anything added to it, so each attach needs a new one after
        // detachView.
        activeUIBag = CompositeDisposable()
    }

    open fun detachView() {
        this.view = null
        activeUIBag.dispose()
    }

    fun isAttached(): Boolean {
        return view != null
    }

    /**
     * Read once per presenter on first access, which needs App.appContext already set.
     */
    private val tabletLazy: Boolean by lazy {
        val ctx = App.appContext.context
        ctx.resources.getBoolean(R.bool.isTablet)
    }

    val isTablet: Boolean
        get() {
            return tabletLazy
        }
}
