package com.selrofen.enterprise.views

import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

import com.google.android.material.appbar.AppBarLayout
import com.selrofen.enterprise.R

import timber.log.Timber

/**
 * Class to manage a single Banner in an Activity.
 */
class BannerManager : LifecycleObserver {

    private var bannerContainer: ViewGroup? = null
    private var banner: Banner? = null

    /**
     * Attaches a Banner to the given [rootView], which is expected to contain
     * an AppBarLayout with id R.id.actionbar. If the actionbar is found the
     * Banner is attached, and attachView() returns true, otherwise attachView() returns false.
     *
     * detachView() should be called to clean up the banner.
     */
    fun attachView(rootView: View?) : Boolean {
        val actionBar = rootView?.findViewById<AppBarLayout>(R.id.actionbar)
        return if (actionBar != null) {
            // The AppBarLayout takes the toolbar's background so the banner container added below
            // the toolbar sits on the same background. The lookup falls back from mtoolbar to
            // toolbarLayout.
            val innerActionBar = actionBar.findViewById<View>(R.id.mtoolbar) ?: actionBar.findViewById(R.id.toolbarLayout)
            actionBar.background = innerActionBar.background

            // The container fills the width and wraps the banner's height. It starts GONE, and
            // only showBanner makes it visible.
            bannerContainer = FrameLayout(actionBar.context).apply {
                setPadding(0, 0, 0, 0)
                actionBar.addView(this, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                visibility = View.GONE
            }

            // Dismissing straight away makes a newly attached banner start hidden.
            banner = Banner(bannerContainer!!).apply {
                dismiss()
            }

            true
        } else {
            false
        }
    }

    /**
     * Detach the banner from the current view. Must be called to detach [bannerContainer] from the current view
     * to clean up the view hierarchy.
     */
    fun detachView() {
        // The animation is stopped before the views are removed.
        banner?.stopContentAnimation()
        bannerContainer?.run {
            (parent as? ViewGroup)?.removeView(this)
            removeAllViews()
        }
        bannerContainer = null
        banner = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        banner?.startContentAnimation()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() {
        banner?.stopContentAnimation()
    }

    /**
     * Shows the [bannerStyle] unless a banner of the same style class is already visible
     * and has no pending style.
     */
    fun showIfNotShown(bannerStyle: BannerStyle) {
        banner?.let {
            // Styles are compared by class only. A new style of the same class replaces a visible
            // banner only when a style is pending.
            if (!it.isVisible || bannerStyle.javaClass != it.bannerStyle?.javaClass || it.hasPendingStyle()) {
                showBanner(bannerStyle)
            }
        }
    }

    /**
     * Shows [bannerStyle]
     * See [Banner.show]
     */
    fun showBanner(bannerStyle: BannerStyle) {
        bannerContainer?.visibility = View.VISIBLE
        banner?.show(bannerStyle)
    }

    /**
     * Returns null while the banner is hidden, even when one is attached.
     */
    fun getCurrentBanner() = if (isBannerVisible()) banner else null

    /**
     * Returns true if the [bannerContainer] is visible and [banner] is visible
     */
    fun isBannerVisible(): Boolean {
        return bannerContainer?.visibility == View.VISIBLE && banner?.isVisible == true
    }

    /**
     * Hides the [banner] and the [bannerContainer]
     */
    fun hideBanner(shouldHide: ((BannerStyle) -> Boolean)? = null): Boolean =
        if (isBannerVisible()) {
            // A null shouldHide means hide unconditionally, because `!= false` treats a null
            // result as true.
            if (shouldHide?.invoke(banner?.bannerStyle!!) != false) {
                // The container stays visible until the dismiss callback runs. The method returns
                // true before the dismiss finishes.
                banner?.dismiss {
                    Timber.d("Hiding Container")
                    bannerContainer?.visibility = View.GONE
                }
                true
            } else {
                false
            }
        } else {
            false
        }

    /**
     * Hides the current banner if it is one of the banner styles listed in [style]
     */
    fun hideBannerIfMatchesStyle(vararg style: Class<out BannerStyle>) = hideBanner {
        // Matching is on the exact class, so subclasses of a listed style do not match.
        style.contains(it.javaClass)
    }
}
