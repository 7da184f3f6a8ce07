/*
 * Shows the contact details screen for a one-to-one conversation and acts as the view half of a
 * presenter pair: the fragment renders state and collects taps, while PrivateChatInfoPresenter
 * decides what happens and calls back through its View interface. The conversation id arrives as
 * the "vGroupID" argument, the presenter is built from it when the view is created, and lifecycle
 * events are forwarded to it. User data comes back through refreshUserInfo, which updates the user
 * section, presence, block and verification rows, the network line and the toolbar menu. Timer
 * choices, call routing, deletion, blocking and renaming all run as dialogs whose results go back
 * to the presenter.
 */
package com.selrofen.enterprise.chat.privatechat

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.format.DateUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.appcompat.app.AlertDialog
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.Fragment
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lanbetro.SelrofenCore
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.messaging.upload.UploadMessageService
import com.lanbetro.selrofen.SelrofenSession
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.bugreporter.Severity
import com.selrofen.bugreporter.SelrofenBugReporter
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.calling.CallActivity
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.convo.helpers.ExpirationDialog
import com.selrofen.enterprise.convo.helpers.MessageTimerDialog
import com.selrofen.enterprise.helpers.TimerType
import com.selrofen.enterprise.di.PrivateChatInfoModule
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.settings.PreferenceUtil
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.applyPresence
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.verification.VerificationActivity
import com.selrofen.enterprise.verification.VerificationFragment
import com.selrofen.enterprise.views.SecureTextInputLayout
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkDialog
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkItem
import com.selrofen.enterprise.wickrcoachmark.SelrofenCoachmarkListener
import com.selrofen.status.UserPresence
import de.hdodenhof.circleimageview.CircleImageView
import kotlinx.android.synthetic.main.fragment_private_chat_info_new.*
import timber.log.Timber
import java.lang.ref.WeakReference
import kotlin.math.min

/**
 * Implements the presenter's View callbacks, the profile dialog handler and the coach-mark hooks.
 * Most user actions are forwarded to presenter. Deletion is the exception: after confirmation it
 * is sent straight through UploadMessageService. Nearly every callback touches views, so callers
 * rely on the fragment's view existing.
 */
