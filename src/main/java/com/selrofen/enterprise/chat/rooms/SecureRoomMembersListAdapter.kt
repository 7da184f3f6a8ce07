/*
 * Shows a room's members in a RecyclerView and lets the user select several of them for removal
 * through a contextual action mode. setMembers splits the list into moderators and non-moderators,
 * and setSearchTerm builds a filtered list. getItemCount, getConvoUserForIndex and
 * getIndexOfConvoUser then pick one of these lists by the same precedence: search, then moderator
 * mode, then secure room and edit mode. The action mode callback switches delete mode on and off,
 * clears the selection and rebinds every row. Clicks and long clicks are passed to the presenter
 * view.
 */
package com.selrofen.enterprise.chat.rooms

import android.content.Context
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.widget.RecyclerView
import com.lanbetro.selrofen.SelrofenConvoUser
import com.selrofen.enterprise.R
import com.selrofen.enterprise.base.BaseActivity
import com.selrofen.enterprise.util.ViewUtil
import com.selrofen.enterprise.util.aliases
import com.selrofen.enterprise.util.helpers.UserProfileClickHelper
import com.selrofen.enterprise.util.setVisible
import timber.log.Timber

/**
 * isModeratorMode is fixed at construction; when true, rows come only from moderators and the
 * moderator label is never shown.
 */
class SecureRoomMembersListAdapter(private val context: Context, private val secureRoomMembersListView: SecureRoomMembersListPresenter.View, private val profileClickHelper: UserProfileClickHelper, private val isModeratorMode: Boolean) : RecyclerView.Adapter<SecureRoomMemberViewHolder>() {

    /**
     * Kept so that setDeleteMode(false) can finish the mode; only the action mode callback sets or
     * clears it.
     */
    private var actionMode: ActionMode? = null
    /**
     * A non-empty value makes every position lookup use filteredMembers instead of the other
     * lists.
     */
    internal var searchTerm = ""

    // data
    private var members: List<SelrofenConvoUser> = emptyList()
    /**
     * Derived from members in setMembers by isMaster; nonModerators holds the rest.
     */
    private var moderators: List<SelrofenConvoUser> = emptyList()
    private var nonModerators: List<SelrofenConvoUser> = emptyList()
    /**
     * Recomputed only in setSearchTerm, so a later setMembers call leaves it built from the old
     * list until setSearchTerm runs again.
     */
    private var filteredMembers: List<SelrofenConvoUser> = emptyList()

    // selection
    private val selectedMembers = ArrayList<SelrofenConvoUser>()
    private var isDeleteMode = false
    private var isEditMode = false
    private var isSecureRoom = false
    private var isRoomMaster = false
    private var isOnlyRoomMaster = false
    private var canDemote = false

    val membersSize: Int
        get() = members.size

    /**
     * Enabling does not set isDeleteMode here; onCreateActionMode does, and only if the context is
     * a BaseActivity.
     */
    fun setDeleteMode(deleteModeEnabled: Boolean) {
        if (deleteModeEnabled) {
            val activity = context

            if (activity is BaseActivity) {
                activity.startSupportActionMode(actionModeCallback)
            }
        } else {
            actionMode?.finish()
        }
    }

    /**
     * Returns the adapter's own list, so later toggles and the clear on mode exit change what the
     * caller holds.
     */
    fun getSelectedMembers(): ArrayList<SelrofenConvoUser> = selectedMembers

    /**
     * In a secure room, with no search and no moderator mode, edit mode hides moderators by
     * switching rows to nonModerators.
     */
    fun setEditMode(editModeEnabled: Boolean) {
        isEditMode = editModeEnabled
        notifyDataSetChanged()
    }

    /**
     * Matching is case-insensitive over every alias. For example, in moderator mode the term "an"
     * keeps a moderator with alias "Anna". An empty term still builds a list, but the lookups
     * ignore it because they test isNotEmpty.
     */
    fun setSearchTerm(searchTerm: String) {
        this.searchTerm = searchTerm
        filteredMembers = if (isModeratorMode) {
            moderators.filter { it.user.aliases().any { alias ->
                alias.contains(searchTerm,true) } }
        } else {
            members.filter { it.user.aliases().any { alias ->
                alias.contains(
                    searchTerm,
                    true
                )
            } }
        }
        notifyDataSetChanged()
    }

