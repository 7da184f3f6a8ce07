/*
 * Shows and edits the settings of one room, named by the vGroupID argument, as the view side of
 * SecureRoomInfoPresenter. Clicks, notification choices, timer menus and text edits become
 * presenter calls, and room values come back through the View overrides such as
 * updateRoomNameAndDescription, setExpirationBorValue and setLeaveAndDeleteButtons. onViewCreated
 * must build the lateinit presenter before any listener can fire; the presenter is attached from
 * onStart to onStop and reloads values in every onResume. Edit mode swaps the read-only rows for
 * input fields, and its changes take effect only through the save button, while the back arrow
 * throws them away. Member lists, pickers, history, saved items and profiles open as sub-screens
 * in the parent container, and pickers report back through the selection callbacks.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatSpinner
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenConvoInterface
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.util.CoreUtils
import com.lanbetro.selrofen.NotificationMode
import com.lanbetro.selrofen.SelrofenConvo
import com.lanbetro.selrofen.SelrofenConvoUser
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.chat.ConversationPresenter
import com.selrofen.enterprise.contacts.ContactsFragment
import com.selrofen.enterprise.convo.helpers.ExpirationDialog
import com.selrofen.enterprise.convo.helpers.MessageTimerDialog
import com.selrofen.enterprise.helpers.TimerType
import com.selrofen.enterprise.di.SecureRoomInfoModule
import com.selrofen.enterprise.dialog.SmartOptionDialogBuilder
import com.selrofen.enterprise.dialog.UserProfileDialogFragment
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ContextUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.getVisible
import com.selrofen.enterprise.util.setDefaultAnimation
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper
import com.selrofen.enterprise.views.SecureTextInputLayout

import kotterknife.bindOptionalView

import org.jetbrains.anko.bundleOf

import timber.log.Timber

/**
 *  A Room fragment displays the details of a secure room.
 *  Members can edit notifications settings, view members list, leave room, delete room, and
 *  edit the room if they are the room owner.
 */
