/*
 * Displays one mixed contacts list in a RecyclerView: banners, collapsible "new" and "favorites"
 * group cards, app contacts (SearchResult), directory users and device contacts, each drawn by its
 * own delegate chosen from the item's class. The outer adapter holds state that every delegate
 * reads while binding: the click listener, select mode, search term, header flag and the set of
 * selected server ID hashes. Banners and groups are found by matching their display text against
 * localized strings, and insert positions are counted from what is present, so the list keeps the
 * order banners, new group, favorites group, then contacts. Per-contact updates rebuild a group's
 * list keyed by server ID hash, sort it by name, and drop the group once it is empty. Selection is
 * stored only as hashes and is mapped back to the SearchResult items in data when it is read.
 */
package com.selrofen.enterprise.contacts

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lanbetro.util.CoreUtils
import com.lanbetro.selrofen.SelrofenUser
import com.lanbetro.selrofen.contacts.Contact
import com.selrofen.enterprise.R
import com.selrofen.enterprise.adapters.DelegateAdapter
import com.selrofen.enterprise.adapters.DelegateRecyclerAdapter
import com.selrofen.enterprise.util.inflate
import com.selrofen.enterprise.util.setVisible
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper
import com.selrofen.networking.model.DirectoryUser
import com.selrofen.search.SearchResult

import de.hdodenhof.circleimageview.CircleImageView

import kotterknife.bindView

import timber.log.Timber

/**
 * Outer adapter whose data list mixes item classes; the inner delegate adapters below share its
 * state through the inner-class reference.
 */
