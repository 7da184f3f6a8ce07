package com.selrofen.enterprise.chat

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Build
import android.view.LayoutInflater
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.transition.TransitionManager
import com.linkedin.android.spyglass.suggestions.interfaces.SuggestionsVisibilityManager
import com.linkedin.android.spyglass.tokenization.interfaces.QueryTokenReceiver
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.selrofen.SelrofenConvo
import com.selrofen.analytics.SelrofenAnalytics
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.chat.mentions.MentionClickListener
import com.selrofen.enterprise.chat.rooms.AddRoomMembersFragment
import com.selrofen.enterprise.coachmarks.BubbleShowCase
import com.selrofen.enterprise.coachmarks.CoachmarksHelper
import com.selrofen.enterprise.convo.privatechat.PrivateChatInfoActivity
import com.selrofen.enterprise.convo.rooms.SecureRoomInfoActivity
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.messages.MessageListFragment
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.getRoomType
import com.selrofen.enterprise.util.helpers.AudioPlayer
import com.selrofen.enterprise.util.helpers.PermissionManager
import com.selrofen.utils.HexUtils
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable
import io.reactivex.rxjava3.schedulers.Schedulers
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * Chat screen for one conversation, identified by vGroupID. It wires the toolbar, the message list
 * and the presenter to the fragment lifecycle.
 */
