/*
 * Shows one user's profile card, either as a dialog or embedded in a host container, and lets the
 * viewer rename, favorite, block, message or verify that user. newInstance stores the user's
 * server ID hash in the arguments, onCreate loads the user and starts a status refresh, and
 * onViewCreated fills the views and wires the click handlers. Every edit saves the user, requests
 * a contact backup and sets hasChanged. Profile events (between onStart and onStop),
 * contact-backup events and the status refresh all redraw through the same setters. Leaving the
 * screen runs onLeavingScreen, which reports hasChanged to the host callback.
 */
package com.selrofen.enterprise.dialog

import android.app.Service
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Paint
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentManager
import com.lanbetro.config.VerificationMode
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenContactMan
import com.lanbetro.selrofen.SelrofenSession
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.base.BaseDialogFragment
import com.selrofen.enterprise.chat.ConversationActivity
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.dashboard.DashboardListActivity
import com.selrofen.enterprise.dashboard.DashboardPresenter
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.status.UserStatusManagementActivity
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.applyPresence
import com.selrofen.enterprise.util.setDefaultAnimation
import com.selrofen.enterprise.verification.VerificationActivity
import com.selrofen.enterprise.verification.VerificationFragment
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkDialog
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkItem
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkListener
import com.selrofen.networking.requests.RefreshUserProfileService
import com.selrofen.status.UserPresence
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import java.lang.ref.WeakReference
import kotlinx.android.synthetic.main.dialog_text_input.view.*
import kotlinx.android.synthetic.main.dialog_user_profile_new.view.*
import kotterknife.bindOptionalView
import org.greenrobot.eventbus.Subscribe
import timber.log.Timber

class UserProfileDialogFragment : BaseDialogFragment(), CoachmarksHelper {
    companion object {

        private const val ENABLE_VERIFICATION_STATUS_TEXT = false
        private const val EXTRA_SERVERIDHASH = "serverIDHash"
        /**
         * Flags that the card is embedded in another screen's container; launchVerification reads
         * it to push the verification fragment into that container instead of opening an activity.
         */
        private const val ARGS_IS_SUBSCREEN = "isSubScreen"

        /**
         * An empty hash leaves the fragment with no arguments at all, so onCreate reads an empty
         * hash and throws; for example, newInstance("") builds a fragment that fails as soon as it
         * is created.
         */
        fun newInstance(serverIDHash: String, isSubScreen: Boolean = false): UserProfileDialogFragment {
            val fragment = UserProfileDialogFragment()
            if (!TextUtils.isEmpty(serverIDHash)) {
                val args = Bundle()
                args.putString(EXTRA_SERVERIDHASH, serverIDHash)
                args.putBoolean(ARGS_IS_SUBSCREEN, isSubScreen)
                fragment.arguments = args
            }
            return fragment
        }

        /**
         * Returns false only when there is no fragment manager. If a card with this tag is already
         * present, no second one is added, but the result is still true.
         */
        fun showDialog(serverIdHash: String, fragmentManager: FragmentManager?): Boolean {
            if (fragmentManager == null) {
                return false
            }

            if (fragmentManager.findFragmentByTag(UserProfileDialogFragment::class.simpleName) == null) {
                newInstance(serverIdHash).show(fragmentManager, UserProfileDialogFragment::class.java.simpleName)
            }

            return true
        }
    }

    /**
     * Callers use this to ask their host to open a profile for a given user hash.
     */
    interface UserProfileHandler {
        fun openUserProfile(userIdHash: String)
    }

    /**
     * The host activity receives this in onAttach. changeMade is the accumulated hasChanged flag,
     * so the host can decide whether to reload its user lists.
     */
    interface ProfileDialogCallback {
        fun onProfileDialogDismissed(changeMade: Boolean, serverIdHash: String)
    }