class ContactsAdapter(
    internal val context: Context,
    internal val profileClickHelper: UserProfileClickHelper) : DelegateRecyclerAdapter() {

    /**
     * View-type codes used as delegate keys; getViewType returns TYPE_UNKNOWN for any class not
     * listed, and no delegate is registered for it.
     */
    companion object {
        //Types
        const val TYPE_BANNER = 100
        const val TYPE_GROUP = 300
        const val TYPE_CONTACT = 400
        const val TYPE_NETWORK_CONTACT = 500
        const val TYPE_NATIVE_CONTACT = 600
        const val TYPE_UNKNOWN = -1

        /**
         * Number of group rows shown while a group is collapsed. With 5 contacts, rows 0 and 1 are
         * always bound and rows 2 to 4 only while expanded. The comparator below sorts by
         * username, then alias, then empty text, ignoring case.
         */
        const val GROUP_PREVIEW_SIZE = 2

        // Orders contacts by their display name
        private val SEARCH_RESULT_COMPARATOR = Comparator<SearchResult> { first, second ->
            (first.username ?: first.alias).orEmpty()
                    .compareTo((second.username ?: second.alias).orEmpty(), ignoreCase = true)
        }
    }

    /**
     * The item passed varies by row: SearchResult, the SelrofenUser looked up by hash,
     * BannerModel, DirectoryUser or Contact, which is why the parameter is Any?.
     */
    interface ItemClickListener {
        fun onItemClicked(item: Any?)
    }

    /**
     * Every click handler calls this through a safe call, so while it is null, clicks do nothing.
     */
    internal var itemClickListener: ItemClickListener? = null
    /**
     * In Multi mode contact rows show an add icon for unselected users and report the SearchResult
     * when the icon is tapped; other modes show an info icon.
     */
    internal var selectMode = ContactsFragment.SelectMode.Multi
    /**
     * While this is non-empty, addNewContactsList and addFavoritesList insert nothing.
     */
    internal var searchTerm: String? = null
    /**
     * Controls the alphabetical section headers on contact and native-contact rows; changing it
     * takes effect on the next bind.
     */
    private var headersEnabled: Boolean = true
    /**
     * Server ID hashes of selected users. setSelected keeps each hash at most once, and selected
     * users are kept out of rebuilt new and favorites groups.
     */
    private val selectedUsers: MutableList<String> = ArrayList()

    /**
     * The keys here must match the codes returned by getViewType, or items of that class have no
     * delegate to create or bind them.
     */
    init {
        addAdapter(TYPE_BANNER, BannerItemAdapter(this))
        addAdapter(TYPE_GROUP, GroupContactsAdapter(this))
        addAdapter(TYPE_CONTACT, ContactItemAdapter(this))
        addAdapter(TYPE_NETWORK_CONTACT, NetworkContactItemAdapter(this))
        addAdapter(TYPE_NATIVE_CONTACT, NativeContactItemAdapter(this))
    }

    fun getContext(): Context {
        return context
    }

    fun getProfileClickHelper(): UserProfileClickHelper {
        return profileClickHelper
    }

    /**
     * Linear scan for the group whose name equals the localized "new" string, or -1. It is
     * recomputed on each read, so callers that read it several times repeat the scan.
     */
    private val newListIndex: Int
        get() {
            data.forEachIndexed { index, searchResult ->
                if (searchResult is GroupContactsModel)
                    if (searchResult.groupName == context.getString(R.string.contact_list_new))
                        return index
            }
            return -1
        }

    /**
     * Same scan as newListIndex, matching the localized favorites string instead.
     */
    private val favoritesListIndex: Int
        get() {
            data.forEachIndexed { index, searchResult ->
                if (searchResult is GroupContactsModel)
                    if (searchResult.groupName == context.getString(R.string.contact_list_favorites))
                        return index
            }
            return -1
        }

    /**
     * Checks run top to bottom and the first matching class decides the view type.
     */
    override fun getViewType(item: Any): Int {
        return when {
            item is BannerModel -> TYPE_BANNER
            item is GroupContactsModel -> TYPE_GROUP
            item is SearchResult -> TYPE_CONTACT
            item is DirectoryUser -> TYPE_NETWORK_CONTACT
            item is Contact -> TYPE_NATIVE_CONTACT
            else -> TYPE_UNKNOWN
        }
    }

    fun setItemClickListener(itemClickListener: ItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    fun setSelectMode(selectMode: ContactsFragment.SelectMode) {
        this.selectMode = selectMode
    }

    fun setSearchTerm(searchTerm: String) {
        this.searchTerm = searchTerm
    }

    fun getSearchTerm(): String? {
        return searchTerm
    }

    /** Selected Contacts **/
    fun getSelectedUsers(): List<SearchResult> {
        // Return a shallow copy of all the selected users
        val selectedUserList: MutableList<SearchResult> = ArrayList()
        // Only SearchResult items currently in data can be returned. A selected hash with no
        // matching item is left out, so getSelectedUsersSize can be larger than this list's size.
        val userList = getAll(SearchResult::class.java)
        for (user in userList) {
            if (selectedUsers.contains(user.serverIDHash)) {
                selectedUserList.add(user)
            }
        }
        return selectedUserList
    }

    /**
     * Counts stored hashes, not visible items, so it includes selections whose item is no longer
     * in data.
     */
    fun getSelectedUsersSize(): Int {
        return selectedUsers.size
    }

    fun isSelected(user: SearchResult): Boolean {
        return selectedUsers.contains(user.serverIDHash)
    }

    /**
     * Idempotent: selecting twice keeps one entry, and deselecting an absent hash does nothing. No
     * notify call is made here, so callers must refresh affected rows themselves.
     */
    fun setSelected(serverIDHash: String, selected: Boolean) {
        if (selected) {
            if (!selectedUsers.contains(serverIDHash)) {
                selectedUsers.add(serverIDHash)
            }
        } else {
            selectedUsers.remove(serverIDHash)
        }
    }

    /**
     * The loop walks a copy because remove changes data while iterating. Every group with the
     * "new" name is removed.
     */
    fun removeNewList() {
        for (listItem in ArrayList(data)) {
            if (listItem is GroupContactsModel && listItem.groupName == context.getString(R.string.contact_list_new)) {
                remove(listItem)
            }
        }
    }

    fun removeFavoritesList() {
        for (listItem in ArrayList(data)) {
            if (listItem is GroupContactsModel && listItem.groupName == context.getString(R.string.contact_list_favorites)) {
                remove(listItem)
            }
        }
    }

    /**
     * A null list keeps the group's existing contacts, but the row is still redrawn.
     */
    fun notifyNewListChanged(list: MutableList<SearchResult>?) {
        if (newListIndex != -1) {
            val listItem = data[newListIndex] as GroupContactsModel
            //ensure that we don't replace the list with null
            list?.let {
                listItem.contactList = it
            }
            notifyItemChanged(newListIndex)
        }
    }

    /**
     * Same as notifyNewListChanged for the favorites group: a null list keeps the current
     * contacts, and the row is refreshed either way.
     */
    fun notifyFavoritesListChanged(list: MutableList<SearchResult>?) {
        if (favoritesListIndex != -1) {
            val listItem = data[favoritesListIndex] as GroupContactsModel
            //ensure that we don't replace the list with null
            list?.let {
                listItem.contactList = it
            }
            notifyItemChanged(favoritesListIndex)
        }
    }

    /**
     * Rebuilds the "new" group around one changed contact. Entries are keyed by hash, so
     * duplicates collapse. The contact is removed, then put back only if it is still new and not
     * selected, and the result is sorted by name. Example: group [A, B], B arrives with isNew
     * false, giving [A] and a refreshed row; then A arrives with isNew false, giving an empty
     * list, so the group is removed.
     */
    fun notifyNewContactChanged(searchResult: SearchResult) {
        if (newListIndex != -1) {
            val listItem = data[newListIndex] as GroupContactsModel
            val listMap: MutableMap<String, SearchResult> = mutableMapOf()
            listItem.contactList.forEach { item ->
                listMap[item.serverIDHash] = item
            }
            //Replace if it's there, or remove it if it is no longer new
            listMap.remove(searchResult.serverIDHash)
            if (searchResult.isNew && !selectedUsers.contains(searchResult.serverIDHash)) {
                listMap[searchResult.serverIDHash] = searchResult
            }
            //Notify change
            val mutableList = listMap.values.sortedWith(SEARCH_RESULT_COMPARATOR).toMutableList()
            if (mutableList.isNotEmpty()) {
                notifyNewListChanged(mutableList)
            } else {
                removeNewList()
            }
        } else if (searchResult.isNew && !selectedUsers.contains(searchResult.serverIDHash)) {
            val mutableList = ArrayList<SearchResult>()
            mutableList.add(searchResult)
            addNewContactsList(mutableList)
        }
    }

    /**
     * Same rebuild as notifyNewContactChanged, driven by the favorite flag. An unfavorited contact
     * is dropped, and an emptied favorites group is removed from the list.
     */
    fun notifyFavoriteContactChanged(searchResult: SearchResult) {
        if (favoritesListIndex != -1) {
            val listItem = data[favoritesListIndex] as GroupContactsModel
            val listMap: MutableMap<String, SearchResult> = mutableMapOf()
            listItem.contactList.forEach { item ->
                listMap[item.serverIDHash] = item
            }
            //Replace if it's there or in the case of unfavoriting, remove
            listMap.remove(searchResult.serverIDHash)
            if (searchResult.favorite && !selectedUsers.contains(searchResult.serverIDHash)) {
                listMap[searchResult.serverIDHash] = searchResult
            }
            //Notify change
            val mutableList = listMap.values.sortedWith(SEARCH_RESULT_COMPARATOR).toMutableList()
            if (mutableList.isNotEmpty()) {
                notifyFavoritesListChanged(mutableList)
            } else {
                removeFavoritesList()
            }
        } else if (searchResult.favorite && !selectedUsers.contains(searchResult.serverIDHash)) {
            val mutableList = ArrayList<SearchResult>()
            mutableList.add(searchResult)
            addFavoritesList(mutableList)
        }
    }

    /**
     * The new group goes directly after the banners. Its index is the number of banners present:
     * contact-finder (0 or 1) plus invite (0 or 1). With both banners it lands at index 2, which
     * relies on banners sitting at the top.
     */
    fun addNewContactsList(searchResults: MutableList<SearchResult>) {
        if (searchTerm.isNullOrEmpty()) {
            val groupContactsModel = GroupContactsModel(
                    context.getString(R.string.contact_list_new),
                    false,
                    searchResults)

            val contactFinderLocation = if (hasContactFinderBanner()) 1 else 0
            val inviteLocation = if (hasInviteBanner()) 1 else 0
            val newListDestination = contactFinderLocation + inviteLocation

            add(groupContactsModel, newListDestination)
        }
    }

    /**
     * Favorites go after the banners and the new group. With both banners and a new group, the
     * destination is 1 + 1 + 1 = 3.
     */
    fun addFavoritesList(searchResults: MutableList<SearchResult>) {
        if (searchTerm.isNullOrEmpty()) {
            val groupContactsModel = GroupContactsModel(
                    context.getString(R.string.contact_list_favorites),
                    false,
                    searchResults)

            val contactFinderLocation = if (hasContactFinderBanner()) 1 else 0
            val inviteLocation = if (hasInviteBanner()) 1 else 0
            val newListLocation = if(hasNewList()) 1 else 0
            val favoritesDestination = contactFinderLocation + inviteLocation + newListLocation

            add(groupContactsModel, favoritesDestination)
        }
    }

    /**
     * Clears everything except the contact-finder banner; iterating a copy lets remove change data
     * safely during the loop.
     */
    fun removeItems() {
        for (listItem in ArrayList(data)) {
            if (listItem is BannerModel && listItem.bannerName == context.getString(R.string.contacts_enable_contact_finder)) {
                continue
            }
            remove(listItem)
        }
    }

    /**
     * Any of the three invite-style banner texts counts as the invite banner, here and in
     * hasInviteBanner.
     */
    fun removeInviteBanner() {
        for (listItem in ArrayList(data)) {
            if (listItem is BannerModel &&
                    (listItem.bannerName == context.getString(R.string.nav_drawer_menu_invite_to_selrofen) ||
                            listItem.bannerName == context.getString(R.string.nav_drawer_menu_invite_to_team) ||
                            listItem.bannerName == context.getString(R.string.nav_drawer_menu_refer_a_friend)
                            )) {
                remove(listItem)
            }
        }
    }

    /**
     * This result feeds the insert positions computed in addNewContactsList and addFavoritesList.
     */
    fun hasInviteBanner(): Boolean {
        for (listItem in data) {
            if (listItem is BannerModel && (listItem.bannerName == context.getString(R.string.nav_drawer_menu_invite_to_selrofen) ||
                            listItem.bannerName == context.getString(R.string.nav_drawer_menu_invite_to_team) ||
                            listItem.bannerName == context.getString(R.string.nav_drawer_menu_refer_a_friend)
                            )) {
                return true
            }
        }
        return false
    }

    fun removeContactFinderBanner() {
        for (listItem in ArrayList(data)) {
            if (listItem is BannerModel && listItem.bannerName == context.getString(R.string.contacts_enable_contact_finder)) {
                remove(listItem)
            }
        }
    }

    fun hasContactFinderBanner(): Boolean {
        for (listItem in data) {
            if (listItem is BannerModel && listItem.bannerName == context.getString(R.string.contacts_enable_contact_finder)) {
                return true
            }
        }
        return false
    }

    /**
     * Checks only top-level items; contacts held inside a group card are not seen.
     */
    fun hasSelrofenContacts(): Boolean {
        for (listItem in data) {
            if (listItem is SearchResult) {
                return true
            }
        }
        return false
    }

    fun hasNetworkContacts(): Boolean {
        for(listItem in data) {
            if(listItem is DirectoryUser) {
                return true
            }
        }
        return false
    }

    fun hasNativeContacts(): Boolean {
        for(listItem in data) {
            if(listItem is Contact) {
                return true
            }
        }
        return false
    }

    /**
     * This result shifts the favorites insert position by one in addFavoritesList.
     */
    fun hasNewList(): Boolean {
        for (listItem in data) {
            if (listItem is GroupContactsModel) {
                if(listItem.groupName == context.getString(R.string.contact_list_new)) {
                    return true
                }
            }
        }
        return false
    }

    fun hasFavoritesList(): Boolean {
        for (listItem in data) {
            if (listItem is GroupContactsModel) {
                if(listItem.groupName == context.getString(R.string.contact_list_favorites)) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Returns the adapter position of a top-level SearchResult with this hash, or -1. Contacts
     * inside group cards are not searched.
     */
    fun indexOf(serverIDHash: String): Int {
        data.forEachIndexed { index, item ->
            if (item is SearchResult) {
                if (item.serverIDHash == serverIDHash) {
                    return index
                }
            }
        }
        return -1
    }

    fun setHeadersEnabled(enableHeaders: Boolean) {
        this.headersEnabled = enableHeaders
    }

    /**
     * Inserts a contact into the sorted contact run. Example: data [banner, newGroup, C, E] and
     * adding D. The contacts become [C, D, E], so insertIndex is 1. Removing those from a copy of
     * all items leaves [banner, newGroup], size 2, so D goes to 2 + 1 = 3, giving [banner,
     * newGroup, C, D, E]. This assumes all SearchResults follow the other items.
     */
    fun addSelectedContact(searchResult: SearchResult) {
        val selectedList = ArrayList(getAll(SearchResult::class.java))
        // Compares with equals; a contact already in data is not added again.
        if(selectedList.contains(searchResult)) {
            return
        }

        selectedList.add(searchResult)
        selectedList.sortWith(SEARCH_RESULT_COMPARATOR)

        val insertIndex = selectedList.indexOf(searchResult)

        //Count the items placed before the contacts
        val removalCount = ArrayList(getAll()) //shallow copy
        removalCount.removeAll(selectedList)

        val dest = removalCount.size + insertIndex
        add(searchResult, dest)
    }

    /* Group Header Adapter */
    inner class GroupContactsAdapter(adapter: DelegateRecyclerAdapter) :
            DelegateAdapter<GroupContactsViewHolder, GroupContactsModel>(adapter) {
        /**
         * Exposes the outer adapter instance to code holding only this delegate.
         */
        val contactsAdapter: ContactsAdapter get() = this@ContactsAdapter

        /**
         * The header layout holds a LinearLayout into which this delegate adds contact rows by
         * hand, outside RecyclerView recycling.
         */
        override fun onCreateViewHolder(parent: ViewGroup): GroupContactsViewHolder {
            return GroupContactsViewHolder(parent.inflate(R.layout.layout_contact_header))
        }

        /**
         * Binds the preview rows first, then applies the expand state. The click toggle below
         * captures this item and list, so it acts on the contact list as it was at bind time.
         */
        override fun onBindViewHolder(holder: GroupContactsViewHolder, item: GroupContactsModel, payload: List<Any>) {
            val headerContactList = item.contactList
            holder.groupTitle.text = item.groupName

            bindGroupPreview(holder, headerContactList)

            //Handle no need to expand
            if (headerContactList.size <= GROUP_PREVIEW_SIZE && item.isExpanded) {
                //When all contacts are removed from list and while expanded the expand icon doesn't go away
                holder.expandIcon.visibility = View.GONE
                collapseGroupContacts(holder, item)
            } else if (headerContactList.size <= GROUP_PREVIEW_SIZE) {
                holder.expandIcon.visibility = View.GONE
            } else {
                holder.expandIcon.visibility = View.VISIBLE
            }

            // Expanded groups bind rows from index GROUP_PREVIEW_SIZE onward, and collapsed groups
            // drop any rows past the preview.
            if (item.isExpanded) {
                holder.expandIcon.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.ic_cell_close, ViewUtil.getAttributeResID(context, R.attr.primary_5)))

                bindGroupContacts(holder, headerContactList)
            } else {
                holder.expandIcon.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.ic_cell_open, ViewUtil.getAttributeResID(context, R.attr.primary_5)))

                //remove the rest of the views if any
                removeGroupContacts(holder)
            }

            // Toggle between the preview and the full group list
            holder.groupTitleLayout.setOnClickListener {
                // Tapping the title toggles the group. Expanding sets isExpanded before binding so
                // that a later rebind keeps the group expanded.
                if (item.isExpanded) {
                    collapseGroupContacts(holder, item)
                } else {
                    item.isExpanded = true
                    holder.expandIcon.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.ic_cell_close, ViewUtil.getAttributeResID(context, R.attr.primary_5)))
                    bindGroupContacts(holder, headerContactList)
                    removeLastDivider(holder)
                }
            }

            //fix unusual last divider view visible
            removeLastDivider(holder)
        }

        /**
         * Resets isExpanded to false so the next onBindViewHolder draws the group collapsed, then
         * trims rows back to the preview.
         */
        fun collapseGroupContacts(holder: GroupContactsViewHolder, item: GroupContactsModel) {
            holder.expandIcon.setImageDrawable(ViewUtil.getDrawable(context, R.drawable.ic_cell_open, ViewUtil.getAttributeResID(context, R.attr.primary_5)))

            item.isExpanded = false

            //remove the rest of the views if any
            removeGroupContacts(holder)
            //Unusual last divider hack
            removeLastDivider(holder)
        }

        /**
         * With no children the index is -1, and getChildAt returns null, so nothing is hidden.
         */
        fun removeLastDivider(holder: GroupContactsViewHolder) {
            //Unusual last divider hack
            val lastGroupItem = holder.groupContactList.getChildAt(holder.groupContactList.childCount - 1)
            if (lastGroupItem != null) {
                lastGroupItem.findViewById<View>(R.id.contact_separator).visibility = View.GONE
            }
        }

        /** Group Header Item Preview List **/
        private fun bindGroupPreview(holder: GroupContactsViewHolder, headerContactList: List<SearchResult>) {
            // Fills child slots 0 and 1 while the list has that many entries. A child is reused
            // only when its tag equals the user at that index; otherwise a fresh row is inflated
            // and then swapped in below.
            for (i in 0 until GROUP_PREVIEW_SIZE) {
                if (i < headerContactList.size) {
                    val user = headerContactList[i]

                    val childView: View? = if (holder.groupContactList.getChildAt(i) != null) {
                        if (holder.groupContactList.getChildAt(i).tag == user) {
                            holder.groupContactList.getChildAt(i)
                        } else {
                            LayoutInflater.from(holder.groupContactList.context).inflate(R.layout.item_contact_new, holder.groupContactList, false)
                        }
                    } else {
                        LayoutInflater.from(holder.groupContactList.context).inflate(R.layout.item_contact_new, holder.groupContactList, false)
                    }

                    val contactRowLayoutView = childView!!.findViewById<View>(R.id.contact_row)
                    val contactRowUserNameView = childView.findViewById<TextView>(R.id.contact_row_username)
                    val contactRowUserAliasView = childView.findViewById<TextView>(R.id.contact_row_user_alias)
                    val contactRowOutOfNetworkTextView = childView.findViewById<TextView>(R.id.contact_row_out_of_network)
                    val contactRowUserImageView = childView.findViewById<CircleImageView>(R.id.contact_row_userImage)
                    val contactRowUserDeletedImageView = childView.findViewById<CircleImageView>(R.id.deletedUserImg)
                    val contactRowUserInfoIcon = childView.findViewById<ImageView>(R.id.user_info_icon)
                    val contactRowSeparator = childView.findViewById<View>(R.id.contact_separator)

                    val userName = user.username
                    val userAlias = user.alias
                    contactRowUserNameView.text = userName
                    contactRowUserAliasView.text = userAlias

                    // The alias is hidden when it equals the username and shown when it is not
                    // blank. A differing blank alias leaves the visibility as it was before.
                    if (userAlias == userName) {
                        contactRowUserAliasView.visibility = View.GONE
                    } else if (!userAlias.isNullOrBlank()) {
                        contactRowUserAliasView.visibility = View.VISIBLE
                    }

                    val selrofenUser = SelrofenUser.getUserWithServerIDHash(user.serverIDHash)

                    ViewUtil.setupProfileImageView(getContext(), null, contactRowUserImageView, contactRowUserDeletedImageView, selrofenUser)

                    // In Multi mode the info icon reports the SearchResult. In other modes it
                    // reports the SelrofenUser looked up by hash.
                    if (selectMode === ContactsFragment.SelectMode.Multi) {
                        // The add icon is set only for unselected users; for a selected user the
                        // icon keeps whatever drawable it already had.
                        if (!selectedUsers.contains(user.serverIDHash)) {
                            contactRowUserInfoIcon.setImageDrawable((ViewUtil.getDrawable(getContext(), R.drawable.ic_add_user, ViewUtil.getAttributeResID(getContext(), R.attr.contacts_add_user_icon_tint))))
                        }
                        contactRowUserInfoIcon.setOnClickListener { itemClickListener?.onItemClicked(user) }
                    } else {
                        contactRowUserInfoIcon.setImageDrawable((ViewUtil.getDrawable(getContext(), R.drawable.ic_information_off, ViewUtil.getAttributeResID(getContext(), R.attr.contacts_add_user_icon_tint))))
                        contactRowUserInfoIcon.setOnClickListener { itemClickListener?.onItemClicked(selrofenUser) }
                    }

                    ViewUtil.setupUserNetworkStatusTextView(contactRowOutOfNetworkTextView, selrofenUser)
                    contactRowLayoutView.setOnClickListener { itemClickListener?.onItemClicked(user) }

                    contactRowSeparator.visibility = View.VISIBLE

                    //We take care of adding and removing views
                    if (holder.groupContactList.getChildAt(i) == null) {
                        // The tag records which user the row shows, so later binds can tell
                        // whether to reuse it.
                        childView.tag = user
                        holder.groupContactList.addView(childView)
                    } else if (holder.groupContactList.getChildAt(i) != null) {
                        // A slot holding a different user is replaced at the same index, which
                        // keeps the row order in line with the list.
                        if (holder.groupContactList.getChildAt(i).tag != user) {
                            holder.groupContactList.removeViewAt(i)
                            childView.tag = user
                            holder.groupContactList.addView(childView, i)
                        }
                    }
                }
            }
            // The loop above never removes rows, so leftover rows from a longer list are trimmed
            // afterwards.
            trimGroupPreview(holder, headerContactList)
        }

        /**
         * Removes trailing rows beyond the list length. Example: 3 rows with the list shrunk to 1
         * leaves 1 row.
         */
        private fun trimGroupPreview(holder: GroupContactsViewHolder, headerContactList: List<SearchResult>) {
            //Clean up in case things change on us before we expand
            while (holder.groupContactList.childCount > headerContactList.size) {
                holder.groupContactList.removeViewAt(holder.groupContactList.childCount - 1)
            }
        }

        /**
         * Removes from the end down to index GROUP_PREVIEW_SIZE. With 2 or fewer children the
         * range is empty and nothing is removed.
         */
        private fun removeGroupContacts(holder: GroupContactsViewHolder) {
            //remove the rest of the views if any
            for (i in holder.groupContactList.childCount - 1 downTo GROUP_PREVIEW_SIZE) {
                holder.groupContactList.removeViewAt(i)
            }
        }

        /** Group Header Item List **/
        fun bindGroupContacts(holder: GroupContactsViewHolder, headerContactList: List<SearchResult>) {
            // Mirrors bindGroupPreview for indices from GROUP_PREVIEW_SIZE to the end of the list.
            // Rows 0 and 1 must already be in place, since a missing slot is filled with addView,
            // which appends.
            val listSize = headerContactList.size
            for (i in GROUP_PREVIEW_SIZE until listSize) {
                val user = headerContactList[i]

                val childView: View? = if (holder.groupContactList.getChildAt(i) != null) {
                    if (holder.groupContactList.getChildAt(i).tag == user) {
                        holder.groupContactList.getChildAt(i)
                    } else {
                        LayoutInflater.from(holder.groupContactList.context).inflate(R.layout.item_contact_new, holder.groupContactList, false)
                    }
                } else {
                    LayoutInflater.from(holder.groupContactList.context).inflate(R.layout.item_contact_new, holder.groupContactList, false)
                }

                val contactRowLayoutView = childView!!.findViewById<View>(R.id.contact_row)
                val contactRowUserNameView = childView.findViewById<TextView>(R.id.contact_row_username)
                val contactRowUserAliasView = childView.findViewById<TextView>(R.id.contact_row_user_alias)
                val contactRowOutOfNetworkTextView = childView.findViewById<TextView>(R.id.contact_row_out_of_network)
                val contactRowUserImageView = childView.findViewById<CircleImageView>(R.id.contact_row_userImage)
                val contactRowUserDeletedImageView = childView.findViewById<CircleImageView>(R.id.deletedUserImg)
                val contactRowUserInfoIcon = childView.findViewById<ImageView>(R.id.user_info_icon)
                val contactRowSeparator = childView.findViewById<View>(R.id.contact_separator)

                val userName = user.username
                val userAlias = user.alias
                contactRowUserNameView.text = userName
                contactRowUserAliasView.text = userAlias

                if (userAlias == userName) {
                    contactRowUserAliasView.visibility = View.GONE
                } else if (!userAlias.isNullOrBlank()) {
                    contactRowUserAliasView.visibility = View.VISIBLE
                }

                val selrofenUser = SelrofenUser.getUserWithServerIDHash(user.serverIDHash)

                ViewUtil.setupProfileImageView(getContext(), null, contactRowUserImageView, contactRowUserDeletedImageView, selrofenUser)

                if (selectMode === ContactsFragment.SelectMode.Multi) {
                    if (!selectedUsers.contains(user.serverIDHash)) {
                        contactRowUserInfoIcon.setImageDrawable((ViewUtil.getDrawable(getContext(), R.drawable.ic_add_user, ViewUtil.getAttributeResID(getContext(), R.attr.contacts_add_user_icon_tint))))
                    }
                    contactRowUserInfoIcon.setOnClickListener { itemClickListener?.onItemClicked(user) }
                } else {
                    contactRowUserInfoIcon.setImageDrawable((ViewUtil.getDrawable(getContext(), R.drawable.ic_information_off, ViewUtil.getAttributeResID(getContext(), R.attr.contacts_add_user_icon_tint))))
                    contactRowUserInfoIcon.setOnClickListener { itemClickListener?.onItemClicked(selrofenUser) }
                }

                ViewUtil.setupUserNetworkStatusTextView(contactRowOutOfNetworkTextView, selrofenUser)
                contactRowLayoutView.setOnClickListener { itemClickListener?.onItemClicked(user) }

                contactRowSeparator.visibility = View.VISIBLE

                if (holder.groupContactList.getChildAt(i) == null) {
                    childView.tag = user
                    holder.groupContactList.addView(childView)
                } else if (holder.groupContactList.getChildAt(i) != null) {
                    if (holder.groupContactList.getChildAt(i).tag != user) {
                        holder.groupContactList.removeViewAt(i)
                        childView.tag = user
                        holder.groupContactList.addView(childView, i)
                    }
                }
            }
        }
    }

    /**
     * The views are looked up lazily through bindView on first access, not when the holder is
     * created.
     */
    inner class GroupContactsViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val groupTitleLayout: RelativeLayout by bindView(R.id.group_title_layout)
        val groupTitle: TextView by bindView(R.id.group_title)
        val expandIcon: ImageView by bindView(R.id.group_open_close_icon)
        val groupContactList: LinearLayout by bindView(R.id.group_contact_list)
    }

    /* Contacts Adapter */
    inner class ContactItemAdapter(adapter: DelegateRecyclerAdapter) : DelegateAdapter<ContactViewHolder, SearchResult>(adapter) {
        val contactsAdapter: ContactsAdapter get() = this@ContactsAdapter

        override fun onCreateViewHolder(parent: ViewGroup): ContactViewHolder {
            return ContactViewHolder(parent.inflate(R.layout.item_contact_new))
        }

        /**
         * The username falls back to the alias, and that fallback value is also what drives the
         * header initial below.
         */
        override fun onBindViewHolder(holder: ContactViewHolder, item: SearchResult, payload: List<Any>) {
            var userName = item.username
            if (userName == null) {
                userName = item.alias
            }
            val userAlias = item.alias

            holder.userName.text = userName
            holder.userAlias.text = userAlias
            // The alias is shown only when it differs from the shown name and is not blank.
            holder.userAlias.setVisible(userAlias != userName && !userAlias.isNullOrBlank())

            val attributeResID = ViewUtil.getAttributeResID(getContext(), R.attr.contacts_add_user_icon_tint)

            // Priority 0 rows get an initials avatar, hidden deleted and network indicators, and
            // in Multi mode an add icon (cleared once selected), with other modes hiding the icon.
            // Priority 1 rows use the profile image of the SelrofenUser found by hash. Any other
            // priority matches neither branch, so those views keep their previous binding.
            if (item.priority == 0) {
                // Make initial letter in circle
                ViewUtil.setupInitialsProfileImageView(getContext(), holder.avatarView, item)

                // Hide SelrofenIO deleted identifier
                holder.userDeletedImage.visibility = View.INVISIBLE

                // Hide out of network text view
                holder.userOutOfNetwork.setVisible(false)

                if (selectMode == ContactsFragment.SelectMode.Multi) {

                    if (!selectedUsers.contains(item.serverIDHash)) {
                        holder.userInfoIcon.setImageDrawable(ViewUtil.getDrawable(getContext(), R.drawable.ic_add_user, attributeResID))
                    } else {
                        holder.userInfoIcon.setImageDrawable(null)
                    }
                    holder.userInfoIcon.visibility = View.VISIBLE
                    holder.userInfoIcon.setOnClickListener { itemClickListener?.onItemClicked(item) }
                } else {
                    holder.userInfoIcon.visibility = View.GONE
                }
            } else if (item.priority == 1) {
                holder.userInfoIcon.visibility = View.VISIBLE
                val selrofenUser = SelrofenUser.getUserWithServerIDHash(item.serverIDHash)
                ViewUtil.setupProfileImageView(getContext(), null, holder.avatarView, holder.userDeletedImage, selrofenUser)
                if (selectMode == ContactsFragment.SelectMode.Multi) {
                    if (!selectedUsers.contains(item.serverIDHash)) {
                        holder.userInfoIcon.setImageDrawable(ViewUtil.getDrawable(getContext(), R.drawable.ic_add_user, attributeResID))
                    } else {
                        holder.userInfoIcon.setImageDrawable(null)
                    }
                    holder.userInfoIcon.setOnClickListener { itemClickListener?.onItemClicked(item) }
                } else {
                    // Outside Multi mode, the info icon reports the looked-up SelrofenUser rather
                    // than the SearchResult.
                    holder.userInfoIcon.setImageDrawable(ViewUtil.getDrawable(getContext(), R.drawable.ic_information_off, attributeResID))
                    holder.userInfoIcon.setOnClickListener { itemClickListener?.onItemClicked(selrofenUser) }
                }

                //Set network state
                ViewUtil.setupUserNetworkStatusTextView(holder.userOutOfNetwork, selrofenUser, true)
            }

            // A tap on the row itself always reports the SearchResult, whatever the priority or
            // mode.
            holder.contactRow.setOnClickListener { itemClickListener?.onItemClicked(item) }

            // Headers are drawn only for non-zero priority while headersEnabled is true. When the
            // previous row is a SearchResult, a header shows only where the initial changes;
            // otherwise the row always starts a section.
            if (headersEnabled && item.priority != 0) {
                // Any exception while working out the header, such as substring on an empty name,
                // is logged, and the header stays hidden because it was set GONE first.
                try {
                    holder.headerLayout.visibility = View.GONE
                    val contactListNumberString = getContext().getString(R.string.contact_list_number)
                    val contactListOtherString = getContext().getString(R.string.contact_list_other)

                    var previousContact: Any? = null
                    // adapterPosition is -1 for a holder without a position, and 0 for the first
                    // row; both skip the comparison with a previous item.
                    if (holder.adapterPosition > 0) {
                        previousContact = data[holder.adapterPosition - 1]
                    }
                    if (holder.adapterPosition > 0 && previousContact != null && previousContact is SearchResult) {
                        val initial = userName.substring(0, 1)
                        val previousUser = previousContact as SearchResult?
                        val previousInitial = previousUser?.username?.substring(0, 1) ?: previousUser?.alias?.substring(0, 1)
                        // && binds tighter than ||, so this reads (previous starts with a digit,
                        // or with '+' followed by a digit in its username) and the current starts
                        // with a letter. Example: previous "+44 line", current "Anna" shows "A".
                        if ((Character.isDigit(previousInitial?.get(0)!!) || previousInitial[0] == '+' && Character.isDigit(previousUser?.username?.substring(1, 2)!![0])) && Character.isLetter(initial[0])) {
                            holder.headerText.text = initial.toUpperCase()
                            holder.headerLayout.visibility = View.VISIBLE
                        } else if (CoreUtils.isAscii(previousInitial) && CoreUtils.isAscii(initial)) {
                            if (Character.isLetter(previousInitial[0]) && Character.isLetter(initial[0])) {
                                if (!initial.equals(previousInitial, ignoreCase = true)) {
                                    holder.headerText.text = initial.toUpperCase()
                                    holder.headerLayout.visibility = View.VISIBLE
                                }
                            }
                        } else if (CoreUtils.isAscii(previousInitial) && !CoreUtils.isAscii(initial)) {
                            holder.headerText.text = contactListOtherString
                            holder.headerLayout.visibility = View.VISIBLE
                        }
                    } else {
                        // With no usable previous contact, the row always opens a section: the
                        // number label for a digit, the uppercase letter for a letter, or "other"
                        // for anything else.
                        if (Character.isDigit(userName[0])) {
                            holder.headerText.text = contactListNumberString
                        } else if (Character.isLetter(userName[0])) {
                            holder.headerText.text = userName.substring(0, 1).toUpperCase()
                        } else {
                            holder.headerText.text = contactListOtherString
                        }
                        holder.headerLayout.visibility = View.VISIBLE
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            } else {
                holder.headerLayout.visibility = View.GONE
            }
        }
    }

    /* Contacts Views */
    inner class ContactViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val contactRow: View by bindView(R.id.contact_row)
        val headerLayout: LinearLayout by bindView(R.id.headerLayout)
        val headerText: TextView by bindView(R.id.headerTextView)
        val userName: TextView by bindView(R.id.contact_row_username)
        val userAlias: TextView by bindView(R.id.contact_row_user_alias)
        val userOutOfNetwork: TextView by bindView(R.id.contact_row_out_of_network)
        val avatarView: CircleImageView by bindView(R.id.contact_row_userImage)
        val userDeletedImage: CircleImageView by bindView(R.id.deletedUserImg)
        val userInfoIcon: ImageView by bindView(R.id.user_info_icon)
    }

    /* Contacts Banner Adapter */
    inner class BannerItemAdapter(adapter: DelegateRecyclerAdapter) : DelegateAdapter<BannerViewHolder, BannerModel>(adapter) {
        val contactsAdapter: ContactsAdapter get() = this@ContactsAdapter

        override fun onCreateViewHolder(parent: ViewGroup): BannerViewHolder {
            return BannerViewHolder(parent.inflate(R.layout.item_contact_banner))
        }

        /**
         * Text color comes from the model. The icon and the click handler appear only for
         * clickable banners.
         */
        override fun onBindViewHolder(holder: BannerViewHolder, item: BannerModel, payload: List<Any>) {
            holder.bannerText.text = item.bannerName
            holder.bannerText.setTextColor(item.textColor)
            holder.bannerIcon.setVisible(item.isClickable)

            if (item.isClickable) {
                holder.bannerLayout.setOnClickListener { itemClickListener?.onItemClicked(item) }
            } else {
                // The listener is cleared so that a recycled holder does not keep a previous
                // banner's click handler.
                holder.bannerLayout.setOnClickListener(null)
            }
        }
    }

    inner class BannerViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val bannerLayout: View by bindView(R.id.banner_layout)
        val bannerText: TextView by bindView(R.id.banner_text)
        val bannerIcon: ImageView by bindView(R.id.banner_icon)
    }

    /* Contact Network Directory Adapter */
    inner class NetworkContactItemAdapter(adapter: DelegateRecyclerAdapter) : DelegateAdapter<NetworkContactViewHolder, DirectoryUser>(adapter) {
        val contactsAdapter: ContactsAdapter get() = this@ContactsAdapter

        override fun onCreateViewHolder(parent: ViewGroup): NetworkContactViewHolder {
            return NetworkContactViewHolder(parent.inflate(R.layout.item_network_contact))
        }

        /**
         * The full name falls back to the alias. A tap reports the DirectoryUser itself.
         */
        override fun onBindViewHolder(holder: NetworkContactViewHolder, item: DirectoryUser, payload: List<Any>) {
            var userName = item.fullName
            if (userName == null) {
                userName = item.alias
            }
            val userAlias = item.alias

            holder.userName.text = userName
            holder.userAlias.text = userAlias

            //Setup user alias
            if (userAlias == userName) {
                holder.userAlias.visibility = View.GONE
            } else if (!userAlias.isNullOrBlank()) {
                holder.userAlias.visibility = View.VISIBLE
            }

            holder.contactRow.setOnClickListener { itemClickListener?.onItemClicked(item) }
        }
    }

    /* Contact Network Directory Views */
    inner class NetworkContactViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val contactRow: View by bindView(R.id.contact_row)
        val userName: TextView by bindView(R.id.contact_row_username)
        val userAlias: TextView by bindView(R.id.contact_row_user_alias)
    }

    /* Native Contacts Adapter */
    inner class NativeContactItemAdapter(adapter: DelegateRecyclerAdapter) : DelegateAdapter<NativeContactViewHolder, Contact>(adapter) {
        val contactsAdapter: ContactsAdapter get() = this@ContactsAdapter

        override fun onCreateViewHolder(parent: ViewGroup): NativeContactViewHolder {
            return NativeContactViewHolder(parent.inflate(R.layout.item_native_contact_new))
        }

        /**
         * A tap on the row reports the device Contact.
         */
        override fun onBindViewHolder(holder: NativeContactViewHolder, item: Contact, payload: List<Any>) {
            val userName = item.name

            holder.userName.text = userName

            holder.nativeContactsLayout.setOnClickListener { itemClickListener?.onItemClicked(item) }

            // Native contacts follow the same header rules as contact rows. Here "#" marks
            // digit-initial names, and a change from one ASCII character to another where either
            // is not a letter, unless both are digits, shows the "other" label.
            if (!headersEnabled) {
                // With headers disabled, the header is simply hidden.
                holder.headerLayout.visibility = View.GONE
            } else {
                try {
                    holder.headerLayout.visibility = View.GONE
                    // An empty name leaves the header hidden and skips every comparison below.
                    if (!TextUtils.isEmpty(userName)) {
                        val contactListOtherString = getContext().getString(R.string.contact_list_other)

                        if (holder.adapterPosition > 0) {
                            val initial = userName.substring(0, 1)
                            // Only a previous Contact with a non-empty name is compared; any other
                            // previous item makes this row start a section.
                            val previousContact = data[holder.adapterPosition - 1]
                            if (previousContact is Contact && !TextUtils.isEmpty(previousContact.name)) {
                                val previousInitial = previousContact.name.substring(0, 1)?.toString()
                                // A digit followed by a letter opens the letter's section, e.g.
                                // "911" then "alice" shows "A".
                                if (Character.isDigit(previousInitial?.get(0)!!) && Character.isLetter(initial[0])) {
                                    holder.headerText.text = initial.toUpperCase()
                                    holder.headerLayout.visibility = View.VISIBLE
                                } else if (CoreUtils.isAscii(previousInitial) && CoreUtils.isAscii(initial)) {
                                    if (Character.isLetter(previousInitial[0]) && Character.isLetter(initial[0])) {
                                        if (!initial.equals(previousInitial, ignoreCase = true)) {
                                            holder.headerText.text = initial.toUpperCase()
                                            holder.headerLayout.visibility = View.VISIBLE
                                        }
                                    } else if (!(Character.isDigit(previousInitial[0]) && Character.isDigit(initial[0]))) {
                                        holder.headerText.text = contactListOtherString
                                        holder.headerLayout.visibility = View.VISIBLE
                                    }
                                } else if (CoreUtils.isAscii(previousInitial) && !CoreUtils.isAscii(initial)) {
                                    holder.headerText.text = contactListOtherString
                                    holder.headerLayout.visibility = View.VISIBLE
                                }
                            } else {
                                // The previous item is not a usable Contact, so a header always
                                // shows: "#" for a digit, the uppercase letter for a letter,
                                // otherwise "other".
                                if (Character.isDigit(userName[0])) {
                                    holder.headerText.text = "#"
                                } else if (Character.isLetter(userName[0])) {
                                    holder.headerText.text = userName.substring(0, 1).toUpperCase()
                                } else {
                                    holder.headerText.text = contactListOtherString
                                }
                                holder.headerLayout.visibility = View.VISIBLE
                            }
                        } else {
                            // The first row, or a holder without a position, always shows a
                            // header, using the same rules as the branch above.
                            if (Character.isDigit(userName[0])) {
                                holder.headerText.text = "#"
                            } else if (Character.isLetter(userName[0])) {
                                holder.headerText.text = userName.substring(0, 1).toUpperCase()
                            } else {
                                holder.headerText.text = contactListOtherString
                            }
                            holder.headerLayout.visibility = View.VISIBLE
                        }
                    }
                } catch (e: Exception) {
                    Timber.e(e)
                }
            }
        }
    }

    /* Native Contacts Views */
    inner class NativeContactViewHolder(layout: View) : RecyclerView.ViewHolder(layout) {
        val headerLayout: LinearLayout by bindView(R.id.headerLayout)
        val headerText: TextView by bindView(R.id.headerTextView)
        val nativeContactsLayout: RelativeLayout by bindView(R.id.nativeContactsLayout)
        val userName: TextView by bindView(R.id.nativeContactUsername)
    }
}