class ConversationFragment : MessageListFragment<ConversationPresenter.ConversationView, ConversationPresenter>(),
        ConversationPresenter.ConversationView,
        SuggestionsVisibilityManager,
        QueryTokenReceiver,
        MentionClickListener,
        AudioPlayer.AudioPlayerListener,
        CoachmarksHelper,
        UserProfileDialogFragment.UserProfileHandler,
        AddRoomMembersFragment.OnContactsSelectedListener {

    private lateinit var convoPresenter: ConversationPresenter
    private var guardChatBlockerNeedRefresh = false

    private var vGroupID: String? = null
    private var messageListObserver: Disposable? = null
    private var privateChatCoachmarkHelper: CoachmarksHelper? = null
    private val guardChatBlockerRunning = AtomicBoolean()

    private fun openConversationSettings() {
        val roomType = this.vGroupID.getRoomType()
        // On tablets the settings action toggles the end drawer. On phones it opens a separate
        // activity.
        if (isTablet) {
            if (requireView().findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.END)) {
                requireView().findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()

            } else {
                val fragment = createConversationInfoScreen()
                // The coachmark helper is kept only when the info screen implements it.
                if (fragment is CoachmarksHelper) {
                    privateChatCoachmarkHelper = fragment
                }
                loadSidebarFragment(fragment, open = true)
            }

        } else {
            // Private chats get their own info activity; every other room type uses the secure
            // room info activity.
            if (roomType == SelrofenConvo.RoomType.PRIVATE_CHAT) {
                val intent = Intent(context, PrivateChatInfoActivity::class.java).apply {
                    putExtra("vGroupID", vGroupID)
                }
                context?.startActivity(intent)
                activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
            } else {
                val intent = Intent(context, SecureRoomInfoActivity::class.java).apply {
                    putExtra("vGroupID", vGroupID)
                }
                context?.startActivity(intent)
                activity?.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_from_left)
            }
        }
    }

    private fun setupToolbarMenu() {
        Timber.d("Creating conversation options menu")
        if (this.vGroupID.getRoomType() == SelrofenConvo.RoomType.PRIVATE_CHAT) {
            requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_conversation_private_chat)
        } else {
            requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_conversation_rooms)
        }

        // Alpha builds get both the debug and the beta menus; beta builds get only the beta menu.
        if (BuildUtils.isAlphaVariant) {
            requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_conversation_debug)
        }

        if (BuildUtils.isAlphaVariant || BuildUtils.isBetaVariant) {
            requireView().findViewById<Toolbar>(R.id.toolbar).inflateMenu(R.menu.menu_conversation_beta)
        }

        requireView().findViewById<Toolbar>(R.id.toolbar).menu?.let { menu ->
            menu.findItem(R.id.menu_chat_settings)?.icon?.apply {
                // mutate() gives this icon its own drawable state. Without it, the color filter
                // could also tint other drawables loaded from the same resource.
                mutate()
                setColorFilter(
                        ViewUtil.getAttributeColor(context!!, R.attr.header_p2),
                        PorterDuff.Mode.SRC_ATOP)
            }

            menu.findItem(R.id.menu_chat_saved_items)?.icon?.apply {
                mutate()
                setColorFilter(
                        ViewUtil.getAttributeColor(context!!, R.attr.header_p2),
                        PorterDuff.Mode.SRC_ATOP)
            }

            menu.findItem(R.id.menu_chat_call)?.let {
                it.icon?.apply {
                    mutate()
                    setColorFilter(
                            ViewUtil.getAttributeColor(context!!, R.attr.header_p2),
                            PorterDuff.Mode.SRC_ATOP)
                }
                // The global call capability is checked first. Only when it allows calls is the
                // room-type-specific capability checked, which greys the icon if that is off.
                if (!SelrofenConfig.canStartCall()) {
                    it.setIcon(R.drawable.btn_call_menu_grey)
                } else {
                    when (this.vGroupID.getRoomType()) {
                        SelrofenConvo.RoomType.PRIVATE_CHAT -> {
                            if (!SelrofenConfig.canStart1To1Call()) {
                                it.setIcon(R.drawable.btn_call_menu_grey)
                            }
                        }
                        SelrofenConvo.RoomType.SECURE_ROOM -> {
                            if (!SelrofenConfig.canStartRoomCall()) {
                                it.setIcon(R.drawable.btn_call_menu_grey)
                            }
                        }
                        SelrofenConvo.RoomType.GROUP_CONVERSATION -> {
                            if (!SelrofenConfig.canStartGroupCall()) {
                                it.setIcon(R.drawable.btn_call_menu_grey)
                            }
                        }
                    }
                }
            }
            // The click listeners are attached only when the toolbar has a menu.
            requireView().findViewById<Toolbar>(R.id.toolbar).setOnMenuItemClickListener {
                onMenuItemSelected(it)
            }
            // Tapping anywhere on the toolbar also opens the conversation settings.
            requireView().findViewById<Toolbar>(R.id.toolbar).setOnClickListener {
                openConversationSettings()
            }
        }
    }

    private fun onMenuItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_chat_call -> {
                dismissMessageOptions()
                if (App.appContext.networkMonitor.isConnected()) {
                    // The phone-state permission check only runs on Android S and later; older
                    // versions start the call directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        if (!ContextUtils.hasPermission(requireContext(), Manifest.permission.READ_PHONE_STATE)) {
                            // When the permission is permanently declined, only the denied dialog
                            // is shown. Otherwise the explanation dialog is shown, and no call
                            // starts from this tap.
                            if (PermissionManager.isPermanentlyDeclined(requireActivity() as Activity, Manifest.permission.READ_PHONE_STATE)) {
                                showCallStatePermissionDeniedDialog()
                                // This is the only path that returns true; every other menu path
                                // falls through to return false.
                                return true
                            }
                            showCallStatePermissionExplanationDialog()
                        } else {
                            getPresenter().initiateCall()
                        }
                    } else {
                        getPresenter().initiateCall()
                    }

                } else {
                    // While offline no call is attempted; only an alert is shown.
                    showAlert(
                            getString(R.string.dialog_title_network_error),
                            getString(R.string.error_meeting_already_ended_or_connectivity_issue),
                            false,
                            getString(R.string.dialog_button_ok),
                            DialogInterface.OnClickListener { _, _ -> })
                }
            }
            R.id.menu_chat_saved_items -> {
                SelrofenAnalytics.logEvent(getString(R.string.countly_clicked_saved_items_menu))
                dismissMessageOptions()
                openConversationSaveItems()
            }
            R.id.menu_chat_settings -> {
                dismissMessageOptions()
                openConversationSettings()
            }
            R.id.menu_debug_create_batch -> {
                dismissMessageOptions()
                convoPresenter.sendDebugMessageBatch()
            }
            R.id.menu_debug_send_batch -> {
                dismissMessageOptions()
                convoPresenter.sendDebugMessageBatch(true)
            }
            R.id.menu_debug_update_keys -> {
                dismissMessageOptions()
                val selrofen = App.appContext.convoRepository
                // Throws if the repository has no conversation for vGroupID.
                val convo = selrofen.get(vGroupID)!!
                val users = convo.allUsers
                val inflater = LayoutInflater.from(context)
                val view = inflater.inflate(R.layout.layout_debug_transitive_keys, null, false)
                // The dialog is built before the cells so that each save button can dismiss it.
                val dialog = AlertDialog.Builder(context!!)
                        .setView(view)
                        .setNegativeButton(R.string.dialog_button_cancel) { _, _ -> }
                        .setOnCancelListener { }
                        .create()
                for (convoUser in users) {
                    val user: SelrofenUserInterface = convoUser.user
                    val cell = inflater.inflate(R.layout.layout_debug_transitive_keys_cell, view.findViewById<LinearLayout>(R.id.list), false)
                    val usernameText: TextView = cell.findViewById(R.id.usernameText)
                    usernameText.text = user.primaryName
                    val keyInput = cell.findViewById<EditText>(R.id.keyInput)
                    // A user with no transitive key shows an empty field.
                    keyInput.setText(convoUser.transitiveKey?.let { HexUtils.toHexString(it) } ?: "")
                    val saveButton = cell.findViewById<Button>(R.id.saveButton)
                    saveButton.setOnClickListener {
                        val newKey = cell.findViewById<EditText>(R.id.keyInput)
                        val input = newKey.text.toString()
                        // An empty field clears the key to null; any other text is parsed as hex.
                        val key = if (input.isNotEmpty()) HexUtils.fromHex(input) else null
                        convoUser.transitiveKey = key
                        convo.updateUser(convoUser)
                        // The updated conversation is stored back into the repository before
                        // transitive keys are re-checked.
                        selrofen.add(convo)
                        dialog.dismiss()
                        convoPresenter.checkTransitiveKeys()
                    }
                    view.findViewById<LinearLayout>(R.id.list).addView(cell)
                }
                dialog.show()
            }
            R.id.menu_search -> {
                dismissMessageOptions()
            }
        }
        return false
    }

    /**
     * Back is consumed by the first handler that applies, in this order: super, a visible
     * coachmark, the open end drawer (tablet), then the suggestions list.
     */
    override fun onBackPressed(): Boolean {
        if (super.onBackPressed()) {
            return true
        }

        activity?.let {
            if (BubbleShowCase.skipIfFound(it as Activity)) {
                return true
            }
        }

        if (isTablet && this.requireView().findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.END)) {
            this.requireView().findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawers()
            return true
        }

        return if (isDisplayingSuggestions()) {
            displaySuggestions(false)
            true
        } else {
            false
        }
    }

    override fun onStart() {
        super.onStart()

        // start listening to presenter data
        if (session != null && this::convoPresenter.isInitialized) {
            // listen for data updates
            messageListObserver =
                    convoPresenter.messageModelUpdates
                            .toObservable()
                            .observeOn(Schedulers.io())
                            .map { list -> addHeaders(list) }
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe { items -> (messageAdapter as DelegateRecyclerAdapter).setItems(items) }

            // attach the presenter to ourself
            convoPresenter.attachView(this)

            // Shared content is processed only after the presenter is attached to this view.
            processShareContent()

        } else {
            activity?.finish()
        }
    }

    override fun onResume() {
        super.onResume()

        // Screenshot detection is resumed and paused only when the presenter was set up, matching
        // the guard in onStart.
        if (session != null && this::convoPresenter.isInitialized) {
            convoPresenter.resumeScreenshotDetection()
        }

        requireActivity().runOnUiThread {
            processChatBlockerUpdate()
        }
    }

    override fun onPause() {
        super.onPause()

        pauseVoiceMemos()

        if (session != null && this::convoPresenter.isInitialized) {
            convoPresenter.pauseScreenshotDetection()
        }

        // Remembers that the guard chat blocker was still running when the screen paused, so a
        // refresh can be requested later. The running flag is always cleared here, whatever its
        // state.
        if (guardChatBlockerRunning.get()) {
            guardChatBlockerNeedRefresh = true
        }
        guardChatBlockerRunning.set(false)

        // Ends running transitions on the content layout so they don't carry on while paused.
        // Nothing happens if the layout is absent.
        requireView().findViewById<ConstraintLayout?>(R.id.content)?.let {
            TransitionManager.endTransitions(it)
        }
    }
}