    /**
     * Set only when the attached context implements ProfileDialogCallback; otherwise dismissal is
     * not reported.
     */
    private var callback: ProfileDialogCallback? = null
    /**
     * Non-null only when the card sits on DashboardListActivity; launchChat then opens the
     * conversation through that presenter instead of starting a new activity.
     */
    private var dashboardListPresenter: DashboardPresenter? = null
    private var isSubScreen = false
    /**
     * Becomes true after any saved edit, any profile event for this user, or a status refresh that
     * reports changes. It is never reset, so one change is reported even if it is later undone.
     */
    private var hasChanged = false

    /**
     * Holds the profile-event subscription while the fragment is started. It is replaced in
     * onStart because a disposed CompositeDisposable cannot take new subscriptions.
     */
    private var bag = CompositeDisposable()
    /**
     * Set in onCreate and used with !! everywhere after that, so no view or click code may run
     * before onCreate.
     */
    private var user: SelrofenUserInterface? = null

    // Components
    private val editProfileNameIcon: ImageView? by bindOptionalView(R.id.editProfileNameIcon)
    /**
     * The optional bindings yield null when the inflated layout has no view with that id, which is
     * why every use of these fields is null-safe.
     */
    private val favoriteLayout: RelativeLayout? by bindOptionalView(R.id.favoriteLayout)
    private val favoriteSwitch: Switch? by bindOptionalView(R.id.favoriteSwitch)
    private val blockSwitch: Switch? by bindOptionalView(R.id.blockSwitch)
    private val messageRelativeLayout: RelativeLayout? by bindOptionalView(R.id.messageLayout)
    private val keyVerificationRelativeLayout: RelativeLayout? by bindOptionalView(R.id.keyVerificationLayout)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing arguments bundle (as newInstance leaves for an empty hash) falls back to an
        // empty string, which the check below rejects.
        val serverIdHash = arguments?.getString(EXTRA_SERVERIDHASH) ?: ""

        isSubScreen = arguments?.getBoolean(ARGS_IS_SUBSCREEN) ?: false

        if (TextUtils.isEmpty(serverIdHash)) {
            throw IllegalArgumentException("Must provide valid EXTRA_SERVERIDHASH")
        }

        this.user = SelrofenUser.getUserWithServerIDHash(serverIdHash) as SelrofenUserInterface

        // Runs before any view exists; refreshUser posts its result later and checks isVisible
        // before it touches views.
        refreshUser()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_user_profile_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The setters below read the user loaded in onCreate and fill the card before the click
        // listeners are wired.
        setupToolbarMenu()
        setUserProfileImage()
        setUserProfileName()
        setUserNetworkTag()
        setEditProfileNameColor()
        refreshUserOptions()

        requireView().toolbar.setTitle(R.string.profile_card_toolbar_title)
        val toolbar: androidx.appcompat.widget.Toolbar = requireView().toolbar
        ViewUtil.setupToolbarBack(toolbar) {
            // As a dialog, dismissing triggers onDismiss, which calls onLeavingScreen. When
            // embedded there is no dialog, so onLeavingScreen has to be called here before going
            // back, or the host is never told about changes.
            dialog?.let {
                it.dismiss()
            } ?: run {
                onLeavingScreen()
                activity?.onBackPressed()
            }
        }
        requireView().editUsernameButton?.setOnClickListener {
            onEditNameClicked()
        }

        editProfileNameIcon?.setOnClickListener {
            onEditNameClicked()
        }

        requireView().manageUserButton.setOnClickListener {
            onStatusAlertButtonClicked()
        }

        requireView().startConvoLayout?.setOnClickListener {
            onMessageIconClicked()
        }

        messageRelativeLayout?.setOnClickListener {
            onMessageIconClicked()
        }

        requireView().securityVerificationLayout?.setOnClickListener {
            onKeyVerificationIconClicked()
        }

        keyVerificationRelativeLayout?.setOnClickListener {
            onKeyVerificationIconClicked()
        }

        favoriteLayout?.setOnClickListener {
            onFavoriteIconClicked()
        }

        requireView().blockLayout.setOnClickListener {
            onBlockIconClicked()
        }

        // The switches only display state. Clicks go to the enclosing layouts, and
        // refreshUserOptions sets isChecked from the saved user.
        favoriteSwitch?.isClickable = false
        blockSwitch?.isClickable = false

