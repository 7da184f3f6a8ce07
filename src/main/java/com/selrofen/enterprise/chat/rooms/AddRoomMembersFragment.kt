/*
 * Lets the user pick people for a room: new members or moderators of an existing room, or the
 * participants of a new room, group or direct message. onViewCreated reads the mode flags and
 * preselected hashes from the arguments, builds the presenter, then wires the search box and the
 * list. The presenter pushes lists back through the View callbacks into the adapter. A tap goes
 * through onItemClicked and selectUser, which records the pick in both the adapter and the
 * presenter and adds a chip to selectedMembersLayout. The add button then hands the presenter's
 * selection to the OnContactsSelectedListener found in onAttach.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.TypedValue
import android.view.InputDevice
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.jakewharton.rxbinding4.widget.textChanges
import com.lanbetro.config.VerificationMode
import com.lanbetro.config.SelrofenConfig
import com.lanbetro.interfaces.SelrofenUserInterface
import com.lanbetro.networking.requests.SearchContactService
import com.lanbetro.selrofen.SelrofenConvoUser
import com.lanbetro.selrofen.SelrofenUser
import com.lanbetro.selrofen.SelrofenUserVerificationStatus
import com.selrofen.enterprise.App
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseFragment
import com.selrofen.enterprise.coachmarks.ScreenUtils
import com.selrofen.enterprise.contacts.BannerModel
import com.selrofen.enterprise.di.AddRoomMembersModule
import com.selrofen.enterprise.util.BuildUtils
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper
import com.selrofen.enterprise.verification.VerificationActivity
import com.selrofen.networking.requests.RefreshUserProfileService
import com.selrofen.search.SearchResult

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.Disposable

import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.fragment_add_room_members.*

import org.apmem.tools.layouts.FlowLayout
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.bundleOf

import timber.log.Timber

/**
 * Acts as the presenter's view, receives row taps from AddRoomMembersAdapter, and gets
 * profile-dialog results through UserProfileClickHelper. Selection state is kept in three places
 * that must stay in step: the adapter's selected marks, the presenter's selected lists, and the
 * chip views tagged with each user's serverIDHash.
 */