class SecureRoomInfoFragment : BaseFragment(),
    UserProfileClickHelper,
    SecureRoomInfoPresenter.View,
    ContactsFragment.OnContactsSelectedListener,
    AddRoomMembersFragment.OnContactsSelectedListener,
    UserProfileDialogFragment.UserProfileHandler {

    companion object {
        private val CUSTOM = -1L
        /**
         * Limits used by the name and purpose dialogs: a trimmed name over 54 characters or a raw
         * description over 140 characters is rejected before it reaches the presenter.
         */
        private const val ROOM_NAME_LENGTH_MAX = 54
        private const val ROOM_DESCRIPTION_LENGTH_MAX = 140
        const val ROOM_MEMBERS_PREVIEW_SIZE = 10
    }

    /**
     * Assigned only by injectDependencies, called from onViewCreated, so every view creation gets
     * a fresh presenter for the current vGroupID. Because the property is lateinit, any method
     * that reads it before that call throws UninitializedPropertyAccessException.
     */
    internal lateinit var presenter: SecureRoomInfoPresenter

    /**
     * kotterknife's bindOptionalView looks these views up lazily in the fragment's view and yields
     * null when the inflated layout has no such id, which is why every use goes through a safe
     * call.
     */
    private val notificationsSpinner: AppCompatSpinner? by bindOptionalView(R.id.notificationsSpinner)
    private val savedItemsDivider: View? by bindOptionalView(R.id.savedItemsDivider)
    private val learnProDivider: View? by bindOptionalView(R.id.learnProDivider)
    private val roomSettingsLayout: LinearLayout? by bindOptionalView(R.id.roomSettingsLayout)
    private val roomSettings: TextView? by bindOptionalView(R.id.roomSettings)
    private val leaveRoomDivider: View? by bindOptionalView(R.id.leaveRoomDivider)
    private val editNameImageview: ImageView? by bindOptionalView(R.id.editNameImageview)
    private val editPurposeImageview: ImageView? by bindOptionalView(R.id.editPurposeImageview)
    private val inviteParticipantsLayout: RelativeLayout? by bindOptionalView(R.id.inviteParticipantsLayout)
    private val inviteParticipantsDivider: View? by bindOptionalView(R.id.inviteParticipantsDivider)
    private val viewAllMembersDivider: View? by bindOptionalView(R.id.viewAllMembersDivider)

    /**
     * Within this class only setupEditMode writes this flag, and it also updates the menu, the
     * member preview and the layouts, so they stay in step. The back handler,
     * onPrepareToolbarOptionsMenu and showViewAllModeratorsButton read it.
     */
    internal var inEditMode: Boolean = false

    /**
     * The edit-mode watchers are kept so they can be detached on leaving edit mode, before fresh
     * ones are added, and around the programmatic setText in updateRoomNameAndDescription. Both
     * are null outside edit mode.
     */
    private var roomTitleWatcher: TextWatcher? = null
    private var roomDescriptionWatcher: TextWatcher? = null

    /**
     * Preset menus, rebuilt by updateDefaultExpirationOptions and updateDefaultBorOptions each
     * time a timer menu opens, so each list is filtered against the other timer's current value at
     * that moment.
     */
    private var defaultExpirationValues = ArrayList<Long>()
    private var defaultBorValues = ArrayList<Long>()

    /**
     * Receives every edit-mode change from setupEditMode. setupMemberListPreview assigns the
     * member preview fragment as the listener, so that fragment implements this interface.
     */
    interface SecureRoomInfoListener {
        fun setEditMode(editModeEnabled: Boolean)
    }

    /**
     * Null until setupMemberListPreview runs. The moderators preview is never assigned here, so
     * only the member preview is told about edit mode.
     */
    private var secureRoomInfoListener: SecureRoomInfoListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_secure_room_info_new, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The room id argument is required: without a vGroupID string the fragment throws before
        // any view wiring, so every caller that opens this screen must supply it.
        val vGroupID = arguments?.getString("vGroupID") ?: throw RuntimeException("vGroupID is missing!!!!")
        hasToolbarMenu = true
        view.findViewById<Toolbar>(R.id.toolbar)?.let { toolbar ->
            ViewUtil.setupToolbarBack(toolbar) {
                // In edit mode the back arrow acts as cancel. resetRoomSettings drops the pending
                // operations and reloads the stored values before the read-only layout comes back,
                // so nothing typed is kept. Outside edit mode it is normal back navigation.
                if (inEditMode) {
                    resetRoomSettings()
                    setupEditMode(false)
                } else {
                    activity?.onBackPressed()
                }
            }
        }
        // Order matters: the presenter must exist before the listeners below can reach it. The
        // member preview is created before setupEditMode(false), so that first call already has a
        // listener to notify.
        injectDependencies(vGroupID)
        setupMemberListPreview(vGroupID)
        setupModeratorsListPreview(vGroupID)
        setupEditMode(false)
        view.findViewById<ConstraintLayout>(R.id.secureRoomConstraintLayout)?.requestFocus()
        // Spinner entries come from an array resource. The listener below reads position 0 as ALL
        // and position 1 as MENTIONS, and setNotificationSpinnerSelection uses the same mapping in
        // reverse, so the array order must match.
        val adapter = ArrayAdapter.createFromResource(
            requireActivity(),
            R.array.room_notification_options,
            R.layout.notifications_spinner_item
        )
        adapter.setDropDownViewResource(
            R.layout.notifications_dropdown_item
        )
        notificationsSpinner?.let { notificationsSpinner ->
            notificationsSpinner.adapter = adapter
            (notificationsSpinner.parent as View).setOnClickListener {
                this.notificationsSpinner?.performClick()
            }
            notificationsSpinner.onItemSelectedListener =
                object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(
                        adapterView: AdapterView<*>?,
                        itemView: View?,
                        position: Int,
                        id: Long
                    ) {
                        // Positions other than 0 and 1 send nothing to the presenter, so an extra
                        // entry in the array resource could be picked but would have no effect.
                        if (position == 0) {
                            presenter.setNotificationMode(NotificationMode.ALL)
                        } else if (position == 1) {
                            presenter.setNotificationMode(NotificationMode.MENTIONS)
                        }
                    }

                    override fun onNothingSelected(adapterView: AdapterView<*>?) {
                    }
                }
        }
        // The switch offers the same choice as the spinner: checked means MENTIONS, unchecked
        // means ALL, and the caption is rewritten to match. setNotificationSwitchSelection calls
        // setChecked, which fires this listener whenever the state actually flips, so the
        // presenter receives that mode again and the caption follows.
        view.findViewById<SwitchCompat>(R.id.notificationsSwitch)?.let { switch ->
            switch.setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    presenter.setNotificationMode(NotificationMode.MENTIONS)
                    // view!! and a non-null findViewById mean the layout that contains the switch
                    // must also contain the notificationsCaption TextView.
                    this.view!!.findViewById<TextView>(R.id.notificationsCaption).text =
                        getString(R.string.room_info_notification_me)
                } else {
                    presenter.setNotificationMode(NotificationMode.ALL)
                    this.view!!.findViewById<TextView>(R.id.notificationsCaption).text =
                        getString(R.string.room_info_notification_all)
                }
            }
        }
        view.findViewById<RelativeLayout>(R.id.roomHistoryLayout)?.let { button ->
            button.setOnClickListener { showRoomHistory(presenter.vGroupID) }
        }

        // The saved items row shows only when files are enabled in config. onConfigChanged repeats
        // this check later, so both places must stay alike.
        view.findViewById<RelativeLayout>(R.id.savedItemsLayout)?.let { item ->
            item.setVisible(SelrofenConfig.areFilesEnabled())
        }

        // The divider copies the row's visibility, so it must run after the row's visibility is
        // set. The !! assumes that any layout with this divider also has the savedItemsLayout row.
        savedItemsDivider?.let { v ->
            v.setVisible(view.findViewById<RelativeLayout>(R.id.savedItemsLayout)!!.getVisible())
        }

        view.findViewById<RelativeLayout>(R.id.savedItemsLayout)?.let { button ->
            button.setOnClickListener {
                showRoomSavedItems(presenter.vGroupID)
            }
        }

        // The learn-more row shows only when BuildUtils.isMessengerBuild is true. Its divider
        // follows the row in the same way as the saved-items divider.
        view.findViewById<RelativeLayout>(R.id.learnProLayout)?.let { item ->
            item.setVisible(BuildUtils.isMessengerBuild())
        }

        learnProDivider?.let { v ->
            v.setVisible(view.findViewById<RelativeLayout>(R.id.learnProLayout)!!.getVisible())
        }

        view.findViewById<RelativeLayout>(R.id.learnProLayout)?.let { button ->
            button.setOnClickListener {
                // The link opens only when the fragment has an activity and some installed app
                // resolves ACTION_VIEW for the URI. Otherwise the tap does nothing, where
                // startActivity would throw ActivityNotFoundException.
                val webpage: Uri = Uri.parse(getString(R.string.selrofen_pro_learn_url))
                val intent = Intent(Intent.ACTION_VIEW, webpage)
                if (activity != null && intent.resolveActivity(requireActivity().packageManager) != null) {
                    startActivity(intent)
                }
            }
        }

        // These buttons only ask the presenter. The overrides askToLeaveRoom and askToDeleteRoom
        // below show the warning and call presenter.leaveRoom or presenter.deleteRoom only after
        // the user confirms.
        view.findViewById<RelativeLayout>(R.id.leaveRoomButton)?.let { button ->
            button.setOnClickListener {
                presenter.askToLeaveRoom()
            }
        }
        view.findViewById<RelativeLayout>(R.id.deleteRoomButton)?.let { button ->
            button.setOnClickListener {
                presenter.askToDeleteRoom()
            }
        }
    }

    override fun onCreateToolbarOptionsMenu(menu: Menu, menuInflater: MenuInflater) {
        super.onCreateToolbarOptionsMenu(menu, menuInflater)
        menuInflater.inflate(R.menu.menu_room_info, menu)
    }

    override fun onPrepareToolbarOptionsMenu(menu: Menu) {
        super.onPrepareToolbarOptionsMenu(menu)
        // The edit item is visible only when the user's own entry in the stored convo is a master
        // and edit mode is off. A missing convo or self user hides it. setupEditMode and
        // updateRoomMasterFeatures re-run this through invalidateToolbarMenu.
        val selfUser = App.appContext.convoRepository.get(presenter.vGroupID)?.selfUser
        // mutate gives this icon its own drawable state, so the header_p2 tint does not change
        // other users of the same drawable resource.
        menu.findItem(R.id.menu_edit)?.icon?.mutate()?.setColorFilter(
            ViewUtil.getAttributeColor(requireContext(), R.attr.header_p2),
            PorterDuff.Mode.SRC_ATOP
        )
        menu.findItem(R.id.menu_edit)?.setVisible(
            selfUser != null && selfUser.isMaster && !inEditMode
        )
    }

    override fun onToolbarOptionsItemSelected(item: MenuItem): Boolean {
        // Choosing edit only enters edit mode. The item then hides itself, because setupEditMode
        // invalidates the menu after setting inEditMode.
        when (item.itemId) {
            R.id.menu_edit -> {
                setupEditMode(true)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun injectDependencies(vGroupID: String) {
        // The presenter comes from the app-level object extended with a SecureRoomInfoModule
        // created for this room id, so each presenter instance is tied to one vGroupID.
        presenter = App.appContext
            .plus(SecureRoomInfoModule.create(App.appContext, vGroupID))
            .getInfoPresenter()
    }

    /**
     * Keeps the configured expiration presets that are strictly above the current burn-on-read
     * value and no higher than the config maximum. Example: presets 60, 300, 3600, 86400 with
     * maximum 7200 and current BOR 300 keep only 3600, since 60 and 300 are below 301 and 86400 is
     * above 7200.
     */
    private fun updateDefaultExpirationOptions() {
        val maxExp = SelrofenConfig.getMaxEnvelopeTTL()
        val expOptions = SelrofenConfig.getAvailableEnvelopeTTL()
        val currentBor = presenter.currentBor

        defaultExpirationValues = ArrayList(
            expOptions.filterNot { it < currentBor + 1 || it > maxExp }
        )
        // The maximum is appended when the filtered list is non-empty, its last entry is below the
        // maximum and the maximum is above the current BOR. In the example above, 3600 < 7200
        // gives 3600, 7200. An empty list stays empty, and the menu then offers only the custom
        // entry.
        if (defaultExpirationValues.isNotEmpty() &&
            defaultExpirationValues.last() < maxExp &&
            maxExp > currentBor
        ) {
            defaultExpirationValues.add(maxExp)
        }
    }

    /**
     * Burn-on-read presets must stay below the current expiration. With a config maximum of 0, the
     * filter keeps presets from 0 up to, but not including, the expiration. Otherwise it keeps
     * presets from 1 up to, but not including, the smaller of the expiration and the maximum, so a
     * 0 preset survives only in the first case.
     */
    private fun updateDefaultBorOptions() {
        val maxBor = SelrofenConfig.getMaxBurnOnReadTTL()
        val borOptions = SelrofenConfig.getAvailableBurnOnReadTTL()
        val currentExp = presenter.currentExpiration

        defaultBorValues = if (maxBor == 0L) {
            ArrayList(borOptions.filterNot { (maxBor > it) || currentExp <= it })
        } else {
            // Example: presets 0, 10, 30, 60, 300 with maximum 120 and expiration 3600 filter
            // against min(3600, 120) = 120 and keep 10, 30, 60. With expiration 45 they filter
            // against 45 and keep 10 and 30.
            ArrayList(borOptions.filterNot { 1L > it || (Math.min(currentExp, maxBor)) <= it })
        }
        // The maximum is appended only while it is still below the current expiration. For the
        // first example 60 < 120 and 120 < 3600 give 10, 30, 60, 120. For expiration 45 nothing is
        // added, because 120 is not below 45. With a maximum of 0 and non-negative presets, no
        // last entry is below 0, so nothing is appended.
        if (defaultBorValues.isNotEmpty() &&
            defaultBorValues.last() < maxBor &&
            maxBor < currentExp
        ) {
            defaultBorValues.add(maxBor)
        }
    }

    /**
     * Resets the pending room operations and refreshes the displayed values.
     */
    fun resetRoomSettings() {
        presenter.resetRoomOperations()
        // refresh asks the presenter to reload the room through updateConvoValues, which puts the
        // stored values back in place of the dropped edits.
        refresh()
    }

    /**
     *  Setup room info page UI for edit mode.
     */
    fun setupEditMode(editModeEnabled: Boolean) {
        // The flag is set before invalidateToolbarMenu because onPrepareToolbarOptionsMenu reads
        // it to hide or show the edit item.
        inEditMode = editModeEnabled
        invalidateToolbarMenu()
        // The member preview switches mode together with this screen.
        secureRoomInfoListener?.setEditMode(editModeEnabled)
        dismissKeyboard()

        // Each entry into edit mode replaces the text watchers. Every keystroke sends the trimmed
        // field text to the presenter as a pending edit, which is applied only by the save button.
        if (inEditMode) {
            view?.findViewById<LinearLayout>(R.id.roomTitleLayout)?.visibility = View.GONE

            view?.findViewById<LinearLayout>(R.id.roomTitleEditLayout)?.visibility = View.VISIBLE
            view?.findViewById<AppCompatEditText>(R.id.roomTitleEditText)?.let { roomTitleText ->
                roomTitleWatcher?.let { roomTitleText.removeTextChangedListener(it) }
                roomTitleText.addTextChangedListener(object : TextWatcher {
                    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                        // The text is read back from the field and trimmed, not taken from s, so
                        // leading and trailing spaces never reach the presenter. For example, "
                        // Ops " is sent as "Ops".
                        val inputValue = view!!.findViewById<AppCompatEditText>(R.id.roomTitleEditText).text.toString().trim()
                        presenter.editRoomName(inputValue)
                    }

                    override fun afterTextChanged(s: Editable) {
                    }

                    override fun beforeTextChanged(
                        s: CharSequence,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }
                }.also { roomTitleWatcher = it })
            }
            // The description field gets the same watcher pattern, reporting its trimmed text
            // through editRoomDescription.
            view?.findViewById<AppCompatEditText>(R.id.roomDescriptionEditText)
                ?.let { roomTitleText ->
                    roomDescriptionWatcher?.let { roomTitleText.removeTextChangedListener(it) }
                    roomTitleText.addTextChangedListener(object : TextWatcher {
                        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                            val inputValue = view!!.findViewById<AppCompatEditText>(R.id.roomDescriptionEditText).text.toString().trim()
                            presenter.editRoomDescription(inputValue)
                        }

                        override fun afterTextChanged(s: Editable) {
                        }

                        override fun beforeTextChanged(
                            s: CharSequence,
                            start: Int,
                            count: Int,
                            after: Int
                        ) {
                        }
                    }.also { roomDescriptionWatcher = it })
                }

            // The timer rows become visible here but respond to taps only after
            // updateRoomMasterFeatures(true) has attached their listeners, so non-masters see the
            // values without being able to change them.
            view?.findViewById<LinearLayout>(R.id.expirationBorEditLayout)?.visibility =
                View.VISIBLE

            view?.findViewById<LinearLayout>(R.id.mediaLinksFilesLayout)?.visibility = View.GONE

            view?.findViewById<TextView>(R.id.roomMembersTextview)
                ?.let { it.text = getString(R.string.members_label_edit_mode) }

            // The moderators block is never shown for group conversations. It also stays hidden
            // while the presenter has no room loaded.
            if (presenter.secureRoom != null && !presenter.secureRoom!!
                        .isGroupConversation()
            ) {
                //Display moderators list layout only if the room is SecureRoom
                view?.findViewById<RelativeLayout>(R.id.moderatorsLayout)?.visibility = View.VISIBLE
                view?.findViewById<FrameLayout>(R.id.moderatorsFragmentContainer)?.visibility =
                    View.VISIBLE
            }

            // The save handler is attached on each entry into edit mode and removed on exit. After
            // applying the operations, both fields lose focus, so the text cursor leaves the form.
            view!!.findViewById<LinearLayout>(R.id.saveRoomInfoButton).setOnClickListener {
                presenter.applyRoomOperations()
                view!!.findViewById<AppCompatEditText>(R.id.roomTitleEditText).clearFocus()
                view!!.findViewById<AppCompatEditText>(R.id.roomDescriptionEditText).clearFocus()
            }
            // This runs after the watchers and the save handler are in place. Inside this class,
            // the button itself changes only through showSaveSettingsButton and
            // hideSaveSettingsButton.
            presenter.refreshSaveButton()
        } else {
            //Leaving Edit Mode
            roomTitleWatcher?.let { view?.findViewById<AppCompatEditText>(R.id.roomTitleEditText)?.removeTextChangedListener(it) }
            roomDescriptionWatcher?.let { view?.findViewById<AppCompatEditText>(R.id.roomDescriptionEditText)?.removeTextChangedListener(it) }
            roomTitleWatcher = null
            roomDescriptionWatcher = null
            view?.findViewById<LinearLayout>(R.id.roomTitleLayout)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.roomTitleEditLayout)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.expirationBorEditLayout)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.mediaLinksFilesLayout)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.roomMembersTextview)
                ?.let { it.text = getString(R.string.members_label) }
            view?.findViewById<RelativeLayout>(R.id.moderatorsLayout)?.visibility = View.GONE
            view?.findViewById<FrameLayout>(R.id.moderatorsFragmentContainer)?.visibility = View.GONE
            // On exit the button loses its click handler and is hidden directly, whatever
            // operations are still pending.
            view!!.findViewById<LinearLayout>(R.id.saveRoomInfoButton).setOnClickListener(null)
            hideSaveSettingsButton()
        }
    }

    /**
     * While the save button shows, the leave/delete block gets a bottom margin of 100 through
     * ContextUtils.toDp, and hideSaveSettingsButton sets it back to 16. The cast needs the block's
     * parent to give it margin layout params, otherwise it throws ClassCastException.
     */
    override fun showSaveSettingsButton() {
        view?.findViewById<LinearLayout>(R.id.saveRoomInfoButton)?.visibility = View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.leaveDeleteLayout)?.let {
            val params = it.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = ContextUtils.toDp(it.context, 100)
            it.requestLayout()
        }
    }

    override fun hideSaveSettingsButton() {
        view?.findViewById<LinearLayout>(R.id.saveRoomInfoButton)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.leaveDeleteLayout)?.let {
            val params = it.layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = ContextUtils.toDp(it.context, 16)
            it.requestLayout()
        }
    }

    /**
     * viewAllMode false marks this child as a preview of ordinary members. replace in
     * childFragmentManager swaps out any preview that is already in the container, so repeated
     * calls never stack children.
     */
    private fun setupMemberListPreview(vGroupID: String) {
        val membersFragment = SecureRoomMembersListFragment().apply {
            arguments = bundleOf(
                "viewAllMode" to false,
                "moderatorsMode" to false,
                "vGroupID" to vGroupID
            )
        }
        // The preview becomes the edit-mode listener before it is committed. setupEditMode may
        // call it before the transaction has run.
        this.secureRoomInfoListener = membersFragment
        childFragmentManager.beginTransaction()
            .replace(
                R.id.roomMembersFragmentContainer,
                membersFragment
            )
            .commit()
    }

    /**
     * Builds the same kind of preview with moderatorsMode true, in its own container, and does not
     * register it as the edit-mode listener. As a View override it can be run again, and each run
     * replaces the previous child.
     */
    override fun setupModeratorsListPreview(vGroupID: String) {
        val moderatorsFragment = SecureRoomMembersListFragment().apply {
            arguments = bundleOf(
                "viewAllMode" to false,
                "moderatorsMode" to true,
                "vGroupID" to vGroupID
            )
        }
        childFragmentManager.beginTransaction()
            .replace(
                R.id.moderatorsFragmentContainer,
                moderatorsFragment
            )
            .commit()
    }

    /**
     * Rooms and group conversations get the same toolbar title. They differ only in the history
     * row label, which uses the room history or the group history string.
     */
    override fun setRoomUI() {
        view?.findViewById<Toolbar>(R.id.toolbar)?.let {
            it.setTitle(R.string.room_details_title)
        }
        view!!.findViewById<TextView>(R.id.roomHistoryTextview).text =
            getString(R.string.title_room_history)
    }

    override fun setGroupConvoUI() {
        view?.findViewById<Toolbar>(R.id.toolbar)?.let {
            it.setTitle(R.string.room_details_title)
        }
        view!!.findViewById<TextView>(R.id.roomHistoryTextview).text =
            getString(R.string.title_group_history)
    }

    /**
     * attachView and detachView are paired with onStart and onStop, and onResume reloads the
     * values through refresh every time the screen comes back to the foreground.
     */
    override fun onStart() {
        super.onStart()
        presenter.attachView(this)
    }

    override fun onStop() {
        super.onStop()
        presenter.detachView()
    }

    /**
     * Reloading on every resume picks up changes made on sub-screens, such as member pickers added
     * on top of this screen.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    override fun refresh() {
        presenter.updateConvoValues()
    }

    /**
     * The positive handler checks the untrimmed text against 140 characters. A longer value sets
     * an error on the page's description field rather than on the dialog input, and nothing is
     * sent. Builder buttons close the dialog after the click in both cases.
     */
    override fun showEditPurposeDialog(description: String) {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = inflateDialogView(builder.context)
        val input = inflater.findViewById<EditText>(R.id.input_edittext)
        val textLayout = inflater.findViewById<SecureTextInputLayout>(R.id.input_edittext_layout)
        textLayout.hint = getString(R.string.room_info_description_hint)
        input.setText(description)
        input.setSelection(input.text.length)
        builder.setTitle(R.string.room_info_edit_room_purpose)
        builder.setView(inflater)
        builder.setPositiveButton(getString(R.string.room_info_edit)) { dialog, which ->
            if (input.text.length > ROOM_DESCRIPTION_LENGTH_MAX) {
                showRoomDescriptionTooLong()
            } else {
                showProgressDialog()
                presenter.editRoomDescription(input.text.toString())
            }
        }
        builder.setNegativeButton(getString(R.string.dialog_button_cancel)) { dialog, _ ->
            Timber.d(getString(R.string.dialog_button_cancel))
            dialog.dismiss()
        }
        val dialog: AlertDialog = builder.create()
        dialog.show()
    }

    override fun showEditNameDialog(name: String) {
        val builder = AlertDialog.Builder(requireActivity())
        val inflater = inflateDialogView(builder.context)
        val input = inflater.findViewById<EditText>(R.id.input_edittext)
        val textLayout = inflater.findViewById<SecureTextInputLayout>(R.id.input_edittext_layout)
        textLayout.hint = getString(R.string.room_name_hint)
        input.setText(name)
        input.setSelection(input.text.length)
        builder.setTitle(R.string.room_info_edit_room_name)
        builder.setView(inflater)
        builder.setPositiveButton(getString(R.string.room_info_edit)) { dialog, which ->
            val roomNameString = input.text.toString().trim { it <= ' ' }
            if (roomNameString.length > ROOM_NAME_LENGTH_MAX) {
                showRoomNameTooLong()
            } else {
                showProgressDialog()
                presenter.editRoomName(roomNameString)
            }
        }
        builder.setNegativeButton(getString(R.string.dialog_button_cancel)) { dialog, _ ->
            Timber.d(getString(R.string.dialog_button_cancel))
            dialog.dismiss()
        }
        val createRoomDialog: AlertDialog = builder.create()
        // On each later change, the positive button is disabled while the input is blank.
        // getButton gives a button only after the dialog is shown, hence the safe call. The
        // prefilled name was set before this watcher existed, so the button starts enabled.
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only allow saving a name that is not blank
                createRoomDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled =
                    input.text.toString().isNotBlank()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        createRoomDialog.show()
    }

    /**
     * This is the reverse of the spinner listener: ALL selects 0 and MENTIONS selects 1. Any other
     * mode leaves the current selection as it is.
     */
    override fun setNotificationSpinnerSelection(notificationMode: NotificationMode) {
        when (notificationMode) {
            NotificationMode.ALL ->
                this.notificationsSpinner?.setSelection(0)

            NotificationMode.MENTIONS ->
                this.notificationsSpinner?.setSelection(1)

            else -> {
                //ignore
            }
        }
    }

    /**
     * setChecked fires the switch's change listener when the state flips, so this also rewrites
     * the caption and sends the mode back to the presenter.
     */
    override fun setNotificationSwitchSelection(notificationMode: NotificationMode) {
        when (notificationMode) {
            NotificationMode.ALL ->
                view?.findViewById<SwitchCompat>(R.id.notificationsSwitch)?.setChecked(false)

            NotificationMode.MENTIONS ->
                view?.findViewById<SwitchCompat>(R.id.notificationsSwitch)?.setChecked(true)

            else -> {
                //ignore
            }
        }
    }

    /**
     * Leave is hidden only for the sole master of a secure room, who gets delete instead.
     * Examples: secure room, master, 1 master gives leave hidden and delete shown. With 2 masters
     * both are shown. A group conversation or a non-master gets leave shown and delete hidden.
     */
    override fun setLeaveAndDeleteButtons(
        isSecureRoom: Boolean,
        isRoomMaster: Boolean,
        numOfMasters: Int
    ) {
        view?.findViewById<RelativeLayout>(R.id.leaveRoomButton)?.let { item ->
            item.setVisible(!isSecureRoom || !isRoomMaster || numOfMasters != 1)
        }
        view?.findViewById<RelativeLayout>(R.id.deleteRoomButton)?.let { item ->
            item.setVisible(isSecureRoom && isRoomMaster)
        }

        // The divider copies the delete button's visibility, so it must run after that button is
        // set. The !! calls assume the view exists and contains deleteRoomButton.
        leaveRoomDivider?.let { v ->
            v.setVisible(view!!.findViewById<RelativeLayout>(R.id.deleteRoomButton)!!.getVisible())
        }
    }

    /**
     * Used when expiration does not apply: the expiration label shows the not-available string. A
     * BOR of 0 or less picks the summary string without a burn-on-read part, so negative values
     * read like off.
     */
    override fun setExpirationUnavailableAndBorValue(bor: Long) {
        val expiration = getString(R.string.not_available)
        val borString = CoreUtils.formatTTLForLabel(context, bor, true)
        view?.findViewById<TextView>(R.id.expirationValue)?.text = expiration
        view?.findViewById<TextView>(R.id.borValue)?.text = borString
        if (bor <= 0) {
            view?.findViewById<TextView>(R.id.expirationBorTextView)?.text =
                getString(R.string.room_info_expiration_no_bor, expiration)
        } else {
            view?.findViewById<TextView>(R.id.expirationBorTextView)?.text =
                getString(R.string.room_info_expiration_bor, expiration, borString)
        }
    }

    /**
     * Same summary rule with a real expiration. For example, bor 0 gives the expiration-only
     * string, and bor 30 gives the string that names both timers.
     */
    override fun setExpirationBorValue(ttl: Long, bor: Long) {
        val ttlString = CoreUtils.formatTTLForLabel(context, ttl, true)
        val borString = CoreUtils.formatTTLForLabel(context, bor, true)
        view?.findViewById<TextView>(R.id.expirationValue)?.text = ttlString
        view?.findViewById<TextView>(R.id.borValue)?.text = borString
        if (bor <= 0) {
            view?.findViewById<TextView>(R.id.expirationBorTextView)?.text =
                getString(R.string.room_info_expiration_no_bor, ttlString)
        } else {
            view?.findViewById<TextView>(R.id.expirationBorTextView)?.text =
                getString(R.string.room_info_expiration_bor, ttlString, borString)
        }
    }

    /**
     * Set only the expiration setting value
     */
    override fun setExpirationValue(ttl: Long) {
        val ttlString = CoreUtils.formatTTLForLabel(context, ttl, true)
        view?.findViewById<TextView>(R.id.expirationValue)?.text = ttlString
    }

    /**
     * Set only the Burn on Read setting value
     */
    override fun setBorValue(bor: Long) {
        val borString = CoreUtils.formatTTLForLabel(context, bor, true)
        view?.findViewById<TextView>(R.id.borValue)?.text = borString
    }

    /**
     * Edit-mode text watchers are detached around these setText calls, so the stored name and
     * description are not passed to the presenter as edits.
     */
    override fun updateRoomNameAndDescription(name: String, description: String) {
        view?.findViewById<AppCompatEditText>(R.id.roomTitleEditText)?.let { text ->
            roomTitleWatcher?.let { text.removeTextChangedListener(it) }
            text.setText(name)
            roomTitleWatcher?.let { text.addTextChangedListener(it) }
        }
        view?.findViewById<AppCompatEditText>(R.id.roomDescriptionEditText)?.let { text ->
            roomDescriptionWatcher?.let { text.removeTextChangedListener(it) }
            text.setText(description)
            roomDescriptionWatcher?.let { text.addTextChangedListener(it) }
        }
        view?.findViewById<TextView>(R.id.roomNameTextview)?.text = name
        // An empty description hides the read-only text instead of leaving a blank line. The edit
        // field above still receives the empty string.
        if (description.isEmpty()) {
            view?.findViewById<TextView>(R.id.roomDescriptionTextview)?.visibility = View.GONE
        } else {
            view?.findViewById<TextView>(R.id.roomDescriptionTextview)?.visibility = View.VISIBLE
            view?.findViewById<TextView>(R.id.roomDescriptionTextview)?.text = description
        }
    }

    /**
     * The menu is invalidated so the edit item reflects the new master status. Master status shows
     * or hides the edit pencils, invite row and add-members icon, and attaches or removes their
     * click handlers in the same step, so hidden controls carry no listeners.
     */
    override fun updateRoomMasterFeatures(isRoomMaster: Boolean) {
        invalidateToolbarMenu()
        if (isRoomMaster) {
            showRoomMasterFeatures()
            addRoomMasterListeners()
        } else {
            hideRoomMasterFeatures()
            removeRoomMasterListeners()
        }
    }

    private fun showRoomMasterFeatures() {
        editNameImageview?.visibility = View.VISIBLE
        editPurposeImageview?.visibility = View.VISIBLE
        inviteParticipantsLayout?.visibility = View.VISIBLE
        inviteParticipantsDivider?.visibility = View.VISIBLE
        view?.findViewById<ImageView>(R.id.addMembersIcon)?.visibility = View.VISIBLE
    }

    private fun hideRoomMasterFeatures() {
        editNameImageview?.visibility = View.GONE
        editPurposeImageview?.visibility = View.GONE
        inviteParticipantsLayout?.visibility = View.GONE
        inviteParticipantsDivider?.visibility = View.GONE
        view?.findViewById<ImageView>(R.id.addMembersIcon)?.visibility = View.GONE
    }

    /**
     * The add-moderators icon gets a handler here, but show/hideRoomMasterFeatures never change
     * its visibility. Both timer rows get the msg_timer_states background and a tap handler only
     * for masters; removeRoomMasterListeners clears the background to null.
     */
    private fun addRoomMasterListeners() {
        editNameImageview?.setOnClickListener {
            presenter.showEditNameDialog()
        }
        editPurposeImageview?.setOnClickListener {
            presenter.showEditPurposeDialog()
        }
        inviteParticipantsLayout?.setOnClickListener {
            presenter.inviteMembers()
        }
        view?.findViewById<ImageView>(R.id.addMembersIcon)?.let { icon ->
            icon.setOnClickListener {
                presenter.addRoomMembers()
            }
        }
        view?.findViewById<ImageView>(R.id.addModeratorsIcon)?.let { icon ->
            icon.setOnClickListener {
                presenter.addModerators()
            }
        }
        view?.findViewById<ConstraintLayout>(R.id.expirationEditLayout)?.let { layout ->
            layout.background = ViewUtil.getDrawable(requireActivity(), R.drawable.msg_timer_states)
        }
        view?.findViewById<ConstraintLayout>(R.id.expirationEditLayout)?.let { layout ->
            layout.setOnClickListener {
                showExpirationOptions()
            }
        }
        view?.findViewById<ConstraintLayout>(R.id.borEditLayout)?.let { layout ->
            layout.background = ViewUtil.getDrawable(requireActivity(), R.drawable.msg_timer_states)
        }
        view?.findViewById<ConstraintLayout>(R.id.borEditLayout)?.let { layout ->
            layout.setOnClickListener {
                showBorOptions()
            }
        }
    }

    private fun removeRoomMasterListeners() {
        editNameImageview?.setOnClickListener(null)
        editPurposeImageview?.setOnClickListener(null)
        inviteParticipantsLayout?.setOnClickListener(null)
        view?.findViewById<ImageView>(R.id.addMembersIcon)?.setOnClickListener(null)
        view?.findViewById<ImageView>(R.id.addModeratorsIcon)?.setOnClickListener(null)
        view?.findViewById<ConstraintLayout>(R.id.expirationEditLayout)?.background = null
        view?.findViewById<ConstraintLayout>(R.id.expirationEditLayout)?.setOnClickListener(null)
        view?.findViewById<ConstraintLayout>(R.id.borEditLayout)?.background = null
        view?.findViewById<ConstraintLayout>(R.id.borEditLayout)?.setOnClickListener(null)
    }

    /**
     * The view is inflated with the builder's context so the dialog's theme applies, and with a
     * null root because the AlertDialog becomes its parent through setView.
     */
    private fun inflateDialogView(context: Context): View {
        val inflater = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
        return inflater.inflate(R.layout.dialog_text_input, null)
    }

    /**
     * Nothing happens unless the active session has a call manager: with none, no dialog is shown
     * and the room is not deleted. On confirm, the call state is checked again, any active call is
     * disconnected, and then presenter.deleteRoom runs.
     */
    override fun askToDeleteRoom() {
        App.appContext.sessionManager.activeSession?.callManager?.let { callManager ->
            val dialogListener = DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                if (callManager.isOnCall) {
                    callManager.disconnectFromActiveCall()
                }
                presenter.deleteRoom()
            }

            var callStatus = ""
            // During a call the disconnect notice is appended to the warning after a single space,
            // so the user learns that confirming ends the call.
            var message = getString(R.string.room_are_you_sure_you_want_to_delete)
            if (callManager.isOnCall) {
                callStatus = getString(R.string.call_message_disconnect)
                message += " "
                message += callStatus
            }
            val title = getString(R.string.dialog_title_warning)
            val neutralText = getString(R.string.dialog_button_ok)
            val negativeText = getString(R.string.dialog_button_cancel)
            // Title, message, false (passed as is to BaseFragment.showAlertDialog), then OK with
            // the confirm handler and Cancel, which only dismisses.
            showAlertDialog(
                title,
                message,
                false,
                neutralText,
                dialogListener,
                negativeText,
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            )
        }
    }

    /**
     * Same flow as askToDeleteRoom, ending in presenter.leaveRoom. It is also skipped entirely
     * when no call manager is available.
     */
    override fun askToLeaveRoom(isGroupConvo: Boolean) {
        App.appContext.sessionManager.activeSession?.callManager?.let { callManager ->
            val dialogListener = DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                if (callManager.isOnCall) {
                    callManager.disconnectFromActiveCall()
                }
                presenter.leaveRoom()
            }

            var callStatus = ""
            var message = getString(R.string.room_are_you_sure_you_want_to_leave)
            // Group conversations use their own leave wording. The call notice is appended after
            // that choice, so it follows either wording.
            if (isGroupConvo) {
                message = getString(R.string.conversation_are_you_sure_you_want_to_leave)
            }
            if (callManager.isOnCall) {
                callStatus = getString(R.string.call_message_disconnect)
                message += " "
                message += callStatus
            }
            val title = getString(R.string.dialog_title_warning)
            val neutralText = getString(R.string.dialog_button_ok)
            val negativeText = getString(R.string.dialog_button_cancel)
            showAlertDialog(
                title,
                message,
                false,
                neutralText,
                dialogListener,
                negativeText,
                DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() }
            )
        }
    }

    /**
     * Navigating to View All Members.
     */
    override fun viewAllMembers(vGroupID: String) {
        Timber.i("view all members")
        viewAllMembers(vGroupID, moderatorsMode = false)
    }

    /**
     * Opens the full list of members, or of moderators when moderatorsMode is true, which only the
     * moderators button in edit mode passes. It is pushed with add, so this screen stays
     * underneath.
     */
    private fun viewAllMembers(vGroupID: String, moderatorsMode: Boolean) {
        val viewMembers = SecureRoomMembersListFragment().apply {
            arguments = bundleOf(
                "viewAllMode" to true,
                "moderatorsMode" to moderatorsMode,
                "vGroupID" to vGroupID
            )
        }
        goToSubScreen(viewMembers)
    }

    /**
     * The click goes back through presenter.viewAllMembers instead of opening the list directly,
     * and the presenter then calls the public viewAllMembers override.
     */
    override fun showViewAllMembersButton(vGroupID: String) {
        viewAllMembersDivider?.visibility = View.VISIBLE
        view?.findViewById<RelativeLayout>(R.id.viewAllMembersLayout)?.visibility = View.VISIBLE
        view?.findViewById<RelativeLayout>(R.id.viewAllMembersLayout)?.setOnClickListener {
            presenter.viewAllMembers()
        }
    }

    override fun hideViewAllMembersButton() {
        viewAllMembersDivider?.visibility = View.GONE
        view?.findViewById<RelativeLayout>(R.id.viewAllMembersLayout)?.visibility = View.GONE
        view?.findViewById<RelativeLayout>(R.id.viewAllMembersLayout)?.setOnClickListener(null)
    }

    /**
     * The moderators button is offered only in edit mode. Outside it, this call hides the button,
     * so the full moderators list can be reached only while editing.
     */
    override fun showViewAllModeratorsButton(vGroupID: String) {
        if (inEditMode) {
            view?.findViewById<RelativeLayout>(R.id.viewAllModeratorsLayout)?.visibility =
                View.VISIBLE
            view?.findViewById<RelativeLayout>(R.id.viewAllModeratorsLayout)?.setOnClickListener {
                viewAllMembers(vGroupID, moderatorsMode = true)
            }
        } else {
            hideViewAllModeratorsButton()
        }
    }

    override fun hideViewAllModeratorsButton() {
        view?.findViewById<RelativeLayout>(R.id.viewAllModeratorsLayout)?.visibility = View.GONE
        view?.findViewById<RelativeLayout>(R.id.viewAllModeratorsLayout)?.setOnClickListener(null)
    }

    /**
     * The count is inserted into the format string, e.g. size 25 fills the placeholder of
     * room_info_view_all_members with 25.
     */
    override fun setMembersSize(size: Int) {
        view?.findViewById<TextView>(R.id.allMembersTextview)
            ?.let { it.text = getString(R.string.room_info_view_all_members, size) }
    }

    override fun setModeratorsSize(size: Int) {
        view?.findViewById<TextView>(R.id.allModeratorsTextview)
            ?.let { it.text = getString(R.string.room_info_view_all_moderators, size) }
    }

    /**
     * setTargetFragment lets the picker hand its result back to this fragment, which implements
     * the picker's selection listener. The picker is pushed with add and starts with userIds.
     */
    override fun addRoomMembers(vGroupID: String, userIds: ArrayList<String>) {
        Timber.i("add room members")
        goToSubScreen(
            AddRoomMembersFragment.addRoomMembersInstance(
                requireContext(),
                vGroupID,
                userIds
            ).apply {
                setTargetFragment(this@SecureRoomInfoFragment, 0)
            }
        )
    }

    override fun addModerators(vGroupID: String, userIds: ArrayList<String>) {
        Timber.i("add moderators")
        goToSubScreen(
            AddRoomMembersFragment.addRoomModeratorsInstance(
                requireContext(),
                vGroupID,
                userIds
            ).apply {
                setTargetFragment(this@SecureRoomInfoFragment, 0)
            }
        )
    }

    /**
     * Opens the contact picker in multi-select mode, preselected with userIds and capped at
     * ContactsFragment.MAX_ROOM_MEMBERS. The chosen users come back in onContactsSelected.
     */
    override fun inviteMembers(
        vGroupID: String,
        userIds: ArrayList<String>,
        roomType: SelrofenConvo.RoomType
    ) {
        Timber.i("invite members")
        goToSubScreen(
            ContactsFragment().apply {
                arguments = Bundle().apply {
                    putString("selectButtonText", this@SecureRoomInfoFragment.getString(R.string.room_info_update_room))
                    putStringArrayList("selectedContacts", userIds)
                    putInt("maxSelectedUsers", ContactsFragment.MAX_ROOM_MEMBERS)
                    putSerializable("contactSelectMode", ContactsFragment.SelectMode.Multi)
                    putString("titleText", this@SecureRoomInfoFragment.getString(R.string.room_info_add_members))
                }
                setTargetFragment(this@SecureRoomInfoFragment, 0)
            }
        )
    }

    /**
     * The preset list is rebuilt first so it reflects the current BOR. Each preset sends its
     * seconds value to editRoomExpiration. The popup listener is a no-op, so only option taps
     * matter.
     */
    private fun showExpirationOptions() {
        updateDefaultExpirationOptions()
        view!!.findViewById<ConstraintLayout>(R.id.expirationEditLayout).let { v ->
            val context = v.context ?: return@let
            val optionDialog = SmartOptionDialogBuilder()
            optionDialog.setPopupListener { _, _ -> }

            val title = getString(R.string.ttl_label_2)
            optionDialog.addTitle(title)

            defaultExpirationValues.forEach { ttl ->
                val string = CoreUtils.formatTTLForLabel(context, ttl, true)
                optionDialog.addSimpleOption(
                    R.drawable.exp_timer,
                    string
                ) {
                    presenter.editRoomExpiration(ttl)
                }
            }

            optionDialog.addSimpleOption(
                R.drawable.cog,
                R.string.message_timer_custom
            ) {
                // The custom dialog uses the same bounds as the presets: currentBor + 1 up to the
                // config maximum. For example, current BOR 300 allows 301 up to the maximum.
                showCustomTTLDialog(presenter.currentBor + 1, SelrofenConfig.getMaxEnvelopeTTL())
            }
            optionDialog.show(
                context,
                view!!.findViewById<ConstraintLayout>(R.id.expirationEditLayout)
            )
        }
    }

    /**
     * Mirrors showExpirationOptions for burn-on-read: the presets are rebuilt against the current
     * expiration first, and each entry sends its value to editRoomBor.
     */
    private fun showBorOptions() {
        updateDefaultBorOptions()
        view!!.findViewById<ConstraintLayout>(R.id.borEditLayout).let { v ->
            val context = v.context ?: return@let
            val optionDialog = SmartOptionDialogBuilder()
            optionDialog.setPopupListener { _, _ -> }

            val title = getString(R.string.bor_label_2)
            optionDialog.addTitle(title)

            defaultBorValues.forEach { ttl ->
                var string = ""
                // A 0 preset, which can occur only when the config maximum is 0, gets the disabled
                // icon. Every other preset gets the burn-on-read icon, and both kinds send their
                // value to editRoomBor.
                if (ttl == 0L) {
                    string = CoreUtils.formatTTLForLabel(context, ttl, true)
                    optionDialog.addSimpleOption(
                        R.drawable.disabled,
                        string
                    ) {
                        presenter.editRoomBor(ttl)
                    }
                } else {
                    string = CoreUtils.formatTTLForLabel(context, ttl, true)
                    optionDialog.addSimpleOption(
                        R.drawable.bor,
                        string
                    ) {
                        presenter.editRoomBor(ttl)
                    }
                }
            }
            optionDialog.addSimpleOption(
                R.drawable.cog,
                R.string.message_timer_custom
            ) {
                // The custom range is 1 up to the smaller of the current expiration and the config
                // maximum. For example, expiration 3600 and maximum 120 allow 1 to 120.
                showCustomBORDialog(
                    1L,
                    Math.min(presenter.currentExpiration, SelrofenConfig.getMaxBurnOnReadTTL())
                )
            }
            optionDialog.show(context, view!!.findViewById<ConstraintLayout>(R.id.borEditLayout))
        }
    }

    override fun showMessageTTLDialog(ttl: Long) {
        // The tag works as a guard: if a fragment with this tag is already in the activity's
        // fragment manager, no second timer dialog opens. show uses the same tag, and the !! needs
        // an attached activity.
        if (activity?.supportFragmentManager?.findFragmentByTag(getString(R.string.message_timer_menu_title)) != null) {
            return
        }
        val fragmentTransaction = MessageTimerDialog().apply {
            setMessageTimerDialogListener(
                object : MessageTimerDialog.MessageTimerDialogListener {
                    // The choice goes straight to the presenter. getCurrentValue always returns
                    // the ttl passed to this call, not a value read again later.
                    override fun messageTimerSelected(selectedTTL: Long) {
                        presenter.ttlMessageTimerselected(selectedTTL)
                    }

                    override fun getCurrentValue(): Long {
                        return ttl
                    }

                    override fun getTimerType(): TimerType {
                        return TimerType.TTL
                    }
                }
            )
        }
        fragmentTransaction.show(
            activity?.supportFragmentManager!!,
            getString(R.string.message_timer_menu_title)
        )
    }

    /**
     * The bounds reach ExpirationDialog only through the callback getters, and the entered seconds
     * go to editRoomExpiration. The dialog is shown with this fragment's own fragmentManager,
     * which must be non-null, while the preset timer dialogs use the activity's manager.
     */
    override fun showCustomTTLDialog(minimumTTLValue: Long, maximumTTLValue: Long) {
        ExpirationDialog.newInstance().apply {
            setCallback(
                object : ExpirationDialog.Callback {
                    override fun onValueEntered(secondsValue: Long) {
                        presenter.editRoomExpiration(secondsValue)
                    }

                    override fun getMinimumValueSeconds() = minimumTTLValue

                    override fun getMaximumValueSeconds() = maximumTTLValue

                    override fun getTimerType(): TimerType = TimerType.TTL
                }
            )
            show(this@SecureRoomInfoFragment.fragmentManager!!, ExpirationDialog::class.java.simpleName)
        }
    }

    /**
     * Title and message are filled from shared format strings with the TTL label first and the
     * "larger" wording. showInvalidBORDialog builds the mirror image, with burn-on-read first and
     * "smaller".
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

    override fun showMessageBORDialog(bor: Long) {
        if (activity?.supportFragmentManager?.findFragmentByTag(getString(R.string.message_bor_menu_title)) != null) {
            return
        }
        val fragmentTransaction = MessageTimerDialog().apply {
            setMessageTimerDialogListener(
                object : MessageTimerDialog.MessageTimerDialogListener {
                    override fun messageTimerSelected(selectedBOR: Long) {
                        presenter.borMessageTimerselected(selectedBOR)
                    }

                    override fun getCurrentValue(): Long {
                        return bor
                    }

                    override fun getTimerType(): TimerType {
                        return TimerType.BOR
                    }
                }
            )
        }
        fragmentTransaction.show(
            activity?.supportFragmentManager!!,
            getString(R.string.message_bor_menu_title)
        )
    }

    /**
     * Same as showCustomTTLDialog but for burn-on-read: entered seconds go to editRoomBor, and the
     * bounds come from showBorOptions or the presenter.
     */
    override fun showCustomBORDialog(minimumBORValue: Long, maximumBORValue: Long) {
        ExpirationDialog.newInstance().apply {
            setCallback(
                object : ExpirationDialog.Callback {
                    override fun onValueEntered(secondsValue: Long) {
                        presenter.editRoomBor(secondsValue)
                    }

                    override fun getMinimumValueSeconds() = minimumBORValue

                    override fun getMaximumValueSeconds() = maximumBORValue

                    override fun getTimerType(): TimerType = TimerType.BOR
                }
            )
            show(this@SecureRoomInfoFragment.fragmentManager!!, ExpirationDialog::class.java.simpleName)
        }
    }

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
     * popBackStack with a null name and POP_BACK_STACK_INCLUSIVE removes every entry on this
     * fragment manager's back stack, so the picker and any sub-screens under it close. An empty
     * selection stops there with no progress dialog.
     */
    override fun onContactsSelected(selectedUsers: List<SelrofenUserInterface>) {
        fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        if (selectedUsers.isNotEmpty()) {
            showProgressDialog()
            // The presenter call runs on a new plain thread. The error callbacks below therefore
            // switch to the UI thread before touching dialogs.
            Thread {
                presenter.onSelectedContactList(selectedUsers)
            }.start()
        }
    }

    override fun onModeratorsSelected(selectedModerators: ArrayList<SelrofenConvoUser>) {
        fragmentManager?.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        if (selectedModerators.isNotEmpty()) {
            showProgressDialog()
            Thread {
                presenter.onSelectedModeratorList(selectedModerators)
            }.start()
        }
    }

    /**
     * Closes the progress dialog opened before the background selection work, then shows the error
     * with errorText inserted into the message.
     */
    override fun showNonMigratedUserDialog(errorText: String) {
        activity?.runOnUiThread {
            dismissProgressDialog()
            showAlert(
                getString(R.string.dialog_title_error),
                getString(R.string.error_there_was_a_problem_adding_a_member_not_migrated, errorText)
            )
        }
    }

    override fun showContactSelectedErrorDialog() {
        activity?.runOnUiThread {
            dismissProgressDialog()
            showAlert(
                getString(R.string.dialog_title_error),
                getString(R.string.error_there_was_a_problem_adding_a_member)
            )
        }
    }

    private fun showRoomNameTooLong() {
        view!!.findViewById<AppCompatEditText>(R.id.roomTitleEditText).error =
            getString(R.string.room_name_must_be_less_than_54_characters)
    }

    private fun showRoomDescriptionTooLong() {
        view!!.findViewById<AppCompatEditText>(R.id.roomDescriptionEditText).error =
            getString(R.string.room_description_must_be_less_than_140_characters)
    }

    /**
     * Only a profile that reports a change triggers a reload of the room values.
     */
    override fun onProfileDialogDismissed(changeMade: Boolean, serverIDHash: String) {
        if (changeMade) {
            refresh()
        }
    }

    /**
     * Posted to the UI thread before touching views. The saved-items row and its divider are then
     * recomputed exactly as in onViewCreated.
     */
    override fun onConfigChanged() {
        activity?.runOnUiThread {
            view?.findViewById<RelativeLayout>(R.id.savedItemsLayout)?.let { item ->
                item.setVisible(SelrofenConfig.areFilesEnabled())
            }
            savedItemsDivider?.let { v ->
                v.setVisible(view!!.findViewById<RelativeLayout>(R.id.savedItemsLayout)!!.getVisible())
            }
        }
    }

    override fun setOutOfNetworkLabel(convo: SelrofenConvoInterface) {
        view?.findViewById<Toolbar>(R.id.toolbar)?.let {
            ViewUtil.setupConvoNetworkStatus(it, convo)
        }
    }

    /**
     * On a tablet inside a parent fragment, closing asks a ConversationView parent to exit, and a
     * parent of any other type is left as is. In every other case the hosting activity finishes.
     */
    override fun finish() {
        if (isTablet() && parentFragment != null) {
            if (parentFragment is ConversationPresenter.ConversationView) {
                (parentFragment as ConversationPresenter.ConversationView).exitScreen()
            }
        } else {
            activity?.finish()
        }
    }

    private fun showRoomHistory(vGroupID: String) {
        Timber.i("view room history")
        goToSubScreen(RoomHistoryFragment.newInstance(vGroupID), true)
    }

    private fun showRoomSavedItems(vGroupID: String) {
        Timber.i("view room saved items")
        goToSubScreen(SavedItemsFragment.newInstance(vGroupID), true)
    }

    /**
     * New screens go into the container that holds this fragment's view, found from the parent
     * view's id. If the view is gone or its parent is not a View, the move is logged and dropped.
     */
    private fun goToSubScreen(fragment: Fragment, useReplace: Boolean = false) {
        val layoutID = (view?.parent as? View)?.id ?: run {
            Timber.i("Failed to go to ${fragment.javaClass.simpleName}")
            return
        }
        fragmentManager?.beginTransaction()?.apply {
            setDefaultAnimation(isTablet())
            // add keeps this screen underneath the new one, and replace removes it. History, saved
            // items and profiles use replace, while member lists and pickers use add. Each entry
            // is named after the fragment's class, so back removes it.
            if (!useReplace) {
                add(layoutID, fragment, fragment::class.java.simpleName)
            } else {
                replace(layoutID, fragment, fragment::class.java.simpleName)
            }
            addToBackStack(fragment::class.java.simpleName)
            commit()
        }
    }

    /**
     *  Navigation: This method provides navigating to a specified secure room member profile.
     */
    override fun openUserProfile(userIdHash: String) { // UserProfileClickHelper
        // The profile replaces this screen. This fragment implements UserProfileHandler, whose
        // onProfileDialogDismissed refreshes the room when a change was made.
        Timber.i("view user profile")
        goToSubScreen(
            UserProfileDialogFragment.newInstance(
                userIdHash,
                true
            ),
            true
        )
    }
}