        // The verified badge is shown here only for non-bot users. refreshVerifiedText in onResume
        // sets it again from isVerified alone.
        if(user!!.isVerified && !user!!.isBot) {
            requireView().verifiedText.visibility = View.VISIBLE
            requireView().verifiedCheckmark.visibility = View.VISIBLE
        }

        if(user!!.isBot) {
            requireView().botText.visibility = View.VISIBLE
            requireView().botIcon.visibility = View.VISIBLE
        }

        // startCoachMarks clears this preference, so the coach marks appear on the first profile
        // view only.
        if (PreferenceUtil.shouldShowUserProfileCoachMarks(context!!)) {
            startCoachMarks()
        }
    }

    private fun setupToolbarMenu() {
        Timber.d("Creating user profile menu")
        requireView().toolbar.inflateMenu(R.menu.menu_profile_dialog)
        requireView().toolbar.setOnMenuItemClickListener {
            onMenuItemSelected(it)
        }
    }

    /**
     * Only the home item reports the click as consumed. The favorite item toggles the star but
     * still returns false.
     */
    private fun onMenuItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        when (id) {
            android.R.id.home -> {
                activity?.onBackPressed()
                return true
            }
            R.id.menu_favorite -> {
                onFavoriteIconClicked()
            }
            else -> {
                // NOP
            }
        }
        return false
    }

    /**
     * Called from refreshUserOptions, so the star icon follows isStarred after every favorite or
     * block change.
     */
    private fun updateToolbarMenu() {
        val menu = requireView().toolbar.menu
        menu?.let {
            val favoriteMenu = it.findItem(R.id.menu_favorite)
            if (user?.isStarred == true) {
                favoriteMenu?.icon = context?.getDrawable(R.drawable.star_filled)
            } else {
                favoriteMenu?.icon = context?.getDrawable(R.drawable.star_unfilled)
            }

            favoriteMenu?.icon?.let { icon ->
                icon.mutate()
                icon.setColorFilter(ViewUtil.getAttributeColor(context!!, R.attr.header_p2), PorterDuff.Mode.SRC_ATOP)
            }

            // The favorite item is visible only when a user is loaded and that user is not hidden.
            favoriteMenu?.isVisible = user?.isHidden == false
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ProfileDialogCallback) {
            this.callback = context
        }

        if (context is DashboardListActivity) {
            dashboardListPresenter = context.presenter
        }

        // Registers the fragment so that @Subscribe methods such as onContactBackupDownloaded
        // receive events. It is paired with App.unsubscribe in onLeavingScreen.
        App.subscribe(this)
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        onLeavingScreen()
    }

    /**
     * Reached from onDismiss or from the embedded back handler. It posts a contact backup if one
     * is needed, reports hasChanged with this user's hash, and stops event delivery.
     */
    private fun onLeavingScreen() {
        SelrofenSession.getActiveSession()?.contactManager?.postBackupIfNeeded()

        callback?.onProfileDialogDismissed(hasChanged, user!!.serverIdHash)

        App.unsubscribe(this)
    }

    override fun onStart() {
        super.onStart()
        // A fresh container is needed on each start, because onStop disposed the previous one.
        bag = CompositeDisposable()

        bag.add(
            RefreshUserProfileService.userProfileEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { userHash: String? ->
                    if (user!!.serverIdHash == userHash) {
                        // The event stream carries user hashes for any user, so only events
                        // matching this card's user cause a redraw.
                        hasChanged = true
                        setUserProfileImage()
                        setUserProfileName()
                        setUserNetworkTag()
                        refreshUserOptions()
                    }
                }
        )
    }

    override fun onStop() {
        super.onStop()
        // Ends the profile-event subscription while the card is not visible. onStart subscribes
        // again.
        bag.dispose()
    }

    fun setUserProfileImage() {
        ViewUtil.setupProfileImageView(
            activity,
            null,
            requireView().userProfileImage,
            requireView().deletedUserImage,
            user
        )

        // Outside production builds, tapping the profile image requests a profile refresh for this
        // user.
        if (!BuildUtils.isProductionVariant()) {
            requireView().userProfileImage.setOnClickListener {
                RefreshUserProfileService.refreshUserProfile(context!!, user!!, true)
            }
        }
    }

    fun setUserProfileName() {
        requireView().userProfileName.text = user!!.primaryName
        requireView().userProfileAlias.text = user!!.userAlias
        // The alias line is hidden when it matches the primary name, ignoring case; for example,
        // the name "Alice" and the alias "alice" show a single line.
        if (!requireView().userProfileName.text.toString().equals(requireView().userProfileAlias.text.toString(), true)) {
            requireView().userProfileAlias.visibility = View.VISIBLE
        } else {
            requireView().userProfileAlias.visibility = View.GONE
        }
    }

    /**
     * Picks one of three tags. Hidden users get the deleted text. Out-of-network users on
     * messenger builds get the Pro text and a link. Everyone else gets "<name> is (not) in your
     * network".
     */
    fun setUserNetworkTag() {

        // When user has been deleted, always use the deleted user tag.
        if (user!!.isHidden) {
            requireView().userProfileNetworkTag.text =
                getString(R.string.user_profile_deleted, getString(R.string.selrofen_app_name))
            return
        }

        if (BuildUtils.isMessengerBuild() && !user!!.isInNetwork) {
            // If this is a messenger build and the user is not a member of my network, they must be a Pro user
            (user!!.primaryName + getString(R.string.user_profile_is_selrofen_pro_user)).also {
                requireView().userProfileNetworkTag.text = it
            }

            // ORs in the underline flag so the link text looks like a link while keeping any paint
            // flags it already has.
            requireView().whatIsSelrofenProText.paintFlags = requireView().whatIsSelrofenProText.paintFlags or Paint.UNDERLINE_TEXT_FLAG

            requireView().whatIsSelrofenProText.setOnClickListener {
                val url = getString(R.string.selrofen_pro_learn_url)
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                // Starts the browser only when an activity can handle the URL, so a device with no
                // handler does not get an ActivityNotFoundException.
                if (activity != null && i.resolveActivity(activity!!.packageManager) != null) {
                    startActivity(i)
                }
            }
            requireView().whatIsSelrofenProText.visibility = View.VISIBLE
            return
        }

        // The text is built from three resource strings, with the "not" fragment inserted only for
        // users outside the network.
        requireView().userProfileNetworkTag.text = StringBuilder()
            .append(user!!.primaryName)
            .append(getString(R.string.user_profile_is))
            .apply {
                if (!user!!.isInNetwork) {
                    append(getString(R.string.user_profile_not))
                }
            }
            .append(getString(R.string.user_profile_in_your_network))
            .toString()
    }

    /**
     * Tints the pencil icon with the accent color while a custom name is set, and with primary_5
     * otherwise, so the icon shows whether a rename is in effect. mutate() keeps the tint off
     * other copies of the drawable.
     */
    private fun setEditProfileNameColor() {
        if (!TextUtils.isEmpty(user!!.customName)) {
            editProfileNameIcon?.drawable?.mutate()?.let {
                it.setColorFilter(ViewUtil.getAttributeColor(context!!, R.attr.colorAccent), PorterDuff.Mode.SRC_ATOP)
            }
        } else {
            editProfileNameIcon?.drawable?.mutate()?.let {
                it.setColorFilter(ViewUtil.getAttributeColor(context!!, R.attr.primary_5), PorterDuff.Mode.SRC_ATOP)
            }
        }
    }

    private fun onEditNameClicked() {
        val builder = AlertDialog.Builder(activity!!)
        val inflater = context!!.getSystemService(Service.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_text_input, null)
        val editText = dialogView.selrofenEditTextSecure
        val hintView = dialogView.secureTextFieldEditText
        editText.setSingleLine()
        hintView.hint = getString(R.string.user_profile_name_hint)
        editText.setText(user!!.primaryName)
        // Puts the cursor after the prefilled primary name so the user can edit from the end.
        editText.setSelection(editText.text.length)

        builder.setTitle(R.string.dialog_title_edit_user_name)
        builder.setView(dialogView)
        // The trim below drops leading and trailing spaces and control characters. An empty
        // result, or one equal to the user name or alias, clears the custom name instead of
        // storing it. For example, "  Bob " with alias "Bob" trims to "Bob", which equals the
        // alias, so the custom name becomes null.
        builder.setPositiveButton(getString(R.string.dialog_button_edit)) { di, _ ->
            val newAlias = editText.text.toString().trim { it <= ' ' }
            if (!TextUtils.isEmpty(newAlias) && newAlias != user!!.userName && newAlias != user!!.userAlias) {
                user!!.customName = newAlias
            } else {
                user!!.setCustomName(null)
            }

            // The image, tag, name and icon tint all depend on the displayed name, so all four are
            // redrawn before hasChanged is set.
            setUserProfileImage()
            setUserNetworkTag()
            setUserProfileName()
            setEditProfileNameColor()

            hasChanged = true
            di.dismiss()
        }
        builder.setNegativeButton(getString(R.string.dialog_button_cancel)) { di, _ -> di.dismiss() }
        val dialog = builder.create()
        dialog.show()
    }

    private fun onMessageIconClicked() {
        launchChat(user)
    }

    private fun onKeyVerificationIconClicked() {
        launchVerification(user)
    }

    /**
     * Dismisses the card before opening the status management screen.
     */
    private fun onStatusAlertButtonClicked() {
        dismiss()
        startActivity(Intent(context, UserStatusManagementActivity::class.java))
    }

    /**
     * Starring and blocking exclude each other: favoriting a blocked user unblocks them first. The
     * new state is saved, a backup is requested, and the options are redrawn.
     */
    private fun onFavoriteIconClicked() {

        if (user!!.isBlocked) {
            user!!.isBlocked = false
        }

        user!!.isStarred = !user!!.isStarred
        user!!.save()
        SelrofenSession.getActiveSession()?.contactManager?.postBackupIfNeeded()
        refreshUserOptions()
        hasChanged = true
    }

    /**
     * Asks for confirmation with text matching the current state; nothing changes if the user
     * cancels.
     */
    private fun onBlockIconClicked() {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(R.string.dialog_title_notice)

        if (user!!.isBlocked) {
            builder.setMessage(R.string.user_profile_unblock_dialog)
        } else {
            builder.setMessage(R.string.user_profile_block_dialog)
        }

        builder.setPositiveButton(getString(R.string.button_confirm)) { di, _ ->
            if (user!!.isStarred) {
                user!!.isStarred = false
            }

            // A bot can never become blocked, while unblocking always works. For example,
            // blocked=false with isBot=true gives false, and blocked=true gives false.
            user!!.isBlocked = !user!!.isBlocked && !user!!.isBot
            user!!.save()
            SelrofenSession.getActiveSession()?.contactManager?.postBackupIfNeeded()
            refreshUserOptions()
            hasChanged = true
            di.dismiss()
        }
        builder.setNegativeButton(getString(R.string.dialog_button_cancel)) { di, _ -> di.dismiss() }
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Syncs the action rows, switches, toolbar star and presence area with the user's current
     * flags. It needs the view to exist, since requireView throws otherwise.
     */
    fun refreshUserOptions() {
        updateToolbarMenu()

        if (user!!.isBlocked) {
            requireView().blockUserTextview.text = getString(R.string.profile_card_unblock_user)
        } else {
            requireView().blockUserTextview.text = getString(R.string.profile_card_block_user)
        }

        // A hidden user gets no actions and no presence, so the method returns before the presence
        // code below.
        if (user!!.isHidden) {
            messageRelativeLayout?.visibility = View.GONE
            requireView().startConvoLayout?.visibility = View.GONE
            keyVerificationRelativeLayout?.visibility = View.GONE
            requireView().securityVerificationLayout?.visibility = View.GONE
            requireView().blockLayout.visibility = View.GONE
            favoriteLayout?.visibility = View.GONE
            requireView().presenceLayout.visibility = View.GONE
            requireView().manageUserButton.visibility = View.GONE
            return

        } else if (user!!.isBot) {
            requireView().blockLayout.visibility = View.GONE
        }

        // Verification rows are hidden when the app's verification mode is NONE or when the user
        // is a bot.
        if ((SelrofenConfig.verificationMode == VerificationMode.NONE) || user!!.isBot) {
            keyVerificationRelativeLayout?.visibility = View.GONE
            requireView().securityVerificationLayout?.visibility = View.GONE
        }

        favoriteSwitch?.isChecked = user!!.isStarred
        blockSwitch?.isChecked = user!!.isBlocked

        // A single timestamp feeds both the presence status and the idle time, so the two agree.
        // For example, now=10000 and lastActivityTime=4000 give idleTime 6000, in the clock's
        // units.
        val currentTimestamp = App.appContext.appClock.currentTime

        val userPresenceStatus = user!!.getPresenceStatus(currentTimestamp)

        requireView().presenceStatusIcon.applyPresence(userPresenceStatus)

        requireView().presenceStatusText.applyPresence(
            userPresenceStatus,
            idleTime = currentTimestamp - user!!.lastActivityTime
        )

        // When the status manager has pending changes for this user, the manage button takes the
        // place of the presence row.
        if (SelrofenSession.getActiveSession()?.userStatusManager?.hasChanges(user!!.serverIdHash) == true) {
            requireView().presenceLayout.visibility = View.GONE
            requireView().manageUserButton.visibility = View.VISIBLE
        } else {
            requireView().manageUserButton.visibility = View.GONE
            requireView().presenceLayout.visibility = View.VISIBLE
        }

        // An offline status hides the presence row whatever the branch above chose.
        if (userPresenceStatus == UserPresence.OFFLINE) {
            requireView().presenceLayout.visibility = View.GONE
        }
    }

    /**
     * Does nothing for a null user or for the viewer's own profile.
     */
    private fun launchVerification(user: SelrofenUserInterface?) {
        if (user != null) {
            if (!user.isSelf) {
                // The `as?` cast applies before the comparison, so this reads "not a sub-screen,
                // or the view has no parent View". In either case a separate VerificationActivity
                // is started.
                if (!isSubScreen || view?.parent as? View == null) {
                    val intent = Intent(context, VerificationActivity::class.java)
                    intent.putExtra(
                        "userHash",
                        user.serverIdHash
                    )
                    startActivity(intent)
                    activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
                } else {
                    // Replaces the container that holds this card with the verification fragment
                    // and adds it to the back stack, so back returns to the profile.
                    val frameLayoutId: Int = (view?.parent as View).id

                    val fragment = VerificationFragment.newInstance(user.serverIdHash, isSubScreen)
                    fragmentManager?.beginTransaction()?.setDefaultAnimation(isTablet())
                        ?.replace(frameLayoutId, fragment, fragment.javaClass.simpleName)
                        ?.addToBackStack(fragment.javaClass.simpleName)
                        ?.commit()
                }
            }
        }
    }

    private fun launchChat(user: SelrofenUserInterface?) {
        if (dashboardListPresenter != null) {
            // On the dashboard, the conversation opens through the presenter once the callback
            // supplies it, and then the card dismisses itself.
            ConversationActivity.startConvoCallback(context!!, user!!) {
                dashboardListPresenter!!.showConversation(it)
                dismiss()
            }
        } else {
            ConversationActivity.startConvo(context!!, user!!, true)
        }
    }

    @Subscribe
    fun onContactBackupDownloaded(event: SelrofenContactMan.ContactBackupEvent) {
        refreshUser()
    }

    private fun refreshUser() {
        // The single-user list is refreshed through the active session's status manager. If there
        // is no session, nothing happens.
        SelrofenSession.getActiveSession()?.userStatusManager?.refreshUsers(listOf(user!!), false, true) { changes ->
            // Update the UI on the main thread.
            Handler(Looper.getMainLooper()).post {
                if (changes.isNotEmpty()) {
                    hasChanged = true
                }

                // Only need to update UI if dialog is attached to view
                if (isVisible) {
                    setUserProfileImage()
                    setUserProfileName()
                    setUserNetworkTag()
                    refreshUserOptions()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        refreshVerifiedText()
    }

    /**
     * Runs on every resume, so the badge follows the verified flag after returning from
     * verification.
     */
    private fun refreshVerifiedText() {
        if (user!!.isVerified) {
            requireView().verifiedText.visibility = View.VISIBLE
            requireView().verifiedCheckmark.visibility = View.VISIBLE
        } else {
            requireView().verifiedText.visibility = View.GONE
            requireView().verifiedCheckmark.visibility = View.GONE
        }
    }

    /**
     * Builds at most one coach mark, pointing at whichever verification row is visible, with the
     * keyVerificationLayout row checked first.
     */
    private fun startSelrofenCoachmark() {
        val items: MutableList<SelrofenCoachmarkItem> = mutableListOf()

        val color = ViewUtil.getAttributeColor(context!!, R.attr.primary_7)

        if (keyVerificationRelativeLayout?.visibility == View.VISIBLE) {
            // The coach mark dialog calls this before showing the item. The anchor is handed over
            // 300 ms later through a weak reference. If the fragment's view is already gone, a
            // null reference is passed right away.
            val ref: ((WeakReference<View?>) -> Unit) -> Unit = { callback ->
                view?.postDelayed({
                    callback(WeakReference(keyVerificationRelativeLayout))
                }, 300)?: run {
                    callback(WeakReference(null))
                }
            }

            items.add(
                SelrofenCoachmarkItem.ActionItem(
                    title = getString(R.string.coachmarks_security_verification_title),
                    description = getString(R.string.coachmarks_security_verification_message),
                    anchorViewBackgroundColor = color,
                    useCircle = false,
                    arrowDirection = SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN,
                    enableBounceAnimation = true,
                    preActionCallback = ref
                )
            )
        } else if (requireView().securityVerificationLayout?.visibility == View.VISIBLE) {
            // Same deferred anchor as above, for the other verification row. The view is looked up
            // when the delay ends, not when the callback is built.
            val ref: ((WeakReference<View?>) -> Unit) -> Unit = { callback ->
                view?.postDelayed({
                    callback(WeakReference(requireView().securityVerificationLayout))
                }, 300)?:  run {
                    callback(WeakReference(null))
                }
            }

            items.add(
                SelrofenCoachmarkItem.ActionItem(
                    title = getString(R.string.coachmarks_security_verification_title),
                    description = getString(R.string.coachmarks_security_verification_message),
                    anchorViewBackgroundColor = color,
                    useCircle = false,
                    arrowDirection = SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN,
                    enableBounceAnimation = true,
                    preActionCallback = ref
                )
            )
        }


        val coachmarkDialog = SelrofenCoachmarkDialog(items)
        // Skipping from the coach mark dialog goes to skipCoachMarks, which clears the preference
        // and shows an alert.
        coachmarkDialog.setListener(object : SelrofenCoachmarkListener {
            override fun onSkipPressed() {
                skipCoachMarks()
            }
        })
        // Shown with the child fragment manager, so the coach mark dialog belongs to this
        // fragment.
        coachmarkDialog.show(childFragmentManager, SelrofenCoachmarkDialog::class.java.simpleName)
    }

    override fun startCoachMarks() {
        // The preference is cleared before the coach marks show, so they are not offered again
        // even if this run is interrupted.
        PreferenceUtil.setShouldShowUserProfileCoachMarks(context!!, false)
        startSelrofenCoachmark()
    }

    override fun skipCoachMarks() {
        activity?.let {
            PreferenceUtil.setShouldShowUserProfileCoachMarks(it, false)
            // The skip alert is shown only when the host is a BaseActivity. The preference is
            // cleared for any attached activity.
            if(activity is BaseActivity) {
                (activity as BaseActivity).showAlert(getString(R.string.coachmarks_skip_title), getString(R.string.coachmarks_skip_message))
            }
        }
    }

    /**
     * Both properties report true to the base dialog class.
     */
    override val useFullScreenOnPhone: Boolean
        get() = true

    override val useTabletDialogMinWidth: Boolean
        get() = true
}
