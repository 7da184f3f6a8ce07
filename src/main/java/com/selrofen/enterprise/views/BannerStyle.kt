package com.selrofen.enterprise.views

import com.selrofen.enterprise.R

/**
 * What a [Banner] shows. The colour values are theme attribute ids.
 *
 * [Large] banners show a title, a message and up to two buttons and appear at once; [Slim]
 * banners show one line of title with an optional click text and slide in and out.
 */
sealed class BannerStyle {

    abstract val title: String

    open val titleColorRes: Int
        get() = R.attr.primary_1

    open val backgroundColorRes: Int
        get() = R.attr.primary_7

    abstract class Large : BannerStyle() {

        open val message: String? = null

        open val messageColorRes: Int
            get() = R.attr.primary_2

        open fun hasPrimaryButton(): Boolean = false

        open val primaryButtonText: String = ""

        open val primaryButtonColorRes: Int
            get() = R.attr.secondary_1

        open val primaryButtonAction: () -> Unit = {}

        open fun hasSecondaryButton(): Boolean = false

        open val secondaryButtonText: String = ""

        open val secondaryButtonColorRes: Int
            get() = R.attr.secondary_1

        open val secondaryButtonAction: () -> Unit = {}
    }

    abstract class Slim : BannerStyle() {

        override val titleColorRes: Int
            get() = R.attr.primary_2

        override val backgroundColorRes: Int
            get() = R.attr.primary_4

        /** A clickable banner shows [clickText] and runs [clickAction] when tapped. */
        open val isClickable: Boolean
            get() = false

        open val clickText: String = ""

        open val clickTextColorRes: Int
            get() = R.attr.primary_2

        open val clickAction: () -> Unit = {}

        /** Whether a tap slides the banner out before running [clickAction]. */
        open fun dismissOnClickAction(): Boolean = true

        open fun centerTitle(): Boolean = true
    }
}
