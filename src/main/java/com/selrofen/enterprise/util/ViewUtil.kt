/*
 * Binds user, search-result, count and badge data onto Android views: profile circles, cover
 * images, floating buttons, toolbars and network-status labels. Most profile setters follow one
 * path: leave on a null context or view, reset the border, then choose a deleted-user placeholder,
 * an initials drawable or the user's bitmap. After that they set the fill color, invalidate, and
 * may wire a click that opens a user profile. Any of these given a non-null user also reports an
 * empty alias to the bug reporter and asks the refresh service to reload the profile. Colors come
 * from theme attributes through getAttributeColor, so each attribute must resolve to a color
 * resource in the current theme.
 */
package com.selrofen.enterprise.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.util.CoreUtils
import com.lanbetro.selrofen.UserSource
import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.enterprise.R
import com.selrofen.enterprise.customviews.TextDrawable
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.settings.ThemeManager
import com.selrofen.enterprise.views.AdvanceFloatingActionButton
import com.selrofen.networking.requests.RefreshUserProfileService
import com.selrofen.search.SearchResult

import de.hdodenhof.circleimageview.CircleImageView

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.textColor

import kotlin.reflect.KClass

/**
 * Simple UI utils
 */
object ViewUtil {

    /**
     * Sets the initials of the callerName as drawable of the given profileView, using the given text size in sp
     */
    @JvmStatic
    fun setupInitialsDrawable(context: Context?, profileView: ImageView?, callerName: String?, textSize: Int) {
        // Either missing argument makes the call a silent no-op, so callers may pass views that
        // are not yet bound.
        if (context == null || profileView == null) {
            return
        }
        // A null name becomes an empty string here, so getInitials always gets a non-null
        // argument.
        val requestedName = CoreUtils.getInitials(callerName ?: "")

        // Converts the sp size to pixels using the display metrics; for example, 16 sp at a font
        // scale factor of 2.0 gives 32.0, which becomes 32 px below.
        val textSizePixels = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            textSize.toFloat(),
            context.resources.displayMetrics
        )
        val drawable = TextDrawable(text = requestedName, limitTextHeight = profileView)
        drawable.setTextSize(textSizePixels.toInt())
        // The text color is looked up through the theme attribute, so the initials follow the
        // active theme.
        drawable.setTextColor(getAttributeColor(context, R.attr.primary_5))
        profileView.setImageDrawable(drawable)
        // Invalidates so the view redraws with the new drawable right away.
        profileView.invalidate()
    }

    /**
     * Fills the navigation drawer avatar with the user's bitmap, or with initials when there is no
     * bitmap. A null user shows "?". Each call also reports users with an empty alias and starts a
     * profile refresh.
     */
    @JvmStatic
    fun setupNavDrawerProfileImage(
        context: Context?,
        profileView: CircleImageView?,
        user: SelrofenUserInterface?
    ) {
        if (context == null || profileView == null) {
            return
        }

        // reset the border of the image view
        profileView.borderWidth = 0

        // we have an image
        val image = user?.userImage
        // Only the bitmap branch leaves the border at zero; the initials branch adds one below.
        if (image != null) {
            profileView.setImageBitmap(image)
        } else {
            // provide letters
            val letters = user?.let { CoreUtils.getInitials(it.primaryName) } ?: "?"
            // A null user gives "?" instead of initials, so the circle is never blank.
            val drawable = TextDrawable(
                text = letters,
                limitTextHeight = profileView
            )
            drawable.setTextColor(ContextCompat.getColor(context, R.color.primary_1))
            profileView.setImageDrawable(drawable)
            // The border is drawn over the image (overlay true) and is 2 dp wide; it only appears
            // on the initials placeholder because the width was reset to 0 above.
            addProfileImageBorder(
                context,
                profileView,
                ContextCompat.getColor(context, R.color.nav_drawer_profile_border_color),
                true
            )
        }

        // specifies background color
        profileView.fillColor =
            ContextCompat.getColor(context, R.color.nav_drawer_profile_fill_color)
        // The fill color is set in both branches, so it shows behind transparent parts of a bitmap
        // as well as behind initials.
        profileView.invalidate()

        // Runs on every bind, so each redraw of a user can start another profile refresh request.
        if (user != null) {
            if (user.userAlias.isNullOrEmpty()) {
                // Only a warning is reported; the view is still drawn using whatever primaryName
                // gives.
                SelrofenBugReporter.report(Exception("User with empty alias found in the UI"), Severity.WARNING)
            }
            RefreshUserProfileService.refreshUserProfile(context, user)
        }
    }

    /**
     * Shows a large cover picture: the deleted-user image for hidden users, a tinted head icon
     * when there is no bitmap, or a center-cropped copy of the user's bitmap.
     */
    @JvmStatic
    fun setupUserCoverImageView(
        context: Context?,
        coverImageView: ImageView?,
        user: SelrofenUserInterface?
    ) {
        if (context == null || coverImageView == null) {
            return
        }

        // The hidden check comes first, so a hidden user's stored bitmap is never shown; the user
        // themselves is never shown as deleted, even if hidden.
        if (user != null && !user.isSelf && user.isHidden) {
            coverImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            coverImageView.imageTintList = null
            coverImageView.setImageDrawable(getDrawable(context, R.drawable.deleted_user_profile))
            coverImageView.backgroundColor = getAttributeColor(context, R.attr.primary_7)
        } else if (user?.userImage == null) {
            // The placeholder head icon gets a theme tint; the other two branches clear the tint
            // so it cannot carry over onto a real image.
            coverImageView.setImageResource(R.drawable.ic_head_dark_big)
            coverImageView.imageTintList = ColorStateList.valueOf(getAttributeColor(context, R.attr.primary_6))
            coverImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            coverImageView.backgroundColor = getAttributeColor(context, R.attr.primary_7)
        } else {
            // The bitmap is copied as a mutable ARGB_8888 bitmap, so the view holds its own
            // instance instead of the user's bitmap object.
            coverImageView.scaleType = ImageView.ScaleType.CENTER_CROP
            coverImageView.imageTintList = null
            // we have an image to set...
            coverImageView.setImageBitmap(user.userImage.copy(Bitmap.Config.ARGB_8888, true))
            // All three branches use the same background attribute; only the image, tint and scale
            // type differ.
            coverImageView.backgroundColor = getAttributeColor(context, R.attr.primary_7)
        }

        // As with the other profile setters, a non-null user triggers the alias check and a
        // refresh even when the view showed a placeholder.
        if (user != null) {
            if (user.userAlias.isNullOrEmpty()) {
                SelrofenBugReporter.report(Exception("User with empty alias found in the UI"), Severity.WARNING)
            }
            RefreshUserProfileService.refreshUserProfile(context, user)
        }
    }

    /**
     * Same three-way choice as setupProfileImageView, but the initials and bitmap cases fill with
     * a theme attribute color. Its click handler is built inline and is not removed when the user
     * is null or self.
     */
    @JvmStatic
    fun setupInfoScreenProfileImageView(
        context: Context?,
        fm: FragmentManager?,
        profileView: CircleImageView?,
        deletedUserImageView: CircleImageView?,
        user: SelrofenUserInterface?
    ) {
        if (context == null || profileView == null) {
            return
        }

        // reset the border of the image view
        profileView.borderWidth = 0

        // Hidden users who are not self get the deleted-user drawable with a 2 dp border in the
        // primary_6 theme color.
        if (user != null && !user.isSelf && user.isHidden) {
            val borderColor = getAttributeColor(context, R.attr.primary_6)
            profileView.setImageDrawable(getDrawable(context, R.drawable.deleted_user_profile))
            addProfileImageBorder(context, profileView, borderColor, true)
        } else if (user?.userImage == null) {
            // provide letters
            val primaryName = user?.primaryName ?: ""
            // A null user gives initials of an empty string here, unlike the nav drawer and
            // general setters, which show "?".
            val letters = CoreUtils.getInitials(primaryName)
            val drawable = TextDrawable(
                text = letters,
                limitTextHeight = profileView
            )
            drawable.setTextColor(ContextCompat.getColor(context, R.color.primary_1))
            profileView.setImageDrawable(drawable)
            // Border overlay is on, so the 2 dp ring is painted on top of the initials drawable.
            addProfileImageBorder(
                context,
                profileView,
                ContextCompat.getColor(context, R.color.primary_5),
                true
            )
            // specifies background color
            profileView.fillColor = getAttributeColor(context, R.attr.primary_7)
        } else {
            // we have an image to set...
            profileView.setImageBitmap(user.userImage)
            // specifies background color
            profileView.fillColor = getAttributeColor(context, R.attr.primary_7)
        }
        // Invalidates before the listener is attached; the listener does not change what is drawn.
        profileView.invalidate()
        // The lambda captures this user and fm, so a recycled view keeps them until this method
        // runs again for the new user.
        profileView.setOnClickListener {
            if (user == null || user.isSelf) {
                return@setOnClickListener
            }
            // Prefers the first fragment in the manager that handles profiles itself; this lets a
            // hosting screen open the profile in place instead of stacking a new dialog.
            val fragment = fm?.fragments?.firstOrNull {
                it is UserProfileDialogFragment.UserProfileHandler
            } as? UserProfileDialogFragment.UserProfileHandler

            if (fragment != null) {
                fragment.openUserProfile(user.serverIdHash)
            } else {
                // Falls back to a standalone profile dialog keyed by the user's server id hash.
                UserProfileDialogFragment.showDialog(user.serverIdHash, fm)
            }
        }
        // The badge view is left unchanged when either the view or the user is null.
        if (deletedUserImageView != null && user != null) {
            // INVISIBLE rather than GONE keeps the badge's layout space, so the avatar does not
            // shift between deleted and normal users.
            var visibility = View.INVISIBLE
            if (!user.isSelf && user.isHidden) {
                visibility = View.VISIBLE
            }
            deletedUserImageView.visibility = visibility
            deletedUserImageView.setImageDrawable(
                getDrawable(context, R.drawable.ic_deleted_user)
            )
            deletedUserImageView.invalidate()
        }
        // Refresh always runs here; this variant has no shouldRefresh switch.
        if (user != null) {
            if (user.userAlias.isNullOrEmpty()) {
                SelrofenBugReporter.report(Exception("User with empty alias found in the UI"), Severity.WARNING)
            }
            RefreshUserProfileService.refreshUserProfile(context, user)
        }
    }

    /**
     * Enables the view and attaches a profile-opening click only for a non-self user when a
     * fragment manager is present. Otherwise it disables the view and removes its listener.
     */
    @JvmStatic
    fun setupProfileClickListener(
        fm: FragmentManager?,
        targetView: View,
        user: SelrofenUserInterface?
    ) {
        // All three conditions are needed; for example, a self user with a valid fm still goes to
        // the disabled branch.
        if (user != null && !user.isSelf && fm != null) {
            targetView.isEnabled = true
            targetView.setOnClickListener {
                // The lookup runs at click time, so a handler fragment added after setup is still
                // found.
                val fragment = fm.fragments.firstOrNull {
                    it is UserProfileDialogFragment.UserProfileHandler
                } as? UserProfileDialogFragment.UserProfileHandler

                if (fragment != null) {
                    fragment.openUserProfile(user.serverIdHash)
                } else {
                    UserProfileDialogFragment.showDialog(user.serverIdHash, fm)
                }
            }
            return
        }
        // Clearing the listener matters for recycled views; otherwise a click set up for an
        // earlier user would still fire.
        targetView.isEnabled = false
        targetView.setOnClickListener(null)
    }

    @JvmStatic
    @JvmOverloads
    fun setupProfileImageView(
        context: Context?,
        fm: FragmentManager?,
        profileView: CircleImageView?,
        deletedUserImageView: CircleImageView?,
        user: SelrofenUserInterface?,
        shouldRefresh: Boolean = true,
        setClickListener: Boolean = true
    ) {
        if (context == null || profileView == null) {
            return
        }

        // reset the border of the image view
        profileView.borderWidth = 0

        // Same order of checks as the other setters: hidden non-self user, then missing bitmap,
        // then bitmap.
        if (user != null && !user.isSelf && user.isHidden) {
            val borderColor = getAttributeColor(context, R.attr.primary_6)
            profileView.setImageDrawable(getDrawable(context, R.drawable.deleted_user_profile))
            addProfileImageBorder(context, profileView, borderColor, true)
        } else if (user?.userImage == null) {
            // provide letters
            val letters = user?.let { CoreUtils.getInitials(it.primaryName) } ?: "?"
            val drawable = TextDrawable(
                text = letters,
                limitTextHeight = profileView
            )
            // The initials use a fixed color resource, not a theme attribute, so they do not
            // change with the theme.
            drawable.setTextColor(ContextCompat.getColor(context, R.color.primary_1))
            profileView.setImageDrawable(drawable)
            addProfileImageBorder(
                context,
                profileView,
                ContextCompat.getColor(context, R.color.primary_5),
                true
            )
            // specifies background color
            profileView.fillColor = ContextCompat.getColor(context, R.color.profile_gray)
        } else {
            // we have an image to set...
            profileView.setImageBitmap(user.userImage)
            // specifies background color
            profileView.fillColor = ContextCompat.getColor(context, R.color.profile_gray)
        }
        profileView.invalidate()

        // Skipping this leaves any listener already on the view unchanged; it does not clear it.
        if (setClickListener) {
            setupProfileClickListener(fm, profileView, user)
        }

        // Shows the deleted-user badge only for hidden users who are not self; for everyone else
        // it stays invisible but keeps its layout space.
        if (deletedUserImageView != null && user != null) {
            var visibility = View.INVISIBLE
            if (!user.isSelf && user.isHidden) {
                visibility = View.VISIBLE
            }
            deletedUserImageView.visibility = visibility
            deletedUserImageView.setImageDrawable(
                getDrawable(context, R.drawable.ic_deleted_user)
            )
            deletedUserImageView.invalidate()
        }

        // The alias warning is sent even when shouldRefresh is false; only the refresh request
        // depends on the flag.
        if (user != null) {
            if (user.userAlias.isNullOrEmpty()) {
                SelrofenBugReporter.report(Exception("User with empty alias found in the UI"), Severity.WARNING)
            }
            if (shouldRefresh) {
                RefreshUserProfileService.refreshUserProfile(context, user)
            }
        }
    }

    /**
     * Avatar setter for search results. It decodes the raw image bytes and falls back to initials
     * of the username or alias, or to "?".
     */
    @JvmStatic
    fun setupProfileImageView(
        context: Context?,
        profileView: CircleImageView?,
        result: SearchResult?
    ) {
        if (context == null || profileView == null) {
            return
        }

        // reset the border of the image view
        profileView.borderWidth = 0

        // An empty byte array is treated the same as no image, so it never reaches the decoder.
        val imageData = result?.image?.takeIf { it.isNotEmpty() }
        val image = if (imageData != null) {
            try {
                // decodeByteArray returns null for bytes it cannot decode; the catch also turns a
                // thrown error into null, so every failure falls through to the text branches.
                BitmapFactory.decodeByteArray(
                    imageData,
                    0,
                    imageData.size
                )
            } catch (e: Exception) {
                null
            }
        } else {
            null
        }

        // The three cases: decoded bitmap; a result with a null or empty image gets initials;
        // anything else ("?") means a null result, or bytes that were present but failed to
        // decode.
        if (image != null) {
            // we have an image to set...
            profileView.setImageBitmap(image)
        } else if (result != null && (result.image == null || result.image?.isEmpty() == true)) {
            // provide letters
            val chars = CoreUtils.getInitials(result.username ?: result.alias)
            val drawable = TextDrawable(
                text = chars,
                limitTextHeight = profileView
            )
            profileView.setImageDrawable(drawable)
        } else {
            // provide question mark
            val drawable = TextDrawable(
                text = "?",
                limitTextHeight = profileView
            )
            // No text color is set on either text drawable here, so TextDrawable's own default
            // color is used.
            profileView.setImageDrawable(drawable)
        }

        // specifies background color
        profileView.fillColor = ContextCompat.getColor(context, R.color.profile_gray)

        profileView.invalidate()
    }

    /**
     * Always shows initials for a search result and ignores any image bytes; a null result gives
     * initials of an empty string.
     */
    @JvmStatic
    fun setupInitialsProfileImageView(
        context: Context?,
        profileView: CircleImageView?,
        result: SearchResult?
    ) {
        if (context == null || profileView == null) {
            return
        }

        // reset the border of the image view
        profileView.borderWidth = 0

        // Username takes priority over alias; for example, username null and alias "jdoe" gives
        // the initials of "jdoe".
        val chars = CoreUtils.getInitials(result?.username ?: result?.alias ?: "")
        val drawable = TextDrawable(
            text = chars,
            limitTextHeight = profileView
        )
        profileView.setImageDrawable(drawable)

        // specifies background color
        profileView.fillColor = ContextCompat.getColor(context, R.color.profile_gray)

        profileView.invalidate()
    }

    /**
     * Draws a message count as text inside a filled circle; private conversations use a different
     * circle color.
     */
    @JvmStatic
    fun setupMessageCountView(
        context: Context?,
        messageCountView: CircleImageView?,
        count: Int,
        privateMessage: Boolean = false
    ) {
        if (context == null || messageCountView == null) {
            return
        }

        // The count is shown as is, with no cap or abbreviation; 0 shows "0" and 1500 shows
        // "1500".
        val text = count.toString()
        val drawable = TextDrawable(
            text = text,
            limitTextHeight = messageCountView
        )
        drawable.setTextColor(getAttributeColor(context, R.attr.dashboard_message_count_text_color))
        messageCountView.setImageDrawable(drawable)

        // Only the fill color depends on privateMessage; the text color comes from the same
        // attribute in both cases.
        if (privateMessage) {
            messageCountView.fillColor = getAttributeColor(context, R.attr.dashboard_message_private_count_circle_color)
        } else {
            messageCountView.fillColor = getAttributeColor(context, R.attr.dashboard_message_count_circle_color)
        }
        messageCountView.invalidate()
    }

    /**
     * Styles the unread-mention button: mention icon, theme colors and a badge with the given
     * count.
     */
    @JvmStatic
    fun setupUnreadMentionFloatingButtonView(floatingActionButton: AdvanceFloatingActionButton?, count: Int = 0) {
        if (floatingActionButton == null) {
            return
        }

        // The button's own context supplies the theme, so no context parameter is needed.
        val context = floatingActionButton.context ?: return
        val primaryColor = getAttributeColor(context, R.attr.chat_mention_floating_button_primary_color)
        val secondaryColor = getAttributeColor(context, R.attr.chat_mention_floating_button_secondary_color)
        val textSize = context.resources.getDimensionPixelSize(R.dimen.badge_text_size)

        // The two colors are swapped between button and badge: primary tints the icon and the
        // badge background, while secondary tints the button background and the badge text.
        floatingActionButton.setImageResource(R.drawable.ic_mention)
        floatingActionButton.imageTintList = ColorStateList.valueOf(primaryColor)
        floatingActionButton.backgroundTintList = ColorStateList.valueOf(secondaryColor)
        floatingActionButton.setBadgeNumber(count)
        floatingActionButton.setBadgeTextColor(secondaryColor)
        floatingActionButton.setBadgeBackgroundColor(primaryColor)
        floatingActionButton.setBadgeTextSize(textSize)
    }

    /**
     * Same styling as the mention button, but with the scroll-down icon and the unread color
     * attributes.
     */
    @JvmStatic
    fun setupScrollDownFloatingButtonView(floatingActionButton: AdvanceFloatingActionButton?, count: Int = 0) {
        if (floatingActionButton == null) {
            return
        }

        val context = floatingActionButton.context ?: return
        val primaryColor = getAttributeColor(context, R.attr.chat_unread_floating_button_primary_color)
        val secondaryColor = getAttributeColor(context, R.attr.chat_unread_floating_button_secondary_color)
        val textSize = context.resources.getDimensionPixelSize(R.dimen.badge_text_size)

        floatingActionButton.setImageResource(R.drawable.ic_down_scroll)
        floatingActionButton.imageTintList = ColorStateList.valueOf(primaryColor)
        floatingActionButton.backgroundTintList = ColorStateList.valueOf(secondaryColor)
        floatingActionButton.setBadgeNumber(count)
        floatingActionButton.setBadgeTextColor(secondaryColor)
        floatingActionButton.setBadgeBackgroundColor(primaryColor)
        floatingActionButton.setBadgeTextSize(textSize)
    }

    /**
     * Sets a border 2 dp wide in the given color; overlay decides whether it is drawn over the
     * image or beside it.
     */
    @JvmStatic
    fun addProfileImageBorder(
        context: Context?,
        imageView: CircleImageView?,
        @ColorInt color: Int,
        overlay: Boolean
    ) {
        if (context == null || imageView == null) {
            return
        }

        // Converts 2 dp to pixels and drops the fraction; for example, density 2.625 gives 5.25,
        // stored as 5 px.
        imageView.borderWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            2f,
            context.resources.displayMetrics
        ).toInt()
        imageView.borderColor = color
        imageView.isBorderOverlay = overlay
    }

    /**
     * Loads a drawable and optionally tints it
     * @param context      Context used to load the drawable
     * @param drawableRes  Drawable that is wanted to be loaded /res/drawable
     * @param tintColorRes Optional parameter, if not set the drawable will be returned untinted
     * @param isRgbInt     If tintColorRes is a color int instead of a color resource then set to true
     * @return Drawable
     */
    @JvmStatic
    @JvmOverloads
    fun getDrawable(context: Context, @DrawableRes drawableRes: Int, @ColorRes tintColorRes: Int = -1, isRgbInt: Boolean = false): Drawable {
        val decodedColor: Int?
        val rawDrawable = ContextCompat.getDrawable(context, drawableRes)!!
        // Chooses the tint: a raw color int when isRgbInt is true, a resolved color resource when
        // tintColorRes is not -1, and no tint otherwise.
        decodedColor = if (isRgbInt) {
            tintColorRes
        } else if (tintColorRes != -1) {
            ContextCompat.getColor(context, tintColorRes)
        } else {
            // nothing to do,
            null
        }

        // mutate() keeps the color filter from reaching other drawables loaded from the same
        // resource, which share state with this one.
        if (decodedColor != null) {
            rawDrawable.mutate()
            rawDrawable.colorFilter =
                PorterDuffColorFilter(decodedColor, PorterDuff.Mode.SRC_ATOP)
        }
        return rawDrawable
    }

    /**
     * Precondition: the attribute must resolve to a color resource reference; if it does not,
     * resource id 0 is passed to getColor.
     */
    @JvmStatic
    fun getAttributeColor(context: Context, @AttrRes attrRes: Int): Int {
        return ContextCompat.getColor(context, getAttributeResID(context, attrRes))
    }

    @JvmStatic
    fun getAttributeResID(context: Context, @AttrRes attrRes: Int): Int {
        val typedValue = TypedValue()
        // resolveRefs is true, so chained references are followed to the final resource;
        // resourceId stays 0 when the attribute is missing or holds a literal value.
        context.theme.resolveAttribute(attrRes, typedValue, true)
        return typedValue.resourceId
    }

    /**
     * Simple method to set up a toolbar back navigation that invokes onBackClicked
     */
    @JvmStatic
    fun setupToolbarBack(
        toolbar: Toolbar,
        onBackClicked: (View) -> Unit
    ) {
        val context = toolbar.context

        // setup back icon tinted with the header_p2 theme attribute
        val drawable = getDrawable(
            context,
            R.drawable.abc_ic_ab_back_material,
            getAttributeResID(context, R.attr.header_p2)
        )
        // The resource id from the theme attribute is passed as a color resource, so getDrawable
        // resolves it and tints the back arrow.
        toolbar.navigationIcon = drawable

        // define back-press
        toolbar.setNavigationOnClickListener { v -> onBackClicked(v) }
    }

    /**
     * If activity is null, the back icon is still shown, but tapping it does nothing.
     */
    @JvmStatic
    fun setupToolbarBack(
        toolbar: Toolbar,
        activity: FragmentActivity?
    ) {
        setupToolbarBack(toolbar) {
            activity?.onBackPressed()
        }
    }

    /**
     * Simple method to create color tint with specific alpha that is controlled by attribute
     */
    @JvmStatic
    fun createBackgroundSelectTint(context: Context): ColorStateList {
        val alphaAttr = intArrayOf(R.attr.selected_tint_alpha)
        // The alpha is read from the theme ThemeManager reports as current, not from this
        // context's theme; the color itself still comes from the context.
        val styledAttributes = context.obtainStyledAttributes(ThemeManager.getCurrentTheme().themeRes, alphaAttr)
        // Defaults to 255 (fully opaque) if the theme does not define the alpha attribute.
        val alpha = styledAttributes.getInt(0, 255)
        styledAttributes.recycle()
        // Keeps the accent color's RGB and replaces only its alpha; for example, alpha 64 gives
        // about a quarter of full opacity.
        return ColorStateList.valueOf(ColorUtils.setAlphaComponent(getAttributeColor(context, R.attr.colorAccent), alpha))
    }

    @JvmStatic
    fun setupUserNetworkStatusTextView(textView: TextView, user: SelrofenUserInterface, hideOnEmptyNetwork: Boolean = false) {
        // A view without a context leaves the label unchanged.
        val context = textView.context ?: return
        // In-network users get no label; messenger builds label everyone else with the pro text;
        // other builds use the out-of-network text.
        if (user.isInNetwork) {
            textView.setVisible(false)
        } else if (BuildUtils.isMessengerBuild()) {
            textView.text = context.getString(R.string.contacts_selrofen_pro)
            textView.textColor = getAttributeColor(context, R.attr.primary_1)
            textView.setVisible(true)
        } else {
            textView.text = context.getString(R.string.contacts_out_of_network)
            textView.textColor = getAttributeColor(context, R.attr.utility_1)
            // With hideOnEmptyNetwork, a null or empty networkID hides the label; without it, the
            // label always shows.
            val shouldShow = if (hideOnEmptyNetwork) {
                user.networkID?.isNotEmpty() ?: false
            } else true
            textView.setVisible(shouldShow)
        }
    }

    @JvmStatic
    fun setupUserNetworkStatusWithHidden(textView: TextView, user: SelrofenUserInterface) {
        // Visible users who are out of network go through the plain network-status logic with
        // hideOnEmptyNetwork false.
        if (!user.isInNetwork && !user.isHidden) {
            setupUserNetworkStatusTextView(textView, user)
        } else {
            // A hidden user who is not self gets the removed text; in-network users and hidden
            // self users get GONE.
            if (user.isHidden && !user.isSelf) {
                val context = textView.context
                textView.text = context.getString(R.string.contacts_removed_from, context.getString(R.string.selrofen_app_name))
                textView.textColor = getAttributeColor(context, R.attr.utility_1)
                textView.visibility = View.VISIBLE
            } else {
                textView.visibility = View.GONE
            }
        }
    }

    /**
     * Sets the toolbar subtitle from the conversation's members: either a member count or an
     * out-of-network notice, depending on users outside the network.
     */
    @JvmStatic
    fun setupConvoNetworkStatus(toolbar: Toolbar, convo: SelrofenConvoInterface, showMemberCount: Boolean = false) {
        val context = toolbar.context
        var userSource: UserSource? = null
        // set once more than one out-of-network user was found
        var multipleUsers = false
        // Skips self and in-network users. The first outside user sets the source and returns
        // early; any later outside user sets multipleUsers.
        convo.allUsers.forEach {
            if (!it.user.isSelf && !it.user.isInNetwork) {
                if (userSource == null) {
                    // at the first out-of-network the source define our current source...
                    userSource = it.user.userSource
                    return@forEach
                }
                // Different sources collapse to UNKNOWN; for example, sources A then B give
                // UNKNOWN with multipleUsers true.
                if (userSource != it.user.userSource) {
                    // another source detected...
                    userSource = UserSource.UNKNOWN
                }
                multipleUsers = true
            }
        }

        // A null source here means no other member is out of network.
        if (userSource == null) {
            val memberCount = convo.allUsers.size
            // either 'X members' or '1 member'
            toolbar.subtitle = if (showMemberCount && memberCount == 1) {
                context.getString(R.string.room_members_count_one)
            } else if (showMemberCount && memberCount > 1) {
                context.getString(R.string.room_members_count, memberCount)
            } else {
                null
            }
        } else {
            // either 'Out of my network' or 'Out of my network users'
            toolbar.subtitle = if (BuildUtils.isMessengerBuild() && multipleUsers) {
                // Messenger builds use the pro strings; other builds use the out-of-network
                // strings, plural when more than one outside user was found.
                context.getString(R.string.contacts_selrofen_pro_users)
            } else if (BuildUtils.isMessengerBuild() && userSource != null) {
                context.getString(R.string.contacts_selrofen_pro_user)
            } else if (multipleUsers) {
                context.getString(R.string.contacts_out_of_network_users)
            } else if (userSource != null) {
                context.getString(R.string.contacts_out_of_network_user)
            } else {
                null
            }
        }
    }

    /**
     * Makes accessibility services announce [view] as a [viewClass], e.g. an image that acts as
     * a button.
     */
    @JvmStatic
    fun addAccessibilityClass(view: View, viewClass: KClass<out View>) {
        // Replaces any delegate already set on the view with one that only overrides the reported
        // class name.
        view.accessibilityDelegate = object : View.AccessibilityDelegate() {
            override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
                super.onInitializeAccessibilityNodeInfo(host, info)
                // The class name is set after the default setup, so it overrides the view's real
                // class; for example, passing Button makes an ImageView be announced as a button.
                info.className = viewClass.java.name
            }
        }
    }
}