class PrivateChatInfoFragment :
    BaseFragment(),
    PrivateChatInfoPresenter.View,
    UserProfileDialogFragment.UserProfileHandler,
    CoachmarksHelper {

    /**
     * Assigned only in injectDependencies during onViewCreated; any method that reaches it earlier
     * hits an uninitialized lateinit and throws.
     */
    internal lateinit var presenter: PrivateChatInfoPresenter
    /**
     * Three-state flag read by refreshUserCoverHeaderInfo: only false puts the name and alias into
     * the toolbar, while both null and true clear them.
     */
    internal var toolbarExpanded: Boolean? = null
    /**
     * Expiration choices in seconds, rebuilt by updateDefaultExpirationOptions each time
     * showExpirationOptions runs, so the list follows the burn-on-read value current at that
     * moment.
     */
    internal var defaultExpirationValues: ArrayList<Long> = ArrayList()
    /**
     * Burn-on-read choices in seconds, rebuilt by updateDefaultBorOptions from the current
     * expiration each time showBorOptions runs.
     */
    internal var defaultBorValues: ArrayList<Long> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_private_chat_info_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        hasToolbarMenu = true

        // The conversation id is mandatory, so creation fails fast with an exception rather than
        // showing a screen with nothing to load.
        val vGroupId = arguments?.getString("vGroupID")
            ?: throw RuntimeException("vGroupID is missing!!!!")

        // Order matters here: the presenter must exist before setupSelrofenConvo runs and before
        // any click listener below can call it.
        injectDependencies(vGroupId)
        presenter.setupSelrofenConvo()

        setupToolbar()

        // Each of these handlers only forwards the tap; the presenter decides what follows.
        requireView().findViewById<RelativeLayout>(R.id.blockUserButton).setOnClickListener {
            presenter.onBlockButtonClicked()
        }

        securityVerificationLayout.setOnClickListener {
            presenter.onSecurityVerificationButtonClicked()
        }

        editUsernameButton.setOnClickListener {
            onEditNameClicked()
        }

        // Coach marks start here only on non-tablet layouts; startCoachMarks also checks the
        // stored preference and that the verification row is visible.
        if (!isTablet()) {
            startCoachMarks()
        }
    }

    /**
     * Keeps each configured expiration that is strictly greater than the current burn-on-read time
     * and no greater than the configured maximum. It then appends the maximum itself when that
     * maximum is above both the last kept value and the burn time. Example: available [60, 3600,
     * 86400], bor 60, max 7200. 60 fails because bor + 1 > 60, 86400 exceeds the maximum, and 3600
     * stays. 7200 is then appended, giving [3600, 7200].
     */
    private fun updateDefaultExpirationOptions() {
        val maxEnvelopeTTL = SelrofenConfig.getMaxEnvelopeTTL()
        val availableEnvelopeTTL = SelrofenConfig.getAvailableEnvelopeTTL()
        val bor = presenter.currentBor

        defaultExpirationValues = ArrayList(
            availableEnvelopeTTL.filter { time ->
                !(bor + 1 > time || time > maxEnvelopeTTL)
            }
        )
        // An empty filtered list stays empty, so the maximum is never offered as the only choice.
        // The check uses last(), which is the final element in the order the config returned.
        if (defaultExpirationValues.isEmpty() || defaultExpirationValues.last() >= maxEnvelopeTTL || maxEnvelopeTTL <= bor) {
            return
        }

        defaultExpirationValues.add(maxEnvelopeTTL)
    }

    /**
     * Keeps every burn-on-read choice strictly below the current expiration. With a zero maximum,
     * any non-negative value below ttl passes. Otherwise a value must be at least 1 and below the
     * smaller of ttl and the maximum. Example: max 300, ttl 3600, available [0, 10, 60, 600]. 0
     * fails the lower bound and 600 is not below 300, leaving [10, 60]. 300 is then appended.
     */
    private fun updateDefaultBorOptions() {
        val maxBurnTTL = SelrofenConfig.getMaxBurnOnReadTTL()
        val availableBurnTTL = SelrofenConfig.getAvailableBurnOnReadTTL()
        val ttl = presenter.currentExpiration

        // In the zero-maximum branch the lower bound becomes burnTime >= 0. For example, ttl 60
        // with [0, 10, 60] yields [0, 10].
        defaultBorValues = if (maxBurnTTL == 0L) {
            ArrayList(
                availableBurnTTL.filter { burnTime ->
                    !(maxBurnTTL > burnTime || ttl <= burnTime)
                }
            )
        } else {
            ArrayList(
                availableBurnTTL.filter { burnTime ->
                    !((1 > burnTime) || (min(ttl, maxBurnTTL) <= burnTime))
                }
            )
        }
        // The maximum is appended only when the list is non-empty, its last element is below the
        // maximum, and the maximum is still below ttl. In the zero-maximum branch this never
        // holds, because every kept value is at least 0.
        if (!defaultBorValues.isEmpty() && defaultBorValues.last() < maxBurnTTL && maxBurnTTL < ttl) {
            defaultBorValues.add(maxBurnTTL)
        }
    }

    /**
     * The argument is ignored here; onPrepareToolbarOptionsMenu reads the user from
     * presenter.convoUser instead.
     */
    override fun updateToolbarInfo(convoUser: SelrofenUserInterface?) {
        invalidateToolbarMenu()
    }

    override fun onCreateToolbarOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateToolbarOptionsMenu(menu, menuInflater)
        menuInflater.inflate(R.menu.menu_private_chat_info, menu)
    }

    override fun onPrepareToolbarOptionsMenu(menu: Menu) {
        super.onPrepareToolbarOptionsMenu(menu)

        val convoUser = presenter.convoUser

        val menuChatCall = menu.findItem(R.id.menu_chat_call)
        val menuFavorite = menu.findItem(R.id.menu_favorite)

        // A single theme color tints both icons.
        val color = ViewUtil.getAttributeColor(requireContext(), R.attr.header_p2)

        // The call item is always hidden in this menu, although onToolbarOptionsItemSelected still
        // handles its id.
        menuChatCall?.apply {
            isVisible = false
            icon?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }

        // The star reflects the starred state; a null user gets the unfilled star.
        @DrawableRes
        val resId = if (convoUser != null && convoUser.isStarred) {
            R.drawable.star_filled
        } else {
            R.drawable.star_unfilled
        }

        menuFavorite?.apply {
            // Comparing with false means a null user hides the favorite item, just as a hidden
            // user does.
            isVisible = convoUser?.isHidden == false
            // mutate gives this icon its own drawable state, so the color filter set next does not
            // tint other users of the same drawable resource.
            icon = ViewUtil.getDrawable(requireContext(), resId)?.mutate()
            icon?.colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Handled ids return true to end dispatch; any other id falls through to the base class.
     */
    override fun onToolbarOptionsItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            R.id.menu_favorite -> {
                presenter.onFavoriteIconClicked()
                return true
            }
            R.id.menu_chat_call -> {
                onCallStartClicked()
                return true
            }
            else -> {
                return super.onToolbarOptionsItemSelected(menuItem)
            }
        }
    }

    /**
     * Does nothing when the configuration disallows starting calls. Otherwise it needs
     * connectivity before asking the presenter to start the call; without a connection, an error
     * alert with a dismiss-only button appears.
     */
    internal fun onCallStartClicked() {
        if (!SelrofenConfig.canStartCall()) {
            return
        }

        if (App.appContext.networkMonitor.isConnected()) {
            presenter.initiateCall()
        } else {
            showAlert(
                getString(R.string.dialog_title_network_error),
                getString(R.string.error_meeting_already_ended_or_connectivity_issue),
                false,
                getString(R.string.dialog_button_ok),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            )
        }
    }

    /**
     * The start, stop and resume hooks each forward to the presenter after the base call, keeping
     * it in step with the fragment's lifecycle.
     */
    override fun onStart() {
        super.onStart()
        presenter.onStart()
    }

    override fun onStop() {
        super.onStop()
        presenter.onStop()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    /**
     * Skipped when the fragment is not added, is detached or has no activity, because
     * requireActivity and the view lookups below would fail. The body is posted with runOnUiThread
     * so views are updated on the main thread whatever thread calls this.
     */
    override fun refreshUserInfo(convoUser: SelrofenUserInterface?) {
        if (isAdded && !isDetached && activity != null) {
            requireActivity().runOnUiThread {
                refreshUserSectionHeaderInfo(convoUser)
                if (convoUser != null) {
                    // cooldownPeriod holds the current clock time. It drives the presence status,
                    // and subtracting lastActivityTime gives the elapsed time passed to the text.
                    // For example, a time of 10000 with a last activity of 4000 passes 6000.
                    val cooldownPeriod = App.appContext.appClock.currentTime

                    val status = convoUser.getPresenceStatus(cooldownPeriod)
                    presenceStatusIcon.applyPresence(status)
                    presenceStatusText.applyPresence(status, cooldownPeriod - convoUser.lastActivityTime)

                    // The presence row shows only for a non-offline user whose status has no
                    // pending changes in the active session's userStatusManager. A missing session
                    // counts as no changes, because the null-safe chain is compared with true.
                    if (status != UserPresence.OFFLINE) {
                        val hasChanges =
                            SelrofenSession.getActiveSession()?.userStatusManager?.hasChanges(convoUser.serverIdHash) == true
                        if (hasChanges) {
                            presenceLayout.visibility = View.GONE
                        } else {
                            presenceLayout.visibility = View.VISIBLE
                        }
                    } else {
                        presenceLayout.visibility = View.GONE
                    }
                    // The label names the action a tap will take, which is the opposite of the
                    // current block state.
                    if (convoUser.isBlocked) {
                        blockUserTextview.text = getString(R.string.profile_card_unblock_user)
                    } else {
                        blockUserTextview.text = getString(R.string.profile_card_block_user)
                    }
                    // Bots get neither the security verification row nor the block button.
                    if (convoUser.isBot) {
                        securityVerificationLayout.visibility = View.GONE
                        blockUserButton.visibility = View.GONE
                    } else {
                        securityVerificationLayout.visibility = View.VISIBLE
                        blockUserButton.visibility = View.VISIBLE
                    }
                } else {
                    // With no user, the presence and verification rows hide, while the block
                    // button keeps whatever visibility it already had.
                    presenceLayout.visibility = View.GONE
                    securityVerificationLayout.visibility = View.GONE
                }
                // Also runs for a null user, for whom setUserNetworkTag shows the deleted-profile
                // text.
                setUserNetworkTag(convoUser)
                invalidateToolbarMenu()
            }
        }
    }

    /**
     * Checks cases in order, and only the first match applies. They are: a missing or hidden user;
     * a messenger build with an out-of-network user; a non-enterprise build with an in-network
     * user when showNetworkName is true; any other non-enterprise build; and finally enterprise
     * builds.
     */
    private fun setUserNetworkTag(
        convoUser: SelrofenUserInterface?,
        showNetworkName: Boolean = false
    ) {
        if (convoUser == null || convoUser.isHidden) {
            userNetworkTextview.visibility = View.VISIBLE
            // The deleted-profile text is formatted with the app name.
            userNetworkTextview.text = getString(
                R.string.user_profile_deleted,
                getString(R.string.selrofen_app_name)
            )
        } else if (BuildUtils.isMessengerBuild() && !convoUser.isInNetwork) {
            userNetworkTextview.visibility = View.VISIBLE
            // The link text is underlined. A tap opens the learn-more address only when some
            // activity resolves the view intent, so a device without one ignores the tap instead
            // of throwing from startActivity.
            userNetworkTextview.text = convoUser.primaryName + getString(R.string.user_profile_is_selrofen_pro_user)
            whatIsSelrofenProTextview.paintFlags = whatIsSelrofenProTextview.paintFlags or Paint.UNDERLINE_TEXT_FLAG
            whatIsSelrofenProTextview.setOnClickListener {
                val learnMoreUrl = getString(R.string.selrofen_pro_learn_url)
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(learnMoreUrl)
                if (activity != null) {
                    if (intent.resolveActivity(requireActivity().packageManager) != null) {
                        startActivity(intent)
                    }
                }
            }
            whatIsSelrofenProTextview.visibility = View.VISIBLE
        } else if (!BuildUtils.isEnterpriseBuild() && convoUser.isInNetwork && showNetworkName) {
            // The label is a fixed messenger string when the core runs as messenger. Otherwise it
            // is the session's network name, with the app name as a fallback when that name is
            // missing or blank.
            val activeSession = SelrofenSession.getActiveSession()
            val networkName = activeSession?.settings?.networkName

            userNetworkTextview.visibility = View.VISIBLE
            userNetworkTextview.text = if (SelrofenCore.isMessenger()) {
                getString(R.string.nav_drawer_header_messenger_network)
            } else if (networkName.isNullOrBlank()) {
                getString(R.string.app_name)
            } else {
                networkName
            }
        } else if (!BuildUtils.isEnterpriseBuild()) {
            userNetworkTextview.visibility = View.VISIBLE
            // if the selected user isn't in the network then display that
            var userNetworkText = convoUser.primaryName + getString(R.string.user_profile_is)
            if (!convoUser.isInNetwork) {
                userNetworkText += getString(R.string.user_profile_not)
            }
            // The sentence is the name followed by the user_profile_is piece, the user_profile_not
            // piece for out-of-network users only, and this closing piece.
            userNetworkText += getString(R.string.user_profile_in_your_network)
            userNetworkTextview.text = userNetworkText
        } else {
            // Every earlier case failed, which at this point means an enterprise build, so the
            // line is hidden.
            userNetworkTextview.visibility = View.GONE
        }
    }

    /**
     * Extends the app component with a module that holds this conversation id, the app context and
     * this fragment as the view, then takes the presenter from the resulting graph.
     */
    private fun injectDependencies(vGroupId: String) {
        presenter = App.appContext.plus(
            PrivateChatInfoModule.create(
                App.appContext,
                vGroupId,
                this
            )
        ).infoPresenter
    }

    /**
     * Keeps the app bar collapsed. It is collapsed without animation, nested scrolling from the
     * scroll view is turned off, and a drag callback refuses user drags, so neither scrolling nor
     * dragging opens the header.
     */
    private fun setupToolbar() {
        Timber.d("Creating private chat info menu")
        requireView().findViewById<MaterialToolbar>(R.id.toolbar).apply {
            this.setTitle(R.string.chat_info_contact_details)
        }
        ViewUtil.setupToolbarBack(requireView().findViewById<MaterialToolbar>(R.id.toolbar), activity)
        requireView().findViewById<AppBarLayout>(R.id.appbar).setExpanded(false, false)
        callFloatingActionButton.visibility = View.GONE
        scrollView?.isNestedScrollingEnabled = false
        val appBarLayoutParams = appbar?.layoutParams
        (appBarLayoutParams as? CoordinatorLayout.LayoutParams)?.apply {
            // Reuses an existing AppBarLayout.Behavior when one is present and otherwise creates
            // one. Assigning it back to the params is what installs a newly created behavior.
            var behavior = behavior as? AppBarLayout.Behavior
            if (behavior == null) behavior = AppBarLayout.Behavior()
            // Keep the app bar from being dragged open by the user
            behavior.setDragCallback(object : AppBarLayout.Behavior.DragCallback() {
                override fun canDrag(appBarLayout: AppBarLayout): Boolean {
                    return false
                }
            })
            this.behavior = behavior
        }
    }

    /**
     * The server id hash is dropped; only whether a change was made is forwarded.
     */
    override fun onProfileDialogDismissed(changeMade: Boolean, serverIDHash: String) {
        presenter.onProfileDialogDismissed(changeMade)
    }

    /**
     * The delete button gets its listener only through this View callback, not in onViewCreated,
     * so it does nothing on tap until this runs.
     */
    override fun setupDeleteButton() {
        this.deletePrivateChatButton.setOnClickListener {
            presenter.askToDeletePrivateChat()
        }
    }

    /**
     * The prompt text depends on the current block state. Only Confirm toggles the block through
     * the presenter, and both buttons close the dialog.
     */
    override fun showBlockUserDialog(isBlocked: Boolean) {
        val positiveClickListener = DialogInterface.OnClickListener { dialog, _ ->
            presenter.toggleBlockUser()
            dialog.dismiss()
        }

        val negativeClickListener = DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }

        var alertString = getString(R.string.user_profile_block_dialog)
        if (isBlocked) {
            alertString = getString(R.string.user_profile_unblock_dialog)
        }

        showAlert(
            getString(R.string.dialog_title_notice),
            alertString,
            true,
            getString(R.string.button_confirm),
            positiveClickListener,
            getString(R.string.button_cancel),
            negativeClickListener
        )
    }

    /**
     * Does nothing for a null user or the local user. On tablets, verification replaces this
     * fragment in the same container and adds a back-stack entry. On phones, it opens a separate
     * activity keyed by the user's server id hash.
     */
    override fun launchVerification(convoUser: SelrofenUserInterface?) {
        if (convoUser != null && !convoUser.isSelf()) {
            if (isTablet()) {
                goToSubScreen(VerificationFragment.newInstance(convoUser.serverIdHash, true), false)
            } else {
                VerificationActivity.startActivity(requireContext(), convoUser.serverIdHash)
            }
        }
    }

    /**
     * Fills the cover header: the name and alias go to the header views, the toolbar title follows
     * toolbarExpanded, and the section-header views and image container are hidden. It mirrors
     * refreshUserSectionHeaderInfo, which does the reverse and centers the network and presence
     * rows instead of aligning them to the start.
     */
    private fun refreshUserCoverHeaderInfo(convoUser: SelrofenUserInterface?) {
        val name = convoUser?.primaryName
        // The alias is kept only when it adds something. A null or blank alias, or one equal to
        // the name, becomes null, so a name "A" with alias "A" shows no alias line.
        val alias = convoUser?.userAlias.takeIf { !(it == null || it == name || it.isBlank()) }

        when (toolbarExpanded) {
            false -> {
                requireView().findViewById<MaterialToolbar>(R.id.toolbar)?.title = name
                requireView().findViewById<MaterialToolbar>(R.id.toolbar)?.subtitle = alias
            }

            else -> {
                requireView().findViewById<MaterialToolbar>(R.id.toolbar)?.title = null
                requireView().findViewById<MaterialToolbar>(R.id.toolbar)?.subtitle = null
            }
        }

        requireView().findViewById<TextView>(R.id.headerNameTextview)?.text = name
        requireView().findViewById<TextView>(R.id.headerAliasTextView)?.text = alias
        requireView().findViewById<TextView>(R.id.headerAliasTextView)?.visibility = if (alias.isNullOrBlank()) GONE else VISIBLE

        ViewUtil.setupUserCoverImageView(
            context,
            requireView().findViewById<ImageView>(R.id.userImageViewMain),
            convoUser
        )

        // Bot status takes precedence over verified. The bot icon keeps its own colors because its
        // tint is cleared, while the verified icon is tinted with a theme color.
        if (convoUser != null && convoUser.isBot) {
            requireView().findViewById<LinearLayout>(R.id.headerStatus)?.visibility = VISIBLE
            requireView().findViewById<ImageView>(R.id.statusIcon)?.setImageResource(R.drawable.ic_bot)
            requireView().findViewById<ImageView>(R.id.statusIcon)?.imageTintList = null
            requireView().findViewById<TextView>(R.id.statusText)?.setText(R.string.bot_profile_card_text)
        } else if (convoUser != null && convoUser.isVerified()) {
            requireView().findViewById<LinearLayout>(R.id.headerStatus)?.visibility = VISIBLE
            requireView().findViewById<ImageView>(R.id.statusIcon)?.setImageResource(R.drawable.ic_security_check)
            requireView().findViewById<ImageView>(R.id.statusIcon)?.imageTintList = ColorStateList.valueOf(
                ViewUtil.getAttributeColor(requireContext(), R.attr.secondary_1)
            )
            requireView().findViewById<TextView>(R.id.statusText)?.setText(R.string.verification_verified)
        } else {
            requireView().findViewById<LinearLayout>(R.id.headerStatus)?.visibility = GONE
        }

        requireView().findViewById<TextView>(R.id.nameTextview)?.visibility = GONE
        requireView().findViewById<TextView>(R.id.aliasTextView)?.visibility = GONE
        requireView().findViewById<RelativeLayout>(R.id.userImageContainer)?.visibility = GONE

        (requireView().findViewById<TextView>(R.id.userNetworkTextview)?.layoutParams as? LinearLayout.LayoutParams)?.apply {
            // In the cover layout, the network and presence rows align to the start.
            gravity = Gravity.START
        }

        (requireView().findViewById<LinearLayout>(R.id.presenceLayout)?.layoutParams as? LinearLayout.LayoutParams)?.apply {
            gravity = Gravity.START
        }
    }

    /**
     * Fills the centered section header used by refreshUserInfo: the name, an optional alias, the
     * profile image with its deleted-user variant, and the verified or bot badges. It then hides
     * the cover header views.
     */
    private fun refreshUserSectionHeaderInfo(convoUser: SelrofenUserInterface?) {
        val name = convoUser?.primaryName
        val alias = convoUser?.userAlias.takeIf { !(it == null || it == name || it.isBlank()) }

        requireView().findViewById<TextView>(R.id.nameTextview)?.text = name
        requireView().findViewById<TextView>(R.id.aliasTextView)?.text = alias
        requireView().findViewById<TextView>(R.id.aliasTextView)?.visibility = if (alias.isNullOrBlank()) GONE else VISIBLE

        requireView().findViewById<RelativeLayout>(R.id.userImageContainer)?.visibility = VISIBLE

        // The verified badge shows only for verified non-bots, so a verified bot shows just the
        // bot badge.
        if (convoUser != null && convoUser.isVerified() && !convoUser.isBot) {
            verifiedCheckmark.visibility = VISIBLE
            verifiedText.visibility = VISIBLE
        } else {
            verifiedCheckmark.visibility = GONE
            verifiedText.visibility = GONE
        }
        if (convoUser != null && convoUser.isBot) {
            botIcon.visibility = VISIBLE
            botText.visibility = VISIBLE
        } else {
            botIcon.visibility = GONE
            botText.visibility = GONE
        }

        ViewUtil.setupInfoScreenProfileImageView(
            context,
            fragmentManager,
            requireView().findViewById<CircleImageView>(R.id.userImageView),
            requireView().findViewById<CircleImageView>(R.id.deletedUserImage),
            convoUser
        )

        requireView().findViewById<TextView>(R.id.headerNameTextview)?.visibility = GONE
        requireView().findViewById<TextView>(R.id.headerAliasTextView)?.visibility = GONE
        requireView().findViewById<LinearLayout>(R.id.headerStatus)?.visibility = GONE

        (requireView().findViewById<TextView>(R.id.userNetworkTextview)?.layoutParams as? LinearLayout.LayoutParams)?.apply {
            // In the section layout, the network and presence rows are centered under the image.
            gravity = Gravity.CENTER
        }

        (requireView().findViewById<LinearLayout>(R.id.presenceLayout)?.layoutParams as? LinearLayout.LayoutParams)?.apply {
            gravity = Gravity.CENTER
        }
    }

    /**
     * Returns silently when there is no active session or call manager.
     */
    override fun askToDeletePrivateChat(vGroupID: String) {
        Timber.i("ask to delete private chat")

        val callManager = App.appContext.sessionManager.activeSession?.callManager ?: return
        // The OK handler checks isOnCall again at tap time, disconnects an active call, shows a
        // progress dialog and sends the delete request for this conversation.
        val positiveClickListener = DialogInterface.OnClickListener { dialog, _ ->
            dialog.dismiss()
            if (callManager.isOnCall) {
                callManager.disconnectFromActiveCall()
            }
            Timber.i("delete private chat")
            showProgressDialog(getString(R.string.dialog_message_deleting))
            UploadMessageService.sendDeletePrivateChatMessage(requireActivity(), vGroupID)
        }
        val message = StringBuilder(
            getString(
                R.string.room_are_you_sure_you_want_to_delete_private_chat
            )
        )
        // The disconnect notice reflects the call state at the moment the dialog opens.
        if (callManager.isOnCall) {
            message.append(" ")
            message.append(getString(R.string.call_message_disconnect))
        }

        showAlert(
            getString(R.string.dialog_title_warning),
            message.toString(),
            false,
            getString(R.string.dialog_button_ok),
            positiveClickListener,
            getString(R.string.dialog_button_cancel),
            DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
        )
    }

    /**
     * The dialog's tag is the localized title string, so while one timer dialog is open, another
     * request finds it by that tag and returns. The listener reports the current ttl and the TTL
     * type, and hands the chosen value to the presenter.
     */
    override fun showMessageTTLDialog(ttl: Long) {
        val fragmentManager = requireActivity().supportFragmentManager
        // Don't create a new dialog if one is already open.
        if (fragmentManager.findFragmentByTag(getString(R.string.message_timer_menu_title)) != null) {
            return
        }

        val msgTimerDialog = MessageTimerDialog()
        msgTimerDialog.setMessageTimerDialogListener(object : MessageTimerDialog.MessageTimerDialogListener {
            override fun messageTimerSelected(selectedTTL: Long) {
                presenter.ttlMessageTimerSelected(selectedTTL)
            }

            override fun getCurrentValue(): Long {
                return ttl
            }

            override fun getTimerType(): TimerType {
                return TimerType.TTL
            }
        })
        msgTimerDialog.show(fragmentManager, getString(R.string.message_timer_menu_title))
    }

    /**
     * This is the burn-on-read counterpart. It uses its own tag, so an open expiration dialog does
     * not block this one.
     */
    override fun showMessageBORDialog(bor: Long) {
        val fragmentManager = requireActivity().supportFragmentManager
        // Don't create a new dialog if one is already open.
        if (fragmentManager.findFragmentByTag(getString(R.string.message_bor_menu_title)) != null) {
            return
        }

        val msgBORDialog = MessageTimerDialog()
        msgBORDialog.setMessageTimerDialogListener(object : MessageTimerDialog.MessageTimerDialogListener {
            override fun messageTimerSelected(selectedBOR: Long) {
                presenter.borMessageTimerSelected(selectedBOR)
            }

            override fun getCurrentValue(): Long {
                return bor
            }

            override fun getTimerType(): TimerType {
                return TimerType.BOR
            }
        })
        msgBORDialog.show(fragmentManager, getString(R.string.message_bor_menu_title))
    }

    /**
     * Shared host for the option sheets. It inflates the sheet layout, lets the caller add content
     * and wire dismissal, then shows it. Any exception during setup is reported at INFO severity,
     * and no sheet appears.
     */
    private fun showBottomSheetDialog(updateView: (view: View, bottomSheetDialog: BottomSheetDialog) -> Unit) {
        try {
            val view = layoutInflater.inflate(R.layout.bottomsheet_room_info, null)
            val dialog = BottomSheetDialog(requireActivity())
            dialog.setContentView(view)
            dialog.setOnShowListener { dialogInterface ->
                // Open the sheet fully once it is shown
                val bottomSheet = (dialogInterface as BottomSheetDialog)
                    .findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
                if (bottomSheet != null) {
                    // Forces the expanded state on show, so the sheet opens at full height instead
                    // of its default peek height.
                    BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
                }
            }
            // Content is added before show, so the sheet opens already filled.
            updateView.invoke(view, dialog)
            dialog.show()
        } catch (exception: Exception) {
            SelrofenBugReporter.report(exception, Severity.INFO)
        }
    }

    /**
     * Recomputes the list first, then adds one tappable row per value. Tapping a row sends that
     * value to updateConvoTTL and closes the sheet.
     */
    internal fun showExpirationOptions() {
        updateDefaultExpirationOptions()

        showBottomSheetDialog { bottomSheetView, bottomSheetDialog ->
            val optionsContainer = bottomSheetView as? ViewGroup ?: return@showBottomSheetDialog
            // Reached only when the inflated root is a ViewGroup. Otherwise the lambda has
            // returned early, and the sheet is still shown, empty.
            for (expiration in defaultExpirationValues) {
                val optionView = TextView(bottomSheetView.context)
                // formatElapsedTime takes seconds, so 3600 reads as 1:00:00 and 90 as 01:30.
                optionView.text = DateUtils.formatElapsedTime(expiration)
                optionView.setOnClickListener {
                    presenter.updateConvoTTL(expiration)
                    bottomSheetDialog.dismiss()
                }
                optionsContainer.addView(optionView)
            }
        }
    }

    /**
     * Follows the same pattern with burn-on-read values, recomputed from the current expiration
     * each time and sent to updateConvoBOR.
     */
    internal fun showBorOptions() {
        updateDefaultBorOptions()

        showBottomSheetDialog { bottomSheetView, bottomSheetDialog ->
            val optionsContainer = bottomSheetView as? ViewGroup ?: return@showBottomSheetDialog
            for (burnTime in defaultBorValues) {
                val optionView = TextView(bottomSheetView.context)
                optionView.text = DateUtils.formatElapsedTime(burnTime)
                optionView.setOnClickListener {
                    presenter.updateConvoBOR(burnTime)
                    bottomSheetDialog.dismiss()
                }
                optionsContainer.addView(optionView)
            }
        }
    }

    /**
     * A free-entry dialog whose accepted range comes from the presenter's minimum and maximum TTL;
     * the entered seconds go to updateConvoTTL.
     */
    override fun showCustomTTLDialog() {
        val dialog = ExpirationDialog.newInstance()
        dialog.setCallback(object : ExpirationDialog.Callback {
            override fun onValueEntered(secondsValue: Long) {
                presenter.updateConvoTTL(secondsValue)
            }

            override fun getMinimumValueSeconds(): Long {
                return presenter.minimumTTLValue
            }

            override fun getMaximumValueSeconds(): Long {
                return presenter.maximumTTLValue
            }

            override fun getTimerType(): TimerType {
                return TimerType.TTL
            }
        })
        dialog.show(fragmentManager!!, ExpirationDialog::class.java.simpleName)
    }

    /**
     * The burn-on-read counterpart, bounded by the presenter's BOR limits, with the result sent to
     * updateConvoBOR.
     */
    override fun showCustomBORDialog() {
        val dialog = ExpirationDialog.newInstance()
        dialog.setCallback(object : ExpirationDialog.Callback {
            override fun onValueEntered(secondsValue: Long) {
                presenter.updateConvoBOR(secondsValue)
            }

            override fun getMinimumValueSeconds(): Long {
                return presenter.minimumBORValue
            }

            override fun getMaximumValueSeconds(): Long {
                return presenter.maximumBORValue
            }

            override fun getTimerType(): TimerType {
                return TimerType.BOR
            }
        })
        dialog.show(fragmentManager!!, ExpirationDialog::class.java.simpleName)
    }

    /**
     * The format arguments fill the placeholders in order. The title gets the TTL label, and the
     * message gets the TTL label, the larger word and the BOR label, so reordering them changes
     * the meaning of the sentence.
     */
    override fun showInvalidTTLDialog() {
        val title = String.format(
            getString(R.string.error_message_timer_title),
            getString(R.string.error_message_timer_ttl)
        )
        val message = String.format(
            getString(R.string.error_message_timer_content),
            getString(R.string.error_message_timer_ttl),
            getString(R.string.error_message_timer_larger),
            getString(R.string.error_message_timer_bor)
        )
        showAlert(title, message)
    }

    /**
     * Mirrors showInvalidTTLDialog with the labels swapped and the smaller word. This matches the
     * rule in updateDefaultBorOptions that burn-on-read stays below expiration.
     */
    override fun showInvalidBORDialog() {
        val title = String.format(
            getString(R.string.error_message_timer_title),
            getString(R.string.error_message_timer_bor)
        )
        val message = String.format(
            getString(R.string.error_message_timer_content),
            getString(R.string.error_message_timer_bor),
            getString(R.string.error_message_timer_smaller),
            getString(R.string.error_message_timer_ttl)
        )
        showAlert(title, message)
    }

    /**
     * Home navigates back and reports the item as handled. Favorite is forwarded to the presenter
     * but still returns false.
     */
    private fun onMenuItemSelected(menuItem: MenuItem): Boolean {
        when (menuItem.itemId) {
            android.R.id.home -> {
                activity?.onBackPressed()
                return true
            }
            R.id.menu_favorite -> {
                presenter.onFavoriteIconClicked()
            }
        }
        return false
    }

    /**
     * Opens a single-line text dialog prefilled with the displayed name, with the cursor at the
     * end.
     */
    private fun onEditNameClicked() {
        val alertBuilder = AlertDialog.Builder(requireActivity())
        val inflater = requireContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_text_input, null)

        val mUsernameInput = dialogView.findViewById<EditText>(R.id.dialog_text_input_box)

        val mUsernameLayout = dialogView.findViewById<SecureTextInputLayout>(R.id.dialog_text_input_layout)

        mUsernameInput.setSingleLine()

        mUsernameLayout.hint = getString(R.string.user_profile_name_hint)

        val nameTextView = requireView().findViewById<TextView>(R.id.nameTextview)
        // The prefill comes from the name view on screen, not from the user object.
        mUsernameInput.setText(nameTextView.text.toString())
        mUsernameInput.setSelection(mUsernameInput.text.length)

        alertBuilder.setTitle(R.string.dialog_title_edit_user_name)

        alertBuilder.setView(dialogView)

        alertBuilder.setPositiveButton(
            getString(R.string.dialog_button_edit)
        ) { dialog, _ ->
            val editedName = mUsernameInput.text.toString().trim()
            // The trimmed text is passed on as is, so a whitespace-only entry arrives as an empty
            // string.
            presenter.setCustomName(editedName)
            dialog.dismiss()
        }

        alertBuilder.setNegativeButton(getString(R.string.dialog_button_cancel)) { dialog, _ -> dialog.dismiss() }

        val dialog = alertBuilder.create()

        dialog.show()
    }

    /**
     * Closes the hosting activity, not only this fragment.
     */
    override fun finish() {
        requireActivity().finish()
    }

    override fun dismissProgress() {
        dismissProgressDialog()
    }

    /**
     * Only logs; no screen is opened here.
     */
    override fun openUserProfile(userIdHash: String) {
        Timber.i("view user profile")
    }

    /**
     * Opens the fragment in the container that holds this fragment's view, found through the
     * parent view's id. If the view or its parent is missing, it logs and does nothing. With add
     * set to true the new fragment stacks over this one; with false it replaces this one. Both
     * cases go on the back stack under the class's simple name.
     */
    private fun goToSubScreen(fragment: Fragment, add: Boolean = true) {
        val fragmentContainerId = (view?.parent as? View)?.id

        if (fragmentContainerId == null) {
            Timber.i("Failed to go to " + fragment::class.java.simpleName)
            return
        }

        fragmentManager?.beginTransaction()?.apply {
            // The new fragment slides in from the right on enter and slides out on pop exit. The
            // fragment underneath has no animation on exit or return.
            setCustomAnimations(
                R.anim.slide_in_from_right,
                R.anim.no_animation,
                R.anim.no_animation,
                R.anim.slide_out_from_right
            )
            if (add) {
                add(fragmentContainerId, fragment, fragment::class.java.simpleName)
            } else {
                replace(fragmentContainerId, fragment, fragment::class.java.simpleName)
            }
            addToBackStack(fragment::class.java.simpleName)
            commit()
        }
    }

    /**
     * Joining needs connectivity; without it, the same network error alert as in
     * onCallStartClicked appears.
     */
    override fun routeToOngoingCallScreen(vGroupId: String, eventId: String) {
        if (App.appContext.networkMonitor.isConnected()) {
            Timber.i("Routing to ongoing call")
            requireContext().startActivity(CallActivity.intentForJoinCall(requireContext(), vGroupId, eventId))
        } else {
            showAlert(
                getString(R.string.dialog_title_network_error),
                getString(R.string.error_meeting_already_ended_or_connectivity_issue),
                false,
                getString(R.string.dialog_button_ok),
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            )
        }
    }

    /**
     * Asks for confirmation before a new call. A private chat's prompt names the other user. A
     * room with more than one member gets the count of others, so 4 users gives 3. A conversation
     * with one or no users starts the call without asking. Cancelling only logs an analytics
     * event.
     */
    override fun routeToNewCallScreen(convo: SelrofenConvoInterface) {
        val confirmTitle = getString(R.string.dialog_title_are_you_sure)
        val confirmButtonText = getString(R.string.button_yes)
        val positiveClickListener = DialogInterface.OnClickListener { dialog, _ ->
            Timber.i("Routing user to call screen")
            requireContext().startActivity(CallActivity.intentForNewCall(requireContext(), convo.vGroupID))
        }
        val negativeClickListener = DialogInterface.OnClickListener { dialog, _ ->
            SelrofenAnalytics.logEvent(getString(R.string.countly_start_call_canceled))
        }

        if (convo.isPrivateChat) {
            val userName = convo.getOneToOneUser().user.primaryName
            showAlertDialog(
                confirmTitle,
                getString(R.string.dialog_message_start_call_warning_private, userName),
                true,
                confirmButtonText,
                positiveClickListener,
                negativeListener = negativeClickListener
            )
        } else if (convo.getAllUsers().size > 1) {
            showAlertDialog(
                confirmTitle,
                getString(R.string.dialog_message_start_call_warning_room, convo.getAllUsers().size - 1),
                true,
                confirmButtonText,
                positiveClickListener,
                negativeListener = negativeClickListener
            )
        } else {
            Timber.i("Routing user to call screen")
            requireContext().startActivity(CallActivity.intentForNewCall(requireContext(), convo.vGroupID))
        }
    }

    override fun showCallAlertDialog(title: String, message: String) {
        showAlertDialog(title, message)
    }

    override fun showCallProgressDialog(message: String?) {
        showProgressDialog(message)
    }

    override fun hideCallProgressDialog() {
        dismissProgressDialog()
    }

    /**
     * Offers to join or cancel when the conversation already has a call. The title is a bold
     * TextView whose padding is given in pixels.
     */
    override fun showJoinActiveCallDialog(vGroupId: String, eventId: String) {
        Timber.i("Showing call select dialog")
        val tv = TextView(context)
        with(tv) {
            text = getString(R.string.call_message_one_call_per_room_exists)
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            textSize = 16.0f
            setTypeface(null, Typeface.BOLD)
            setPadding(50, 50, 50, 0)
        }

        val options = arrayListOf(
            R.string.call_message_join_convo_call,
            R.string.button_cancel
        )
        val optionsText = options.toIntArray().map {
            context?.getString(it)
        }.toTypedArray()
        val builder = AlertDialog.Builder(requireContext())
        builder.setCustomTitle(tv)
        builder.setItems(optionsText) { dialog, which ->

            val option = options[which]
            // which indexes back into options, so the item texts must keep the same order as
            // options. Only the join choice routes to the ongoing call, and either choice closes
            // the dialog.
            if (option == R.string.call_message_join_convo_call) {
                Timber.i("User opted to join existing call")
                routeToOngoingCallScreen(vGroupId, eventId)
            }
            dialog.dismiss()
        }
        builder.show()
    }

    override fun showSelrofenUpgradeDialog() {
        alertDialogSelrofenUpgrade()
    }

    /**
     * Runs only when the stored preference allows it and the verification row is visible. The
     * preference is cleared before the dialog shows, so the coach mark does not return even if the
     * dialog is left without skipping. The anchor view is held through a WeakReference, so the
     * coach mark item does not keep the view alive.
     */
    override fun startCoachMarks() {
        if (PreferenceUtil.shouldShowUserProfileCoachMarks(requireContext())) {
            if (securityVerificationLayout?.visibility == View.VISIBLE) {
                PreferenceUtil.setShouldShowUserProfileCoachMarks(requireContext(), false)
                val mask = ViewUtil.getAttributeColor(requireContext(), R.attr.primary_7)
                val coachMarks: List<SelrofenCoachmarkItem> = listOf(
                    SelrofenCoachmarkItem.DirectItem(
                        WeakReference(securityVerificationLayout),
                        getString(R.string.coachmarks_security_verification_title),
                        getString(R.string.coachmarks_security_verification_message),
                        mask,
                        false,
                        SelrofenCoachmarkItem.ArrowDirection.UP_OR_DOWN,
                        true
                    )

                )

                val coachmarkDialog = SelrofenCoachmarkDialog(coachMarks)
                coachmarkDialog.setListener(
                    object : SelrofenCoachmarkListener {
                        override fun onSkipPressed() {
                            // Skipping runs the listener's default behavior first, then
                            // skipCoachMarks.
                            super.onSkipPressed()
                            skipCoachMarks()
                        }
                    }
                )
                coachmarkDialog.show(childFragmentManager, SelrofenCoachmarkDialog::class.java.simpleName)
            }
        }
    }

    /**
     * Clears the preference again and, when the host is a BaseActivity, shows the skip
     * explanation. With no activity, nothing happens.
     */
    override fun skipCoachMarks() {
        activity?.let {
            PreferenceUtil.setShouldShowUserProfileCoachMarks(it, false)
            if (it is BaseActivity) {
                it.showAlert(
                    getString(R.string.coachmarks_skip_title),
                    getString(R.string.coachmarks_skip_message)
                )
            }
        }
    }

    /**
     * Posts to the UI thread and runs RefreshTtlInfoRunnable synchronously there, with this
     * fragment and both timer values.
     */
    override fun refreshTTLInfo(ttl: Long, bor: Long) {
        requireActivity().runOnUiThread {
            Timber.d("Refreshing message timers: ttl=$ttl, bor=$bor")
            RefreshTtlInfoRunnable(this, ttl, bor).run()
        }
    }

    companion object {
        private const val CUSTOM = -1L
    }
}