    /**
     * Does not notify the RecyclerView; rows update only on the next notify, such as from
     * setSearchTerm or setEditMode.
     */
    fun setMembers(members: List<SelrofenConvoUser>) {
        this.members = members
        this.moderators = members.filter { it.isMaster }
        this.nonModerators = members.filter { !it.isMaster }
    }

    /**
     * Despite the parameter name, this value drives the secure-room branches of the lookups and
     * the moderator label.
     */
    fun setIsSecureRoom(showMenu: Boolean) {
        this.isSecureRoom = showMenu
    }

    fun setCanDemote(canDemote: Boolean) {
        this.canDemote = canDemote
    }

    fun setIsRoomMaster(isRoomMaster: Boolean) {
        this.isRoomMaster = isRoomMaster
    }

    fun setIsOnlyRoomMaster(isOnlyRoomMaster: Boolean) {
        this.isOnlyRoomMaster = isOnlyRoomMaster
    }

    /**
     * Acts only when exactly one member has this hash; zero or several matches are ignored. The
     * user is reloaded from the database before its row is rebound.
     */
    fun notifyUserUpdated(serverIDHash: String) {
        val convoUserList = members.filter { it.serverIDHash == serverIDHash }

        if (convoUserList.size == 1) {
            val convoUser = convoUserList[0]

            convoUser.user.refreshFromDB()

            notifyItemChanged(getIndexOfConvoUser(convoUser))
            Timber.d("REFRESH: ${convoUser.user.userAlias} has been updated")
        }
    }

    /**
     * The branch order must stay identical to getConvoUserForIndex and getItemCount so that
     * positions agree. Example: secure room, edit mode, no search, members [A(master), B, C] give
     * nonModerators [B, C], so C is at 1.
     */
    private fun getIndexOfConvoUser(convoUser: SelrofenConvoUser): Int = when {
        searchTerm.isNotEmpty() -> filteredMembers.indexOf(convoUser)
        isModeratorMode -> moderators.indexOf(convoUser)
        !isSecureRoom -> members.indexOf(convoUser)
        isEditMode && isSecureRoom -> nonModerators.indexOf(convoUser)
        !isEditMode && isSecureRoom -> members.indexOf(convoUser)
        else -> members.indexOf(convoUser)
    }

    /**
     * Search wins over moderator mode, which wins over the secure-room and edit-mode branches.
     */
    private fun getConvoUserForIndex(index: Int): SelrofenConvoUser = when {
        searchTerm.isNotEmpty() -> filteredMembers[index]
        isModeratorMode -> moderators[index]
        !isSecureRoom -> members[index]
        isEditMode && isSecureRoom -> nonModerators[index]
        !isEditMode && isSecureRoom -> members[index]
        else -> members[index]
    }

    /**
     * Counts the same list that getConvoUserForIndex indexes into.
     */
    override fun getItemCount(): Int = when {
        searchTerm.isNotEmpty() -> filteredMembers.size
        isModeratorMode -> moderators.size
        !isSecureRoom -> members.size
        isEditMode && isSecureRoom -> nonModerators.size
        !isEditMode && isSecureRoom -> members.size
        else -> members.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SecureRoomMemberViewHolder {
        return SecureRoomMemberViewHolder(parent, R.layout.item_contact_info_screen)
    }

    /**
     * Listeners are set on every bind because holders are reused for other members.
     */
    override fun onBindViewHolder(holder: SecureRoomMemberViewHolder, position: Int) {
        val convoUser = getConvoUserForIndex(position)
        val user = convoUser.user
        holder.userNameTextView.text = user.primaryName
        holder.userAliasTextView.text = user.userAlias

        bindDeleteCheckBox(holder, convoUser)
        holder.itemView.setOnLongClickListener {
            secureRoomMembersListView.onMemberLongClicked(it, convoUser, isSecureRoom, isRoomMaster, canDemote, isOnlyRoomMaster)
            true
        }
        holder.itemView.setBackgroundResource(R.drawable.bg_accent_selectable_item)
        ViewUtil.setupProfileImageView(context, profileClickHelper.fragmentManager, holder.userImageView, holder.userDeletedImage, user, false, false)
        ViewUtil.setupUserNetworkStatusWithHidden(holder.userStatusTextView, user)
        (holder.botLabel as View).setVisible(!isDeleteMode && user.isBot)
        (holder.moderatorLabel as View).setVisible(!isDeleteMode && isSecureRoom && !isModeratorMode && convoUser.isMaster)
    }

    /**
     * The checkbox is hidden for the user's own row, but the row click listener below is still
     * attached to it.
     */
    private fun bindDeleteCheckBox(holder: SecureRoomMemberViewHolder, convoUser: SelrofenConvoUser) {
        // Don't show checkbox for self
        (holder.deleteCheckBox as View).setVisible(isDeleteMode && !convoUser.user.isSelf)
        // Unchecking here keeps a recycled view from showing a check left over from delete mode.
        if (!isDeleteMode) {
            holder.deleteCheckBox.isChecked = false
            holder.itemView.setOnClickListener {
                secureRoomMembersListView.onMemberClicked(convoUser)
            }
        } else {
            // Selection is looked up with indexOf, so it depends on SelrofenConvoUser equality.
            val index = selectedMembers.indexOf(convoUser)
            holder.deleteCheckBox.isChecked = index >= 0
            holder.itemView.setOnClickListener {
                // Look up the current selection state on each click so repeated taps toggle correctly
                val currentIndex = selectedMembers.indexOf(convoUser)
                if (currentIndex >= 0) {
                    selectedMembers.removeAt(currentIndex)
                    holder.deleteCheckBox.isChecked = false
                } else {
                    selectedMembers.add(convoUser)
                    holder.deleteCheckBox.isChecked = true
                }
            }
            // A tap on the checkbox itself updates the selection the same way as a tap on the row.
            holder.deleteCheckBox.setOnClickListener { holder.itemView.performClick() }
        }
    }

    /**
     * Creating and destroying the mode each rebind all rows so that checkboxes and labels appear
     * or disappear together.
     */
    private val actionModeCallback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            isDeleteMode = true
            actionMode = mode
            menu.add(0, R.id.context_menu_delete, 0, context.getString(R.string.context_menu_delete))
            notifyDataSetChanged()
            return true
        }

