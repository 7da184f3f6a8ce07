/*
 * Shows a selectable list for adding members to a room, mixing banners, a favorites group row,
 * contact search results and existing conversation users. Each item kind goes to its own delegate,
 * registered in init and chosen by getViewType. Every delegate reads one shared list of selected
 * serverIDHash strings to choose between the select icon and the checked icon. setSelected does
 * not notify the adapter, so a visible row keeps its old icon until it is rebound. The favorites
 * group is found by its localized name, and notifyFavoriteContactChanged keeps it in step with a
 * contact's favorite flag.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanbetro.util.CoreUtils
import com.lanbetro.selrofen.SelrofenConvoUser
import com.lanbetro.selrofen.SelrofenUser
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.contacts.BannerModel
import com.selrofen.enterprise.contacts.GroupContactsModel
import com.selrofen.enterprise.util.inflate
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.search.SearchResult

import de.hdodenhof.circleimageview.CircleImageView

import kotterknife.bindView

import timber.log.Timber

class AddRoomMembersAdapter(val context: Context) : DelegateRecyclerAdapter() {
    /**
     * When true, every row delegate hides addMemberIcon. Rows still report clicks through
     * contactRow.
     */
    private var createDirectMessageMode: Boolean = false
    /**
     * While this holds a non-empty term, addFavoritesList returns without inserting the favorites
     * group.
     */
    internal var searchTerm: String? = null
    /**
     * When false, contact rows and conversation-user rows hide their whole header layout, whatever
     * their first letter.
     */
    private var headersEnabled = true

    fun getSearchTerm(): String? {
        return searchTerm
    }

    /**
     * Takes only non-null values, so this setter cannot clear the term back to null. An empty
     * string has the same effect on addFavoritesList as null.
     */
    fun setSearchTerm(searchTerm: String) {
        this.searchTerm = searchTerm
    }

    /**
     * One listener serves every row kind. It receives a SearchResult for contact rows and nested
     * favorites rows, and a SelrofenConvoUser for room-member rows.
     */
    private var itemClickListener: ItemClickListener? = null
    /**
     * Holds serverIDHash strings rather than items, so a selection survives rebinding and item
     * replacement. setSelected keeps each hash in the list at most once.
     */
    private val selectedUsers = arrayListOf<String>()

    fun setItemClickListener(itemClickListener: ItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    interface ItemClickListener {
        fun onItemClicked(contact: Any)
    }

    /**
     * Filters the SearchResult items returned by getAll. A selected hash with no matching
     * SearchResult there, such as one picked from a conversation-user row, is not in the result.
     */
    fun getSelectedUsers(): List<SearchResult> {
        return getAll(SearchResult::class.java).filter {
            selectedUsers.contains(it.serverIDHash)
        }
    }

    /**
     * Counts selected hashes, so it can be larger than getSelectedUsers().size when some hashes
     * have no matching SearchResult.
     */
    val selectedUsersSize: Int get() = selectedUsers.size

    fun isSelected(serverIDHash: String): Boolean {
        return selectedUsers.contains(serverIDHash)
    }

    /**
     * Selecting an already selected hash keeps a single entry. Deselecting a hash that is not
     * present changes nothing.
     */
    fun setSelected(serverIDHash: String, isSelected: Boolean) {
        if (isSelected) {
            if (!selectedUsers.contains(serverIDHash)) {
                selectedUsers.add(serverIDHash)
            }
        } else {
            selectedUsers.remove(serverIDHash)
        }
    }

    /**
     * Iterates over a copy so that remove() can change the adapter's data during the loop. Every
     * group with the favorites name is removed, not only the first.
     */
    fun removeFavoritesList() {
        val listCopy = ArrayList(data)
        for (item in listCopy) {
            if (item is GroupContactsModel) {
                // Groups are identified only by their display name compared with the localized
                // favorites string.
                if (item.groupName == context.getString(R.string.contact_list_favorites)) {
                    remove(item)
                }
            }
        }
    }

    /**
     * Does nothing when no favorites group exists. A null list leaves the group's contacts as they
     * are and only refreshes that row.
     */
    fun notifyFavoritesListChanged(searchResults: List<SearchResult>?) {

        if (favoritesListIndex != -1) {
            val listItem = data[favoritesListIndex] as GroupContactsModel
            if (searchResults != null) {
                listItem.contactList = searchResults
            }
            notifyItemChanged(favoritesListIndex)
        }
    }

    /**
     * Reconciles the favorites group with one contact's favorite flag. Example: the group holds A
     * and B, and B arrives with favorite false; the map becomes {A}, and the group is redrawn with
     * [A]. If A then also arrives unfavorited, the list is empty and the group is removed. With no
     * group and a favorite contact, a new group holding only that contact is added.
     */
    fun notifyFavoriteContactChanged(contact: SearchResult) {

        // Reads the computed property once, because each access rescans the whole data list.
        val favoritesListIndex = favoritesListIndex
        if (favoritesListIndex != -1) {
            val listItem = data[favoritesListIndex] as GroupContactsModel
            // Keys by serverIDHash so that an updated copy of a contact replaces the old entry
            // instead of appearing twice.
            val currentSearchResults = listItem.contactList.associateByTo(HashMap<String, SearchResult>()) { it.serverIDHash }
            currentSearchResults.remove(contact.serverIDHash)
            if (contact.favorite) {
                currentSearchResults[contact.serverIDHash] = contact
            }

            // HashMap values come back in no set order, so they are re-sorted by name before
            // display.
            val searchResults = currentSearchResults.values.sortedWith(SEARCH_RESULT_COMPARATOR)

            if (searchResults.isNotEmpty()) {
                notifyFavoritesListChanged(searchResults)
            } else {
                removeFavoritesList()
            }
        } else if (contact.favorite) {
            val contacts = arrayListOf(contact)
            addFavoritesList(contacts)
        }
    }

    /**
     * Inserts the group at position 0, above every other item. While a search term is set nothing
     * is added, so a newly favorited contact during a search creates no group.
     */
    fun addFavoritesList(searchResults: List<SearchResult>) {
        if (!searchTerm.isNullOrEmpty()) return
        val groupContactsModel = GroupContactsModel(context.getString(R.string.contact_list_favorites), false, searchResults)
        add(groupContactsModel, 0)
    }

    /**
     * Clears the list except for the contact-finder banner, matched by its localized name. It
     * iterates over a copy because items are removed along the way.
     */
    fun removeItems() {
        val listCopy = ArrayList(data)
        for (item in listCopy) {
            if (item is BannerModel && item.bannerName == context.getString(R.string.contacts_enable_contact_finder)) {
                continue
            }
            remove(item)
        }
    }

    fun hasFavoritesList(): Boolean {
        for (item in data) {
            if (item is GroupContactsModel) {
                if (item.groupName == context.getString(R.string.contact_list_favorites)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Linear scan on every access; -1 means no favorites group. The return inside forEachIndexed
     * leaves the getter, because that function is inline.
     */
    private val favoritesListIndex: Int
        get() {
            data.forEachIndexed { index, item ->
                if (item is GroupContactsModel) {
                    if (item.groupName == context.getString(R.string.contact_list_favorites)) {
                        return index
                    }
                }
            }
            return -1
        }

    /**
     * Only top-level SearchResult items match. Conversation users and contacts nested in the
     * favorites group are never found, so the result is -1 for them.
     */
    fun indexOf(serverIDHash: String): Int {
        this.data.forEachIndexed { index, item ->
            if (item is SearchResult && item.serverIDHash == serverIDHash) {
                return index
            }
        }
        return -1
    }

    fun setHeadersEnabled(enableHeaders: Boolean) {
        headersEnabled = enableHeaders
    }

    fun setCreateDirectMessageMode(createDirectMessageMode: Boolean) {
        this.createDirectMessageMode = createDirectMessageMode
    }

    /**
     * Maps each view type to its delegate. TYPE_UNKNOWN has no delegate here.
     */
    init {
        addAdapter(TYPE_BANNER, BannerItemAdapter(this))
        addAdapter(TYPE_GROUP, GroupContactsAdapter(this))
        addAdapter(TYPE_CONTACT, ContactItemAdapter(this))
        addAdapter(TYPE_ROOM_MEMBER, ConvoUserAdapter(this))
    }

    override fun getViewType(item: Any): Int {
        return when (item) {
            is BannerModel -> TYPE_BANNER
            is GroupContactsModel -> TYPE_GROUP
            is SearchResult -> TYPE_CONTACT
            is SelrofenConvoUser -> TYPE_ROOM_MEMBER
            else -> TYPE_UNKNOWN
        }
    }

    /**
     * Inserts a contact at its sorted place among the SearchResult items, placed after all other
     * items. Example: data is [banner, favorites group, C, E] and D is added. The sorted contacts
     * are [C, D, E], so D's rank is 1; two non-contact items remain, so D goes to position 3,
     * right after C. The position is right only when every non-SearchResult item comes before the
     * contacts.
     */
    fun addSelectedContact(contact: SearchResult) {
        val contacts = ArrayList<SearchResult>(getAll(SearchResult::class.java))
        // Duplicates are detected with equals and ignored.
        if (contacts.contains(contact)) return
        contacts.add(contact)
        contacts.sortWith(SEARCH_RESULT_COMPARATOR)
        val indexToSet = contacts.indexOf(contact)
        val copyOfData = ArrayList(getAll())
        copyOfData.removeAll(contacts)
        add(contact, copyOfData.size + indexToSet)
    }

    /**
     * The caller chooses the position. There is no sorting, and an item already present (by
     * equals) is not added again.
     */
    fun addSelectedRoomMember(contact: SelrofenConvoUser, indexToSet: Int) {
        val contacts = ArrayList<SelrofenConvoUser>(getAll(SelrofenConvoUser::class.java))
        if (contacts.contains(contact)) return
        add(contact, indexToSet)
    }

    inner class ContactItemAdapter(adapter: DelegateRecyclerAdapter) : DelegateAdapter<ContactViewHolder, SearchResult>(adapter) {

        override fun onCreateViewHolder(parent: ViewGroup): ContactViewHolder = ContactViewHolder(parent.inflate(R.layout.item_add_room_member))

        /**
         * The main name falls back to alias when username is null. The alias line shows only when
         * it differs from the main name and is not blank.
         */
        override fun onBindViewHolder(holder: ContactViewHolder, item: SearchResult, payload: List<Any>) = with(holder) {
            val firstName = item.username ?: item.alias
            val lastName = item.alias

            userName.text = firstName
            userAlias.text = lastName
            userAlias.setVisible(lastName != firstName && lastName.isNotBlank())

            // A priority 0 row gets an initials avatar, a hidden deleted-user image and no
            // network-status text. A priority 1 row looks up the SelrofenUser by hash for its
            // avatar and status. Any other priority skips both branches.
            if (item.priority == 0) {
                ViewUtil.setupInitialsProfileImageView(context, avatarView, item)
                userDeletedImage.visibility = View.INVISIBLE
                userOutOfNetwork.setVisible(false)
                if(createDirectMessageMode) {
                    addMemberIcon.visibility = View.GONE
                } else  {
                    addMemberIcon.visibility = View.VISIBLE
                }

                // The icon reflects selection at bind time only, so a change needs a rebind to
                // show.
                if (!selectedUsers.contains(item.serverIDHash)) {
                    addMemberIcon.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.select_member, ViewUtil.getAttributeResID(context, R.attr.primary_4)))
                } else {
                    addMemberIcon.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.member_selected_check, ViewUtil.getAttributeResID(context, R.attr.utility_2)))
                }

                // The icon and the whole row report the same item, so either tap reaches the same
                // listener call.
                addMemberIcon.setOnClickListener {
                    itemClickListener?.onItemClicked(item)
                }
            } else if (item.priority == 1) {
                if(createDirectMessageMode) {
                    addMemberIcon.visibility = View.GONE
                } else {
                    addMemberIcon.visibility = View.VISIBLE
                }

                val user = SelrofenUser.getUserWithServerIDHash(item.serverIDHash)

                ViewUtil.setupProfileImageView(context, null, avatarView, userDeletedImage, user)

                if (!selectedUsers.contains(item.serverIDHash)) {
                    addMemberIcon.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.select_member, ViewUtil.getAttributeResID(context, R.attr.primary_4)))
                } else {
                    addMemberIcon.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.member_selected_check, ViewUtil.getAttributeResID(context, R.attr.utility_2)))
                }

                addMemberIcon.setOnClickListener {
                    itemClickListener?.onItemClicked(item)
                }

                ViewUtil.setupUserNetworkStatusTextView(userOutOfNetwork, user)
            }

            contactRow.setOnClickListener {
                itemClickListener?.onItemClicked(item)
            }

            // Priority 0 rows never get a letter header.
            if (!headersEnabled || item.priority == 0) {
                headerText.visibility = View.GONE
                headerLayout.visibility = View.GONE
            } else {
                // The substring and index calls below throw on empty names. Such exceptions are
                // logged, and the row is left with headerLayout visible and headerText hidden.
                try {
                    headerLayout.visibility = View.VISIBLE
                    headerText.visibility = View.GONE
                    val number = context.getString(R.string.contact_list_number)
                    val other = context.getString(R.string.contact_list_other)
                    // adapterPosition can be NO_POSITION (-1). The > 0 check sends both that case
                    // and the first row to the labelling branch below.
                    val previousContact: Any? = if (adapterPosition > 0) {
                        data[adapterPosition - 1]
                    } else
                        null
                    // Show a letter header only where the first letter differs from the previous contact's
                    if (adapterPosition > 0 && previousContact != null && previousContact is SearchResult) {
                        // The first character of the shown name, not yet uppercased.
                        val capLetter = firstName.substring(0, 1)
                        val previousContactFirstName = previousContact.username?.substring(0, 1) ?: previousContact.alias.substring(0, 1)
                        // Moving from a digit name, or from a "+" followed by a digit, to a name
                        // starting with a letter starts a letter section and ends the bind early.
                        // Example: previous "+15…", current "anna" gives header "A". A previous
                        // name that is just "+" makes substring(1, 2) throw, which the catch logs.
                        if ((Character.isDigit(previousContactFirstName[0])) || ("+" == previousContactFirstName[0].toString() && Character.isDigit((previousContact.username ?: previousContact.alias).substring(1, 2)[0]))) {
                            if (Character.isLetter(capLetter[0])) {
                                headerText.text = capLetter.toUpperCase()
                                headerText.visibility = View.VISIBLE
                                return@with
                            }
                        }
                        // When both first characters are ASCII letters, a header shows only where
                        // they differ ignoring case. Example: "bob" then "Carl" gives "C", while
                        // "Bea" then "bob" gives none. ASCII followed by non-ASCII shows the
                        // "other" label. A non-ASCII previous name never produces a header here.
                        if (CoreUtils.isAscii(previousContactFirstName) && CoreUtils.isAscii(capLetter)) {

                            if (Character.isLetter(previousContactFirstName[0]) && (Character.isLetter(capLetter[0]))) {

                                if (!capLetter.equals(previousContactFirstName, ignoreCase = true)) {
                                    headerText.text = capLetter.toUpperCase()
                                    headerText.visibility = View.VISIBLE
                                }
                            }
                        } else if (CoreUtils.isAscii(previousContactFirstName) && !CoreUtils.isAscii(capLetter)) {
                            headerText.text = other
                            headerText.visibility = View.VISIBLE
                        }
                    } else {
                        // Reached for the first row, or when the previous item is not a
                        // SearchResult, such as the favorites group or a banner. A header is
                        // always shown then: the number label for a digit, the uppercase letter
                        // for a letter, otherwise the "other" label.
                        val firstLetter = firstName[0]
                        if (Character.isDigit(firstLetter)) {
                            headerText.text = number
                        } else if (Character.isLetter(firstLetter)) {
                            val capLetter = firstName.substring(0, 1).toUpperCase()
                            headerText.text = capLetter
                        } else {
                            headerText.text = other
                        }
                        headerText.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }
    }

    /**
     * Shared by contact rows and conversation-user rows, which inflate the same layout. Views are
     * bound lazily by kotterknife on first access.
     */
    inner class ContactViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val contactRow: View by bindView(R.id.contactRow)
        val headerLayout: RelativeLayout by bindView(R.id.headerLayout)
        val headerText: TextView by bindView(R.id.headerText)
        val userName: TextView by bindView(R.id.contactUsername)
        val userAlias: TextView by bindView(R.id.contactAlias)
        val userOutOfNetwork: TextView by bindView(R.id.contactOutOfNetwork)
        val avatarView: CircleImageView by bindView(R.id.contactUserImage)
        val userDeletedImage: CircleImageView by bindView(R.id.userDeletedIcon)
        val addMemberIcon: ImageView by bindView(R.id.addMemberIcon)
    }

    /**
     * Draws the whole favorites group as one RecyclerView row, with one inflated item view per
     * contact inside a LinearLayout.
     */
    inner class GroupContactsAdapter(adapter: DelegateRecyclerAdapter)
        : DelegateAdapter<GroupContactsViewHolder, GroupContactsModel>(adapter) {

        override fun onCreateViewHolder(parent: ViewGroup): GroupContactsViewHolder {
            return GroupContactsViewHolder(parent.inflate(R.layout.layout_room_member_header))
        }
        override fun onBindViewHolder(holder: GroupContactsViewHolder, item: GroupContactsModel, payload: List<Any>) {
            bindGroupContacts(holder, item.contactList)
        }

        /**
         * Reuses the child at each index when its tag equals the contact. Otherwise it inflates a
         * new view and puts it at that index, then trims leftover children. Example: children
         * tagged [A, B, C] and contacts [A, C]. Index 0 is reused; at index 1, B is not C, so a
         * new view replaces B. The child count of 3 is more than 2, so one view at index 2, the
         * old C, is removed.
         */
        private fun bindGroupContacts(groupContactsViewHolder: GroupContactsViewHolder, contacts: List<SearchResult>) {

            for (index in 0 until contacts.size) {
                val contact = contacts[index]
                val view: View
                // Kotlin == on the tag uses equals, so an equal contact object counts as a match
                // even if it is a different instance.
                view = if (groupContactsViewHolder.groupContactList.getChildAt(index) != null) {
                    if (groupContactsViewHolder.groupContactList.getChildAt(index).tag == contact)
                        groupContactsViewHolder.groupContactList.getChildAt(index)
                    else
                        LayoutInflater.from(groupContactsViewHolder.groupContactList.context).inflate(R.layout.item_add_room_member, groupContactsViewHolder.groupContactList, false)
                } else {
                    LayoutInflater.from(groupContactsViewHolder.groupContactList.context).inflate(R.layout.item_add_room_member, groupContactsViewHolder.groupContactList, false)
                }

                val headerIcon = view.findViewById<ImageView>(R.id.headerIcon)
                val contactRow = view.findViewById<View>(R.id.contactRow)
                val userName = view.findViewById<TextView>(R.id.contactUsername)
                val userAlias = view.findViewById<TextView>(R.id.contactAlias)
                val userOutOfNetwork = view.findViewById<TextView>(R.id.contactOutOfNetwork)
                val userImage = view.findViewById<CircleImageView>(R.id.contactUserImage)
                val userDeletedImage = view.findViewById<CircleImageView>(R.id.userDeletedIcon)
                val addMemberIcon = view.findViewById<ImageView>(R.id.addMemberIcon)

                // Only the first nested row shows the header icon. INVISIBLE on the other rows
                // keeps their alignment.
                if (index == 0)
                    headerIcon.visibility = View.VISIBLE
                else
                    headerIcon.visibility = View.INVISIBLE

                // Like the other delegates, direct-message mode hides the add icon on every nested
                // row.
                if(createDirectMessageMode) {
                    addMemberIcon.visibility = View.GONE
                } else  {
                    addMemberIcon.visibility = View.VISIBLE
                }

                // Here username fills the name field directly, with no fallback to alias as in
                // ContactItemAdapter.
                val lastName = contact.username
                val firstName = contact.alias
                userName.text = lastName
                userAlias.text = firstName
                // A blank alias that differs from the username leaves the alias view's visibility
                // as the inflated or reused view had it.
                if (firstName == lastName) {
                    userAlias.visibility = View.GONE
                } else if (!firstName.isBlank() )
                    userAlias.visibility = View.VISIBLE

                // Avatar and network status come from the SelrofenUser looked up by hash, whatever
                // the contact's priority.
                val user = SelrofenUser.getUserWithServerIDHash(contact.serverIDHash)
                ViewUtil.setupProfileImageView(context, null, userImage, userDeletedImage, user)
                if(!selectedUsers.contains(contact.serverIDHash)) {
                    addMemberIcon.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.select_member, ViewUtil.getAttributeResID(context, R.attr.primary_4)))
                } else {
                    addMemberIcon.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.member_selected_check, ViewUtil.getAttributeResID(context, R.attr.utility_2)))

                }
                addMemberIcon.setOnClickListener {
                    itemClickListener?.onItemClicked(contact)
                }
                ViewUtil.setupUserNetworkStatusTextView(userOutOfNetwork, user)
                contactRow.setOnClickListener {
                    itemClickListener?.onItemClicked(contact)
                }

                // New views are appended when no child exists at this index; because indexes are
                // filled in order, the append lands at index. A child whose tag differs is swapped
                // out, and a reused child stays in place.
                if (groupContactsViewHolder.groupContactList.getChildAt(index) == null)  {
                    view.tag = contact
                    groupContactsViewHolder.groupContactList.addView(view)
                } else if (groupContactsViewHolder.groupContactList.getChildAt(index) != null)  {
                    if (groupContactsViewHolder.groupContactList.getChildAt(index).tag != contact)  {
                        groupContactsViewHolder.groupContactList.removeViewAt(index)
                        view.tag = contact
                        groupContactsViewHolder.groupContactList.addView(view, index)
                    }
                }
            }

            val groupContactList = groupContactsViewHolder.groupContactList
            // Drops children beyond the current contact count, for example after a favorite is
            // removed.
            if (groupContactList.childCount > contacts.size) {
                groupContactList.removeViews(contacts.size, groupContactList.childCount - contacts.size)
            }
        }
    }

    /**
     * The LinearLayout that holds the nested contact views of the favorites group.
     */
    inner class GroupContactsViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val groupContactList: LinearLayout by bindView(R.id.group_contact_list)
    }

    /**
     * The listener receives the SelrofenConvoUser, not a SearchResult.
     */
    inner class ConvoUserAdapter(adapter: DelegateRecyclerAdapter) : DelegateAdapter<ContactViewHolder, SelrofenConvoUser>(adapter) {

        override fun onCreateViewHolder(parent: ViewGroup): ContactViewHolder = ContactViewHolder(parent.inflate(R.layout.item_add_room_member))

        /**
         * The main name is primaryName, falling back to userAlias when it is null. The alias line
         * shows only when it differs and is not blank.
         */
        override fun onBindViewHolder(holder: ContactViewHolder, item: SelrofenConvoUser, payload: List<Any>) = with(holder) {
            val selrofenUser = item.user
            val primaryName = selrofenUser.primaryName
            val firstName = primaryName ?: selrofenUser.userAlias
            val aliasName = selrofenUser.userAlias

            userName.text = firstName
            userAlias.text = aliasName
            userAlias.setVisible(aliasName != firstName && aliasName.isNotBlank())

            if(createDirectMessageMode) {
                addMemberIcon.visibility = View.GONE
            } else {
                addMemberIcon.visibility = View.VISIBLE
            }

            ViewUtil.setupProfileImageView(context, null, avatarView, userDeletedImage, selrofenUser)

            // Selection is keyed by the conversation user's serverIDHash, the same key setSelected
            // stores.
            if (!selectedUsers.contains(item.serverIDHash)) {
                addMemberIcon.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.select_member, ViewUtil.getAttributeResID(context, R.attr.primary_4)))
            } else {
                addMemberIcon.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.member_selected_check, ViewUtil.getAttributeResID(context, R.attr.utility_2)))
            }

            addMemberIcon.setOnClickListener {
                itemClickListener?.onItemClicked(item)
            }

            ViewUtil.setupUserNetworkStatusTextView(userOutOfNetwork, selrofenUser)

            contactRow.setOnClickListener {
                itemClickListener?.onItemClicked(item)
            }

            // Unlike contact rows, there is no priority check here, so every conversation-user row
            // is considered for a header when headers are enabled.
            if (!headersEnabled) {
                headerLayout.visibility = View.GONE
                headerText.visibility = View.GONE
            } else {
                try {
                    headerLayout.visibility = View.VISIBLE
                    headerText.visibility = View.GONE
                    val number = context.getString(R.string.contact_list_number)
                    val other = context.getString(R.string.contact_list_other)
                    val previousContact: Any? = if (adapterPosition > 0) {
                        data[adapterPosition - 1]
                    } else
                        null
                    // Show a letter header only where the first letter differs from the previous contact's
                    if (adapterPosition > 0 && previousContact != null && previousContact is SearchResult) {
                        val capLetter = firstName.substring(0, 1)
                        val previousContactFirstName = previousContact.username?.substring(0, 1) ?: previousContact.alias.substring(0, 1)
                        if ((Character.isDigit(previousContactFirstName[0])) || ("+" == previousContactFirstName[0].toString() && Character.isDigit((previousContact.username ?: previousContact.alias).substring(1, 2)[0]))) {
                            if (Character.isLetter(capLetter[0])) {
                                headerText.text = capLetter.toUpperCase()
                                headerText.visibility = View.VISIBLE
                                return@with
                            }
                        }
                        if (CoreUtils.isAscii(previousContactFirstName) && CoreUtils.isAscii(capLetter)) {

                            if (Character.isLetter(previousContactFirstName[0]) && (Character.isLetter(capLetter[0]))) {

                                if (!capLetter.equals(previousContactFirstName, ignoreCase = true)) {
                                    headerText.text = capLetter.toUpperCase()
                                    headerText.visibility = View.VISIBLE
                                    // Sets headerLayout visible again, matching the earlier
                                    // assignment in this bind.
                                    headerLayout.visibility = View.VISIBLE
                                }
                            }
                        } else if (CoreUtils.isAscii(previousContactFirstName) && !CoreUtils.isAscii(capLetter)) {
                            headerText.text = other
                            headerText.visibility = View.VISIBLE
                        }

                    } else {
                        // Same labelling as for contacts: the number label for a digit, the
                        // uppercase letter for a letter, otherwise the "other" label.
                        val firstLetter = firstName[0]
                        if (Character.isDigit(firstLetter)) {
                            headerText.text = number
                        } else if (Character.isLetter(firstLetter)) {
                            val capLetter = firstName.substring(0, 1).toUpperCase()
                            headerText.text = capLetter
                        } else {
                            headerText.text = other
                        }
                        headerText.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }
    }

    /**
     * A banner row shows the model's text in the model's own color.
     */
    inner class BannerItemAdapter(adapter: DelegateRecyclerAdapter) : DelegateAdapter<BannerViewHolder, BannerModel>(adapter) {

        override fun onCreateViewHolder(parent: ViewGroup): BannerViewHolder {
            return BannerViewHolder(parent.inflate(R.layout.item_room_member_banner))
        }

        override fun onBindViewHolder(holder: BannerViewHolder, item: BannerModel, payload: List<Any>) {
            holder.bannerText.text = item.bannerName
            holder.bannerText.setTextColor(item.textColor)
        }
    }

    inner class BannerViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val bannerText: TextView by bindView(R.id.banner_text)
    }

    companion object {
        /**
         * Orders by username, falling back to alias, ignoring case. For example, "Alice" sorts
         * before "bob". It is used by addSelectedContact and notifyFavoriteContactChanged, so both
         * keep the same name order.
         */
        private val SEARCH_RESULT_COMPARATOR = Comparator<SearchResult> { contactA, contactB ->
            (contactA.username ?: contactA.alias)!!.compareTo((contactB.username ?: contactB.alias)!!, ignoreCase = true)
        }
        /**
         * getViewType returns this for any item that is not a banner, group, SearchResult or
         * SelrofenConvoUser. No delegate is registered for it in init.
         */
        const val TYPE_UNKNOWN = -1
        /**
         * View type ids returned by getViewType and paired with delegates in init.
         */
        const val TYPE_BANNER = 100
        const val TYPE_GROUP = 300
        const val TYPE_CONTACT = 400
        const val TYPE_ROOM_MEMBER = 500
    }
}