class AddRoomMembersFragment : BaseFragment(), AddRoomMembersPresenter.View,
    AddRoomMembersAdapter.ItemClickListener, UserProfileClickHelper {

    /**
     * Read from ARG_TITLE in onViewCreated and shown as the toolbar title by setupToolbar.
     */
    private var contactTitle: String? = null
    /**
     * Holds the debounced text-change subscription. It is created each time the search box gains
     * focus and disposed when focus is lost.
     */
    var searchSubscription: Disposable? = null


    /**
     * Assigned in setupList. The listeners set in setupSelectedMembersLayout use it, which works
     * only because they fire on later user input, after setupList has run.
     */
    lateinit var adapter: AddRoomMembersAdapter

    /**
     * Comes from ARG_MAX_SELECTED_USERS and stays 0 when the key is absent, as in
     * newDirectMessageInstance. With 0, addSelectedUser's check against -1 never passes, but
     * direct-message picks are handed straight to the listener and never reach that check.
     */
    private var maxSelectedUsers = 0
    /**
     * Receives the final picks. It stays null if no host matches, and then the add button and
     * direct-message picks do nothing, because every call on it is a safe call.
     */
    private var selectListener: OnContactsSelectedListener? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_add_room_members, container, false)

    /**
     * The order matters here. The arguments must be read first, because injectDependencies needs
     * vGroupID and moderatorsMode. The presenter must exist before it is given the preselected
     * hashes, and setupList needs previouslySelectedUsers to mark those rows.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Resizing the window keeps the list and the add button above the soft keyboard rather
        // than under it.
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        arguments?.run {
            contactTitle = getString(ARG_TITLE)
            // A missing list becomes an empty one, so the contains checks used later never see
            // null.
            previouslySelectedUsers = getStringArrayList(ARG_SELECTED_CONTACTS) ?: arrayListOf()
            maxSelectedUsers = getInt(ARG_MAX_SELECTED_USERS)
            //remove logged in users serverIdHash from previouslySelectedUsers
            if (previouslySelectedUsers.size > 0 && previouslySelectedUsers.contains(SelrofenUser.getSelfUser().serverIdHash)) {
                previouslySelectedUsers.remove(SelrofenUser.getSelfUser().serverIdHash)
            }
            // The literal key "vGroupID" matches the one written by the companion factories. The
            // new-room, new-group and direct-message factories omit it, so vGroupID falls back to
            // "".
            vGroupID = arguments?.getString("vGroupID") ?: ""
            // Bundle.getBoolean returns false for an absent key, so each flag defaults to false
            // unless a factory sets it.
            moderatorsMode = arguments?.getBoolean(EXTRA_MODERATORS_MODE) ?: false
            createRoomMode = arguments?.getBoolean(EXTRA_CREATE_ROOM) ?: false
            createGroupMode = arguments?.getBoolean(EXTRA_CREATE_GROUP) ?: false
            createDirectMessageMode = arguments?.getBoolean(EXTRA_CREATE_DIRECT_MESSAGE) ?: false
        }

        // Builds the presenter for this room and mode. Nothing may touch the lateinit presenter
        // before this line runs.
        injectDependencies(vGroupID, moderatorsMode)
        presenter.setPreviouslySelectedContacts(previouslySelectedUsers)

        // setupSelectedMembersLayout runs before setupList, so its listeners capture the adapter
        // field and read it only when they fire.
        setupSelectedMembersLayout()
        setupList()
        setupToolbar()
        setupAddButton()
    }

    private fun setupSelectedMembersLayout() {
        if (moderatorsMode) {
            // Sets the hint for the current mode. updateSelectedMembersViews later clears it while
            // a selection exists and restores the same text when the selection empties.
            searchMembersInput.hint = getString(R.string.search_moderators)
        } else {
            searchMembersInput.hint = getString(R.string.search_room_member)
        }

        // Tapping the chip area moves focus into the search box and asks for the soft keyboard.
        // Moving focus there also starts the debounced search below.
        selectedMembers.setOnClickListener {
            searchMembersInput.requestFocus()
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(searchMembersInput, InputMethodManager.SHOW_IMPLICIT)
        }

        selectedMembersLayout.setOnClickListener {
            searchMembersInput.requestFocus()
            val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            imm?.showSoftInput(searchMembersInput, InputMethodManager.SHOW_IMPLICIT)
        }

        // Runs on every edit, including the setText("") done after a pick.
        searchMembersInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable) {
                // The trimmed query drives the local filter. For example, "  " trims to "", which
                // turns the section headers back on.
                val newQuery = editable.toString().trim()
                Timber.d("Search query changed to: %s", newQuery)
                adapter.searchTerm = newQuery;
                adapter.setHeadersEnabled(TextUtils.isEmpty(newQuery) && !moderatorsMode)
                // Sends the live query to the presenter. The remote search goes only through
                // searchForUser.
                presenter.onQueryEntered(newQuery)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }
        })

        // Sets up a remote-search fallback that exists only while the box has focus.
        searchMembersInput.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Waits until the text has been still for 2000 ms. Then, only if the adapter has
                // no rows at all, it submits the untrimmed text as a remote search.
                searchSubscription = searchMembersInput.textChanges()
                        .debounce(2000, TimeUnit.MILLISECONDS)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe {
                            if (adapter.data.isEmpty()) {
                                searchForUser(it.toString())
                            }
                        }
            } else {
                searchSubscription?.dispose()
            }
        }

        // Treats any of the four IME actions as submit. Clearing focus also disposes the debounced
        // subscription through the focus listener. In moderators mode, no remote search runs.
        searchMembersInput.setOnEditorActionListener { v, actionId, _ ->
            var consumed = false

            if (actionId == EditorInfo.IME_ACTION_SEARCH
                    || actionId == EditorInfo.IME_ACTION_GO
                    || actionId == EditorInfo.IME_ACTION_DONE
                    || actionId == EditorInfo.IME_ACTION_SEND) {
                consumed = true
                dismissKeyboard()
                searchMembersInput.clearFocus()
                if (!moderatorsMode) {
                    // The copy with whitespace stripped is only logged. searchForUser receives the
                    // raw text.
                    val query = v.text.toString().replace("\\s+".toRegex(), "")
                    Timber.d("Searching for $query")
                    searchForUser(v.text.toString())
                }
            }
            consumed
        }

        // Handles Enter coming from a physical keyboard. An Enter from the soft keyboard is left
        // to the editor-action listener above.
        searchMembersInput.setOnKeyListener { v, keyCode, event ->
            var consumed = false
            val inputSource = event.device
            // This is true when the event has no device, or comes from a virtual device that
            // reports the keyboard source. In both cases the Enter is treated as not coming from a
            // physical keyboard.
            val notHardwareKeyboard: Boolean = (inputSource == null || (inputSource.isVirtual
                    && (inputSource.sources and InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD))
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                if (event.action == KeyEvent.ACTION_DOWN) {
                    // The search is submitted only on key down, without Shift, from a physical
                    // keyboard. Shift+Enter and key-up events are not consumed.
                    if (!event.isShiftPressed && !notHardwareKeyboard) {
                        consumed = true
                        dismissKeyboard()
                        searchMembersInput.clearFocus()
                        if (!moderatorsMode) {
                            val query = (v as EditText).text.toString().replace("\\s+".toRegex(), "")
                            Timber.d("Searching for $query")
                            searchForUser((v).text.toString())
                        }
                    }
                }
            }
            consumed
        }
    }

    private fun setupAddButton() {

        // Both creation modes show the create label. Every other mode keeps the layout's text.
        if (createRoomMode || createGroupMode) {
            addMembersText.setText(getString(R.string.button_create))
        }
        // The button routes to the moderators list or the members list, depending on
        // moderatorsMode.
        addMemberButton.setOnClickListener {
            if(moderatorsMode){
                addModerators()
            }
            else {
                addRoomMembers()
            }
        }
    }

    /**
     * The parameters shadow the fields of the same name. A component is built from
     * AddRoomMembersModule using the group id and mode, and the presenter is taken from it.
     */
    private fun injectDependencies(vGroupID: String, moderatorsMode: Boolean) {
        val applicationComponent = App.appContext
        val fragComponent = applicationComponent
            .plus(AddRoomMembersModule.create(App.appContext, vGroupID, moderatorsMode))
        presenter = fragComponent.addRoomMembersPresenter
    }

    private fun setupToolbar() {
        // toolbar is nullable here, so nothing is set when the layout lacks it.
        toolbar?.run {
            title = contactTitle
            ViewUtil.setupToolbarBack(this, activity)
            setOnMenuItemClickListener { onMenuItemSelected(it) }
        }
    }

    private fun setupList() {
        // context!! means this must run only while the fragment is attached. The fragment
        // registers itself to receive row taps.
        adapter = AddRoomMembersAdapter(context!!).apply { setItemClickListener(this@AddRoomMembersFragment) }
        membersList.run {
            layoutManager = LinearLayoutManager(this@AddRoomMembersFragment.context, LinearLayoutManager.VERTICAL, false)
            adapter = this@AddRoomMembersFragment.adapter
            isLongClickable = true

            // With no item animator, the frequent notifyDataSetChanged calls redraw the rows
            // without change animations.
            itemAnimator = null
        }

        // Rows for users who are already members or moderators start out selected. selectUser and
        // the chip close buttons refuse to unselect them.
        for(p in previouslySelectedUsers){
            adapter.setSelected(p,true)
        }

        // Section headers are shown only outside moderators mode. The TextWatcher toggles them
        // again as the query changes.
        adapter.setHeadersEnabled(!moderatorsMode)
        adapter.setCreateDirectMessageMode(createDirectMessageMode)
    }

    /**
     * Returns true only for the home item, which it handles as a back press. Any other item
     * returns false and is left to the caller.
     */
    private fun onMenuItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            activity!!.onBackPressed()
            true
        }
        else -> {
            false
        }
    }

    /**
     * Looks for the listener in order: the host context, then the target fragment, then the parent
     * fragment. The first match wins, and later checks run only while none has been found.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        if (context is OnContactsSelectedListener) {
            selectListener = context
        }
        if (selectListener == null) {
            val targetFragment = targetFragment

            if (targetFragment != null && targetFragment is OnContactsSelectedListener) {
                selectListener = targetFragment
            }
        }
        if (selectListener == null) {
            val parentFragment = parentFragment

            if (parentFragment != null && parentFragment is OnContactsSelectedListener) {
                selectListener = parentFragment
            }
        }
    }

    override fun onStart() {
        super.onStart()

        // This registration, paired with App.unsubscribe in onStop, covers the @Subscribe handler
        // handleContactSearchEvent.
        App.subscribe(this)

        // The view is attached in onStart, so it is in place before onResume calls
        // presenter.refresh.
        presenter.attachView(this)

        // Profile refresh events are moved to the main thread before the presenter handles them.
        // The disposable is kept in activeUIBag.
        val disposable = RefreshUserProfileService.userProfileEvents()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                presenter.onContactUpdated(it)
            }
        activeUIBag.add(disposable)
    }

    override fun onStop() {
        super.onStop()

        App.unsubscribe(this)
        presenter.detachView()
    }


    override fun onResume() {
        super.onResume()

        // The presenter reloads every time the fragment becomes visible, not only on first
        // creation.
        presenter.refresh()
    }

    /**
     * Closing the keyboard and clearing focus first also disposes the debounced search before the
     * base class handles the back press.
     */
    override fun onBackPressed(): Boolean {
        dismissKeyboard()
        searchMembersInput.clearFocus()
        return super.onBackPressed()
    }

    override fun setFavoriteContacts(favoriteContacts: List<SearchResult>) {
        // Three cases change the list: add, update or remove the favorites block. An empty list
        // with no block shown matches no branch and changes nothing.
        when {
            favoriteContacts.isNotEmpty() && !adapter.hasFavoritesList() -> {
                Timber.i("Adding Favorites list")
                adapter.addFavoritesList(favoriteContacts)
                // The list scrolls to the top only when the block first appears, so that it is
                // visible.
                scrollToTop()
            }
            favoriteContacts.isNotEmpty() && adapter.hasFavoritesList() -> {
                Timber.i("Updating Favorites list")
                adapter.notifyFavoritesListChanged(favoriteContacts)
            }
            favoriteContacts.isEmpty() && adapter.hasFavoritesList() -> {
                Timber.i("Removing Favorites list")
                adapter.removeFavoritesList()
            }
        }
    }

    override fun setSearchResults(
        selrofenContacts: List<SearchResult>,
        networkContacts: List<SearchResult>,
        globalSelrofenContact: SearchResult?
    ) {
        // Section order is Selrofen contacts, network contacts, then the global match. A banner is
        // added only for a section that has entries.
        val data = mutableListOf<Any>().apply {
            if (selrofenContacts.isNotEmpty()) {
                add(
                    BannerModel(
                        getString(R.string.contacts_tab_selrofen),
                        ViewUtil.getAttributeColor(context!!, R.attr.primary_1), false
                    )
                )
                addAll(selrofenContacts)
            }
            if (networkContacts.isNotEmpty()) {
                add(
                    BannerModel(
                        getString(R.string.contacts_tab_network),
                        ViewUtil.getAttributeColor(context!!, R.attr.primary_1), false
                    )
                )
                addAll(networkContacts)
            }

            globalSelrofenContact?.run {
                add(
                    BannerModel(
                        getString(R.string.contacts_global_selrofen_network),
                        ViewUtil.getAttributeColor(context!!, R.attr.primary_1), false
                    )
                )
                add(this)
            }

        }

        // The whole adapter content is replaced. For example, 2 contacts, no network contacts and
        // a global match give 5 rows: banner, contact, contact, banner, global match.
        adapter.clear()
        adapter.addAll(data)
    }

    override fun setSelrofenContacts(contacts: List<SearchResult>) {
        adapter.removeItems()
        adapter.addAll(contacts)
        // Called after every list refresh, so the button, hint and padding match the presenter's
        // current selection count.
        updateSelectedMembersViews()
    }

    override fun setNonModerators(nonModerators: List<SelrofenConvoUser>) {
        adapter.removeItems()
        adapter.addAll(nonModerators)
        updateSelectedMembersViews()
    }

    /**
     * Moderators mode counts selected moderators, and other modes count selected contacts. Only
     * create-room mode keeps the button visible with an empty selection, so a room can be created
     * with no picks. Create-group mode hides the button like the other modes.
     */
    private fun updateSelectedMembersViews() {
        if (createRoomMode || createGroupMode) {
            // The subtitle count appears only in the two creation modes.
            setRoomMemberCount(presenter.getSelectedContactsSize())
        }
        if (moderatorsMode) {
            if (presenter.getSelectedModeratorsSize() > 0) {
                addMemberButton.visibility = View.VISIBLE
                searchMembersIcon.visibility = View.GONE
                searchMembersInput.hint = ""
            } else {
                if (!createRoomMode) {
                    addMemberButton.visibility = View.GONE
                }
                else{
                    addMemberButton.visibility = View.VISIBLE
                }
                searchMembersIcon.visibility = View.VISIBLE
                searchMembersInput.hint = getString(R.string.search_moderators)
            }
        } else {
            if (presenter.getSelectedContactsSize() > 0) {
                addMemberButton.visibility = View.VISIBLE
                searchMembersIcon.visibility = View.GONE
                searchMembersInput.hint = ""
            } else {
                if (!createRoomMode) {
                    addMemberButton.visibility = View.GONE
                }
                else{
                    addMemberButton.visibility = View.VISIBLE
                }
                searchMembersIcon.visibility = View.VISIBLE
                searchMembersInput.hint = getString(R.string.search_room_member)
            }
        }

        // Padding is measured after layout, so the button position is known. For example, with a
        // 2000 px screen and the button at y 1850, the list gets 150 px of bottom padding.
        // clipToPadding false lets rows scroll into that space and stay readable above the button.
        if (addMemberButton.visibility != View.GONE && activity != null) {
            addMemberButton.post {
                activity?.let {
                    val screenHeight = ScreenUtils.getScreenHeight(it)
                    val buttonLocation: Int = ScreenUtils.getAxisYpositionOfViewOnScreen(addMemberButton!!)
                    val bottomBlankSpaceHeightInPx = screenHeight - buttonLocation
                    membersList.setPadding(0, 0, 0, bottomBlankSpaceHeightInPx)
                    membersList.clipToPadding = false
                }
            }
        } else {
            // Without a visible button, the padding is reset so the list fills to the bottom edge.
            membersList.setPadding(0, 0, 0, 0)
            membersList.clipToPadding = true
        }
    }

    override fun loadingEnded() {
        // Clears the adapter's loading flag once the presenter reports that a page has finished.
        adapter.isLoadingPage = false
    }

    override fun removePageListener() {
        // Replaces the paging callback with a no-op, so any later page requests from the adapter
        // do nothing.
        adapter.onPageRequestedListener = { }
    }

    /**
     * Acts only if the refreshed contact is currently selected. It removes that contact's chip by
     * its serverIDHash tag, clears the adapter mark, and refreshes the button state. The
     * presenter's selection is not touched here.
     */
    override fun refreshBlockUser(finalRefreshedContact: SearchResult) {
        if (adapter.isSelected(finalRefreshedContact.serverIDHash)) {
            val selected = selectedMembersLayout.findViewWithTag<View>(finalRefreshedContact.serverIDHash)
            selectedMembersLayout.removeView(selected)
            adapter.setSelected(finalRefreshedContact.serverIDHash, false)
            updateSelectedMembersViews()
        }
    }

    private fun setRoomMemberCount(totalRoomMembers: Int) {
        toolbar?.run {
            // The subtitle shows the count plus one against the limit. For example, 3 selected
            // contacts give 4 of 500 in production. A negative count leaves no subtitle.
            subtitle = if (totalRoomMembers >= 0) {
                getString(R.string.room_info_member_count, totalRoomMembers + 1, MAX_ROOM_MEMBERS)
            } else {
                null
            }
        }

    }

    private fun addRoomMembers() {
        // The presenter's selection is copied into a new ArrayList and converted before it is
        // handed to the listener.
        val listOfSelectedContacts = ArrayList(presenter.getSelectedContacts())
        selectListener?.onContactsSelected(presenter.convertSearchResults(listOfSelectedContacts))
    }

    private fun addModerators() {
        val listOfSelectedModerators = ArrayList(presenter.getSelectedModerators())
        selectListener?.onModeratorsSelected(listOfSelectedModerators)
    }

    override fun scrollToTop() {
        (membersList.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(0, 0)
    }

    override fun refreshContactList(searchResult: SearchResult) {
        adapter.updateItem(searchResult)
    }

    override fun refreshFavoriteContact(searchResult: SearchResult) {
        adapter.notifyFavoriteContactChanged(searchResult)
    }

    /**
     * A presenter-driven add that marks the contact in the adapter and then redraws every row.
     */
    override fun addSelectedContact(searchResult: SearchResult) {
        adapter.addSelectedContact(searchResult)
        adapter.notifyDataSetChanged()
    }

    override fun removeSelectedContact(searchResult: SearchResult) {
        // Only redraws the list. It does not change the adapter's selection marks itself.
        adapter.notifyDataSetChanged()
    }

    override fun addSelectedRoomMember(convoUser: SelrofenConvoUser, indexOfRoomMember: Int) {
        adapter.addSelectedRoomMember(convoUser, indexOfRoomMember)
        adapter.notifyDataSetChanged()
    }

    override fun removeSelectedRoomMember(convoUser: SelrofenConvoUser) {
        adapter.notifyDataSetChanged()
    }

    /**
     * Three checks, any of which blocks the user. The user must be verified when verification is
     * REQUIRED, and the alias must not equal the self user's alias, ignoring case. The contact
     * must also not be blocked. For example, an unverified contact passes when verification is not
     * required, but fails when it is.
     */
    private fun canChatWithUser(result: SearchResult): Boolean {
        val wui: SelrofenUserInterface = presenter.convert(result)
        var isPass = true

        if (SelrofenConfig.verificationMode == VerificationMode.REQUIRED) {
            isPass = wui.isVerified
        }

        if (result.alias.equals(SelrofenUser.getSelfUser().userAlias, true)) {
            isPass = false
        }

        if (result.blocked) {
            isPass = false
        }
        return isPass
    }

    private fun selectUser(user: SearchResult) {
        // A user who fails canChatWithUser is ignored silently, with no dialog.
        if (!canChatWithUser(user)) return
        // Preselected users can never be toggled off.
        if(adapter.isSelected(user.serverIDHash) && previouslySelectedUsers.contains(user.serverIDHash)){
            return
        }
        // Acts as a toggle. A second tap on a selected user removes the chip, the adapter mark and
        // the presenter entry.
        if (adapter.isSelected(user.serverIDHash)) {
            val selected = selectedMembersLayout.findViewWithTag<View>(user.serverIDHash)
            selectedMembersLayout.removeView(selected)
            adapter.setSelected(user.serverIDHash, false)
            presenter.removeSelectedContact(user)
            updateSelectedMembersViews()
        } else {
            // Outside messenger builds, picking a contact outside the network first asks for
            // confirmation. Cancelling does nothing.
            if (!user.inNetwork && !BuildUtils.isMessengerBuild()) {
                showAlert(
                    getString(R.string.dialog_title_are_you_sure),
                    getString(R.string.dialog_message_add_out_of_network, user.username),
                    positiveText = getString(R.string.button_yes),
                    positiveListener = DialogInterface.OnClickListener { _, _ ->
                        if (createDirectMessageMode) {
                            selectListener?.onContactsSelected(arrayListOf(presenter.convert(user)))
                        } else {
                            addSelectedUser(user)
                        }
                    },
                    negativeListener = DialogInterface.OnClickListener { _, _ -> })
            } else {
                // In direct-message mode, one tap picks exactly one user and hands it straight to
                // the listener, with no chip and no size limit.
                if (createDirectMessageMode) {
                    selectListener?.onContactsSelected(arrayListOf(presenter.convert(user)))
                } else {
                    addSelectedUser(user)
                }
            }
        }
    }

    /**
     * The toggle for room users in moderators mode. Unlike the SearchResult overload, it applies
     * no chat checks, no confirmation and no direct-message shortcut.
     */
    private fun selectUser(user: SelrofenConvoUser) {
        if(adapter.isSelected(user.serverIDHash) && previouslySelectedUsers.contains(user.serverIDHash)){
            return
        }
        if (adapter.isSelected(user.serverIDHash)) {
            val selected = selectedMembersLayout.findViewWithTag<View>(user.serverIDHash)
            selectedMembersLayout.removeView(selected)
            adapter.setSelected(user.serverIDHash, false)
            presenter.removeSelectedRoomMember(user)
            updateSelectedMembersViews()
        } else {
            addSelectedMember(user)
        }
    }

    /**
     * Builds the same chip flow as addSelectedUser, but with no size limit, and records the pick
     * with the presenter's room-member methods.
     */
    private fun addSelectedMember(user: SelrofenConvoUser) {
        adapter.setSelected(user.serverIDHash, true)
        presenter.addSelectedRoomMember(user)
        val selected = createChipLayout(user)
        // The serverIDHash tag is what lets findViewWithTag locate this chip when it has to be
        // removed.
        selected.tag = user.serverIDHash
        val closeButton = selected.findViewById<ImageView>(R.id.close_button)
        closeButton.setOnClickListener {
            // If coming from edit members Can't remove original members.
            if (!previouslySelectedUsers.contains(user.serverIDHash)) {
                selectedMembersLayout.removeView(selected)
                adapter.setSelected(user.serverIDHash, false)
                presenter.removeSelectedRoomMember(user)
                updateSelectedMembersViews()
            }
        }

        // The 2 dp margin is converted to pixels. For example, at a density of 3.0 each side gets
        // 6 px.
        val padding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 2F,
            context!!.resources.displayMetrics
        ).toInt()
        val layoutParams: FlowLayout.LayoutParams = FlowLayout.LayoutParams(
            FlowLayout.LayoutParams.WRAP_CONTENT,
            FlowLayout.LayoutParams.WRAP_CONTENT
        )
        layoutParams.setMargins(padding, padding, padding, padding)
        selected.layoutParams = layoutParams

        // Inserting at childCount - 1 keeps the layout's last child last. For example, with 3
        // children the chip becomes the third and the old last child moves to fourth.
        selectedMembersLayout.addView(selected, selectedMembersLayout.childCount - 1)

        // The scroll is posted so it runs after the new chip has been laid out, which reveals the
        // chip's row.
        selectedMembersHolder.post { selectedMembersHolder.fullScroll(View.FOCUS_DOWN) }
        // Clearing a non-empty query fires the TextWatcher with "", which resets the filter and
        // turns the headers back on.
        if (presenter.getLastQuery().length > 0) {
            searchMembersInput.setText("")
            dismissKeyboard()
        }

        updateSelectedMembersViews()
    }

    private fun addSelectedUser(user: SearchResult) {
        // Adding is allowed only while adapter.selectedUsersSize is below the limit minus one. For
        // example, with a limit of 500, picks are accepted until the size reaches 499, and the
        // next one shows the error instead.
        if (adapter.selectedUsersSize < maxSelectedUsers - 1) {
            adapter.setSelected(user.serverIDHash, true)
            presenter.addSelectedContact(user)
            val selected = createChipLayout(user)
            selected.tag = user.serverIDHash
            val closeButton = selected.findViewById<ImageView>(R.id.close_button)
            closeButton.setOnClickListener {
                // If coming from edit members Can't remove original members.
                if (!previouslySelectedUsers.contains(user.serverIDHash)) {
                    selectedMembersLayout.removeView(selected)
                    adapter.setSelected(user.serverIDHash, false)
                    presenter.removeSelectedContact(user)
                    updateSelectedMembersViews()
                }
            }

            val padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 2F,
                context!!.resources.displayMetrics
            ).toInt()
            val layoutParams: FlowLayout.LayoutParams = FlowLayout.LayoutParams(
                FlowLayout.LayoutParams.WRAP_CONTENT,
                FlowLayout.LayoutParams.WRAP_CONTENT
            )
            layoutParams.setMargins(padding, padding, padding, padding)
            selected.layoutParams = layoutParams

            selectedMembersLayout.addView(selected, selectedMembersLayout.childCount - 1)

            selectedMembersHolder.post { selectedMembersHolder.fullScroll(View.FOCUS_DOWN) }
            if (presenter.getLastQuery().length > 0) {
                searchMembersInput.setText("")
                dismissKeyboard()
            }
        } else {
            showAlert(
                getString(R.string.dialog_title_error), String.format(
                    getString(R.string.error_too_many_members_in_room), maxSelectedUsers
                )
            )
        }
        // Runs in both branches, so the view state is refreshed even when the limit blocked the
        // add.
        updateSelectedMembersViews()
    }

    private fun createChipLayout(user: SearchResult): View {
        // The chip is inflated with no parent. Its callers set FlowLayout params before adding it.
        val view = activity!!.layoutInflater.inflate(R.layout.item_room_member_chip, null)
        val username = view.findViewById<TextView>(R.id.username)
        // Falls back to the alias when the username is null or empty.
        username.text =
            if (user.username.isNullOrEmpty()) user.alias else user.username
        return view
    }

    private fun createChipLayout(user: SelrofenConvoUser): View {
        val view = activity!!.layoutInflater.inflate(R.layout.item_room_member_chip, null)
        val username = view.findViewById<TextView>(R.id.username)
        // Falls back to userAlias when primaryName is null or empty.
        username.text =
            if (user.user.primaryName.isNullOrEmpty()) user.user.userAlias else user.user.primaryName
        return view
    }

    /**
     * Returns the presenter's result, which the callers in this class ignore.
     */
    fun searchForUser(query: String): Boolean {
        return presenter.onSearchSubmitted(query)
    }

    override fun showNetworkError() {
        showError(getString(R.string.event_string_network_error_occurred))
    }

    /**
     * Dispatches by row type. Rows of any other type, such as banners, do nothing.
     */
    override fun onItemClicked(item: Any) {
        when (item) {
            is SearchResult -> {
                // A user with failed verification cannot be selected. The dialog's negative
                // button, labelled Verify, opens VerificationActivity for that user. OK only
                // closes the dialog.
                if (item.status == SelrofenUserVerificationStatus.FAILED.value) {
                    val listener = DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        if (which == DialogInterface.BUTTON_NEGATIVE) {
                            val verificationIntent = Intent(context, VerificationActivity::class.java)
                            verificationIntent.putExtra("userHash", item.serverIDHash)
                            startActivity(verificationIntent)
                        }
                    }
                    showAlert(
                        getString(R.string.dialog_title_error),
                        getString(R.string.error_cannot_select_failed_user, item.alias),
                        positiveText = getString(R.string.dialog_button_ok),
                        positiveListener = listener,
                        negativeText = getString(R.string.button_verify),
                        negativeListener = listener
                    )
                    return
                }
                // Preselected users are ignored at the click, before selectUser runs.
                if(!previouslySelectedUsers.contains(item.serverIDHash)){
                    selectUser(item)
                }
            }
            is SelrofenConvoUser -> {
                if(!previouslySelectedUsers.contains(item.serverIDHash)){
                    selectUser(item)
                }
            }
        }
    }

    override fun onProfileDialogDismissed(changeMade: Boolean, serverIDHash: String) {
        // The presenter is asked to reload the contact only when the dialog reports a change.
        if (changeMade) {
            presenter.onContactUpdated(serverIDHash)
        }
    }


    @Subscribe
    fun handleContactSearchEvent(event: SearchContactService.Event) {
        Timber.i("Contact search success: %s", event.success)
        requireActivity().runOnUiThread {
            // The progress dialog is dismissed whether the search succeeded or not.
            dismissProgressDialog()
            if (event.success) {
                var toShow = true

                // The found contact is appended only if no SearchResult with the same serverIDHash
                // is already listed, so repeated searches do not duplicate it.
                for (item in adapter.getAll()) {
                    if (item is SearchResult && item.serverIDHash == event.result.serverIDHash) {
                        toShow = false
                    }
                }
                if (toShow) {
                    // The banner and the result are appended at the end of the list, in that
                    // order. For example, with 5 rows they land at positions 5 and 6.
                    adapter.add(
                        BannerModel(
                            getString(R.string.contacts_global_selrofen_network),
                            ViewUtil.getAttributeColor(context!!, R.attr.primary_1), false
                        ), adapter.getAll().size
                    )
                    adapter.add(event.result, adapter.getAll().size)
                }
            }
        }
    }

    /**
     * The host receives the final selection. Members come as SelrofenUserInterface and moderators as
     * SelrofenConvoUser.
     */
    interface OnContactsSelectedListener {
        fun onContactsSelected(selectedUsers: List<SelrofenUserInterface>)
        fun onModeratorsSelected(selectedModerators: ArrayList<SelrofenConvoUser>)
    }

    /**
     * Assigned by injectDependencies. Any use before that throws, because the property is
     * lateinit.
     */
    private lateinit var presenter: AddRoomMembersPresenter
    /**
     * Mode flags read from the arguments. Each factory sets at most one of the creation flags.
     */
    private var createRoomMode = false

    private var createGroupMode = false
    private var createDirectMessageMode = false
    private var vGroupID: String = ""
    private var moderatorsMode = false

    /**
     * Hashes of users who are already members or moderators, minus the self user. These users are
     * locked as selected.
     */
    private var previouslySelectedUsers: ArrayList<String> = arrayListOf()

    companion object {
        // Opens moderators mode with the given ids locked as already chosen.
        @JvmStatic
        fun addRoomModeratorsInstance(
            context: Context,
            vGroupID: String,
            userIds: ArrayList<String>
        ): AddRoomMembersFragment {
            val fragment = AddRoomMembersFragment()
            val fragBundle = bundleOf(
                ARG_TITLE to context.getString(R.string.room_add_moderators_title),
                ARG_MAX_SELECTED_USERS to MAX_ROOM_MEMBERS,
                ARG_SELECTED_CONTACTS to userIds,
                EXTRA_MODERATORS_MODE to true,
                "vGroupID" to vGroupID
            )
            fragment.arguments = fragBundle
            return fragment
        }

        // Opens member mode for an existing room. EXTRA_MODERATORS_MODE is not set, so it reads as
        // false.
        @JvmStatic
        fun addRoomMembersInstance(
            context: Context,
            vGroupID: String,
            userIds: ArrayList<String>
        ): AddRoomMembersFragment {
            val fragment = AddRoomMembersFragment()
            val fragBundle = bundleOf(
                ARG_TITLE to context.getString(R.string.room_add_members_title),
                ARG_MAX_SELECTED_USERS to MAX_ROOM_MEMBERS,
                ARG_SELECTED_CONTACTS to userIds,
                "vGroupID" to vGroupID
            )
            fragment.arguments = fragBundle
            return fragment
        }

        @JvmStatic
        fun newRoomInstance(context: Context): AddRoomMembersFragment {
            val fragment = AddRoomMembersFragment()
            val fragBundle = bundleOf(
                ARG_TITLE to context.getString(R.string.room_add_participants),
                ARG_MAX_SELECTED_USERS to MAX_ROOM_MEMBERS,
                EXTRA_MODERATORS_MODE to false,
                EXTRA_CREATE_ROOM to true
            )
            fragment.arguments = fragBundle
            return fragment
        }

        @JvmStatic
        fun newGroupInstance(context: Context): AddRoomMembersFragment {
            val fragment = AddRoomMembersFragment()
            val fragBundle = bundleOf(
                ARG_TITLE to context.getString(R.string.room_new_group),
                ARG_MAX_SELECTED_USERS to MAX_ROOM_MEMBERS,
                EXTRA_MODERATORS_MODE to false,
                EXTRA_CREATE_GROUP to true
            )
            fragment.arguments = fragBundle
            return fragment
        }

        @JvmStatic
        fun newDirectMessageInstance(context: Context): AddRoomMembersFragment {
            val fragment = AddRoomMembersFragment()
            val fragBundle = bundleOf(
                ARG_TITLE to context.getString(R.string.room_new_direct_message),
                EXTRA_MODERATORS_MODE to false,
                EXTRA_CREATE_DIRECT_MESSAGE to true
            )
            fragment.arguments = fragBundle
            return fragment
        }

        // Argument keys. The factories and onViewCreated must use the same constants.
        const val EXTRA_CREATE_DIRECT_MESSAGE = "createDirectMessageMode"

        const val EXTRA_MODERATORS_MODE = "moderatorsMode"
        const val EXTRA_CREATE_GROUP = "createGroupMode"
        const val EXTRA_CREATE_ROOM = "createRoom"

        const val ARG_TITLE = "titleText"
        const val ARG_SELECTED_CONTACTS = "selectedContacts"
        const val ARG_MAX_SELECTED_USERS = "maxSelectedUsers"

        @JvmField
        val MAX_ROOM_MEMBERS = if (BuildUtils.isProductionVariant()) 500 else 1000
    }


}