        // Returning false reports that the menu was not changed.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu) = false

        // The mode stays open after delete; ending it is left to the presenter view or the user.
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            if (item.itemId == R.id.context_menu_delete) {
                secureRoomMembersListView.onMembersDelete(selectedMembers)
            }
            return true
        }

        // Clearing the selection here means a new delete session always starts empty.
        override fun onDestroyActionMode(mode: ActionMode) {
            isDeleteMode = false
            selectedMembers.clear()
            actionMode = null
            notifyDataSetChanged()
        }
    }

    /**
     * When alias and primary name are equal, one line is shown; otherwise both are shown. For
     * example, "Ana" and "ana.k" appear on two lines.
     */
    private fun showMoreOptionsDialog(convoUser: SelrofenConvoUser) {
        val user = convoUser.user
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.member_settings)
        if (user.userAlias == user.primaryName) {
            builder.setMessage(user.primaryName)
        } else {
            val message = String.format("%s\n%s", user.primaryName, user.userAlias)
            builder.setMessage(message)
        }
        builder.setNeutralButton(context.resources.getString(R.string.dialog_button_cancel)) { dialog, _ ->
            dialog.dismiss()
        }
        builder.setNegativeButton(context.resources.getString(R.string.room_info_remove_from_room)) { dialog, _ ->
            dialog.dismiss()
            secureRoomMembersListView.onMembersDelete(listOf(convoUser))
        }
        builder.setPositiveButton(context.resources.getString(R.string.room_master_make)) { dialog, _ ->
            dialog.dismiss()
            secureRoomMembersListView.onMemberRoleChange(convoUser)
        }
        builder.create().show()
    }

    /**
     * Same layout as showMoreOptionsDialog, but the positive button is labelled revoke; both
     * dialogs call onMemberRoleChange.
     */
    private fun showRemoveModeratorDialog(convoUser: SelrofenConvoUser) {
        val user = convoUser.user
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.member_settings)
        if (user.userAlias == user.primaryName) {
            builder.setMessage(user.primaryName)
        } else {
            val message = String.format("%s\n%s", user.primaryName, user.userAlias)
            builder.setMessage(message)
        }
        builder.setNeutralButton(context.resources.getString(R.string.dialog_button_cancel)) { dialog, _ ->
            dialog.dismiss()
        }
        builder.setNegativeButton(context.resources.getString(R.string.room_info_remove_from_room)) { dialog, _ ->
            dialog.dismiss()
            secureRoomMembersListView.onMembersDelete(listOf(convoUser))
        }
        builder.setPositiveButton(context.resources.getString(R.string.room_master_revoke)) { dialog, _ ->
            dialog.dismiss()
            secureRoomMembersListView.onMemberRoleChange(convoUser)
        }
        builder.create().show()
    }
}
